// Stand-in host: the save file of the server's level, so placed blocks and their block entities
// survive a restart of the stand-in server. It keeps what the game's region files keep for this
// purpose: each non-air block state with its property values, and each block entity's data as the
// block entity writes it itself (saveAdditional through a ValueOutput, loadAdditional through a
// ValueInput), under the game's id/x/y/z keys. No terrain, entities or scheduled ticks.
package stubhost.world;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class LevelStorage {
    /** Where the level is kept, relative to the run directory (the game's default level name). */
    public static final String LEVEL_FILE = "world/stand-in-level.dat";
    /** Ticks between autosaves: 30 seconds at 20 ticks per second. */
    public static final int AUTOSAVE_INTERVAL_TICKS = 30 * MinecraftServer.TICKS_PER_SECOND;

    private static final byte[] MAGIC = "DORLALIX-STANDIN-LEVEL".getBytes(StandardCharsets.US_ASCII);
    private static final int FORMAT_VERSION = 1;

    private final Path file;
    /** What the file holds now, so an autosave with nothing changed writes nothing. */
    private CompoundTag lastWritten;

    public LevelStorage(Path file) {
        this.file = file;
    }

    /** The level file of a run directory (the launcher's --dir). */
    public static LevelStorage inRunDirectory(Path gameDir) {
        return new LevelStorage(gameDir.resolve(LEVEL_FILE));
    }

    public Path file() {
        return this.file;
    }

    // ---- loading ----

    /**
     * Puts the saved blocks into the level, as chunk loading does: states go in without onPlace
     * or neighbour updates, and each block entity reads its saved data before it is added to the
     * level (so its setLevel sees the loaded values). Returns the number of blocks; 0 when there
     * is no file yet.
     */
    public int load(ServerLevel level) throws IOException {
        if (!Files.exists(this.file)) {
            MinecraftServer.LOGGER.info("No saved level at {}; starting with an empty one", this.file);
            return 0;
        }
        CompoundTag root = readFile(this.file);
        CompoundTag blocks = root.getCompoundOrEmpty("Blocks");
        int placed = 0;
        int blockEntities = 0;
        for (String index : blocks.keySet()) {
            CompoundTag entry = blocks.getCompoundOrEmpty(index);
            BlockPos pos = new BlockPos(entry.getIntOr("X", 0), entry.getIntOr("Y", 0), entry.getIntOr("Z", 0));
            BlockState state = readState(entry, pos);
            if (state == null || state.isAir()) continue;
            level.getChunkAt(pos).setBlockState(pos, state);
            placed++;
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
                if (blockEntity == null) continue;
                entry.getCompound("BlockEntity").ifPresent(data -> loadBlockEntity(blockEntity, data));
                level.setBlockEntity(blockEntity);
                blockEntities++;
            }
        }
        this.lastWritten = root;
        MinecraftServer.LOGGER.info("Loaded the level from {}: {} blocks, {} block entities", this.file, placed, blockEntities);
        return placed;
    }

    private static BlockState readState(CompoundTag entry, BlockPos pos) {
        String name = entry.getStringOr("Name", "");
        Identifier id;
        try {
            id = Identifier.parse(name);
        } catch (IllegalArgumentException e) {
            MinecraftServer.LOGGER.warn("Skipping saved block at {} with the invalid id '{}'", pos, name);
            return null;
        }
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        if (block == null) block = Blocks.byId(id);
        if (block == null) {
            // As the game does with a block whose mod is gone: the position stays empty.
            MinecraftServer.LOGGER.warn("Skipping saved block at {}: unknown block '{}'", pos, id);
            return null;
        }
        BlockState state = block.defaultBlockState();
        CompoundTag properties = entry.getCompoundOrEmpty("Properties");
        for (String propertyName : properties.keySet()) {
            Property<?> property = block.getStateDefinition().getProperty(propertyName);
            String valueName = properties.getStringOr(propertyName, "");
            BlockState changed = property == null ? null : withValue(state, property, valueName);
            if (changed == null) {
                MinecraftServer.LOGGER.warn("Saved block {} at {}: ignoring {}={}, not a property value of this block",
                    id, pos, propertyName, valueName);
                continue;
            }
            state = changed;
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String valueName) {
        return property.getValue(valueName).map(value -> state.setValue(property, value)).orElse(null);
    }

    /** The game logs a block entity whose data fails to load and keeps a fresh one; so does this. */
    private static void loadBlockEntity(BlockEntity blockEntity, CompoundTag data) {
        try {
            blockEntity.loadCustomOnly(TagValueInput.create(data));
        } catch (RuntimeException e) {
            MinecraftServer.LOGGER.error("Failed to load data for block entity {} at {}", blockEntity, blockEntity.getBlockPos(), e);
        }
    }

    // ---- saving ----

    /**
     * Writes the level's blocks to the file. Without force, nothing is written when the level is
     * as it was at the last save or load. Returns whether the file was written.
     */
    public boolean save(ServerLevel level, boolean force) throws IOException {
        CompoundTag root = snapshot(level);
        if (!force && root.equals(this.lastWritten)) return false;
        writeFile(this.file, root);
        this.lastWritten = root;
        return true;
    }

    private static CompoundTag snapshot(ServerLevel level) {
        CompoundTag blocks = new CompoundTag();
        int index = 0;
        for (LevelChunk chunk : level.loadedChunks()) {
            for (Map.Entry<BlockPos, BlockState> placed : chunk.getBlockStates().entrySet()) {
                BlockPos pos = placed.getKey();
                BlockState state = placed.getValue();
                Identifier id = blockId(state.getBlock());
                if (id == null) {
                    MinecraftServer.LOGGER.warn("Not saving the block at {}: {} has no id", pos, state);
                    continue;
                }
                CompoundTag entry = new CompoundTag();
                entry.putInt("X", pos.getX());
                entry.putInt("Y", pos.getY());
                entry.putInt("Z", pos.getZ());
                entry.putString("Name", id.toString());
                CompoundTag properties = new CompoundTag();
                for (Map.Entry<Property<?>, Comparable<?>> value : state.getValues().entrySet()) {
                    properties.putString(value.getKey().getName(), valueName(value.getKey(), value.getValue()));
                }
                if (!properties.isEmpty()) entry.put("Properties", properties);
                BlockEntity blockEntity = chunk.getBlockEntity(pos);
                if (blockEntity != null && !blockEntity.isRemoved()) {
                    entry.put("BlockEntity", saveWithFullMetadata(blockEntity));
                }
                blocks.put(Integer.toString(index++), entry);
            }
        }
        CompoundTag root = new CompoundTag();
        root.putInt("Version", FORMAT_VERSION);
        root.put("Blocks", blocks);
        return root;
    }

    /**
     * A block entity's data as the game keeps it: its type id and position, then what its own
     * saveAdditional writes.
     */
    public static CompoundTag saveWithFullMetadata(BlockEntity blockEntity) {
        CompoundTag tag = new CompoundTag();
        Identifier typeId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
        if (typeId != null) tag.putString("id", typeId.toString());
        BlockPos pos = blockEntity.getBlockPos();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        blockEntity.saveCustomOnly(TagValueOutput.into(tag));
        return tag;
    }

    private static Identifier blockId(Block block) {
        Identifier registered = BuiltInRegistries.BLOCK.getKey(block);
        if (registered != null) return registered;
        return block.getKey() != null ? block.getKey().identifier() : null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    // ---- the file ----

    private static CompoundTag readFile(Path file) throws IOException {
        ByteBuf buf = Unpooled.wrappedBuffer(Files.readAllBytes(file));
        try {
            byte[] magic = new byte[MAGIC.length];
            if (buf.readableBytes() < MAGIC.length + 4) throw new IOException(file + " is not a stand-in level file");
            buf.readBytes(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException(file + " is not a stand-in level file");
            int version = buf.readInt();
            if (version != FORMAT_VERSION) throw new IOException(file + " has format version " + version + ", expected " + FORMAT_VERSION);
            return CompoundTag.read(buf);
        } catch (RuntimeException e) {
            throw new IOException(file + " is damaged: " + e.getMessage(), e);
        } finally {
            buf.release();
        }
    }

    /** Writes beside the file and moves it into place, so a crash mid-write keeps the old save. */
    private static void writeFile(Path file, CompoundTag root) throws IOException {
        ByteBuf buf = Unpooled.buffer();
        byte[] bytes;
        try {
            buf.writeBytes(MAGIC);
            buf.writeInt(FORMAT_VERSION);
            root.write(buf);
            bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
        } finally {
            buf.release();
        }
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temporary = parent.resolve(file.getFileName() + ".tmp");
        try {
            Files.write(temporary, bytes);
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}

// Stand-in host: the game's commands about the saved world that the stand-in has: "save-all"
// (write the level file now) and "data get block x y z" (print a block entity's data as it is
// saved), registered into the same command tree as the host's other commands.
package stubhost.world;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class WorldCommands {
    private WorldCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("save-all")
            .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
            .executes(WorldCommands::saveAll));

        dispatcher.register(Commands.literal("data")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.literal("get")
                .then(Commands.literal("block")
                    .then(Commands.argument("x", StringArgumentType.word())
                        .then(Commands.argument("y", StringArgumentType.word())
                            .then(Commands.argument("z", StringArgumentType.word())
                                .executes(WorldCommands::getBlockData)))))));
    }

    private static int saveAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().getServer();
        ctx.getSource().sendSuccess(() -> Component.literal("Saving the game (this may take a moment!)"), false);
        if (!server.saveEverything(false, true, true)) {
            throw new CommandSyntaxException("Saving failed");
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Saved the game"), true);
        return 1;
    }

    private static int getBlockData(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        BlockPos pos = new BlockPos(intArg(ctx, "x"), intArg(ctx, "y"), intArg(ctx, "z"));
        ServerPlayer player = ctx.getSource().getPlayer();
        ServerLevel level = player != null ? player.level() : ctx.getSource().getServer().overworld();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            throw new CommandSyntaxException("The target block is not a block entity");
        }
        CompoundTag data = LevelStorage.saveWithFullMetadata(blockEntity);
        ctx.getSource().sendSuccess(() -> Component.literal(
            pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + " has the following block data: " + data), false);
        return 1;
    }

    private static int intArg(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String text = StringArgumentType.getString(ctx, name);
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a whole number for " + name + ", got '" + text + "'");
        }
    }
}

// Stand-in host: the game's own commands that the stand-in has (stop, setblock, op), registered
// into the same command tree as the mod's commands.
package stubhost;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class HostCommands {
    private HostCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("stop")
            .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
            .executes(ctx -> {
                ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
                ctx.getSource().getServer().halt(false);
                return 1;
            }));

        dispatcher.register(Commands.literal("setblock")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.argument("x", StringArgumentType.word())
                .then(Commands.argument("y", StringArgumentType.word())
                    .then(Commands.argument("z", StringArgumentType.word())
                        .then(Commands.argument("block", StringArgumentType.greedyString())
                            .executes(HostCommands::setBlock))))));

        dispatcher.register(Commands.literal("op")
            .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
            .then(Commands.argument("player", StringArgumentType.word())
                .executes(HostCommands::op)));
    }

    private static int setBlock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        BlockPos pos = new BlockPos(intArg(ctx, "x"), intArg(ctx, "y"), intArg(ctx, "z"));
        BlockState state = parseBlockState(StringArgumentType.getString(ctx, "block").trim());
        ServerPlayer player = ctx.getSource().getPlayer();
        ServerLevel level = player != null ? player.level() : ctx.getSource().getServer().overworld();
        if (!level.setBlockAndUpdate(pos, state)) {
            throw new CommandSyntaxException("Could not set the block");
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + " to " + state), true);
        return 1;
    }

    private static int op(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = playerArg(ctx);
        player.setPermissionLevel(Commands.LEVEL_OWNERS);
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Made " + player.getGameProfile().name() + " a server operator"), true);
        return 1;
    }

    /** "namespace:path" or "path" (minecraft namespace), optionally with "[prop=value,...]" (also
     *  how a block state crosses the stand-in's connection: BlockState.toString() gives this form). */
    public static BlockState parseBlockState(String text) throws CommandSyntaxException {
        int bracket = text.indexOf('[');
        String idText = bracket >= 0 ? text.substring(0, bracket) : text;
        Identifier id;
        try {
            id = Identifier.parse(idText);
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Invalid block id '" + idText + "'");
        }
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        if (block == null) block = Blocks.byId(id);
        if (block == null) throw new CommandSyntaxException("Unknown block '" + id + "'");
        BlockState state = block.defaultBlockState();
        if (bracket < 0) return state;
        if (!text.endsWith("]")) throw new CommandSyntaxException("Expected ']' to close the block properties");
        String body = text.substring(bracket + 1, text.length() - 1).trim();
        if (body.isEmpty()) return state;
        for (String pair : body.split(",")) {
            String[] parts = pair.split("=", 2);
            if (parts.length != 2) throw new CommandSyntaxException("Expected property=value, got '" + pair + "'");
            Property<?> property = block.getStateDefinition().getProperty(parts[0].trim());
            if (property == null) throw new CommandSyntaxException("Block " + id + " has no property '" + parts[0].trim() + "'");
            state = withValue(state, property, parts[1].trim());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String valueName)
            throws CommandSyntaxException {
        T value = property.getValue(valueName).orElse(null);
        if (value == null) {
            throw new CommandSyntaxException("'" + valueName + "' is not a value of property " + property.getName());
        }
        return state.setValue(property, value);
    }

    private static ServerPlayer playerArg(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "player");
        ServerPlayer player = ctx.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (player == null) throw new CommandSyntaxException("No player was found named '" + name + "'");
        return player;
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

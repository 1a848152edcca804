// Stand-in host: the headless client's console. Each stdin line is what a player would do: a chat
// line, a /command, or a host input line starting with ':' (keys, mouse, typing, right-clicking a
// block, waiting ticks, screenshots, opening single-player to others, a mod's config screen as the
// mod list opens it). Lines are read once the
// client is in the world, one after the other; each line's action runs on the client thread and
// takes (at least) one client tick, so the next line sees its effect (a key pressed in one line
// has opened its screen by the next).
package stubhost.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import stubhost.LaunchOptions;
import stubhost.net.ServerNetwork;

public final class ClientConsole {
    public static final String HELP = String.join("\n",
        "Client console: a line is chat, or a /command run by the server as this player, or host input:",
        "  :key <code>...            tap keys (SDL3 scancodes: 52 ' opens the DorlaLix menu, 16 M mic,",
        "                            41 Esc, 40 Enter, 43 Tab, 42 Backspace, 79-82 arrows)",
        "  :press <code>             hold a key down (225 Shift, 224 Ctrl, 226 Alt as modifiers)",
        "  :release <code>           let go of a held key",
        "  :click <x> <y> [button]   mouse click at GUI coordinates (0,0 top left; 480x270 GUI); button",
        "                            0 left (default), 1 right, 2 middle",
        "  :drag <x1> <y1> <x2> <y2> [button]   press at x1 y1, drag to x2 y2, release",
        "  :scroll <x> <y> <amount>  mouse wheel at x y (positive scrolls up)",
        "  :hover <x> <y>            move the mouse",
        "  :type <text>              type the rest of the line into the open screen",
        "  :use <x> <y> <z>          right-click the block at x y z",
        "  :move <x> <y> <z>         move the player there",
        "  :tick [n]                 let n client ticks pass (default 1; 20 ticks are one second)",
        "  :screenshot [file.png]    save what the screen shows (relative to --dir; default screenshots/<time>.png)",
        "  :screen                   print the open screen",
        "  :block <x> <y> <z>        print the client's copy of the block there and its block entity data",
        "  :render                   print what the last frame submitted for the world (render type, texture, vertices)",
        "  :netlog on|off            print each mod payload sent and received (default on)",
        "  :publish [port]           single-player: open the world to others (default: --port)",
        "  :modconfig <mod id>       open the mod's config screen, as the mod list's Config button does",
        "  :quit                     leave the world and exit",
        "  :help                     this list");

    private final Minecraft minecraft;
    private final ClientConnection connection;
    private final IntegratedServer integratedServer;
    private final ServerNetwork integratedNetwork;
    private final LaunchOptions options;
    private final List<ModContainer> mods;
    private final Object tickLock = new Object();
    private long ticksDone;
    private volatile boolean quitRequested;

    public ClientConsole(Minecraft minecraft, ClientConnection connection, IntegratedServer integratedServer,
            ServerNetwork integratedNetwork, LaunchOptions options, List<ModContainer> mods) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.integratedServer = integratedServer;
        this.integratedNetwork = integratedNetwork;
        this.options = options;
        this.mods = mods;
    }

    public void start() {
        Thread reader = new Thread(this::readLoop, "Client console");
        // The console must not keep the JVM alive once the client has left.
        reader.setDaemon(true);
        reader.start();
    }

    public boolean quitRequested() {
        return this.quitRequested;
    }

    /** The tick loop calls this after every client tick. */
    void tickDone() {
        synchronized (this.tickLock) {
            this.ticksDone++;
            this.tickLock.notifyAll();
        }
    }

    private void readLoop() {
        try {
            if (!this.connection.joined().get()) return;
        } catch (InterruptedException | ExecutionException e) {
            return;
        }
        System.out.println("[client] In the world as " + this.options.playerName() + ". Type :help for the host input lines.");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && !this.connection.ended().isDone()) {
                if (line.isBlank()) continue;
                try {
                    run(line.strip());
                } catch (IllegalArgumentException e) {
                    System.out.println("[client] " + e.getMessage());
                }
                if (this.quitRequested) return;
            }
        } catch (IOException e) {
            System.out.println("[client] console input failed: " + e);
        }
        if (this.connection.ended().isDone()) return;
        if (this.options.exitOnEof()) {
            System.out.println("[client] End of console input: leaving");
            quit();
        } else {
            System.out.println("[client] End of console input; the client stays in the world until the server ends the connection");
        }
    }

    /** Runs one console line. */
    public void run(String line) {
        if (!line.startsWith(":")) {
            chat(line);
            return;
        }
        String[] words = line.substring(1).split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "key" -> {
                need(args, 1, "key <code>...");
                int[] keys = Arrays.stream(args).mapToInt(a -> integer(a, "key code")).toArray();
                onClient(() -> {
                    for (int key : keys) this.minecraft.keyTap(key);
                });
            }
            case "press" -> {
                need(args, 1, "press <code>");
                int key = integer(args[0], "key code");
                onClient(() -> this.minecraft.keyPress(key));
            }
            case "release" -> {
                need(args, 1, "release <code>");
                int key = integer(args[0], "key code");
                onClient(() -> this.minecraft.keyRelease(key));
            }
            case "click" -> {
                need(args, 2, "click <x> <y> [button]");
                double x = number(args[0], "x");
                double y = number(args[1], "y");
                int button = args.length > 2 ? integer(args[2], "button") : 0;
                onClient(() -> this.minecraft.mouseClick(x, y, button));
            }
            case "drag" -> {
                need(args, 4, "drag <x1> <y1> <x2> <y2> [button]");
                double x1 = number(args[0], "x1");
                double y1 = number(args[1], "y1");
                double x2 = number(args[2], "x2");
                double y2 = number(args[3], "y2");
                int button = args.length > 4 ? integer(args[4], "button") : 0;
                onClient(() -> this.minecraft.mouseDrag(x1, y1, x2, y2, button));
            }
            case "scroll" -> {
                need(args, 3, "scroll <x> <y> <amount>");
                double x = number(args[0], "x");
                double y = number(args[1], "y");
                double amount = number(args[2], "amount");
                onClient(() -> this.minecraft.mouseScroll(x, y, amount));
            }
            case "hover" -> {
                need(args, 2, "hover <x> <y>");
                double x = number(args[0], "x");
                double y = number(args[1], "y");
                onClient(() -> this.minecraft.mouseMove(x, y));
            }
            case "type" -> {
                // The text is the rest of the line as written, inner spaces kept.
                String text = line.length() > ":type ".length() ? line.substring(":type ".length()) : "";
                onClient(() -> this.minecraft.typeText(text));
            }
            case "use" -> {
                need(args, 3, "use <x> <y> <z>");
                BlockPos pos = new BlockPos(integer(args[0], "x"), integer(args[1], "y"), integer(args[2], "z"));
                onClient(() -> useBlock(pos));
            }
            case "move" -> {
                need(args, 3, "move <x> <y> <z>");
                double x = number(args[0], "x");
                double y = number(args[1], "y");
                double z = number(args[2], "z");
                onClient(() -> {
                    if (this.minecraft.player != null) this.minecraft.player.setPos(x, y, z);
                    this.connection.move(x, y, z);
                });
            }
            case "tick" -> waitTicks(args.length > 0 ? integer(args[0], "tick count") : 1);
            case "screenshot" -> {
                // The file name is the rest of the line, so it may hold spaces.
                String name = args.length > 0 ? line.substring(1 + words[0].length()).strip() : null;
                onClient(() -> screenshot(name));
            }
            case "screen" -> onClient(() -> {
                Screen screen = this.minecraft.gui.screen();
                System.out.println("[client] screen: " + (screen == null ? "none"
                    : screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\""));
            });
            case "block" -> {
                need(args, 3, "block <x> <y> <z>");
                BlockPos pos = new BlockPos(integer(args[0], "x"), integer(args[1], "y"), integer(args[2], "z"));
                onClient(() -> printBlock(pos));
            }
            case "render" -> onClient(() -> this.minecraft.lastWorldSubmissions().print(System.out));
            case "netlog" -> {
                need(args, 1, "netlog on|off");
                this.connection.setLogPayloads(!args[0].equals("off"));
            }
            case "publish" -> publish(args.length > 0 ? integer(args[0], "port") : this.options.port());
            case "modconfig" -> {
                need(args, 1, "modconfig <mod id>");
                onClient(() -> openModConfig(args[0]));
            }
            case "quit" -> quit();
            case "help" -> System.out.println(HELP);
            default -> System.out.println("[client] unknown input line ':" + words[0] + "' (:help lists them)");
        }
    }

    private void chat(String line) {
        // The game's chat box takes 256 characters; commands may be longer.
        if (!line.startsWith("/") && line.length() > 256) {
            System.out.println("[client] chat line too long (" + line.length() + " characters, at most 256)");
            return;
        }
        onClient(() -> {
            LocalPlayer player = this.minecraft.player;
            if (player == null) {
                System.out.println("[client] not in a world; dropped: " + line);
                return;
            }
            player.chat(line);
        });
    }

    /**
     * A right-click on a block: NeoForge's RightClickBlock on the client (the mod opens its
     * display settings there and cancels), then the click goes to the server, which posts the
     * event on its side, as the game sends its use-item-on packet either way.
     */
    private void useBlock(BlockPos pos) {
        LocalPlayer player = this.minecraft.player;
        if (player == null) return;
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), pos);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
            new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit));
        InteractionResult result = event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
        System.out.println("[client] right-click on " + player.level().getBlockState(pos) + " at "
            + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + (event.isCanceled() ? "taken by the client, " + result : "not taken on the client"));
        this.connection.useBlock(pos, hit.getLocation());
    }

    private void printBlock(BlockPos pos) {
        ClientLevel level = this.minecraft.level;
        if (level == null) return;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        String data = "";
        if (blockEntity != null) {
            TagValueOutput output = TagValueOutput.create();
            blockEntity.saveCustomOnly(output);
            data = " " + output.buildResult();
        }
        System.out.println("[client] block at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": "
            + level.getBlockState(pos) + data);
    }

    private void screenshot(String name) {
        try {
            if (name == null) {
                Screenshot.grab(this.minecraft);
            } else {
                Screenshot.grab(this.minecraft, this.options.gameDir().resolve(Path.of(name)));
            }
        } catch (IOException e) {
            System.out.println("[client] screenshot failed: " + e.getMessage());
        }
    }

    /** Opens the single-player world to others: its server listens on the port and counts as
     *  published (the game's "Open to LAN"). */
    private void publish(int port) {
        if (this.integratedServer == null) {
            System.out.println("[client] :publish is for a single-player world; this client is connected to a server");
            return;
        }
        if (this.integratedServer.isPublished()) {
            System.out.println("[client] The world is already open to others on port " + this.integratedServer.getPort());
            return;
        }
        int bound;
        try {
            bound = this.integratedNetwork.listen(port);
        } catch (IOException e) {
            System.out.println("[client] Could not open the world on port " + port + ": " + e.getMessage());
            return;
        }
        this.integratedServer.publishServer(bound);
        onClient(() -> {
            if (this.minecraft.player != null) {
                this.minecraft.player.sendSystemMessage(Component.literal("Local game hosted on port " + bound));
            }
        });
    }

    /** The mod list's Config button: the mod's IConfigScreenFactory builds its screen, with the
     *  open screen (in the game, the mod list) as the parent it goes back to. */
    private void openModConfig(String modId) {
        ModContainer mod = this.mods.stream().filter(m -> m.getModId().equals(modId)).findFirst().orElse(null);
        if (mod == null) {
            System.out.println("[client] no mod '" + modId + "'; loaded: " + this.mods.stream().map(ModContainer::getModId).toList());
            return;
        }
        Optional<IConfigScreenFactory> factory = mod.getExtensionPoint(IConfigScreenFactory.class);
        if (factory.isEmpty()) {
            System.out.println("[client] " + modId + " registers no config screen (the mod list shows no Config button)");
            return;
        }
        this.minecraft.gui.setScreen(factory.get().createScreen(mod, this.minecraft.gui.screen()));
    }

    private void quit() {
        this.quitRequested = true;
        this.connection.disconnect();
    }

    /** Runs the action on the client thread and returns once the tick it ran in is over. */
    private void onClient(Runnable action) {
        CompletableFuture<Long> ran = new CompletableFuture<>();
        this.minecraft.execute(() -> {
            long tick;
            synchronized (this.tickLock) {
                tick = this.ticksDone + 1;
            }
            try {
                action.run();
            } catch (RuntimeException e) {
                System.out.println("[client] input failed: " + e);
                e.printStackTrace(System.out);
            } finally {
                ran.complete(tick);
            }
        });
        try {
            awaitTick(ran.get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private void waitTicks(int count) {
        if (count < 0) throw new IllegalArgumentException("The tick count must not be negative");
        long target;
        synchronized (this.tickLock) {
            target = this.ticksDone + count;
        }
        try {
            awaitTick(target);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until tick number 'tick' is over, or the client has left. */
    private void awaitTick(long tick) throws InterruptedException {
        synchronized (this.tickLock) {
            while (this.ticksDone < tick && !this.connection.ended().isDone()) {
                this.tickLock.wait(100);
            }
        }
    }

    private static void need(String[] args, int count, String usage) {
        if (args.length < count) throw new IllegalArgumentException("usage: :" + usage);
    }

    private static int integer(String text, String what) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Expected a whole number for " + what + ", got '" + text + "'");
        }
    }

    private static double number(String text, String what) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Expected a number for " + what + ", got '" + text + "'");
        }
    }
}

// Stand-in host: the headless client of the launcher (--client). Runs inside the Mixin-transforming
// class loader (Launcher.runClient), so the Minecraft, ClientPacketListener and ParticleEngine it
// uses carry the mod's mixins. Creates the client, loads the mod as the game's client does
// (common and dist=CLIENT @Mod classes, registry and payload events, then the client's key
// mappings, GUI layers and renderers, then load complete), puts the mod's translations into the
// Language, joins a server over TCP (--connect) or starts single-player with the integrated
// server in this JVM (--singleplayer), then ticks the client at 20 per second on this thread while
// the console (stdin) feeds it chat, commands and host input.
package stubhost.client;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.locale.Language;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import stubhost.LaunchOptions;
import stubhost.Launcher;
import stubhost.ModLoading;
import stubhost.net.FrameLink;
import stubhost.net.ServerNetwork;
import stubhost.net.TcpFrameLink;

public final class ClientMain {
    private static final long NANOS_PER_TICK = TimeUnit.SECONDS.toNanos(1) / 20;
    /** The translation tables of a mod jar (the game reads them from the resource packs). */
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");

    private ClientMain() {
    }

    /** Runs the client until it leaves the world; returns the process status. */
    public static int run(String[] args) throws Exception {
        LaunchOptions options = LaunchOptions.parse(args);
        // The client exists before the mod's client classes are constructed, as in the game; this
        // thread becomes the client thread.
        Minecraft minecraft = new Minecraft(options.gameDir().toFile());
        loadTranslations(options);

        // The mod jar is already on the transforming loader this class came from.
        ModLoading.setClassLoaderFactory((jars, parent) -> ClientMain.class.getClassLoader());
        ModLoading loading = Launcher.load(options, Dist.CLIENT, side -> postClientEvents(side.modBus(), minecraft));

        GameProfile profile = GameProfile.offline(options.playerName());
        IntegratedServer integratedServer = null;
        ServerNetwork integratedNetwork = null;
        FrameLink link;
        if (options.singleplayer()) {
            integratedServer = new IntegratedServer(options.port(), profile);
            integratedNetwork = new ServerNetwork(integratedServer);
            minecraft.setSingleplayerServer(integratedServer);
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(integratedServer.getCommands().getDispatcher()));
            System.out.println("[client] Starting the single-player world (integrated server; :publish opens it on port "
                + options.port() + ")");
            integratedServer.start();
            link = integratedNetwork.connectLocal();
        } else {
            InetSocketAddress target = LaunchOptions.parseHostPort(options.connect());
            System.out.println("[client] Connecting to " + target.getHostString() + ":" + target.getPort() + " as " + profile.name());
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(target.getHostString(), target.getPort()), 10_000);
            } catch (IOException e) {
                socket.close();
                System.out.println("[client] Could not connect to " + target.getHostString() + ":" + target.getPort() + ": " + e.getMessage());
                return 1;
            }
            link = new TcpFrameLink(socket, "Client connection");
        }

        ClientConnection connection = ClientConnection.open(minecraft, link, profile);
        ClientConsole console = new ClientConsole(minecraft, connection, integratedServer, integratedNetwork, options,
            loading.containers());
        console.start();
        tickLoop(minecraft, connection, console);

        if (integratedServer != null) {
            integratedNetwork.stopListening();
            integratedServer.halt(true);
        }
        // A client that never got into the world failed; one that played and left did not.
        return connection.joined().getNow(false) ? 0 : 1;
    }

    /** The client's own mod-bus events, after the registry and payload events, in the order the
     *  game's client start posts them. */
    private static void postClientEvents(IEventBus modBus, Minecraft minecraft) {
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiLayersEvent(minecraft.gui));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new EntityRenderersEvent.AddLayers());
    }

    /** Every assets/<namespace>/lang/en_us.json of the mod jars, on top of the vanilla keys. */
    private static void loadTranslations(LaunchOptions options) throws IOException {
        Map<String, String> entries = new HashMap<>();
        for (Path path : options.modJars()) {
            try (JarFile jar = new JarFile(path.toFile())) {
                Enumeration<JarEntry> files = jar.entries();
                while (files.hasMoreElements()) {
                    JarEntry file = files.nextElement();
                    if (!LANG_FILE.matcher(file.getName()).matches()) continue;
                    try (Reader reader = new InputStreamReader(jar.getInputStream(file), StandardCharsets.UTF_8)) {
                        Map<String, String> table = Language.readJson(reader);
                        entries.putAll(table);
                        System.out.println("[client] " + table.size() + " translations from " + file.getName());
                    }
                }
            }
        }
        Language.inject(Language.of(entries));
    }

    /** 20 client ticks per second until the connection has ended; a frame is extracted after
     *  each tick (the mod uploads video in one of its HUD layers). */
    private static void tickLoop(Minecraft minecraft, ClientConnection connection, ClientConsole console) {
        minecraft.bindClientThread();
        long nextTick = System.nanoTime();
        while (!connection.ended().isDone()) {
            try {
                minecraft.tick();
                minecraft.extractFrame();
            } catch (RuntimeException e) {
                // A stand-in keeps going where the game would crash, so the rest can still be watched.
                System.out.println("[client] exception in the client tick: " + e);
                e.printStackTrace(System.out);
            }
            console.tickDone();
            nextTick += NANOS_PER_TICK;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } else if (wait < -TimeUnit.SECONDS.toNanos(1)) {
                // More than a second behind: skip ahead rather than run ticks back to back.
                nextTick = System.nanoTime();
            }
        }
    }
}

// Stand-in host: the dedicated server side of the launcher. Creates the server, lets the mods
// register their commands, starts the tick loop, accepts clients on --port (loopback only) and
// runs the console: every stdin line is a command run with the console's source (permission
// level 4), its feedback printed. The level is
// kept in the run directory (stubhost.world.LevelStorage).
package stubhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import stubhost.net.ServerNetwork;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class DedicatedServerMain {
    private DedicatedServerMain() {
    }

    public static int run(LaunchOptions options, ModLoading loading) throws IOException {
        MinecraftServer server = new MinecraftServer(options.port());
        server.setLocalIp(options.serverIp());
        // The level lives in the run directory: loaded at start, saved on stop and every 30 s.
        server.setLevelStorage(stubhost.world.LevelStorage.inRunDirectory(options.gameDir()));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // Bound before the server starts, so a port in use ends the launch before the mod starts.
        ServerNetwork network = new ServerNetwork(server);
        network.listen(options.port());
        System.out.println("[stubhost] Dedicated server on port " + options.port() + ", run directory " + options.gameDir());
        server.start();

        Thread console = new Thread(() -> readConsole(server, options.exitOnEof()), "Server console");
        // The console must not keep the JVM alive once the server has stopped.
        console.setDaemon(true);
        console.start();

        server.awaitStopped();
        network.stopListening();
        System.out.println("[stubhost] Server stopped");
        return 0;
    }

    private static void readConsole(MinecraftServer server, boolean exitOnEof) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.strip();
                if (command.isEmpty()) continue;
                server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
            }
        } catch (IOException e) {
            MinecraftServer.LOGGER.error("Console input failed", e);
        }
        if (exitOnEof) {
            System.out.println("[stubhost] End of console input: stopping");
            server.execute(() -> server.halt(false));
        } else {
            System.out.println("[stubhost] End of console input; the server keeps running until 'stop'");
        }
    }
}

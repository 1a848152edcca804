// Stand-in host: the launcher's command line. --server runs a dedicated server; --client runs the
// headless client, which joins a server (--connect host:port) or plays single-player
// (--singleplayer, the integrated server in the same JVM) as the player --name.
package stubhost;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public record LaunchOptions(
    Mode mode,
    List<Path> modJars,
    int port,
    Path gameDir,
    String mcVersion,
    String serverIp,
    boolean exitOnEof,
    String connect,
    String playerName,
    boolean singleplayer,
    List<String> extra) {

    public static final int DEFAULT_PORT = 25565;
    public static final String DEFAULT_PLAYER_NAME = "Player";

    public enum Mode {
        SERVER,
        CLIENT
    }

    public static final String USAGE = String.join("\n",
        "usage: stubhost.Launcher (--server | --client) --mod <mod jar> [options]",
        "  --server            run a dedicated server (console: one command per stdin line)",
        "  --client            run the headless client",
        "  --mod <path>        the mod jar to load (may be given more than once)",
        "  --port <n>          server port (default " + DEFAULT_PORT + ")",
        "  --dir <path>        run directory; config/ lives under it (default: working directory)",
        "  --mc-version <v>    the Minecraft version the host reports",
        "  --server-ip <ip>    the address the dedicated server reports as its own",
        "  --exit-on-eof       stop when stdin ends (default: the server runs until 'stop', the client until ':quit')",
        "client:",
        "  --connect <host:port>  join that server (a dedicated server of the stand-in host)",
        "  --singleplayer      play single-player: the integrated server runs in this JVM (--port is",
        "                      the port it opens when opened to others with :publish)",
        "  --name <name>       the player's name (default " + DEFAULT_PLAYER_NAME + "); offline-mode uuid from it",
        "  The client's console takes chat lines, /commands and host input lines (:help lists them).");

    /** Parses the arguments; options it does not know are kept in extra() for the mode's own use. */
    public static LaunchOptions parse(String[] args) {
        Mode mode = null;
        List<Path> modJars = new ArrayList<>();
        int port = DEFAULT_PORT;
        Path gameDir = Path.of("");
        String mcVersion = null;
        String serverIp = null;
        boolean exitOnEof = false;
        String connect = null;
        String playerName = DEFAULT_PLAYER_NAME;
        boolean singleplayer = false;
        List<String> extra = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "--server" -> mode = setMode(mode, Mode.SERVER);
                case "--client" -> mode = setMode(mode, Mode.CLIENT);
                case "--mod" -> modJars.add(Path.of(value(args, ++i, arg)));
                case "--port" -> port = parsePort(value(args, ++i, arg));
                case "--dir" -> gameDir = Path.of(value(args, ++i, arg));
                case "--mc-version" -> mcVersion = value(args, ++i, arg);
                case "--server-ip" -> serverIp = value(args, ++i, arg);
                case "--exit-on-eof" -> exitOnEof = true;
                case "--connect" -> connect = value(args, ++i, arg);
                case "--name" -> playerName = value(args, ++i, arg);
                case "--singleplayer" -> singleplayer = true;
                default -> extra.add(arg);
            }
        }
        if (mode == null) throw new IllegalArgumentException("Give --server or --client");
        if (modJars.isEmpty()) throw new IllegalArgumentException("Give the mod jar with --mod <path>");
        if (mode == Mode.CLIENT) {
            if ((connect == null) == !singleplayer) {
                throw new IllegalArgumentException("The client needs either --connect <host:port> or --singleplayer");
            }
            if (connect != null) parseHostPort(connect);
            if (!playerName.matches("[A-Za-z0-9_]{1,16}")) {
                throw new IllegalArgumentException("--name takes 1-16 letters, digits or _, got '" + playerName + "'");
            }
        } else if (connect != null || singleplayer) {
            throw new IllegalArgumentException("--connect and --singleplayer are client options");
        }
        return new LaunchOptions(mode, List.copyOf(modJars), port, gameDir.toAbsolutePath().normalize(), mcVersion,
            serverIp, exitOnEof, connect, playerName, singleplayer, List.copyOf(extra));
    }

    /** "host:port" (or "host", on the default port) of --connect. */
    public static InetSocketAddress parseHostPort(String text) {
        int colon = text.lastIndexOf(':');
        String host = colon >= 0 ? text.substring(0, colon) : text;
        int port = colon >= 0 ? parsePort(text.substring(colon + 1)) : DEFAULT_PORT;
        if (host.isEmpty()) throw new IllegalArgumentException("--connect needs a host, got '" + text + "'");
        return InetSocketAddress.createUnresolved(host, port);
    }

    private static Mode setMode(Mode current, Mode wanted) {
        if (current != null && current != wanted) throw new IllegalArgumentException("--server and --client exclude each other");
        return wanted;
    }

    private static String value(String[] args, int index, String option) {
        if (index >= args.length) throw new IllegalArgumentException(option + " needs a value");
        return args[index];
    }

    private static int parsePort(String text) {
        try {
            int port = Integer.parseInt(text);
            if (port < 0 || port > 65535) throw new NumberFormatException();
            return port;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("--port needs a port number 0-65535, got '" + text + "'");
        }
    }
}

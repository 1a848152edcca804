// Stand-in host: the launcher's command line. --server runs a dedicated server; the client mode
// is added by the client side of the stand-in (Mode.CLIENT, --client).
package stubhost;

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
    List<String> extra) {

    public static final int DEFAULT_PORT = 25565;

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
        "  --exit-on-eof       stop the server when stdin ends (default: keep running until 'stop')");

    /** Parses the arguments; options it does not know are kept in extra() for the mode's own use. */
    public static LaunchOptions parse(String[] args) {
        Mode mode = null;
        List<Path> modJars = new ArrayList<>();
        int port = DEFAULT_PORT;
        Path gameDir = Path.of("");
        String mcVersion = null;
        String serverIp = null;
        boolean exitOnEof = false;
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
                default -> extra.add(arg);
            }
        }
        if (mode == null) throw new IllegalArgumentException("Give --server or --client");
        if (modJars.isEmpty()) throw new IllegalArgumentException("Give the mod jar with --mod <path>");
        return new LaunchOptions(mode, List.copyOf(modJars), port, gameDir.toAbsolutePath().normalize(), mcVersion,
            serverIp, exitOnEof, List.copyOf(extra));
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

// Stand-in for the mod's web API (the DorlaLix backend, DorlaLixConfig.getApiUrl()): a small HTTP
// server on a localhost port that serves every call the mod makes. The licence calls (trial,
// validate, activate) always refuse, and so does every call that only a licence opens (room
// tokens, web shares, vanity, restream, live chat); the others work on in-memory state. Start it with
// stubs/backend --port N [--latest-version X] and point api_url (or DORLALIX_API_URL) at the URL
// it prints. Tests start it in-process with start("--port", "0", ...).
package stubhost.backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BackendStandIn implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger("backend-stand-in");

    /** The reason every activation is refused with; /dorlalix activate shows it to the operator. */
    public static final String ACTIVATION_REFUSED = LicenseEndpoints.ACTIVATION_REFUSED;

    /** The reason every call that only a licence opens is refused with, whatever the key. */
    public static final String PAID_CALL_REFUSED = LicenseEndpoints.PAID_CALL_REFUSED;

    private static final String USAGE = """
        usage: backend --port N [options]
          --port N                 localhost port to listen on (0 picks a free one)
          --latest-version X       the release the update check answers (default: the caller's own version)
          --report-interval S      least seconds between two session reports of one server (default 60)""";

    /** What the command line sets; see USAGE. */
    record Options(int port, String latestVersion, long reportIntervalSeconds) {

        static Options parse(String... args) {
            Integer port = null;
            String latestVersion = null;
            long reportInterval = 60;
            for (int i = 0; i < args.length; i++) {
                String option = args[i];
                if (i + 1 >= args.length) throw new IllegalArgumentException("missing value after " + option);
                String value = args[++i];
                switch (option) {
                    case "--port" -> port = parseNumber(option, value, 0, 65535);
                    case "--latest-version" -> latestVersion = value;
                    case "--report-interval" -> reportInterval = parseNumber(option, value, 0, 86_400);
                    default -> throw new IllegalArgumentException("unknown option " + option);
                }
            }
            if (port == null) throw new IllegalArgumentException("--port is required");
            return new Options(port, latestVersion, reportInterval);
        }

        private static int parseNumber(String option, String value, int min, int max) {
            try {
                int n = Integer.parseInt(value);
                if (n >= min && n <= max) return n;
            } catch (NumberFormatException ignored) {
                // reported below
            }
            throw new IllegalArgumentException(option + " takes a number from " + min + " to " + max);
        }
    }

    /** One answered request, for the console's state and tests. */
    public record Served(String method, String path, int status) {}

    private final Options options;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String url;
    /** The latest answered requests, oldest first; a long run keeps only the last ones. */
    private final Deque<Served> served = new ArrayDeque<>();
    private static final int SERVED_KEPT = 10_000;

    private final LicenseEndpoints licence;
    private final ReportEndpoints reports;

    private BackendStandIn(Options options) throws IOException {
        this.options = options;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.server = HttpServer.create(new InetSocketAddress(loopback, options.port()), 0);
        String host = loopback instanceof Inet6Address ? "[" + loopback.getHostAddress() + "]" : loopback.getHostAddress();
        this.url = "http://" + host + ":" + server.getAddress().getPort();

        this.licence = new LicenseEndpoints(LOGGER);
        this.reports = new ReportEndpoints(LOGGER, options.reportIntervalSeconds() * 1000L);

        // Daemon threads let a test JVM end without closing every instance.
        AtomicInteger threads = new AtomicInteger();
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Starts a stand-in with the same options as the command line, e.g. start("--port", "0"). */
    public static BackendStandIn start(String... args) throws IOException {
        return new BackendStandIn(Options.parse(args));
    }

    /** The base URL to give the mod as api_url. */
    public String url() {
        return url;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- read-back ----

    /** How many requests with this method and path were answered. */
    public int requestCount(String method, String path) {
        return (int) served().stream().filter(s -> s.method().equals(method) && s.path().equals(path)).count();
    }

    public List<Served> served() {
        synchronized (served) {
            return List.copyOf(served);
        }
    }

    public List<JsonObject> termsAcceptances() {
        return reports.termsAcceptances();
    }

    public List<JsonObject> sessionEvents() {
        return reports.sessionEvents();
    }

    public List<JsonObject> shaderUsage() {
        return reports.shaderUsage();
    }

    /** Everything the stand-in holds, as the console's "state" prints it. */
    public JsonObject describe() {
        JsonObject out = new JsonObject();
        out.addProperty("url", url);
        out.addProperty("latestVersion", options.latestVersion());
        JsonObject refused = new JsonObject();
        refused.addProperty("trials", licence.trialsRefused.get());
        refused.addProperty("validations", licence.validationsRefused.get());
        refused.addProperty("activations", licence.activationsRefused.get());
        refused.addProperty("paidCalls", licence.paidCallsRefused.get());
        out.add("licenceRefusals", refused);
        out.addProperty("extensionRequests", licence.extensionRequests.get());
        out.addProperty("sessionEventsStored", reports.sessionEvents().size());
        out.addProperty("shaderUsageRecords", reports.shaderUsage().size());
        out.addProperty("termsAcceptances", reports.termsAcceptances().size());
        return out;
    }

    // ---- routing ----

    private void dispatch(HttpExchange exchange) {
        HttpCall call = new HttpCall(exchange);
        call.onAnswer = status -> {
            synchronized (served) {
                served.addLast(new Served(call.method, call.path, status));
                if (served.size() > SERVED_KEPT) served.removeFirst();
            }
        };
        try {
            route(call);
        } catch (HttpCall.Refusal refusal) {
            answerQuietly(call, refusal.status, refusal.code, refusal.getMessage());
        } catch (Exception e) {
            LOGGER.error("{} {} failed", call.method, call.path, e);
            answerQuietly(call, 500, "internal", "The backend stand-in failed on this request.");
        } finally {
            LOGGER.debug("{} {} -> {}", call.method, call.path, call.status());
            exchange.close();
        }
    }

    private void route(HttpCall call) throws IOException {
        String first = call.segment(0);
        switch (first == null ? "" : first) {
            case "license" -> licence.handleLicense(call);
            case "extension-request" -> licence.handleExtensionRequest(call);
            case "updates" -> updateCheck(call);
            case "releases" -> releasePage(call);
            case "sessions" -> reports.handleSessions(call);
            case "shader-usage" -> reports.handleShaderUsage(call);
            case "terms-acceptance" -> reports.handleTermsAcceptance(call);
            case "token", "share", "s", "u", "restream", "live" -> licence.refusePaidCall(call);
            default -> throw new HttpCall.Refusal(404, "not_found", "Nothing is served at " + call.path + ".");
        }
    }

    /**
     * GET /updates?modVersion=&mcVersion=: the newest release is the one given with
     * --latest-version; without it, the caller's own version (nothing newer known).
     */
    private void updateCheck(HttpCall call) throws IOException {
        call.requireMethod("GET");
        String modVersion = call.query.get("modVersion");
        if (modVersion == null || modVersion.isBlank()) {
            throw new HttpCall.Refusal(400, "bad_request", "The parameter modVersion is required.");
        }
        String latest = options.latestVersion() != null ? options.latestVersion() : modVersion;
        String releaseUrl = options.latestVersion() != null ? url + "/releases/" + options.latestVersion() : null;
        LOGGER.info("update check from {} (Minecraft {}): latest is {}", modVersion, call.query.get("mcVersion"), latest);
        JsonObject answer = new JsonObject();
        answer.addProperty("latestVersion", latest);
        answer.addProperty("releaseUrl", releaseUrl);
        answer.addProperty("updateRequired", false);
        call.json(200, answer);
    }

    /** GET /releases/{version}: the page the update check names. */
    private void releasePage(HttpCall call) throws IOException {
        call.requireMethod("GET");
        String version = call.segment(1);
        if (version == null || !version.equals(options.latestVersion())) {
            throw new HttpCall.Refusal(404, "not_found", "No such release.");
        }
        call.html(200, "DorlaLix " + version, "Release page of the backend stand-in; there is no download here.");
    }

    private static void answerQuietly(HttpCall call, int status, String code, String message) {
        try {
            call.error(status, code, message);
        } catch (IOException | IllegalStateException alreadyAnswered) {
            // The client went away, or the answer was already on its way.
        }
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && (args[0].equals("--help") || args[0].equals("-h"))) {
            System.out.println(USAGE);
            return;
        }
        BackendStandIn standIn;
        try {
            standIn = new BackendStandIn(Options.parse(args));
        } catch (IllegalArgumentException e) {
            System.err.println("backend: " + e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close, "backend-stand-in-shutdown"));
        System.out.println("DorlaLix backend stand-in listening on " + standIn.url());
        System.out.println("Point the mod at it: api_url=" + standIn.url()
            + " in config/dorlalix/config.properties, or DORLALIX_API_URL=" + standIn.url());
        System.out.println("Console: state | help | quit");
        System.out.flush();
        CountDownLatch stopped = new CountDownLatch(1);
        Thread console = new Thread(() -> standIn.console(stopped), "backend-stand-in-console");
        console.setDaemon(true);
        console.start();
        stopped.await();
        standIn.close();
    }

    /** Reads stdin lines as commands. At end of input the server keeps running until killed. */
    private void console(CountDownLatch stopped) {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                switch (line.trim()) {
                    case "" -> { }
                    case "state" -> System.out.println(new GsonBuilder().setPrettyPrinting().serializeNulls()
                        .disableHtmlEscaping().create().toJson(describe()));
                    case "help" -> System.out.println("state: what the stand-in holds\nquit: stop the server");
                    case "quit", "stop" -> {
                        stopped.countDown();
                        return;
                    }
                    default -> System.out.println("unknown command (help lists them)");
                }
                System.out.flush();
            }
        } catch (IOException e) {
            LOGGER.warn("console closed: {}", e.toString());
        }
    }
}

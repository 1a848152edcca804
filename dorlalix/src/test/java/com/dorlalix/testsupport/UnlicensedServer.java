package com.dorlalix.testsupport;

import com.dorlalix.config.LicenseStore;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.license.LicenseState;
import com.dorlalix.license.LicenseValidator;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubhost.backend.BackendStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * How every test against the backend stand-in begins: behind the licence check. The mod's own
 * LicenseManager asks the stand-in, which refuses every licence call, and the test goes on only
 * once the manager has settled on EXPIRED with multi-party video off. The brokers are then given
 * what the code hands them in that state: no key after a refused first-start trial, or the key a
 * server kept from an earlier licence, which validation now refuses.
 */
public final class UnlicensedServer implements AutoCloseable {

    /** A key left in the server's licence file by an earlier licence; the backend refuses it. */
    public static final String LAPSED_KEY = "lapsed-key-of-an-earlier-license";

    public final BackendStandIn backend;
    public final LicenseStore store;
    public final LicenseManager licenseManager;

    private UnlicensedServer(BackendStandIn backend, LicenseStore store) {
        this.backend = backend;
        this.store = store;
        this.licenseManager = new LicenseManager(store, new LicenseValidator(backend.url()));
    }

    /** A first start with nothing stored: the trial request is refused. */
    public static UnlicensedServer firstStart(Path dir, String... backendOptions) throws Exception {
        UnlicensedServer server = new UnlicensedServer(startBackend(backendOptions),
            new LicenseStore(dir.resolve("license.json")));
        server.licenseManager.initialize("127.0.0.1", 25565);
        await(() -> server.licenseManager.getState() == LicenseState.EXPIRED);
        assertEquals(1, server.backend.requestCount("POST", "/license/trial"));
        assertFalse(server.licenseManager.isMultipartyVideoAllowed());
        return server;
    }

    /**
     * A server whose licence file still holds an earlier licence's key, marked EXPIRED; the forced
     * validation at start is refused, so the key stays but unlocks nothing.
     */
    public static UnlicensedServer withLapsedKey(Path dir, String... backendOptions) throws Exception {
        LicenseStore store = new LicenseStore(dir.resolve("license.json"));
        store.save(new LicenseStore.LicenseData(LAPSED_KEY, null, LicenseState.EXPIRED,
            null, null, null, null, null, null));
        UnlicensedServer server = new UnlicensedServer(startBackend(backendOptions), store);
        server.licenseManager.initialize("127.0.0.1", 25565);
        server.licenseManager.forceRevalidation(0, 0);
        // The manager saves the refused verdict with its validation time once it has applied it.
        await(() -> store.load().lastValidated() != null);
        assertEquals(1, server.backend.requestCount("POST", "/license/validate"));
        assertEquals(LicenseState.EXPIRED, server.licenseManager.getState());
        assertFalse(server.licenseManager.isMultipartyVideoAllowed());
        assertEquals(LAPSED_KEY, server.licenseManager.getLicenseKey());
        return server;
    }

    private static BackendStandIn startBackend(String... options) throws IOException {
        return BackendStandIn.start(Stream.concat(Stream.of("--port", "0"), Arrays.stream(options))
            .toArray(String[]::new));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("condition not reached in 10 s");
            Thread.sleep(10);
        }
    }

    @Override
    public void close() {
        backend.close();
    }
}

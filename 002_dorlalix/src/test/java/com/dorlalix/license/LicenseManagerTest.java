package com.dorlalix.license;

import com.dorlalix.config.LicenseStore;
import com.dorlalix.testsupport.LocalBackend;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The license rules of LicenseManager, driven through its own methods against a local backend.
 * The tests begin behind the licence check: the backend refuses, and no test grants a licence.
 */
class LicenseManagerTest {

    @TempDir Path dir;
    private LocalBackend backend;
    private LicenseStore store;

    @BeforeEach
    void setUp() throws Exception {
        backend = new LocalBackend();
        store = new LicenseStore(dir.resolve("license.json"));
    }

    @AfterEach
    void tearDown() {
        backend.close();
    }

    private LicenseManager manager() {
        return new LicenseManager(store, new LicenseValidator(backend.url()));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("condition not reached in 5 s");
            Thread.sleep(10);
        }
    }

    @Test
    void refusedTrialLeavesServerExpiredWithoutKey() throws Exception {
        backend.answer("/license/trial", 403, "{\"error\":\"trials are not available\"}");
        LicenseManager lm = manager();
        lm.initialize("127.0.0.1", 25565);
        await(() -> lm.getState() == LicenseState.EXPIRED);

        assertFalse(lm.isMultipartyVideoAllowed());
        assertNull(lm.getLicenseKey());
        lm.periodicValidation(1, 2);
        Thread.sleep(200);
        assertTrue(backend.requests("/license/validate").isEmpty(), "no key, so nothing to validate");
    }
}

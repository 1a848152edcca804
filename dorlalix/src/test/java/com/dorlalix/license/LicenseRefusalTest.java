package com.dorlalix.license;

import com.dorlalix.testsupport.UnlicensedServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubhost.backend.BackendStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** LicenseManager against the backend stand-in, whose licence calls all refuse. */
class LicenseRefusalTest {

    @TempDir Path dir;

    @Test
    void refusedTrialLeavesNoKeySoNothingIsValidated() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.firstStart(dir)) {
            assertNull(server.licenseManager.getLicenseKey());
            server.licenseManager.periodicValidation(1, 2);
            Thread.sleep(200);
            assertEquals(0, server.backend.requestCount("POST", "/license/validate"));
        }
    }

    @Test
    void refusedActivationReportsTheBackendsReasonAndLeavesTheServerUnlicensed() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.firstStart(dir)) {
            LicenseManager lm = server.licenseManager;
            assertNull(lm.getLicenseKey());

            AtomicReference<String> failure = new AtomicReference<>();
            AtomicBoolean activated = new AtomicBoolean();
            lm.activate("CODE-1234", null, null, () -> activated.set(true), failure::set);
            UnlicensedServer.await(() -> failure.get() != null);

            // /dorlalix activate shows the text after the last ": " of this message.
            String shown = failure.get().substring(failure.get().lastIndexOf(": ") + 2);
            assertEquals(BackendStandIn.ACTIVATION_REFUSED, shown);
            assertFalse(activated.get());
            assertEquals(LicenseState.EXPIRED, lm.getState());
            assertFalse(lm.isMultipartyVideoAllowed());
            assertNull(lm.getLicenseKey());
            assertNull(server.store.load(), "a refusal stores nothing");
        }
    }

    @Test
    void lapsedKeyIsRefusedAgainOnAHandshake() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.withLapsedKey(dir)) {
            LicenseManager lm = server.licenseManager;
            AtomicInteger invalidated = new AtomicInteger();
            lm.setOnLicenseInvalidated(invalidated::incrementAndGet);
            AtomicInteger completed = new AtomicInteger();

            lm.validateForHandshake(completed::incrementAndGet);
            UnlicensedServer.await(() -> completed.get() == 1);

            assertEquals(2, server.backend.requestCount("POST", "/license/validate"));
            assertEquals(LicenseState.EXPIRED, lm.getState());
            assertFalse(lm.isMultipartyVideoAllowed());
            assertTrue(lm.getEntitlementsForClient().isEmpty());
            assertEquals(0, invalidated.get(), "nothing was allowed, so nothing is withdrawn");
        }
    }
}

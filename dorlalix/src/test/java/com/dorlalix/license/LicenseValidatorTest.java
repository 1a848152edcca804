package com.dorlalix.license;

import com.dorlalix.session.SessionEvent;
import com.dorlalix.testsupport.LocalBackend;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseValidatorTest {

    @Test
    void sessionReportRateLimitFailsWithRetryAfter() throws Exception {
        try (LocalBackend backend = new LocalBackend()) {
            backend.answer("/sessions", new LocalBackend.Answer(429, "{\"error\":\"slow down\"}",
                Map.of("Retry-After", "120")));
            LicenseValidator validator = new LicenseValidator(backend.url());
            SessionEvent event = SessionEvent.end("uuid", "Alex", "2026-01-01T00:00:00Z", false);

            ExecutionException failure = assertThrows(ExecutionException.class,
                () -> validator.reportSessions("key", List.of(event)).get());
            RateLimitedException limited = assertInstanceOf(RateLimitedException.class, failure.getCause());
            assertEquals(120, limited.retryAfterSeconds());
            assertTrue(backend.requests("/sessions").getFirst().body().contains("\"type\":\"session_end\""));
        }
    }

    @Test
    void extensionRequestAnswersErrorInsteadOfFailing() throws Exception {
        LocalBackend backend = new LocalBackend();
        String url = backend.url();
        backend.close(); // nothing listens any more

        LicenseValidator.ExtensionRequestResult result =
            new LicenseValidator(url).requestExtension("key", "uuid", "Alex", "more time please").get();
        assertEquals("ERROR", result.status());
    }
}

package com.dorlalix.share;

/**
 * Result of {@link ShareBroker#mintShare}: the share code and viewer URL with the expiry in epoch
 * milliseconds, or only an error. ShareBroker never fails the future, so callers test
 * {@code error()} (and a null {@code code()}) to tell a refusal from a share.
 */
public record ShareResponse(String code, String viewerUrl, long expiresAtEpochMillis, String error) {}

/*
 * Carries one chat message: its id, sender, source id, text and kind.
 */
package com.dorlalix.control;

public record ChatItem(long id, String sender, String sourceId, String text, String kind) {
}

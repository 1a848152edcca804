package com.dorlalix.client.render;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The texture location of a track is a valid identifier, the same each time, one per track. */
class StreamGlTextureTest {

    @Test
    void trackIdsMapToDistinctValidLocations() {
        Identifier screen = StreamGlTexture.locationFor("screen-123e4567-e89b-12d3-a456-426614174000");
        assertEquals("dorlalix:stream/screen-123e4567-e89b-12d3-a456-426614174000", screen.toString());

        // Characters an identifier path cannot hold are replaced, and the hash keeps ids that
        // differ only there apart.
        Identifier colon = StreamGlTexture.locationFor("Cam:1");
        Identifier semicolon = StreamGlTexture.locationFor("Cam;1");
        assertTrue(colon.getPath().matches("[a-z0-9_./-]+"), colon::toString);
        assertNotEquals(colon, semicolon);
        assertEquals(colon, StreamGlTexture.locationFor("Cam:1"));
    }
}

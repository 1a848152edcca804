package com.dorlalix.client.livekit;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HandleRegistryTest {

    @Test
    void eachHandleIsDroppedOnlyWhenItIsLetGo() {
        List<Long> dropped = new ArrayList<>();
        HandleRegistry handles = new HandleRegistry(dropped::add);

        handles.register("screen-video-source", 5, HandleRegistry.HandleType.VIDEO_SOURCE);
        // The same handle again is no replacement.
        handles.register("screen-video-source", 5, HandleRegistry.HandleType.VIDEO_SOURCE);
        assertEquals(List.of(), dropped);
        // A new handle under the name drops the one it replaces.
        handles.register("screen-video-source", 6, HandleRegistry.HandleType.VIDEO_SOURCE);
        assertEquals(List.of(5L), dropped);

        // remove hands the handle back undropped; the name is then absent.
        assertEquals(6L, handles.remove("screen-video-source"));
        assertEquals(0L, handles.get("screen-video-source"));
        assertEquals(0L, handles.remove("screen-video-source"));

        handles.register("video-stream-camera-x", 9, HandleRegistry.HandleType.VIDEO_STREAM);
        handles.removeAndDrop("video-stream-camera-x");
        handles.removeAndDrop("video-stream-camera-x");
        assertEquals(List.of(5L, 9L), dropped);
    }
}

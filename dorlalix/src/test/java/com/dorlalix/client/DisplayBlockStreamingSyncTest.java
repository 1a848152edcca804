package com.dorlalix.client;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.network.payloads.DisplayStreamingC2S;
import com.dorlalix.testsupport.ClientInWorld;
import com.dorlalix.testsupport.DisplayHost;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A display this client streams on loses its track (the camera stops): with auto-connect on the
 * binding is kept while the client waits, the block is rebound when the track's texture returns,
 * and after a minute without it the client tells the server to unbind.
 */
class DisplayBlockStreamingSyncTest {

    private static final BlockPos POS = new BlockPos(0, 64, 3);
    private static final String TRACK = "camera-10920508-d5d8-3eed-93d2-92f193afe7d7";

    private static void frame() {
        StreamTextureManager.uploadFrame(TRACK, ByteBuffer.allocateDirect(2 * 2 * 4), 2, 2);
    }

    private static void ticks(ClientInWorld client, int n) {
        for (int i = 0; i < n; i++) DisplayBlockStreamingSync.tick(client.mc);
    }

    @Test
    void aLostTrackIsReboundOnReturnAndUnboundAfterAMinute(@TempDir Path dir) {
        ClientInWorld client = new ClientInWorld(dir);
        DisplayBlockStreamingSync.reset();
        StreamTextureManager.cleanup();
        client.mc.level.setBlockAndUpdate(POS, DisplayHost.displayState());
        ((DisplayBlockEntity) client.mc.level.getBlockEntity(POS)).bindStream(TRACK);
        frame();
        DisplayBlockStreamingSync.markStreaming(POS);

        StreamTextureManager.removeTrack(TRACK);
        ticks(client, 40);
        assertTrue(client.sent(DisplayStreamingC2S.class).isEmpty(), "auto-connect keeps the binding while it waits");

        frame();
        ticks(client, 40);
        assertEquals(List.of(new DisplayStreamingC2S(POS, true, TRACK)), client.sent(DisplayStreamingC2S.class));

        StreamTextureManager.removeTrack(TRACK);
        ticks(client, 40 + 1200);
        assertEquals(1, client.sent(DisplayStreamingC2S.class).size(), "still waiting at 60 seconds");
        ticks(client, 40);
        assertEquals(new DisplayStreamingC2S(POS, false, null), client.sent(DisplayStreamingC2S.class).getLast());
    }
}

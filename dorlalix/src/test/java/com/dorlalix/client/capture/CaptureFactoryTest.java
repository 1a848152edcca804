package com.dorlalix.client.capture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * On Linux the factory's choice rests on the native library: the bundle packed into the mod's
 * classes is extracted to the config dir, put on the JNA path and loaded (the stand-in library,
 * which reports native audio and mic backends), so every device gets its native back-end.
 */
class CaptureFactoryTest {

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void isolatedGameDir() {
        // The stand-in FMLPaths resolves the config dir under this property.
        System.setProperty("stubhost.gameDir", gameDir.toString());
    }

    @Test
    void linuxWithTheNativeLibraryChoosesNativeBackends() {
        assumeTrue(CaptureFactory.getPlatform() == CaptureFactory.Platform.LINUX);

        assertTrue(CaptureFactory.isCaptureSupported(), () -> "load error: " + LinuxNativeLib.loadError());
        assertNull(CaptureFactory.captureSupportError());
        assertEquals("0.21.2", NativeDownloadState.getBundleVersion());
        assertInstanceOf(LinuxV4L2WebcamCapture.class, CaptureFactory.createWebcamCapture());
        assertInstanceOf(PipeWireAudioCapture.class, CaptureFactory.createAudioCapture());
        assertInstanceOf(PipeWireMicCapture.class, CaptureFactory.createMicCapture());
    }

    @Test
    void nativeWebcamStartsOnceTheFirstFrameIsThere() {
        assumeTrue(CaptureFactory.getPlatform() == CaptureFactory.Platform.LINUX);
        assumeTrue(LinuxNativeLib.available());
        WebcamCapture cam = CaptureFactory.createWebcamCapture();
        try {
            assertTrue(cam.start(cam.enumerateDevices()[0].index(), 33).success());
            assertTrue(cam.getFrameCounter() > 0);
            int bytesPerPixel = cam.getPixelFormat() == WebcamCapture.PIXEL_FORMAT_BGRA ? 4 : 3;
            assertEquals(cam.getFrameWidth() * cam.getFrameHeight() * bytesPerPixel, cam.getLatestFrame().length);
        } finally {
            cam.stop();
        }
    }
}

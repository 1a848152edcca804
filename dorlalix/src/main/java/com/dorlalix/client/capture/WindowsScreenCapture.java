package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * Windows screen capture without the native library: the JDK's {@link Robot} grabs the region and
 * the pixels are repacked as BGR (3 bytes per pixel, no alpha). Displays come from the AWT
 * graphics environment with their desktop positions. No window capture and no self-exclusion;
 * in a headless JVM there are no displays and every capture returns null.
 */
public class WindowsScreenCapture implements ScreenCapture {

    private Robot robot;
    private boolean robotFailed;
    private MonitorInfo lastCaptured;

    @Override
    public MonitorInfo[] enumerateMonitors() {
        if (GraphicsEnvironment.isHeadless()) return new MonitorInfo[0];
        GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        MonitorInfo[] out = new MonitorInfo[screens.length];
        for (int i = 0; i < screens.length; i++) {
            Rectangle b = screens[i].getDefaultConfiguration().getBounds();
            out[i] = new MonitorInfo(i, "Display " + (i + 1), b.x, b.y, b.width, b.height);
        }
        return out;
    }

    @Override
    public byte[] captureRegion(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0 || !ensureRobot()) return null;
        BufferedImage img;
        try {
            img = robot.createScreenCapture(new Rectangle(x, y, width, height));
        } catch (RuntimeException e) {
            DorlaLixClient.LOGGER.warn("[WindowsScreen] capture failed: {}", e.getMessage());
            return null;
        }
        lastCaptured = new MonitorInfo(0, "Screen", x, y, img.getWidth(), img.getHeight());
        return toBgr(img);
    }

    private boolean ensureRobot() {
        if (robot != null) return true;
        if (robotFailed || GraphicsEnvironment.isHeadless()) return false;
        try {
            robot = new Robot();
            return true;
        } catch (AWTException | SecurityException e) {
            // Tried once: a desktop that refuses the Robot will refuse it again every frame.
            robotFailed = true;
            DorlaLixClient.LOGGER.warn("[WindowsScreen] screen capture unavailable: {}", e.getMessage());
            return false;
        }
    }

    /** Repacks any image as tightly packed BGR rows. */
    static byte[] toBgr(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] out = new byte[w * h * 3];
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0, o = 0; i < w * h; i++, o += 3) {
            int p = argb[i];
            out[o] = (byte) p;             // B
            out[o + 1] = (byte) (p >> 8);  // G
            out[o + 2] = (byte) (p >> 16); // R
        }
        return out;
    }

    @Override
    public MonitorInfo getDiscoveredMonitor() {
        return lastCaptured;
    }

    @Override
    public void close() {
        robot = null;
        robotFailed = false;
        lastCaptured = null;
    }
}

package com.dorlalix.client.render;

/**
 * Reports the GPU renderer string, probed reflectively so there is no
 * compile-time dependency on the graphics classes.
 *
 * <p>The probe is best-effort. If nothing matches we return null and let
 * the field stay absent.
 */
public final class GpuInfo {
    /**
     * The volatile flags together with the synchronized check make the probe run once, even when
     * the result is null.
     */
    private static volatile boolean resolved = false;
    private static volatile String renderer = null;
    /**
     * OpenGL enum passed to glGetString.
     */
    private static final int GL_RENDERER = 0x1F01;

    private GpuInfo() {}

    /** GL_RENDERER as reported by the driver. Lazy and cached, including a
     *  null result (call from the render thread once a GL context exists). */
    public static String renderer() {
        if (!resolved) {
            synchronized (GpuInfo.class) {
                if (!resolved) {
                    renderer = probe();
                    resolved = true;
                }
            }
        }
        return renderer;
    }

    /**
     * Every failure is swallowed, so this returns null and never throws.
     */
    private static String probe() {
        // Try LWJGL first, then GlUtil.getRenderer(), then the RenderSystem
        // device. Each step is reflective so a missing method falls through.
        String s = tryLwjgl();
        if (s != null) return s;
        s = tryStatic("com.mojang.blaze3d.platform.GlUtil", "getRenderer");
        if (s != null) return s;
        try {
            Class<?> rs = Class.forName("com.mojang.blaze3d.systems.RenderSystem");
            Object device = rs.getMethod("getDevice").invoke(null);
            if (device == null) return null;
            // device.getRenderer() or device.getImplementationInformation()
            for (String name : new String[] { "getRenderer", "getImplementationInformation" }) {
                try {
                    Object v = device.getClass().getMethod(name).invoke(device);
                    String out = clean(v);
                    if (out != null) return out;
                } catch (Throwable ignored) {}
            }
            // Try getDeviceInfo().name()
            try {
                Object info = device.getClass().getMethod("getDeviceInfo").invoke(device);
                if (info == null) return null;
                return clean(info.getClass().getMethod("name").invoke(info));
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        return null;
    }

    /** Try LWJGL via reflection: GL11.glGetString(GL_RENDERER) (0x1F01). */
    private static String tryLwjgl() {
        try {
            // Only query GL when a context is current.
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            Object ctx = glfw.getMethod("glfwGetCurrentContext").invoke(null);
            // Querying GL with no current context could fail or crash natively, so this returns
            // null instead.
            if (!(ctx instanceof Long) || ((Long) ctx) == 0L) return null;
            Class<?> gl = Class.forName("org.lwjgl.opengl.GL11");
            Object out = gl.getMethod("glGetString", int.class).invoke(null, GL_RENDERER);
            return clean(out);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String tryStatic(String className, String method) {
        try {
            Object v = Class.forName(className).getMethod(method).invoke(null);
            return clean(v);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A blank string is treated as no answer, and overly long strings are cut to 200 characters.
     */
    private static String clean(Object value) {
        if (value == null) return null;
        String s = value.toString().trim();
        if (s.isEmpty()) return null;
        // Cap the length at 200 characters.
        return s.length() > 200 ? s.substring(0, 200) : s;
    }
}

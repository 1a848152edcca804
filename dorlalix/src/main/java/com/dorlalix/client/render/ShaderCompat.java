package com.dorlalix.client.render;

import com.dorlalix.client.config.DorlaLixClientConfig;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Shader-pack compatibility for the glow pass.
 *
 * <p>Iris is reached only through reflection, so there is no compile-time dependency on it:
 * when Iris is not installed the lookups fail and the pack-free path is used. Whether a
 * shader pack is active is polled at most every {@link #POLL_INTERVAL_NANOS}.
 */
public final class ShaderCompat {

    /** User-selected override. AUTO = follow detection; ALWAYS = pretend a pack is active; OFF = ignore packs. */
    public enum Mode { AUTO, ALWAYS, OFF }

    /** How often to re-check whether an Iris shader pack is active. */
    private static final long POLL_INTERVAL_NANOS = 250_000_000L;

    /** Cached active/inactive state and the timestamp it was last sampled. */
    private static volatile boolean cachedPackActive = false;
    /**
     * Starting at 0 makes the first call poll, provided nanoTime is at least the interval past
     * zero.
     */
    private static volatile long lastPollNanos = 0L;

    /**
     * Whether the regular glow may be drawn: always with OFF, never with ALWAYS, and with
     * AUTO only while no shader pack is active.
     */
    public static boolean glowAllowed() {
        Mode mode = DorlaLixClientConfig.getShaderCompatMode();
        // OFF ignores packs and always allows the glow.
        if (mode == Mode.OFF) return true;
        if (mode == Mode.ALWAYS) return false;
        return !isShaderPackActive();
    }

    /**
     * Whether to use the emissive rim instead: never with OFF, always with ALWAYS, and with
     * AUTO while a shader pack is active. The inverse of {@link #glowAllowed()}.
     */
    public static boolean glowUsesEmissiveRim() {
        Mode mode = DorlaLixClientConfig.getShaderCompatMode();
        if (mode == Mode.OFF) return false;
        if (mode == Mode.ALWAYS) return true;
        return isShaderPackActive();
    }

    /** Name of the active Iris shader pack without a {@code .zip} suffix, or null if none can be read. */
    public static String shaderPackName() {
        if (!isShaderPackActive()) return null;
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object config = iris.getMethod("getIrisConfig").invoke(null);
            Object name = config.getClass().getMethod("getShaderPackName").invoke(config);
            // The pack name may come back wrapped in an Optional, which is unwrapped before use.
            if (name instanceof Optional<?> opt) name = opt.orElse(null);
            if (name == null) return null;
            String s = name.toString().trim();
            if (s.isEmpty()) return null;
            return s.endsWith(".zip") ? s.substring(0, s.length() - 4) : s;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether the Iris API could be resolved at all, regardless of whether a pack is selected. */
    public static boolean irisPresent() {
        return IrisDetector.IS_PACK_IN_USE != null;
    }

    /** The glow may write depth only when Iris is not present. */
    public static boolean glowMayDepthWrite() { return !irisPresent(); }

    /**
     * Per-frame depth-write choice for the glow: only when {@link #glowMayDepthWrite()} allows it
     * and the level's sky darkening has reached {@link #GLOW_DEPTH_WRITE_SKY_DARKEN}.
     */
    public static boolean glowWantsDepthWrite() {
        if (!glowMayDepthWrite()) return false;
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getSkyDarken() >= GLOW_DEPTH_WRITE_SKY_DARKEN;
    }

    /** skyDarken at or above which the glow writes depth. */
    private static final int GLOW_DEPTH_WRITE_SKY_DARKEN = 6;

    /**
     * The loaded Iris version string, or {@code null} when Iris isn't present or no version can
     * be read. Probed once by reflection and cached.
     */
    public static String irisVersion() {
        if (!irisPresent()) return null;
        // Double-checked locking: both flags are volatile, and the version is written before the
        // guard flag is set.
        if (!irisVersionResolved) {
            synchronized (ShaderCompat.class) {
                if (!irisVersionResolved) {
                    cachedIrisVersion = probeIrisVersion();
                    irisVersionResolved = true;
                }
            }
        }
        return cachedIrisVersion;
    }

    /** One-shot guard and cache for {@link #irisVersion()}. */
    private static volatile boolean irisVersionResolved = false;
    private static volatile String cachedIrisVersion = null;

    private static String probeIrisVersion() {
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            // Fields are tried before methods; the first non-blank value wins.
            for (String f : new String[] {"IRIS_VERSION", "VERSION", "MODVERSION"}) {
                try {
                    String v = capIrisVersion(iris.getField(f).get(null));
                    if (v != null) return v;
                } catch (Throwable ignored) {}
            }
            for (String m : new String[] {"getVersion", "getFormattedVersion"}) {
                try {
                    String v = capIrisVersion(iris.getMethod(m).invoke(null));
                    if (v != null) return v;
                } catch (Throwable ignored) {}
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Trims a reflective version read, rejects blanks and caps it at 64 characters. */
    private static String capIrisVersion(Object rawVersion) {
        if (rawVersion == null) return null;
        String version = rawVersion.toString().trim();
        if (version.isEmpty()) return null;
        return version.length() > 64 ? version.substring(0, 64) : version;
    }

    /** True only if a shader pack is active; re-polled at most every {@link #POLL_INTERVAL_NANOS}. */
    private static boolean isShaderPackActive() {
        long now = System.nanoTime();
        // Concurrent callers may both poll at once; that is harmless because each stores the
        // latest result.
        if (now - lastPollNanos >= POLL_INTERVAL_NANOS) {
            lastPollNanos = now;
            cachedPackActive = IrisDetector.isShaderPackInUse();
        }
        return cachedPackActive;
    }

    /**
     * Resolves {@code IrisApi.getInstance().isShaderPackInUse()} once at class init. The handle
     * stays null when the Iris API is absent or any reflection step fails.
     */
    static final class IrisDetector {

        /** {@code IrisApi.isShaderPackInUse()} bound to the API singleton, or null. */
        private static final MethodHandle IS_PACK_IN_USE;
        static {
            MethodHandle inUse = null;
            try {
                Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                Object api = c.getMethod("getInstance").invoke(null);
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // Bound to the singleton so invokeExact takes no arguments and returns a primitive
                // boolean.
                inUse = lookup.unreflect(c.getMethod("isShaderPackInUse")).bindTo(api);
            } catch (Throwable ignored) {
                // No Iris: the null handle means the pack-free path.
            }
            IS_PACK_IN_USE = inUse;
        }

        /** True only if Iris is present AND a shader pack is currently active; never throws. */
        static boolean isShaderPackInUse() {
            if (IS_PACK_IN_USE == null) return false;
            try {
                // invokeExact needs the cast to match the handle type exactly, or it throws and
                // false is returned.
                return (boolean) IS_PACK_IN_USE.invokeExact();
            } catch (Throwable t) {
                return false;
            }
        }
    }

    private ShaderCompat() {}
}

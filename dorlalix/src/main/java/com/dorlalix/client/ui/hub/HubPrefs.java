/*
 * Holds the hub's theme mode and reduce-motion flag in static fields that are read from a json
 * file in the game's config directory on first access. Every getter and setter calls load first,
 * so the file is read at most once per run, and each setter then pushes the values into the theme
 * via apply and writes both of them back with save. Read and write failures are swallowed, leaving
 * the defaults or the current in-memory values in place.
 */
package com.dorlalix.client.ui.hub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;

/**
 * The hub's persisted preferences: the theme choice and the reduce-motion
 * override, stored as a small json file in the config directory.
 */
public final class HubPrefs {
    private HubPrefs() {}

    /**
     * AUTO is the default whenever the file is absent or holds no usable theme.
     */
    private static Theme.Mode theme = Theme.Mode.AUTO;
    private static boolean reduceMotion;
    private static boolean loaded;

    public static Theme.Mode theme() {
        load();
        return theme;
    }

    public static boolean reduceMotion() {
        load();
        return reduceMotion;
    }

    public static void setTheme(Theme.Mode mode) {
        load();
        // A null mode is stored as AUTO, so theme() never returns null.
        theme = mode == null ? Theme.Mode.AUTO : mode;
        apply();
        save();
    }

    public static void setReduceMotion(boolean v) {
        load();
        reduceMotion = v;
        apply();
        save();
    }

    /** Pushes the current choices into the theme owner. Call once before the first build. */
    public static void apply() {
        load();
        // Touch metrics follow the platform, not a stored preference, so they are reset on every
        // apply.
        Theme.setMode(theme);
        Theme.setReduceMotion(reduceMotion);
        // Touch metrics on Android.
        Metrics.setTouch(PlatformUtil.isAndroid());
    }

    private static java.io.File file() {
        java.io.File dir = Minecraft.getInstance().gameDirectory;
        return new java.io.File(new java.io.File(dir, "config"), "dorlalix-ui.json");
    }

    private static void load() {
        if (loaded) return;
        // Set before reading, so a missing or broken file is not read again on later calls.
        loaded = true;
        try {
            java.io.File f = file();
            // With no file, the defaults stay; the first setter call creates the file through
            // save.
            if (!f.isFile()) return;
            JsonObject o = JsonParser.parseString(
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("theme")) {
                try {
                    // A name that matches no Theme.Mode constant falls back to AUTO rather than
                    // keeping an earlier value.
                    theme = Theme.Mode.valueOf(o.get("theme").getAsString());
                } catch (IllegalArgumentException ignored) {
                    theme = Theme.Mode.AUTO;
                }
            }
            if (o.has("reduceMotion")) reduceMotion = o.get("reduceMotion").getAsBoolean();
        } catch (Exception ignored) {
            // A bad prefs file must never stop the hub opening.
        }
    }

    private static void save() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("theme", theme.name());
            o.addProperty("reduceMotion", reduceMotion);
            java.io.File f = file();
            java.io.File parent = f.getParentFile();
            // The config directory may not exist yet, so it is created before writing.
            if (parent != null) parent.mkdirs();
            Files.write(f.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }
}

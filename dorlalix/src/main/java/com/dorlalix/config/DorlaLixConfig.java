/*
 * Holds the server settings read from a properties file under the working directory, with the API
 * URL overridable through the DORLALIX_API_URL environment variable. Instances are built only
 * through load, which reads the file or writes a default one, then copies each property into a
 * field that the getters return unchanged.
 */
package com.dorlalix.config;

import com.dorlalix.DorlaLix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class DorlaLixConfig {

    private static final String CONFIG_DIR = "config/dorlalix";
    private static final String CONFIG_FILE = "config.properties";
    public static final String DEFAULT_API_URL = "https://mod-backend.example/api/dorlalix";

    /**
     * Reads only the environment variable, never the file, so a client gets the default URL unless
     * DORLALIX_API_URL is set.
     */
    public static String resolveApiUrlForClient() {
        String envUrl = System.getenv("DORLALIX_API_URL");
        return envUrl != null ? envUrl : DEFAULT_API_URL;
    }

    private String apiUrl;
    private int proximityRange;
    private boolean allowWebSharing;
    private boolean allowWebChat;
    private boolean voiceEnabled;
    private int voiceRelayPort;
    private String voiceBindAddress;
    private String voiceHost;

    /**
     * Private so that load is the only way to get an instance.
     */
    private DorlaLixConfig() {
    }

    /**
     * Reads config/dorlalix/config.properties relative to the working directory, writing a
     * default file on first run.
     */
    public static DorlaLixConfig load() {
        DorlaLixConfig config = new DorlaLixConfig();
        Path configDir = Path.of(CONFIG_DIR);
        Path configFile = configDir.resolve(CONFIG_FILE);

        Properties props = new Properties();

        // If reading fails partway, whatever was read is kept and the defaults below fill the
        // rest.
        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                props.load(in);
            } catch (IOException e) {
                DorlaLix.LOGGER.error("Failed to load config", e);
            }
        } else {
            // Create a default config file
            try {
                // These defaults match the fallback values used below, so the result is the same
                // even if writing the file fails.
                Files.createDirectories(configDir);
                props.setProperty("api_url", DEFAULT_API_URL);
                props.setProperty("proximity_range", "32");
                props.setProperty("allow_web_sharing", "true");
                props.setProperty("allow_web_chat", "true");
                props.setProperty("voice_enabled", "true");
                props.setProperty("voice_relay_port", "24455");
                // Empty bind address and host are written as blank entries so they appear in the
                // file for editing.
                props.setProperty("voice_bind_address", "");
                props.setProperty("voice_host", "");
                try (OutputStream out = Files.newOutputStream(configFile)) {
                    props.store(out, "DorlaLix Server Configuration");
                }
            } catch (IOException e) {
                DorlaLix.LOGGER.error("Failed to create default config", e);
            }
        }

        // DORLALIX_API_URL takes precedence over api_url in the file.
        String envUrl = System.getenv("DORLALIX_API_URL");
        config.apiUrl = (envUrl != null) ? envUrl : props.getProperty("api_url", DEFAULT_API_URL);
        // Integer.parseInt throws NumberFormatException when proximity_range or voice_relay_port
        // is not a whole number. The exception is not caught here, so load fails.
        config.proximityRange = Integer.parseInt(props.getProperty("proximity_range", "32"));
        // Boolean.parseBoolean gives true only for "true" in any case; any other text reads as
        // false.
        config.allowWebSharing = Boolean.parseBoolean(props.getProperty("allow_web_sharing", "true"));
        config.allowWebChat = Boolean.parseBoolean(props.getProperty("allow_web_chat", "true"));
        config.voiceEnabled = Boolean.parseBoolean(props.getProperty("voice_enabled", "true"));
        config.voiceRelayPort = Integer.parseInt(props.getProperty("voice_relay_port", "24455"));
        config.voiceBindAddress = props.getProperty("voice_bind_address", "");
        config.voiceHost = props.getProperty("voice_host", "");

        return config;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public int getProximityRange() {
        return proximityRange;
    }

    public boolean isAllowWebSharing() {
        return allowWebSharing;
    }

    public boolean isWebChatEnabled() {
        return allowWebChat;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public int getVoiceRelayPort() {
        return voiceRelayPort;
    }

    public String getVoiceBindAddress() {
        return voiceBindAddress;
    }

    public String getVoiceHost() {
        return voiceHost;
    }
}

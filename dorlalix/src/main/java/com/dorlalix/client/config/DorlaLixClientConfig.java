package com.dorlalix.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.render.ShaderCompat;
import com.dorlalix.loader.DorlaLixLoaderAdapter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DorlaLixClientConfig
{
	public enum WebcamSide
	{
		LEFT, RIGHT
	}
	
	public enum SelfViewSize
	{
		SMALL, MEDIUM, HIDDEN
	}
	
	public enum WebcamPosition
	{
		ABOVE, LEFT, RIGHT, CENTER
	}
	
	public enum AgeBand
	{
		/** No band recorded yet. */
		UNSET,
		/** 16 or older. */
		AGE_16_PLUS,
		/** 13 to 15, with parental consent. */
		AGE_13_15_PARENTAL,
		/** Under 13. */
		UNDER_13,
	}
	
	/**
	 * Pretty printing keeps the saved file readable and hand-editable. It has no effect on how
	 * load() parses the file.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * This path is resolved once, when the class is first loaded, so the loader adapter must be
	 * ready before any member of this class is touched.
	 */
	private static final Path CONFIG_PATH = DorlaLixLoaderAdapter.INSTANCE.getConfigDir().resolve("dorlalix-client.json");
	
	private static int proximityRange = 64;
	private static WebcamSide webcamSide = WebcamSide.RIGHT;
	private static SelfViewSize selfViewSize = SelfViewSize.MEDIUM;
	private static boolean privacyAcknowledged = false;
	private static WebcamPosition webcamPosition = WebcamPosition.ABOVE;
	private static boolean showLiveIndicator = true;
	
	/** Show the screen-share menu bar while sharing. On by default. */
	private static boolean screenShareMenuBar = true;
	
	/** Hide DorlaLix's own window while sharing. Off by default. */
	private static boolean hideOwnWindowOnShare = false;
	
	/** Draw the camera as a billboard. On by default. */
	private static boolean cameraBillboard = true;
	
	/** Auto-crop frames before they are dumped. Off by default. */
	private static boolean autoCropDumpFrames = false;
	
	/** Show the mic indicator. On by default. */
	private static boolean showMicIndicator = true;
	
	/** Echo cancellation on the voice input. */
	private static boolean voiceAecEnabled = true;

	/** Noise suppression on the outgoing mic. */
	private static boolean voiceNoiseSuppression = true;
	/** Auto gain control on the outgoing mic. */
	private static boolean voiceAutoGain = true;
	/** Software mic input gain in dB. */
	private static int voiceMicGainDb = 0;
	/** Software output gain for all playback (1.0 = unity). */
	private static float voiceOutputVolume = 1.0f;
	/** Separate software gain for stream audio. */
	private static float streamAudioVolume = 1.0f;
	/** PUSH_TO_TALK or OPEN_MIC. Default OPEN_MIC. */
	private static String voiceActivationMode = "OPEN_MIC";
	/** Routing target for outgoing voice. PROXIMITY by default. */
	private static String voiceRoutingMode = "PROXIMITY";

	/** Shader compatibility mode ({@link ShaderCompat.Mode#name()}), AUTO by default. */
	private static String shaderCompatMode = "AUTO";

	/** Name of the preferred voice input (microphone) device, or empty for
	 *  the system default. */
	private static String voiceInputDevice = "";

	/** Name of the preferred voice output (speaker) device, or empty for
	 *  the system default. */
	private static String voiceOutputDevice = "";

	/** Whether the local player's mic is mixed into the stream. Default true. */
	private static boolean micOnStream = true;

	/** Per-gesture toggles for the webcam gestures. */
	private static volatile boolean gestureHeadOffset = false;
	/**
	 * These flags are volatile, so a write from one thread is visible to readers on other threads
	 * without locking. The other fields have no such guarantee.
	 */
	private static volatile boolean gestureMirrored = false;
	private static volatile boolean gestureCrouch = false;
	private static volatile boolean gestureForward = false;

	/** Per-player voice playback volume, keyed by player UUID. An entry exists
	 *  only while the player's gain differs from full (1.0), so absent means full. */
	private static final Map<UUID, Float> voicePlayerVolumes = new ConcurrentHashMap<>();

	// Consent-screen acceptance bookkeeping: which terms version the user
	// accepted, when, and the age band they chose.
	private static String acceptedTermsVersion = "";
	private static String acceptedTermsAt = "";
	private static AgeBand ageBand = AgeBand.UNSET;

	/** Notify when a member joins. Default true. */
	private static boolean notifyOnJoin = true;

	/** Wall-clock ms of the last completed update check, or null if never. */
	private static Long lastUpdateCheckAt = null;

	/** Latest version seen by a completed check. Null if unknown. */
	private static String cachedLatestVersion = null;

	/** URL for the cached release, or null. */
	private static String cachedReleaseUrl = null;

	/** Latest ScreenCast portal restore token, or empty. */
	private static String linuxScreenCastRestoreToken = "";

	/**
	 * Whether a post-session summary is pending. Set by markPostSessionPending
	 * and cleared by clearPostSessionPending; persisted across restarts.
	 */
	private static boolean postSessionPending = false;
	/** Duration of the pending session, in ms. */
	private static long postSessionPendingDurationMs = 0L;
	/** Wall-clock ms when the post-session card was last shown, or null if never. */
	private static Long postSessionCardLastShownAt = null;

	// Display tuning defaults, saved by the user as custom defaults.
	private static int defaultDisplayWidth = 5;
	private static int defaultDisplayHeight = 3;
	private static float defaultBrightness = 1.0f;
	private static float defaultOpacity = 1.0f;
	private static int defaultRotation = 0;
	private static int defaultPitch = 0;
	private static int defaultProjectionDistance = 1;
	private static int defaultHorizontalOffset = 0;
	private static String defaultAudioMode = "POSITIONAL";
	private static int defaultAppearance = 0;
	/** Default for auto-connect. */
	private static boolean defaultAutoConnect = true;
	private static boolean hasCustomDisplayDefaults = false;
	
	private DorlaLixClientConfig()
	{
	}
	
	/**
	 * Applies keys from the saved file over the current values. A key missing from the file leaves
	 * its field unchanged, so a fresh or partial file keeps the in-code defaults.
	 */
	public static void load()
	{
		// On first run there is no file, so every default stands and nothing is written until the
		// first setter calls save().
		if (!Files.exists(CONFIG_PATH))
		{
			return;
		}
		
		try
		{
			String json = Files.readString(CONFIG_PATH);
			JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
			if (obj.has("proximityRange"))
				proximityRange = obj.get("proximityRange").getAsInt();
			if (obj.has("webcamSide"))
			{
				try
				{
					// An unknown constant name makes valueOf throw, and the catch keeps the
					// previous value. One renamed or corrupted enum entry therefore does not abort
					// the rest of the load.
					webcamSide = WebcamSide.valueOf(obj.get("webcamSide").getAsString());
				}
				catch (IllegalArgumentException ignored)
				{
				}
			}
			if (obj.has("selfViewSize"))
			{
				try
				{
					selfViewSize = SelfViewSize.valueOf(obj.get("selfViewSize").getAsString());
				}
				catch (IllegalArgumentException ignored)
				{
				}
			}
			if (obj.has("privacyAcknowledged"))
				privacyAcknowledged = obj.get("privacyAcknowledged").getAsBoolean();
			if (obj.has("acceptedTermsVersion"))
				acceptedTermsVersion = obj.get("acceptedTermsVersion").getAsString();
			if (obj.has("acceptedTermsAt"))
				acceptedTermsAt = obj.get("acceptedTermsAt").getAsString();
			if (obj.has("ageBand"))
			{
				try
				{
					ageBand = AgeBand.valueOf(obj.get("ageBand").getAsString());
				}
				catch (IllegalArgumentException ignored)
				{
				}
			}
			if (obj.has("webcamPosition"))
			{
				try
				{
					webcamPosition = WebcamPosition.valueOf(obj.get("webcamPosition").getAsString());
				}
				catch (IllegalArgumentException ignored)
				{
				}
			}
			if (obj.has("showLiveIndicator"))
				showLiveIndicator = obj.get("showLiveIndicator").getAsBoolean();
			if (obj.has("screenShareMenuBar"))
				screenShareMenuBar = obj.get("screenShareMenuBar").getAsBoolean();
			if (obj.has("hideOwnWindowOnShare"))
				hideOwnWindowOnShare = obj.get("hideOwnWindowOnShare").getAsBoolean();
			if (obj.has("cameraBillboard"))
				cameraBillboard = obj.get("cameraBillboard").getAsBoolean();
			if (obj.has("autoCropDumpFrames"))
				autoCropDumpFrames = obj.get("autoCropDumpFrames").getAsBoolean();
			if (obj.has("showMicIndicator"))
				showMicIndicator = obj.get("showMicIndicator").getAsBoolean();
			if (obj.has("voiceAecEnabled"))
				voiceAecEnabled = obj.get("voiceAecEnabled").getAsBoolean();
			if (obj.has("voiceNoiseSuppression"))
				voiceNoiseSuppression = obj.get("voiceNoiseSuppression").getAsBoolean();
			if (obj.has("voiceAutoGain"))
				voiceAutoGain = obj.get("voiceAutoGain").getAsBoolean();
			if (obj.has("voiceMicGainDb"))
				voiceMicGainDb = obj.get("voiceMicGainDb").getAsInt();
			if (obj.has("voiceOutputVolume"))
				voiceOutputVolume = obj.get("voiceOutputVolume").getAsFloat();
			if (obj.has("streamAudioVolume"))
				streamAudioVolume = obj.get("streamAudioVolume").getAsFloat();
			if (obj.has("voiceActivationMode"))
			{
				// The string is stored as-is. Values other than the migrated one are not checked
				// here, so isVoicePushToTalk() is only true for an exact "PUSH_TO_TALK".
				voiceActivationMode = obj.get("voiceActivationMode").getAsString();
				// Migrate a stored VOICE_ACTIVATED value to OPEN_MIC.
				if ("VOICE_ACTIVATED".equals(voiceActivationMode))
				{
					voiceActivationMode = "OPEN_MIC";
				}
			}
			else if (obj.has("voicePushToTalk") && obj.get("voicePushToTalk").getAsBoolean())
			{
				voiceActivationMode = "PUSH_TO_TALK";
			}
			if (obj.has("voiceRoutingMode"))
				voiceRoutingMode = obj.get("voiceRoutingMode").getAsString();
			if (obj.has("shaderCompatMode"))
				shaderCompatMode = obj.get("shaderCompatMode").getAsString();
			if (obj.has("voiceInputDevice"))
				voiceInputDevice = obj.get("voiceInputDevice").getAsString();
			if (obj.has("voiceOutputDevice"))
				voiceOutputDevice = obj.get("voiceOutputDevice").getAsString();
			if (obj.has("micOnStream"))
				micOnStream = obj.get("micOnStream").getAsBoolean();
			if (obj.has("gestureHeadOffset"))
				gestureHeadOffset = obj.get("gestureHeadOffset").getAsBoolean();
			if (obj.has("gestureMirrored"))
				gestureMirrored = obj.get("gestureMirrored").getAsBoolean();
			if (obj.has("gestureCrouch"))
				gestureCrouch = obj.get("gestureCrouch").getAsBoolean();
			if (obj.has("gestureForward"))
				gestureForward = obj.get("gestureForward").getAsBoolean();
			// The in-memory map is cleared only when the file carries an object for this key. If
			// the key is missing or is not an object, the current entries are kept.
			if (obj.has("voicePlayerVolumes") && obj.get("voicePlayerVolumes").isJsonObject())
			{
				// Map of player-UUID-string -> gain. A malformed key (not a uuid)
				// is skipped so one bad entry doesn't drop the rest of the map.
				voicePlayerVolumes.clear();
				JsonObject pv = obj.getAsJsonObject("voicePlayerVolumes");
				for (Map.Entry<String, JsonElement> e : pv.entrySet())
				{
					try
					{
						// A non-numeric string value fails with NumberFormatException, which is an
						// IllegalArgumentException, so that entry is skipped like a bad key.
						// Stored gains are not re-clamped to 0..2 here.
						voicePlayerVolumes.put(UUID.fromString(e.getKey()), e.getValue().getAsFloat());
					}
					catch (IllegalArgumentException badKey)
					{
						// skip this one, keep the rest
					}
				}
			}
			if (obj.has("notifyOnJoin"))
				notifyOnJoin = obj.get("notifyOnJoin").getAsBoolean();
			// save() omits these nullable fields instead of writing null. Both an absent key and
			// an explicit JSON null therefore leave the field as null, meaning "never".
			if (obj.has("lastUpdateCheckAt") && !obj.get("lastUpdateCheckAt").isJsonNull())
				lastUpdateCheckAt = obj.get("lastUpdateCheckAt").getAsLong();
			if (obj.has("cachedLatestVersion") && !obj.get("cachedLatestVersion").isJsonNull())
				cachedLatestVersion = obj.get("cachedLatestVersion").getAsString();
			if (obj.has("cachedReleaseUrl") && !obj.get("cachedReleaseUrl").isJsonNull())
				cachedReleaseUrl = obj.get("cachedReleaseUrl").getAsString();
			// An absent or null token keeps the empty-string default. Callers never see null from
			// the getter.
			if (obj.has("linuxScreenCastRestoreToken") && !obj.get("linuxScreenCastRestoreToken").isJsonNull())
				linuxScreenCastRestoreToken = obj.get("linuxScreenCastRestoreToken").getAsString();
			if (obj.has("postSessionPending"))
				postSessionPending = obj.get("postSessionPending").getAsBoolean();
			if (obj.has("postSessionPendingDurationMs"))
				postSessionPendingDurationMs = obj.get("postSessionPendingDurationMs").getAsLong();
			if (obj.has("postSessionCardLastShownAt") && !obj.get("postSessionCardLastShownAt").isJsonNull())
				postSessionCardLastShownAt = obj.get("postSessionCardLastShownAt").getAsLong();
			// Just having the object marks the defaults as custom, even if it contains none of the
			// keys below. save() will then write all eleven values back.
			if (obj.has("displayDefaults"))
			{
				JsonObject dd = obj.getAsJsonObject("displayDefaults");
				hasCustomDisplayDefaults = true;
				if (dd.has("width"))
					defaultDisplayWidth = dd.get("width").getAsInt();
				if (dd.has("height"))
					defaultDisplayHeight = dd.get("height").getAsInt();
				if (dd.has("brightness"))
					defaultBrightness = dd.get("brightness").getAsFloat();
				if (dd.has("opacity"))
					defaultOpacity = dd.get("opacity").getAsFloat();
				if (dd.has("rotation"))
					defaultRotation = dd.get("rotation").getAsInt();
				if (dd.has("pitch"))
					defaultPitch = dd.get("pitch").getAsInt();
				if (dd.has("projectionDistance"))
					defaultProjectionDistance = dd.get("projectionDistance").getAsInt();
				if (dd.has("horizontalOffset"))
					defaultHorizontalOffset = dd.get("horizontalOffset").getAsInt();
				if (dd.has("audioMode"))
					defaultAudioMode = dd.get("audioMode").getAsString();
				if (dd.has("appearance"))
					defaultAppearance = dd.get("appearance").getAsInt();
				if (dd.has("autoConnect"))
					defaultAutoConnect = dd.get("autoConnect").getAsBoolean();
			}
			DorlaLixClient.LOGGER.info("Loaded config from {}", CONFIG_PATH);
		}
		catch (Exception e)
		{
			// Any failure, such as malformed JSON, a non-object root or a wrong value type, stops
			// the load at that key. Fields already assigned earlier in this call keep their loaded
			// values, and the rest stay as they were.
			DorlaLixClient.LOGGER.warn("Failed to load config, using defaults: {}", e.getMessage());
		}
	}
	
	/**
	 * Rewrites the whole file from the current in-memory state. Every setter calls this, so each
	 * change costs a full serialise and write.
	 */
	public static void save()
	{
		try
		{
			JsonObject obj = new JsonObject();
			obj.addProperty("proximityRange", proximityRange);
			obj.addProperty("webcamSide", webcamSide.name());
			obj.addProperty("selfViewSize", selfViewSize.name());
			obj.addProperty("privacyAcknowledged", privacyAcknowledged);
			obj.addProperty("acceptedTermsVersion", acceptedTermsVersion);
			obj.addProperty("acceptedTermsAt", acceptedTermsAt);
			obj.addProperty("ageBand", ageBand.name());
			obj.addProperty("webcamPosition", webcamPosition.name());
			obj.addProperty("showLiveIndicator", showLiveIndicator);
			obj.addProperty("screenShareMenuBar", screenShareMenuBar);
			obj.addProperty("hideOwnWindowOnShare", hideOwnWindowOnShare);
			obj.addProperty("cameraBillboard", cameraBillboard);
			obj.addProperty("autoCropDumpFrames", autoCropDumpFrames);
			obj.addProperty("showMicIndicator", showMicIndicator);
			obj.addProperty("voiceAecEnabled", voiceAecEnabled);
			obj.addProperty("voiceNoiseSuppression", voiceNoiseSuppression);
			obj.addProperty("voiceAutoGain", voiceAutoGain);
			obj.addProperty("voiceMicGainDb", voiceMicGainDb);
			obj.addProperty("voiceOutputVolume", voiceOutputVolume);
			obj.addProperty("streamAudioVolume", streamAudioVolume);
			obj.addProperty("voiceActivationMode", voiceActivationMode);
			obj.addProperty("voiceRoutingMode", voiceRoutingMode);
			obj.addProperty("shaderCompatMode", shaderCompatMode);
			obj.addProperty("voiceInputDevice", voiceInputDevice);
			obj.addProperty("voiceOutputDevice", voiceOutputDevice);
			obj.addProperty("micOnStream", micOnStream);
			obj.addProperty("gestureHeadOffset", gestureHeadOffset);
			obj.addProperty("gestureMirrored", gestureMirrored);
			obj.addProperty("gestureCrouch", gestureCrouch);
			obj.addProperty("gestureForward", gestureForward);
			// With no overrides the key is left out. load() then leaves the map as it is, which is
			// empty on a fresh start.
			if (!voicePlayerVolumes.isEmpty())
			{
				JsonObject pv = new JsonObject();
				for (Map.Entry<UUID, Float> e : voicePlayerVolumes.entrySet())
				{
					pv.addProperty(e.getKey().toString(), e.getValue());
				}
				obj.add("voicePlayerVolumes", pv);
			}
			obj.addProperty("notifyOnJoin", notifyOnJoin);
			if (lastUpdateCheckAt != null)
				obj.addProperty("lastUpdateCheckAt", lastUpdateCheckAt);
			if (cachedLatestVersion != null)
				obj.addProperty("cachedLatestVersion", cachedLatestVersion);
			if (cachedReleaseUrl != null)
				obj.addProperty("cachedReleaseUrl", cachedReleaseUrl);
			// An empty token is not written. On reload the field falls back to its empty default,
			// so the round trip is unchanged.
			if (linuxScreenCastRestoreToken != null && !linuxScreenCastRestoreToken.isEmpty())
				obj.addProperty("linuxScreenCastRestoreToken", linuxScreenCastRestoreToken);
			obj.addProperty("postSessionPending", postSessionPending);
			obj.addProperty("postSessionPendingDurationMs", postSessionPendingDurationMs);
			if (postSessionCardLastShownAt != null)
				obj.addProperty("postSessionCardLastShownAt", postSessionCardLastShownAt);
			// Display defaults are written only once the user has saved custom ones, so an
			// untouched install keeps no displayDefaults block.
			if (hasCustomDisplayDefaults)
			{
				JsonObject dd = new JsonObject();
				dd.addProperty("width", defaultDisplayWidth);
				dd.addProperty("height", defaultDisplayHeight);
				dd.addProperty("brightness", defaultBrightness);
				dd.addProperty("opacity", defaultOpacity);
				dd.addProperty("rotation", defaultRotation);
				dd.addProperty("pitch", defaultPitch);
				dd.addProperty("projectionDistance", defaultProjectionDistance);
				dd.addProperty("horizontalOffset", defaultHorizontalOffset);
				dd.addProperty("audioMode", defaultAudioMode);
				dd.addProperty("appearance", defaultAppearance);
				dd.addProperty("autoConnect", defaultAutoConnect);
				obj.add("displayDefaults", dd);
			}
			// Only IOException is caught. Anything else thrown while building or writing the JSON
			// propagates to the setter's caller.
			Files.writeString(CONFIG_PATH, GSON.toJson(obj));
		}
		catch (IOException e)
		{
			DorlaLixClient.LOGGER.warn("Failed to save config: {}", e.getMessage());
		}
	}
	
	public static int getProximityRange()
	{
		return proximityRange;
	}
	
	/**
	 * The range is stored without bounds checking.
	 */
	public static void setProximityRange(int range)
	{
		proximityRange = range;
		save();
	}
	
	public static WebcamSide getWebcamSide()
	{
		return webcamSide;
	}
	
	public static void setWebcamSide(WebcamSide side)
	{
		webcamSide = side;
		save();
	}
	
	public static SelfViewSize getSelfViewSize()
	{
		return selfViewSize;
	}
	
	public static void setSelfViewSize(SelfViewSize size)
	{
		selfViewSize = size;
		save();
	}
	
	public static WebcamPosition getWebcamPosition()
	{
		return webcamPosition;
	}
	
	public static void setWebcamPosition(WebcamPosition position)
	{
		webcamPosition = position;
		save();
	}
	
	public static boolean isShowLiveIndicator()
	{
		return showLiveIndicator;
	}
	
	public static boolean isScreenShareMenuBar()
	{
		return screenShareMenuBar;
	}
	
	public static void setScreenShareMenuBar(boolean on)
	{
		screenShareMenuBar = on;
		save();
	}
	
	public static boolean isHideOwnWindowOnShare()
	{
		return hideOwnWindowOnShare;
	}
	
	public static void setHideOwnWindowOnShare(boolean on)
	{
		hideOwnWindowOnShare = on;
		save();
	}
	
	public static boolean isCameraBillboard()
	{
		return cameraBillboard;
	}
	
	public static void setCameraBillboard(boolean on)
	{
		cameraBillboard = on;
		save();
	}
	
	public static boolean isAutoCropDumpFrames()
	{
		return autoCropDumpFrames;
	}
	
	public static boolean isShowMicIndicator()
	{
		return showMicIndicator;
	}
	
	public static void setShowLiveIndicator(boolean show)
	{
		showLiveIndicator = show;
		save();
	}
	
	public static void setShowMicIndicator(boolean show)
	{
		showMicIndicator = show;
		save();
	}
	
	public static boolean isVoiceAecEnabled()
	{
		return voiceAecEnabled;
	}
	
	public static boolean isVoiceNoiseSuppression()
	{
		return voiceNoiseSuppression;
	}
	
	public static boolean isVoiceAutoGain()
	{
		return voiceAutoGain;
	}
	
	public static int getVoiceMicGainDb()
	{
		return voiceMicGainDb;
	}
	
	public static float getVoiceOutputVolume()
	{
		return voiceOutputVolume;
	}
	
	public static float getStreamAudioVolume()
	{
		return streamAudioVolume;
	}
	
	public static String getVoiceActivationMode()
	{
		return voiceActivationMode;
	}
	
	/** True when the activation mode is PUSH_TO_TALK. */
	public static boolean isVoicePushToTalk()
	{
		return "PUSH_TO_TALK".equals(voiceActivationMode);
	}
	
	public static String getVoiceRoutingMode()
	{
		return voiceRoutingMode;
	}
	
	/** Whether the local voice is mixed into the stream. */
	public static boolean isMicOnStream()
	{
		return micOnStream;
	}
	
	public static boolean isGestureHeadOffset()
	{
		return gestureHeadOffset;
	}
	
	public static void setGestureHeadOffset(boolean v)
	{
		gestureHeadOffset = v;
		save();
	}
	
	public static boolean isGestureMirrored()
	{
		return gestureMirrored;
	}
	
	public static void setGestureMirrored(boolean v)
	{
		gestureMirrored = v;
		save();
	}
	
	public static boolean isGestureCrouch()
	{
		return gestureCrouch;
	}
	
	public static void setGestureCrouch(boolean v)
	{
		gestureCrouch = v;
		save();
	}
	
	public static boolean isGestureForward()
	{
		return gestureForward;
	}
	
	public static void setGestureForward(boolean v)
	{
		gestureForward = v;
		save();
	}
	
	public static String getVoiceInputDevice()
	{
		return voiceInputDevice;
	}
	
	public static String getVoiceOutputDevice()
	{
		return voiceOutputDevice;
	}
	
	public static void setVoiceAecEnabled(boolean v)
	{
		voiceAecEnabled = v;
		save();
	}
	
	public static void setVoiceNoiseSuppression(boolean v)
	{
		voiceNoiseSuppression = v;
		save();
	}
	
	public static void setVoiceAutoGain(boolean v)
	{
		voiceAutoGain = v;
		save();
	}
	
	/**
	 * Example: 45 is stored as 30 and -50 as -30.
	 */
	public static void setVoiceMicGainDb(int v)
	{
		// clamp to -30..30 dB
		voiceMicGainDb = Math.max(-30, Math.min(30, v));
		save();
	}
	
	/**
	 * The range is 0.0 to 2.0, where 1.0 is unity. For example, 2.5 is stored as 2.0.
	 */
	public static void setVoiceOutputVolume(float v)
	{
		voiceOutputVolume = Math.max(0.0f, Math.min(2.0f, v));
		save();
	}
	
	public static void setStreamAudioVolume(float v)
	{
		streamAudioVolume = Math.max(0.0f, Math.min(2.0f, v));
		save();
	}
	
	/**
	 * The value is stored unvalidated. Only "PUSH_TO_TALK" is recognised by isVoicePushToTalk().
	 */
	public static void setVoiceActivationMode(String v)
	{
		voiceActivationMode = v;
		save();
	}
	
	public static void setVoiceRoutingMode(String v)
	{
		voiceRoutingMode = v;
		save();
	}
	
	/** Shader compatibility mode, defaulting to AUTO on any unrecognised value. */
	public static ShaderCompat.Mode getShaderCompatMode()
	{
		try
		{
			return ShaderCompat.Mode.valueOf(shaderCompatMode);
		}
		catch (IllegalArgumentException e)
		{
			return ShaderCompat.Mode.AUTO;
		}
	}
	
	/**
	 * Any string is accepted and persisted. It is mapped to a mode only when read back through
	 * getShaderCompatMode().
	 */
	public static void setShaderCompatMode(String v)
	{
		shaderCompatMode = v;
		save();
	}
	public static void setMicOnStream(boolean v)
	{
		micOnStream = v;
		save();
	}
	
	/**
	 * A null value is normalised to empty, which means the system default device.
	 */
	public static void setVoiceInputDevice(String v)
	{
		voiceInputDevice = v == null ? "" : v;
		save();
	}
	
	public static void setVoiceOutputDevice(String v)
	{
		voiceOutputDevice = v == null ? "" : v;
		save();
	}
	
	/** Per-player voice gain, 1.0 when none is set. */
	public static float getVoicePlayerVolume(UUID id)
	{
		// A null id has no entry and reads as full gain.
		if (id == null) return 1.0f;
		Float v = voicePlayerVolumes.get(id);
		return v == null ? 1.0f : v;
	}
	
	/**
	 * Store a per-player gain, clamped to the same 0..2 range as the global
	 * sliders. Setting it back to full drops the entry rather than storing 1.0,
	 * so the map only ever holds overrides.
	 */
	public static void setVoicePlayerVolume(UUID id, float v)
	{
		// A null id is ignored and nothing is saved.
		if (id == null) return;
		float c = Math.max(0.0f, Math.min(2.0f, v));
		// Values within 0.001 of unity count as unity. For example, 0.9995 removes the entry,
		// while 0.99 is stored as an override.
		if (Math.abs(c - 1.0f) < 0.001f)
		{
			voicePlayerVolumes.remove(id);
		}
		else
		{
			voicePlayerVolumes.put(id, c);
		}
		save();
	}
	
	public static boolean isNotifyOnJoin()
	{
		return notifyOnJoin;
	}
	
	public static void setNotifyOnJoin(boolean enabled)
	{
		notifyOnJoin = enabled;
		save();
	}

	/** Wall-clock ms when the update check last completed, or null. */
	public static Long getLastUpdateCheckAt()
	{
		return lastUpdateCheckAt;
	}

	/** Latest version seen by a completed check, or null. */
	public static String getCachedLatestVersion()
	{
		return cachedLatestVersion;
	}

	/** URL for the cached release, or null. */
	public static String getCachedReleaseUrl()
	{
		return cachedReleaseUrl;
	}

	/**
	 * Stamp a completed update check with the current time and cache the
	 * latest version and release URL. Persisted immediately.
	 */
	public static void recordUpdateCheck(String latest, String url)
	{
		// The timestamp is wall-clock time, so a system clock change can move it backwards or
		// forwards.
		lastUpdateCheckAt = System.currentTimeMillis();
		cachedLatestVersion = latest;
		cachedReleaseUrl = url;
		save();
	}

	/** ScreenCast restore token, or empty if none has been recorded. */
	public static String getLinuxScreenCastRestoreToken()
	{
		return linuxScreenCastRestoreToken == null ? "" : linuxScreenCastRestoreToken;
	}

	/** Write the latest restore token and persist. */
	public static void setLinuxScreenCastRestoreToken(String token)
	{
		// Null is normalised to empty, so clearing the token with null or "" has the same effect.
		String next = token == null ? "" : token;
		// Only persist when the value actually changed.
		if (next.equals(linuxScreenCastRestoreToken))
		{
			return;
		}
		linuxScreenCastRestoreToken = next;
		save();
	}

	/** True between markPostSessionPending and clearPostSessionPending. */
	public static boolean isPostSessionPending()
	{
		return postSessionPending;
	}

	public static long getPostSessionPendingDurationMs()
	{
		return postSessionPendingDurationMs;
	}

	/** Wall-clock ms when the post-session card was last shown, or 0 if never. */
	public static long getPostSessionCardLastShownAt()
	{
		// A null "never" maps to 0, so callers comparing against the current time see an
		// arbitrarily old timestamp.
		return postSessionCardLastShownAt == null ? 0L : postSessionCardLastShownAt;
	}

	/** Mark the post-session summary as pending. Persists immediately. */
	public static void markPostSessionPending(long durationMs)
	{
		// Calling this again while already pending overwrites the stored duration with the new
		// one.
		postSessionPending = true;
		postSessionPendingDurationMs = durationMs;
		save();
	}

	/** Clear the pending flag and duration. */
	public static void clearPostSessionPending()
	{
		postSessionPending = false;
		postSessionPendingDurationMs = 0L;
		save();
	}

	/** Stamp the wall-clock ms when the post-session card was shown. */
	public static void recordPostSessionCardShown(long whenMs)
	{
		// The caller supplies the time, so nothing here checks that it is wall-clock ms.
		postSessionCardLastShownAt = whenMs;
		save();
	}

	public static boolean isPrivacyAcknowledged()
	{
		return privacyAcknowledged;
	}
	
	public static void setPrivacyAcknowledged(boolean acknowledged)
	{
		privacyAcknowledged = acknowledged;
		save();
	}
	
	/** Version of the terms last accepted on this install, or empty. */
	public static String getAcceptedTermsVersion()
	{
		return acceptedTermsVersion == null ? "" : acceptedTermsVersion;
	}
	
	/** ISO-8601 timestamp of the last terms acceptance, or empty. */
	public static String getAcceptedTermsAt()
	{
		return acceptedTermsAt == null ? "" : acceptedTermsAt;
	}
	
	/** Self-declared age band from the last consent acceptance, or UNSET. */
	public static AgeBand getAgeBand()
	{
		return ageBand == null ? AgeBand.UNSET : ageBand;
	}
	
	/**
	 * Record a consent acceptance: stamps the terms version, the current
	 * wall clock, the chosen age band, and marks privacyAcknowledged true.
	 */
	public static void recordTermsAcceptance(AgeBand band)
	{
		// The accepted-terms version is fixed in code, so every acceptance stamps this exact
		// string regardless of which text was shown.
		acceptedTermsVersion = "1.3";
		// Instant.toString() gives an ISO-8601 UTC timestamp, for example "2000-01-01T00:00:00Z".
		// It is stored as text and never parsed here.
		acceptedTermsAt = Instant.now().toString();
		// A null band is recorded as UNSET rather than stored as null.
		ageBand = band == null ? AgeBand.UNSET : band;
		// Accepting the terms also sets the privacy acknowledgement, and both are persisted in the
		// same save().
		privacyAcknowledged = true;
		save();
	}
	
	/**
	 * Stores all eleven values unvalidated and marks the defaults as custom. There is no path here
	 * that clears that mark.
	 */
	public static void saveDisplayDefaults(int width, int height, float brightness, float opacity, int rotation, int pitch, int projectionDistance, int horizontalOffset, String audioMode, int appearance, boolean autoConnect)
	{
		defaultDisplayWidth = width;
		defaultDisplayHeight = height;
		defaultBrightness = brightness;
		defaultOpacity = opacity;
		defaultRotation = rotation;
		defaultPitch = pitch;
		defaultProjectionDistance = projectionDistance;
		defaultHorizontalOffset = horizontalOffset;
		defaultAudioMode = audioMode;
		defaultAppearance = appearance;
		defaultAutoConnect = autoConnect;
		hasCustomDisplayDefaults = true;
		save();
	}
	
	public static boolean hasCustomDefaults()
	{
		return hasCustomDisplayDefaults;
	}
	
	public static int getDefaultDisplayWidth()
	{
		return defaultDisplayWidth;
	}
	
	public static int getDefaultDisplayHeight()
	{
		return defaultDisplayHeight;
	}
	
	public static float getDefaultBrightness()
	{
		return defaultBrightness;
	}
	
	public static float getDefaultOpacity()
	{
		return defaultOpacity;
	}
	
	public static int getDefaultRotation()
	{
		return defaultRotation;
	}
	
	public static int getDefaultPitch()
	{
		return defaultPitch;
	}
	
	public static int getDefaultProjectionDistance()
	{
		return defaultProjectionDistance;
	}
	
	public static int getDefaultHorizontalOffset()
	{
		return defaultHorizontalOffset;
	}
	
	public static String getDefaultAudioMode()
	{
		return defaultAudioMode;
	}
	
	public static int getDefaultAppearance()
	{
		return defaultAppearance;
	}

	public static boolean getDefaultAutoConnect()
	{
		return defaultAutoConnect;
	}
	
	/**
	 * The width is in the same units as getSelfViewHeight(). HIDDEN gives 0, which callers can
	 * treat as "do not draw".
	 */
	public static int getSelfViewWidth()
	{
		return switch (selfViewSize)
			{
				case SMALL -> 64;
				case MEDIUM -> 96;
				case HIDDEN -> 0;
			};
	}
	
	/** Self-view height scaled to the given video aspect ratio; 0 when hidden. */
	public static int getSelfViewHeight(int videoWidth, int videoHeight)
	{
		// The height follows the video's aspect ratio. Example: MEDIUM (96) at 1920x1080 gives 96
		// * 1080 / 1920 = 54. Integer division truncates, so 64 at 640x481 gives 48.
		int w = getSelfViewWidth();
		// Non-positive video sizes return 0 rather than dividing by zero or producing a negative
		// height.
		if (w == 0 || videoWidth <= 0 || videoHeight <= 0)
			return 0;
		return w * videoHeight / videoWidth;
	}
	
	/**
	 * These fixed heights are the 16:9 counterparts of getSelfViewWidth(): 64 * 9 / 16 = 36 and 96
	 * * 9 / 16 = 54. Change both switches together.
	 */
	public static int getSelfViewHeight()
	{
		return switch (selfViewSize)
			{
				case SMALL -> 36;
				case MEDIUM -> 54;
				case HIDDEN -> 0;
			};
	}
}

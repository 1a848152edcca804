package com.dorlalix.client.gesture;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.config.DorlaLixClientConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;

import net.minecraft.client.Minecraft;

/**
 * "Duck to Crouch": turns a brief deliberate shoulder drop into the sneak key.
 *
 * <p>A drop below the neutral shoulder height, sustained for {@link #SUSTAIN_MS}, turns
 * crouch ON; returning to within {@link #EXIT_DROP} turns it OFF. The neutral height is the
 * median of recent samples taken while the shoulders stay within {@link #BASELINE_BAND}.
 * While on, the sneak input is asserted every tick.
 */
public final class CrouchDriver {

    /** Shoulder drop (fraction of torso height) that turns crouch on, sustained. */
    private static final float ENTER_DROP = 0.12f;
    /** Return within this (still well under ENTER_DROP) turns it off. */
    private static final float EXIT_DROP = 0.06f;
    /** How long the drop must be sustained — separates a posture change from sway. */
    private static final long SUSTAIN_MS = 200;
    /** Median-of-N baseline: robust to transient spikes. */
    private static final int BASELINE_SAMPLES = 100;
    /** Spread beyond this is real movement and is kept out of the baseline. */
    private static final float BASELINE_BAND = 0.05f;

    private final float[] samples = new float[BASELINE_SAMPLES];
    private int sampleCount;
    private int sampleIndex;
    private float neutral = Float.NaN;
    private volatile boolean crouching;
    private long dropStartMs;

    public void update(float[] world, float[] screen,
                       TorsoFrame torso, boolean tracked) {
        if (!DorlaLixClientConfig.isGestureCrouch() || !tracked
                || world == null) {
            release();
            return;
        }

        // Shoulder height from world landmarks (y-up): y components of the two shoulder
        // landmarks at offsets 34/37.
        float shoulderY = -0.5f * (world[34] + world[37]);
        float torsoHeight = Math.abs(shoulderY);
        if (torsoHeight < 1e-3f) {
            release();
            return;
        }

        // The first sample seeds the baseline, so the drop starts at zero.
        if (Float.isNaN(neutral)) neutral = shoulderY;

        // Drop in torso-heights; positive = shoulders below the neutral height.
        float drop = (neutral - shoulderY) / torsoHeight;

        // Only samples near the neutral height feed the baseline. Because crouched frames fall
        // outside the band, holding a crouch never drags neutral down to meet it.
        if (Math.abs(drop) < BASELINE_BAND) {
            samples[sampleIndex] = shoulderY;
            // A ring buffer of BASELINE_SAMPLES entries overwrites the oldest sample once it is
            // full, and sampleCount caps at the buffer size.
            sampleIndex = (sampleIndex + 1) % BASELINE_SAMPLES;
            if (sampleCount < BASELINE_SAMPLES) sampleCount++;
            neutral = median();
        }

        long now = System.currentTimeMillis();
        if (!crouching) {
            if (drop >= ENTER_DROP) {
                // Zero means no drop is being timed. The timer restarts whenever the drop falls
                // below ENTER_DROP before SUSTAIN_MS has passed.
                if (dropStartMs == 0) dropStartMs = now;
                if (now - dropStartMs >= SUSTAIN_MS) {
                    crouching = true;
                    DorlaLixClient.LOGGER.debug("[Gesture] crouch engaged (drop {})", drop);
                }
            } else {
                dropStartMs = 0;
            }
        } else if (drop <= EXIT_DROP) {
            crouching = false;
            dropStartMs = 0;
        }
    }

    public boolean isCrouching() {
        return crouching;
    }

    /** Holds the key down for the on-state (call once per client tick). */
    public void applyTick() {
        if (!crouching) return;
        applyKey(true);
    }

    public void release() {
        crouching = false;
        dropStartMs = 0;
    }

    /**
     * Re-centers the baseline at the body's current position.
     */
    public void resetBaseline() {
        sampleCount = 0;
        sampleIndex = 0;
        // A NaN neutral makes the next update re-seed the baseline from that frame. Old samples
        // stay in the array but are ignored until they are overwritten.
        neutral = Float.NaN;
    }

    private static volatile boolean inputShapeUnknown;

    // Cached record-construction metadata for the keyPresses path, so the per-tick sneak
    // assert doesn't re-derive the constructor & components reflectively every tick while
    // crouched. Resolved once per input class.
    private static volatile Class<?> cachedInputClass;
    private static volatile Class<?> cachedRecordClass;
    private static volatile Constructor<?> cachedConstructor;
    private static volatile RecordComponent[] cachedComponents;

    private void applyKey(boolean want) {
        // After one failure the sneak assert stays off for the rest of the session.
        if (!want || inputShapeUnknown) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) return;
        try {
            assertSneak(client.player.input);
        } catch (Throwable t) {
            inputShapeUnknown = true;
            DorlaLixClient.LOGGER.warn(
                    "[Gesture] cannot assert sneak on this version — Duck to Crouch disabled", t);
        }
    }

    private static void assertSneak(Object input) throws Exception {
        Class<?> cls = input.getClass();

        // Plain boolean field.
        try {
            // The input classes tried here expose either a public shiftKeyDown field or a
            // keyPresses record.
            Field f = cls.getField("shiftKeyDown");
            f.setBoolean(input, true);
            return;
        } catch (NoSuchFieldException ignored) {
            // fall through to the record shape
        }

        // A key-press record in `keyPresses`, rebuilt from its own accessors with 'shift'
        // set to true. Constructor + components are cached per input class.
        Field kp = cls.getField("keyPresses");
        Object presses = kp.get(input);
        Class<?> rec = presses.getClass();

        // The cache key is the pair of input class and record class, so a change in either one
        // re-resolves the constructor.
        if (cachedInputClass != cls || cachedRecordClass != rec) {
            RecordComponent[] components = rec.getRecordComponents();
            if (components == null) throw new NoSuchFieldException("keyPresses is not a record");
            Class<?>[] types = new Class<?>[components.length];
            for (int i = 0; i < components.length; i++) types[i] = components[i].getType();
            cachedConstructor = rec.getDeclaredConstructor(types);
            cachedComponents = components;
            cachedInputClass = cls;
            cachedRecordClass = rec;
        }

        RecordComponent[] components = cachedComponents;
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            // Every other component is copied from the current record, so only shift changes. The
            // record is rebuilt because record fields cannot be set.
            args[i] = components[i].getAccessor().invoke(presses);
            if ("shift".equals(components[i].getName())) args[i] = Boolean.TRUE;
        }
        kp.set(input, cachedConstructor.newInstance(args));
    }

    private float median() {
        if (sampleCount == 0) return neutral;
        float[] copy = new float[sampleCount];
        System.arraycopy(samples, 0, copy, 0, sampleCount);
        Arrays.sort(copy);
        // This takes the upper median. With 4 samples it returns sorted index 2.
        return copy[sampleCount / 2];
    }
}

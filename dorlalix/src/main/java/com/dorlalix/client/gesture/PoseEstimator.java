package com.dorlalix.client.gesture;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import com.dorlalix.client.DorlaLixClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pose landmark model run through ONNX Runtime on a 256x256 RGB ROI.
 *
 * Input: float32 {@code NHWC [1,256,256,3]} RGB, scaled from 0-255 to 0..1
 * before inference. Input and output tensor names are read from the loaded
 * session.
 */
public final class PoseEstimator implements AutoCloseable {

    /** Square size of the ROI being landmarked. */
    public static final int INPUT_SIZE = 256;
    /** Number of body keypoints reported per frame. */
    public static final int KEYPOINT_COUNT = 33;
    /**
     * Six more landmark slots than the 33 keypoints are declared here, giving 39, but infer reads
     * only the first 33 of them.
     */
    private static final int RAW_LANDMARKS = KEYPOINT_COUNT + 6; // 39
    private static final String MODEL_RESOURCE = "/gesture/blazepose-landmark.onnx";
    /**
     * Batch of one, then height, width and three channels, matching the NHWC layout the buffer is
     * filled in.
     */
    private static final long[] INPUT_SHAPE = {1, INPUT_SIZE, INPUT_SIZE, 3};
    /** Below this presence score the person is treated as absent for the frame. */
    private static final float MIN_PRESENCE = 0.5f;

    private final OrtEnvironment env;
    private final OrtSession session;
    private final String inputName;
    /** Output tensor names in declared order. */
    private final List<String> outputNames;
    /**
     * One float per RGB channel per pixel, so 256 * 256 * 3 = 196608 entries; infer rejects any
     * array of a different length.
     */
    private final FloatBuffer inputBuffer = FloatBuffer.allocate(INPUT_SIZE * INPUT_SIZE * 3);

    /**
     * These arrays are reused on every call and handed out directly, so callers see them
     * overwritten by the next successful infer.
     */
    private final float[] screen = new float[KEYPOINT_COUNT * 3];
    private final float[] world = new float[KEYPOINT_COUNT * 3];
    private final float[] roiZ = new float[KEYPOINT_COUNT];
    private float presence;

    /** Loads the model, or returns null if the native runtime or the model isn't available. */
    public static PoseEstimator createOrNull() {
        // The native library must load before any OrtEnvironment call, or the session cannot be
        // built.
        if (!OnnxRuntimeLoader.ensureLoaded()) {
            return null;
        }
        try {
            return new PoseEstimator();
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[Gesture] pose model failed to load \u2014 gesture detection disabled", t);
            return null;
        }
    }

    private PoseEstimator() throws Exception {
        byte[] model = readModel();
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        // One thread each for intra-op and inter-op work keeps the model from competing with the
        // game for cores.
        opts.setIntraOpNumThreads(1);
        opts.setInterOpNumThreads(1);
        session = env.createSession(model, opts);
        // Only the first declared input is used; the model is expected to have a single input.
        inputName = session.getInputInfo().keySet().iterator().next();
        outputNames = new ArrayList<>(session.getOutputInfo().keySet());
        DorlaLixClient.LOGGER.info("[Gesture] pose model loaded ({} KB, in={}, outs={})",
                model.length / 1024, inputName, outputNames);
    }

    private static byte[] readModel() throws Exception {
        try (InputStream is = PoseEstimator.class.getResourceAsStream(MODEL_RESOURCE)) {
            if (is == null) {
                throw new IllegalStateException("model resource missing: " + MODEL_RESOURCE);
            }
            // The initial size is only a starting capacity, and the stream grows beyond it for
            // larger models.
            ByteArrayOutputStream out = new ByteArrayOutputStream(6 * 1024 * 1024);
            byte[] chunk = new byte[65536];
            int n;
            // The loop ends on a read returning 0 or -1.
            while ((n = is.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Runs the landmark model on a {@link #INPUT_SIZE}x{@link #INPUT_SIZE} RGB
     * ROI and caches the results. Returns the screen-space landmarks
     * ({@code x,y} divided by {@link #INPUT_SIZE}, third value the sigmoid of the
     * per-keypoint score), or null when no person is present or inference fails.
     */
    public float[] infer(int[] rgb) {
        // Each int is one channel sample, so a 256x256 ROI needs 196608 values and not 65536
        // packed pixels.
        if (rgb.length != inputBuffer.capacity()) {
            throw new IllegalArgumentException("expected " + inputBuffer.capacity()
                    + " samples, got " + rgb.length);
        }
        inputBuffer.clear();
        for (int v : rgb) {
            inputBuffer.put(v / 255f);
        }
        // Rewind sets the position back to 0 so the tensor reads from the start of the buffer.
        inputBuffer.rewind();

        try (OnnxTensor input = OnnxTensor.createTensor(env, inputBuffer, INPUT_SHAPE);
             OrtSession.Result result = session.run(Map.of(inputName, input))) {
            // Outputs are found by name; if a name is absent, indexOf gives -1, result.get fails,
            // and the catch below returns null.
            float[] ld = flatten(result.get(outputNames.indexOf("Identity")).getValue());   // [1,195]
            float[] wd = flatten(result.get(outputNames.indexOf("Identity_4")).getValue()); // [1,117]
            // The presence value is stored before the threshold check, so presence() reports it
            // even for frames that return null.
            presence = sigmoid(flatten(result.get(outputNames.indexOf("Identity_1")).getValue())[0]);
            if (presence < MIN_PRESENCE) {
                return null;
            }
            for (int i = 0; i < KEYPOINT_COUNT; i++) {
                // For example, keypoint 2 reads ld[10..14].
                int o = i * 5;
                // Five values per keypoint; x/y are swapped into screen order and
                // normalized by the ROI size, the fourth value is sigmoided.
                screen[i * 3] = ld[o + 1] / INPUT_SIZE;
                // A raw value of 128 becomes 0.5, the middle of the ROI.
                screen[i * 3 + 1] = ld[o] / INPUT_SIZE;
                // The fourth raw value is turned into a score between 0 and 1; TorsoFrame compares
                // it against its hip threshold.
                screen[i * 3 + 2] = sigmoid(ld[o + 3]);
                roiZ[i] = ld[o + 2] / INPUT_SIZE; // raw depth, normalized like x/y (not sigmoided)
                // World landmarks are copied unchanged.
                world[i * 3] = wd[i * 3];
                world[i * 3 + 1] = wd[i * 3 + 1];
                world[i * 3 + 2] = wd[i * 3 + 2];
            }
            return screen;
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[Gesture] inference failed", t);
            return null;
        }
    }

    /** World landmarks from the most recent successful {@link #infer} call. */
    public float[] worldLandmarks() {
        return world;
    }

    /**
     * Raw depth {@code z} per keypoint from the most recent successful
     * {@link #infer} call, divided by {@link #INPUT_SIZE} like the screen
     * {@code x}/{@code y}.
     */
    public float[] roiDepth() {
        return roiZ;
    }

    /** Person-presence confidence from the most recent {@link #infer} call. */
    public float presence() {
        return presence;
    }

    private static float sigmoid(float v) {
        return (float) (1.0 / (1.0 + Math.exp(-v)));
    }

    private static float[] flatten(Object value) {
        // A [1,N] output is reduced to its single row, and a rank-1 output is used as it is.
        if (value instanceof float[][] m) {
            return m[0];
        }
        if (value instanceof float[] f) {
            return f;
        }
        throw new IllegalStateException("unexpected output type: " + value.getClass());
    }

    @Override
    public void close() {
        try {
            session.close();
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[Gesture] failed to close pose session", t);
        }
    }
}

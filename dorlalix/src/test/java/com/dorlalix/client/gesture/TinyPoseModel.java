package com.dorlalix.client.gesture;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A tiny ONNX model in place of the pose landmark model, which is not shipped: the same input
 * (float [1,256,256,3]) and the outputs PoseEstimator reads by name, "Identity" [1,195],
 * "Identity_1" [1,1] and "Identity_4" [1,117]. The landmarks are fixed; the presence logit is
 * 100 * mean(input) - 1, so a black frame reads as nobody there and any lit frame as a person.
 * Written as ONNX protobuf (ModelProto, opset 13) field by field.
 */
final class TinyPoseModel {

    /** Landmarks the model reports with a high visibility; all others are reported invisible. */
    static final int[] VISIBLE = Keypoints.USED;

    private TinyPoseModel() {
    }

    /**
     * @param xy     x, y in ROI pixels for each of the 39 landmarks (78 values)
     * @param world  x, y, z in metres for each of the 39 landmarks (117 values)
     */
    static byte[] build(float[] xy, float[] world) {
        float[] landmarks = new float[195];
        for (int i = 0; i < 39; i++) {
            landmarks[i * 5] = xy[i * 2];
            landmarks[i * 5 + 1] = xy[i * 2 + 1];
            landmarks[i * 5 + 3] = -6f;   // visibility logit
            landmarks[i * 5 + 4] = -6f;
        }
        for (int i : VISIBLE) {
            landmarks[i * 5 + 3] = 6f;
            landmarks[i * 5 + 4] = 6f;
        }
        byte[] graph = message(o -> {
            o.writeByteArray(1, node("Identity", new String[] {"landmarks"}, "Identity"));
            o.writeByteArray(1, node("Identity", new String[] {"world"}, "Identity_4"));
            o.writeByteArray(1, node("Flatten", new String[] {"input"}, "flat", intAttribute("axis", 1)));
            o.writeByteArray(1, node("ReduceMean", new String[] {"flat"}, "mean",
                    intsAttribute("axes", 1), intAttribute("keepdims", 1)));
            o.writeByteArray(1, node("Mul", new String[] {"mean", "scale"}, "scaled"));
            o.writeByteArray(1, node("Add", new String[] {"scaled", "bias"}, "Identity_1"));
            o.writeString(2, "tiny_pose");
            o.writeByteArray(5, tensor("landmarks", landmarks, 1, 195));
            o.writeByteArray(5, tensor("world", world, 1, 117));
            o.writeByteArray(5, tensor("scale", new float[] {100f}, 1, 1));
            o.writeByteArray(5, tensor("bias", new float[] {-1f}, 1, 1));
            o.writeByteArray(11, valueInfo("input", 1, 256, 256, 3));
            o.writeByteArray(12, valueInfo("Identity", 1, 195));
            o.writeByteArray(12, valueInfo("Identity_1", 1, 1));
            o.writeByteArray(12, valueInfo("Identity_4", 1, 117));
        });
        return message(o -> {
            o.writeInt64(1, 7);                       // ir_version
            o.writeString(2, "dorlalix-test");        // producer_name
            o.writeByteArray(7, graph);
            o.writeByteArray(8, message(opset -> {    // opset_import: default domain, 13
                opset.writeString(1, "");
                opset.writeInt64(2, 13);
            }));
        });
    }

    private interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    private static byte[] message(Fields fields) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            fields.write(out);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** NodeProto: input 1, output 2, op_type 4, attribute 5. */
    private static byte[] node(String opType, String[] inputs, String output, byte[]... attributes) {
        return message(o -> {
            for (String input : inputs) o.writeString(1, input);
            o.writeString(2, output);
            o.writeString(4, opType);
            for (byte[] attribute : attributes) o.writeByteArray(5, attribute);
        });
    }

    /** AttributeProto: name 1, i 3, ints 8, type 20 (INT = 2, INTS = 7). */
    private static byte[] intAttribute(String name, long value) {
        return message(o -> {
            o.writeString(1, name);
            o.writeInt64(3, value);
            o.writeInt32(20, 2);
        });
    }

    private static byte[] intsAttribute(String name, long... values) {
        return message(o -> {
            o.writeString(1, name);
            for (long value : values) o.writeInt64(8, value);
            o.writeInt32(20, 7);
        });
    }

    /** TensorProto: dims 1, data_type 2 (FLOAT = 1), name 8, raw_data 9 (little-endian). */
    private static byte[] tensor(String name, float[] values, long... dims) {
        ByteBuffer raw = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) raw.putFloat(value);
        return message(o -> {
            for (long dim : dims) o.writeInt64(1, dim);
            o.writeInt32(2, 1);
            o.writeString(8, name);
            o.writeByteArray(9, raw.array());
        });
    }

    /** ValueInfoProto (name 1, type 2) of a float tensor: TypeProto.tensor_type 1 {elem_type 1, shape 2}. */
    private static byte[] valueInfo(String name, long... dims) {
        byte[] shape = message(o -> {
            for (long dim : dims) o.writeByteArray(1, message(d -> d.writeInt64(1, dim)));
        });
        byte[] tensorType = message(o -> {
            o.writeInt32(1, 1);
            o.writeByteArray(2, shape);
        });
        return message(o -> {
            o.writeString(1, name);
            o.writeByteArray(2, message(t -> t.writeByteArray(1, tensorType)));
        });
    }
}

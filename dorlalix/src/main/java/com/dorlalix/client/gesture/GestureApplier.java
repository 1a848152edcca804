package com.dorlalix.client.gesture;

import com.dorlalix.client.config.DorlaLixClientConfig;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Applies the interpolated gesture pose to the entity's own body parts, after the
 * vanilla animation has already run for the frame.
 */
public final class GestureApplier {

    private GestureApplier() {}

    /**
     * Applies the interpolated gesture pose to this entity's body parts.
     *
     * <p>Vanilla has already posed the model for this frame, so
     * {@code xRot}/{@code yRot}/{@code zRot} hold vanilla's values and are
     * blended or offset here.
     */
    public static void apply(LivingEntity entity, ModelPart head, ModelPart hat,
                             ModelPart rightArm, ModelPart leftArm,
                             ModelPart rightSleeve, ModelPart leftSleeve) {
        if (!(entity instanceof Player player)) return;
        GesturePose pose = GestureState.getInterpolated(player.getUUID());
        if (pose == null) return;

        // The weight drops to zero during any vanilla-owned action, which skips every edit.
        float weight = GestureState.blendWeight(player.getUUID()) * vanillaYield(player);
        if (weight <= 0.001f) return;

        // Leave arms alone ONLY while something is actually in them — per arm, so a raise
        // on the free hand still applies while the other hand holds a shield or torch.
        boolean rightHeld = holdsItem(player, HumanoidArm.RIGHT);
        boolean leftHeld = holdsItem(player, HumanoidArm.LEFT);
        float rightWeight = weight * GestureState.armWeight(player.getUUID(), true);
        float leftWeight = weight * GestureState.armWeight(player.getUUID(), false);

        if (rightWeight > 0.001f && !rightHeld) {
            applyArm(rightArm, pose.rightArmRaise, pose.rightArmForward, true, rightWeight);
        }
        if (leftWeight > 0.001f && !leftHeld) {
            applyArm(leftArm, pose.leftArmRaise, pose.leftArmForward, false, leftWeight);
        }

        // Head offset from the face, separately toggled.
        if (pose.has(GesturePose.FLAG_HEAD) && DorlaLixClientConfig.isGestureHeadOffset()) {
            head.yRot += (float) Math.toRadians(clampHead(pose.headYaw)) * weight;
            head.xRot += (float) Math.toRadians(clampHead(pose.headPitch)) * weight;
        }

        // The skin's second layer (hat, sleeves) is left alone: in the 26.x model tree the hat is
        // a child of the head and each sleeve a child of its arm, so they already follow the
        // rotations set above. Copying the parent's rotation into them would turn them twice.
    }

    /** Blends the arm from its vanilla rotation toward the gesture rotation. */
    private static void applyArm(ModelPart arm, float raiseDeg, float forwardDeg,
                                 boolean rightSide, float weight) {
        // Roll: outward for raise, mirrored per side. Pitch: forward reach.
        float outward = (float) Math.toRadians(raiseDeg) * (rightSide ? 1f : -1f);
        // Negating the angle turns a positive forward value into a negative xRot, which reaches
        // the arm forward.
        float forward = -(float) Math.toRadians(forwardDeg);
        // A weight of 1 replaces vanilla's rotation fully, and 0 leaves it unchanged.
        arm.zRot = lerp(arm.zRot, outward, weight);
        arm.xRot = lerp(arm.xRot, forward, weight);
    }

    /** Sleeping, riding, swimming, using an item or swinging leaves the pose to vanilla. */
    private static float vanillaYield(Player player) {
        if (player.isSleeping()) return 0f;
        if (player.isPassenger()) return 0f;
        if (player.isSwimming()) return 0f;
        if (player.isUsingItem()) return 0f;
        if (player.isSwinging()) return 0f;
        return 1f;
    }

    /**
     * Per-arm held check, read through vanilla's own arm-to-hand mapping — a Left-handed
     * player's right arm carries their MAIN hand, so side == hand is only true for Right.
     */
    private static boolean holdsItem(Player player, HumanoidArm arm) {
        // Reading through getMainArm makes a left-handed player's right arm report the offhand
        // item.
        return player.getMainArm() == arm
                ? !player.getMainHandItem().isEmpty()
                : !player.getOffhandItem().isEmpty();
    }

    /** Limits the head offset to ±25 degrees. */
    private static float clampHead(float deg) {
        float limit = GesturePose.HEAD_OFFSET_LIMIT_DEG;
        return deg < -limit ? -limit : deg > limit ? limit : deg;
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }
}

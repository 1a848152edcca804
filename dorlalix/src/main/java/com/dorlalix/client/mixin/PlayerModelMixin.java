package com.dorlalix.client.mixin;

import com.dorlalix.client.gesture.GestureApplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects at the end of {@link PlayerModel#setupAnim(AvatarRenderState)} so the gesture pose
 * (remote players' from GesturePoseS2C, the local player's own from GestureController) is laid
 * over the pose vanilla has just set up for the frame.
 */
@Mixin(PlayerModel.class)
abstract class PlayerModelMixin {

    /**
     * The render state carries only the entity's network id, so the player is looked up in the
     * client level, as WebcamBillboardFeature does; GestureApplier needs the entity for its UUID
     * and for the held items and actions that leave the arms to vanilla.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V",
            at = @At("TAIL"))
    private void dorlalix$applyGesture(AvatarRenderState renderState, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        Entity entity = client.level.getEntity(renderState.id);
        // Gone from the level (or not a living entity): nothing to pose.
        if (!(entity instanceof LivingEntity living)) return;
        PlayerModel model = (PlayerModel) (Object) this;
        GestureApplier.apply(living, model.head, model.hat, model.rightArm, model.leftArm,
                model.rightSleeve, model.leftSleeve);
    }
}

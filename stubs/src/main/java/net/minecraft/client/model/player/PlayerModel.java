// Stand-in for the host (player model): the head, body and limb parts, posed each frame from the
// avatar render state. As in the humanoid model tree, the hat is a child of the head and each
// sleeve a child of its arm, so they follow their parent's rotation.
package net.minecraft.client.model.player;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel {
    public final ModelPart root;
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightSleeve;
    public final ModelPart leftSleeve;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        this.root = root;
        this.slim = slim;
        this.head = root.getChild("head");
        this.hat = head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightSleeve = rightArm.getChild("right_sleeve");
        this.leftSleeve = leftArm.getChild("left_sleeve");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** The part tree of a player model. */
    public static ModelPart createRoot() {
        ModelPart head = new ModelPart(Map.of("hat", new ModelPart(Map.of())));
        ModelPart rightArm = new ModelPart(Map.of("right_sleeve", new ModelPart(Map.of())));
        ModelPart leftArm = new ModelPart(Map.of("left_sleeve", new ModelPart(Map.of())));
        return new ModelPart(Map.of(
                "head", head,
                "body", new ModelPart(Map.of()),
                "right_arm", rightArm,
                "left_arm", leftArm,
                "right_leg", new ModelPart(Map.of()),
                "left_leg", new ModelPart(Map.of())));
    }

    public boolean isSlim() {
        return slim;
    }

    /** Resets the pose, then turns the head by the state's yaw and pitch; no walk animation here. */
    public void setupAnim(AvatarRenderState state) {
        root.resetPose();
        head.yRot = (float) Math.toRadians(state.yRot);
        head.xRot = (float) Math.toRadians(state.xRot);
    }
}

// Stand-in for the host: a player (server or client side), identified by its GameProfile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Eye height of a standing player, in blocks. */
    public static final float STANDING_EYE_HEIGHT = 1.62f;

    private final GameProfile gameProfile;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(this.gameProfile.name());
    }

    @Override
    public float getEyeHeight() {
        return STANDING_EYE_HEIGHT;
    }

    @Override
    public HumanoidArm getMainArm() {
        return this.mainArm;
    }

    public void setMainArm(HumanoidArm mainArm) {
        this.mainArm = mainArm;
    }
}

// Stand-in for the host (a player as the client sees it): the base of the local and remote players.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;

public abstract class AbstractClientPlayer extends Player {
    private PlayerModelType modelType = PlayerModelType.WIDE;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public PlayerModelType getModelType() {
        return modelType;
    }

    public void setModelType(PlayerModelType modelType) {
        this.modelType = modelType;
    }
}

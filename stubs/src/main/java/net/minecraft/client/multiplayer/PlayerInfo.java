// Stand-in for the host (tab-list entry): a player on the server, by profile.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        return "PlayerInfo[" + profile.name() + "]";
    }
}

// Stand-in for the host (Mojang authlib): a player's identity, the uuid and name the mod reads
// through id()/name() (DorlaLix reads the id reflectively under either accessor name).
package com.mojang.authlib;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public record GameProfile(UUID id, String name) {

    /** The offline-mode identity the stand-in host gives a player that joins by name only. */
    public static GameProfile offline(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}

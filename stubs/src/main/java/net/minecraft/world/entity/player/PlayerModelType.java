// Stand-in for the host: the player skin models (the client adds a render layer to each).
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE("default"),
    SLIM("slim");

    private final String id;

    PlayerModelType(String id) {
        this.id = id;
    }

    public String id() {
        return this.id;
    }
}

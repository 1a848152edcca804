// Stand-in for the host (the client's copy of the world): blocks and block entities as the server
// sent them, the players the client knows of, the game time (advanced by the client tick between
// server updates) and the sky darkening.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private volatile int skyDarken;

    public ClientLevel() {
        super(true);
    }

    /** Adds (or replaces) an entity the client now sees. */
    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(int id) {
        entities.remove(id);
    }

    @Override
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Collection<Entity> entitiesForRendering() {
        return List.copyOf(entities.values());
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Game time from the server. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** One client tick: time moves on until the server's next time update. */
    public void tick() {
        gameTime++;
    }

    /** How much the sky is darkened (0 bright day .. 11 night). */
    public int getSkyDarken() {
        return skyDarken;
    }

    public void setSkyDarken(int skyDarken) {
        this.skyDarken = Math.clamp(skyDarken, 0, 15);
    }
}

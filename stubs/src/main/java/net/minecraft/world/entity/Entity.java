// Stand-in for the host: the common part of every entity (id, uuid, level, position). Plain
// state only; there is no physics or movement.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    /** Entity ids are unique within the JVM, as the client compares them with render states. */
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private Entity vehicle;
    private boolean swimming;

    protected Entity(Level level) {
        this.level = level;
    }

    public int getId() {
        return this.id;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    public Level level() {
        return this.level;
    }

    /** Moves the entity into another level (used when a player changes level). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public Vec3 position() {
        return new Vec3(this.x, this.y, this.z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves the entity; the server player overrides it to tell the clients. */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getEyeHeight() {
        return 0.0f;
    }

    public Vec3 getEyePosition() {
        return new Vec3(this.x, this.y + getEyeHeight(), this.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distanceToSqr(Vec3 point) {
        return distanceToSqr(point.x, point.y, point.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean isPassenger() {
        return this.vehicle != null;
    }

    public Entity getVehicle() {
        return this.vehicle;
    }

    public boolean startRiding(Entity vehicle) {
        if (vehicle == this) return false;
        this.vehicle = vehicle;
        return true;
    }

    public void stopRiding() {
        this.vehicle = null;
    }

    public boolean isSwimming() {
        return this.swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    /** A system (chat) message to this entity; only players show it. */
    public void sendSystemMessage(Component message) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + this.id + ", " + position() + "]";
    }
}

// Stand-in for the host: where a player's click hit a block (the right-click path hands it to
// the display's open/edit handler).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult {
    private final Vec3 location;
    private final BlockPos blockPos;

    public BlockHitResult(Vec3 location, BlockPos blockPos) {
        this.location = location;
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    public Vec3 getLocation() {
        return this.location;
    }
}

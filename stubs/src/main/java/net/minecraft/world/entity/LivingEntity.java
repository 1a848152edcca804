// Stand-in for the host: an entity with hands and poses (sleeping, using an item, swinging) that
// the gesture code reads to yield to the game's own animations. Plain flags, set by the host.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offhandItem = ItemStack.EMPTY;
    private BlockPos sleepingPos;
    private InteractionHand usedItemHand;
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(Level level) {
        super(level);
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public ItemStack getMainHandItem() {
        return this.mainHandItem;
    }

    public ItemStack getOffhandItem() {
        return this.offhandItem;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? this.mainHandItem : this.offhandItem;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        if (hand == InteractionHand.MAIN_HAND) {
            this.mainHandItem = value;
        } else {
            this.offhandItem = value;
        }
    }

    public boolean isSleeping() {
        return this.sleepingPos != null;
    }

    public void startSleeping(BlockPos pos) {
        this.sleepingPos = pos;
    }

    public void stopSleeping() {
        this.sleepingPos = null;
    }

    public boolean isUsingItem() {
        return this.usedItemHand != null;
    }

    public void startUsingItem(InteractionHand hand) {
        this.usedItemHand = hand;
    }

    public void stopUsingItem() {
        this.usedItemHand = null;
    }

    public boolean isSwinging() {
        return this.swinging;
    }

    /** Starts an arm swing; the stand-in has no animation clock, so stopSwinging ends it. */
    public void swing(InteractionHand hand) {
        this.swinging = true;
        this.swingingArm = hand;
    }

    public void stopSwinging() {
        this.swinging = false;
    }
}

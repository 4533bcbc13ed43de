package net.minecraft.world.item;

/**
 * Stand-in for Minecraft's ItemStack: a stack of some count.
 */
public class ItemStack {
    private final int count;

    public ItemStack(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}

package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Stand-in for Minecraft's ChunkPos: the 16 by 16 column that holds a block.
 */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(BlockPos pos) {
        this.x = Math.floorDiv(pos.x(), 16);
        this.z = Math.floorDiv(pos.z(), 16);
    }
}

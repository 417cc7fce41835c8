// Stand-in for Minecraft's shared block state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    private BlockStateProperties() {}

    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);
}

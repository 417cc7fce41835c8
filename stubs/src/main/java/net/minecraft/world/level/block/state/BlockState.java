// Stand-in for Minecraft's block state: a block plus a value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    /** The block's id and each property's value by name. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public Tag encode(BlockState state) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.block)));
            CompoundTag properties = new CompoundTag();
            state.values.forEach((p, v) -> properties.putString(p.getName(), valueName(v)));
            if (!properties.isEmpty()) tag.put("Properties", properties);
            return tag;
        }

        @Override
        public BlockState decode(Tag saved) {
            Block block = saved instanceof CompoundTag tag
                    ? BuiltInRegistries.BLOCK.getValue(Identifier.tryParse(tag.getStringOr("Name", ""))) : null;
            if (block == null) throw new IllegalArgumentException("Not a block state: " + saved);
            BlockState state = block.defaultBlockState();
            CompoundTag properties = ((CompoundTag) saved).getCompoundOrEmpty("Properties");
            for (Property<?> p : state.values.keySet()) state = state.withNamed(p, properties.getStringOr(p.getName(), ""));
            return state;
        }
    };

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) {
        return block.id() != null && tag.contains(block.id());
    }

    public boolean isAir() { return block.properties.air; }

    public boolean blocksMotion() { return block.properties.hasCollision; }

    public boolean canBeReplaced() { return block.properties.replaceable; }

    public boolean isSolidRender() {
        return block.properties.canOcclude && getShape(null, null) == VoxelShape.BLOCK;
    }

    public boolean hasBlockEntity() { return block instanceof EntityBlock; }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return blocksMotion() ? getShape(level, pos) : VoxelShape.EMPTY;
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Ignores the face and needs a full collision cube; Minecraft tests the given face of the
        // block's support shape.
        return getCollisionShape(level, pos) == VoxelShape.BLOCK;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties.destroyTime; }

    public int getLightEmission() { return block.properties.lightEmission.applyAsInt(this); }

    public FluidState getFluidState() { return block.properties.fluid.defaultFluidState(); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.getShape(this, level, pos, CollisionContext.empty());
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
                                       BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        @SuppressWarnings("unchecked") T t = (T) v;
        return t;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        // A new object each time, so states must be compared with equals; Minecraft returns one
        // shared instance per combination of values, so == works there.
        return new BlockState(block, copy);
    }

    private <T extends Comparable<T>> BlockState withNamed(Property<T> property, String name) {
        for (T value : property.getPossibleValues()) {
            if (valueName(value).equals(name)) return setValue(property, value);
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by block and property values; Minecraft compares states by identity.
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }

    @Override
    public String toString() {
        // Prints the bare id, where Minecraft prints Block{id} before the property list.
        String name = String.valueOf(block.id());
        if (values.isEmpty()) return name;
        return name + values.entrySet().stream().map(e -> e.getKey().getName() + "=" + valueName(e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    private static String valueName(Comparable<?> v) {
        return v instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : String.valueOf(v);
    }
}

// Stand-in for Minecraft's block behaviour: the block's properties and the hooks blocks override.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        // Accepts properties without an id; Minecraft throws when a block's properties have no id
        // set.
        this.properties = properties;
    }

    /** The block's id: the key its properties were given, else its registry name. */
    public Identifier id() {
        return properties.id != null ? properties.id.identifier() : BuiltInRegistries.BLOCK.getKey((Block) this);
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.air ? VoxelShape.EMPTY : VoxelShape.BLOCK;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        ResourceKey<Block> id;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean air;
        boolean replaceable;
        float destroyTime;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        Fluid fluid = Fluids.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        /**
         * explosionResistance is ignored here; Minecraft stores it for explosions.
         */
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        /** Random ticks are not run by the stand-in. */
        public Properties randomTicks() {
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties air() {
            // Also drops collision and makes the block replaceable; Minecraft's air() only marks
            // the block as air.
            this.air = true;
            return noCollision().replaceable();
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /**
         * Takes the fluid itself; Minecraft's liquid() takes no argument and only marks the block
         * as liquid.
         */
        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            return noCollision().replaceable();
        }
    }
}

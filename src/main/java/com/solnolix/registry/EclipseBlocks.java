/*
 * Declares the mod's blocks as static suppliers, each handed to the platform's register as the
 * class initializes, in field order. reg passes the full id to a factory, which builds the
 * properties through props, so the properties carry the same block key as the registry entry.
 * Plain Block serves the stones, log, grass, dirt and sand; the rest use the mod's own block
 * classes or vanilla leaves.
 */
package com.solnolix.registry;

import com.solnolix.platform.EclipsePlatform;
import com.solnolix.world.BloodstainBlock;
import com.solnolix.world.ForgottenSaplingBlock;
import com.solnolix.world.RelicBlock;
import com.solnolix.world.SeamBlock;
import com.solnolix.world.ShrineBlock;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TintedParticleLeavesBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Project Eclipse blocks: the Forgotten Forest's own, the relic stones, the sewing table and the marks. */
public final class EclipseBlocks {

    private EclipseBlocks() {}

    /** Registers under the given name; the factory receives the full id so props can set the matching block key. */
    private static Supplier<Block> reg(String name, Function<Identifier, Block> factory) {
        return EclipsePlatform.get().register(BuiltInRegistries.BLOCK, name, factory);
    }

    private static BlockBehaviour.Properties props(Identifier id) {
        // The block key is made from the same id the entry is registered under, so the two always
        // agree.
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id));
    }

    /**
     * Hardness 1.5 and blast resistance 6.0, a pair the mossy stone and the relic share.
     */
    public static final Supplier<Block> FORGOTTEN_STONE = reg("forgotten_stone",
            id -> new Block(props(id).strength(1.5F, 6.0F)));
    public static final Supplier<Block> MOSSY_FORGOTTEN_STONE = reg("mossy_forgotten_stone",
            id -> new Block(props(id).strength(1.5F, 6.0F)));
    public static final Supplier<Block> FORGOTTEN_RELIC = reg("forgotten_relic",
            id -> new RelicBlock(props(id).strength(1.5F, 6.0F)));
    /**
     * No collision and instant breaking: the seam is walked through and breaks with a single hit.
     */
    public static final Supplier<Block> SEAM = reg("seam",
            id -> new SeamBlock(props(id).noCollision().instabreak()));
    /**
     * A single strength value sets both hardness and blast resistance to 2.5; noOcclusion keeps
     * neighbouring faces drawn beside it.
     */
    public static final Supplier<Block> SEWING_TABLE = reg("sewing_table",
            id -> new ShrineBlock(props(id).strength(2.5F).noOcclusion()));
    public static final Supplier<Block> FORGOTTEN_LOG = reg("forgotten_log",
            id -> new Block(props(id).strength(2.0F)));
    /**
     * randomTicks gives the leaves the random ticks their vanilla behaviour runs on; noOcclusion
     * lets blocks behind them show.
     */
    public static final Supplier<Block> FORGOTTEN_LEAVES = reg("forgotten_leaves",
            id -> new TintedParticleLeavesBlock(0.01F, props(id).strength(0.2F).randomTicks().noOcclusion()));
    /**
     * The sapling is given vanilla's oak grower, and randomTicks lets it receive the ticks a
     * sapling grows on.
     */
    public static final Supplier<Block> FORGOTTEN_SAPLING = reg("forgotten_sapling",
            id -> new ForgottenSaplingBlock(TreeGrower.OAK, props(id).noCollision().randomTicks().instabreak()));
    public static final Supplier<Block> PALE_GRASS_BLOCK = reg("pale_grass_block",
            id -> new Block(props(id).strength(0.6F)));
    public static final Supplier<Block> FORGOTTEN_DIRT = reg("forgotten_dirt",
            id -> new Block(props(id).strength(0.5F)));
    public static final Supplier<Block> ASHEN_SAND = reg("ashen_sand",
            id -> new Block(props(id).strength(0.5F)));
    /**
     * Like the seam: no collision and instant breaking.
     */
    public static final Supplier<Block> BLOODSTAIN = reg("bloodstain",
            id -> new BloodstainBlock(props(id).noCollision().instabreak()));

    /** Empty on purpose: calling it loads the class, which registers every block above. */
    static void register() {
    }
}

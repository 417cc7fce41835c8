/*
 * Registers the op-only /eclipse command tree with Brigadier and implements one handler for each
 * subcommand. Each handler either reports the executing player's saved relationship, memory,
 * notebook, language or ending state, or acts on the dolls near that player through the
 * relationship, doll, director and language services. Every handler first resolves the source to a
 * ServerPlayer, so a source with no player fails with a syntax exception before anything changes.
 * Handlers return 1 on success and 0 after a failure message, except net, which returns its
 * payload count. Handlers that write EclipseSavedData fields directly call setDirty afterwards;
 * changes routed through RelationshipManager are followed by setDirty only in reset.
 */
package com.solnolix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.solnolix.core.EclipseConfig;
import com.solnolix.core.EclipseConstants;
import com.solnolix.core.event.EclipseEvents;
import com.solnolix.dialogue.EntityLine;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.entity.doll.DollErrand;
import com.solnolix.entity.mind.EmotionalState;
import com.solnolix.entity.mind.EntityMind;
import com.solnolix.language.LanguageManager;
import com.solnolix.memory.Memory;
import com.solnolix.net.EclipseNetwork;
import com.solnolix.notebook.NotebookService;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.LanguageData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.registry.EclipseEntities;
import com.solnolix.registry.EclipseItems;
import com.solnolix.relationship.Bonding;
import com.solnolix.relationship.RelationshipManager;
import com.solnolix.relationship.RelationshipPillar;
import com.solnolix.relationship.RelationshipStage;
import com.solnolix.world.DreadDirector;
import com.solnolix.world.EclipseEnding;
import com.solnolix.world.PresenceDirector;
import com.solnolix.world.SeamDirector;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * An op-only debug command to inspect and drive the relationship engine.
 * <pre>
 *   /eclipse status                       -- stage, pillars, memory + notebook counts, bond budget
 *   /eclipse net                          -- list the payloads this mod declares
 *   /eclipse pillar &lt;key&gt; set|add &lt;value&gt;  -- nudge a pillar
 *   /eclipse stage &lt;key&gt;                  -- jump straight to a relationship stage
 *   /eclipse write                        -- force one immediate notebook page
 *   /eclipse memories                     -- list every memory the Entity is holding
 *   /eclipse givenotebook                 -- give yourself the notebook
 *   /eclipse doll                         -- spawn the doll a couple of blocks in front of you
 *   /eclipse presence                     -- trigger a presence cue right now
 *   /eclipse forest                       -- teleport into the Forgotten Forest
 *   /eclipse leave                        -- teleport back to the overworld spawn
 *   /eclipse calm                         -- calm the nearest doll (obsession drops back to confusion)
 *   /eclipse monster                      -- turn the nearest doll into the monster tonight
 *   /eclipse fate                         -- report the nearest doll's fate
 *   /eclipse skinwalker                   -- report the nearest doll's skin-walker state
 *   /eclipse skinwalker rush              -- arm her rush now
 *   /eclipse skinwalker forget            -- make her lose track of you
 *   /eclipse skinwalker withdraw          -- fill her menace budget now
 *   /eclipse skinwalker budget &lt;n&gt;         -- set the night smash budget
 *   /eclipse seam                         -- place a seam near you
 *   /eclipse signs                        -- report the dread director's signs
 *   /eclipse scene [rung]                 -- force a narration scene (default rung 2)
 *   /eclipse errand &lt;kind&gt;                -- send the nearest doll out on an errand
 *   /eclipse errand recall                -- call her back now
 *   /eclipse reset                        -- reset the relationship
 *   /eclipse ending [clear]               -- report or unset the ending
 *   /eclipse language show|reset|teach    -- inspect, wipe or teach the doll's learned language
 * </pre>
 */
public final class EclipseCommands {

/**
 * Lists the payload ids that EclipseNetwork reports as declared. The second message is there
 * because a declaration alone shows nothing about whether a client received anything. Returning
 * the id count instead of 1 lets anything that reads command results, such as execute store
 * result, pick up the number.
 */
private int net(CommandContext<CommandSourceStack> ctx) {
    List<String> ids = EclipseNetwork.declared();
    ctx.getSource().sendSuccess(() -> Component.literal("payloads declared (" + ids.size() + "): " + String.join(", ", ids)), false);
    ctx.getSource().sendSuccess(() -> Component.literal("declaration only -- no client is connected, so nothing here proves a packet was delivered."), false);
    return ids.size();
}

    /**
     * Dimension key built from the mod namespace and the path forgotten_forest. gotoForest looks
     * the level up by this key, and monsterNow compares the current dimension against it.
     */
    private static final ResourceKey<Level> FORGOTTEN_FOREST =
            ResourceKey.create(Registries.DIMENSION, EclipseConstants.id("forgotten_forest"));

    /**
     * Builds the whole /eclipse tree in one register call. The requires predicate sits on the
     * root, so a source below op level 2, or any source while debug commands are off in config,
     * can neither see nor run any subcommand. Arguments are validated before a handler runs:
     * budget accepts only 0 to 4096 and rung only 1 to 4, word arguments stop at the first space,
     * and teach's greedy string takes the rest of the line, spaces included. The set and add
     * literals each own a separate value argument, and pillar receives which one matched as its
     * boolean.
     */
    public void onRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("eclipse")
                // Requires GAMEMASTERS (op level 2) AND the debug-commands config gate.
                .requires(src -> Commands.LEVEL_GAMEMASTERS.check(src.permissions())
                        && EclipseConfig.debugCommandsEnabled())
                .then(Commands.literal("status").executes(this::status))
                // /eclipse net -- which payloads this mod declares; it says nothing about delivery.
                .then(Commands.literal("net").executes(this::net))
                .then(Commands.literal("givenotebook").executes(this::giveNotebook))
                .then(Commands.literal("doll").executes(this::spawnDoll))
                .then(Commands.literal("presence").executes(this::presence))
                .then(Commands.literal("forest").executes(this::gotoForest))
                .then(Commands.literal("leave").executes(this::leaveForest))
                .then(Commands.literal("calm").executes(this::calm))
                .then(Commands.literal("monster").executes(this::monsterNow))
                .then(Commands.literal("fate").executes(this::fate))
                .then(Commands.literal("skinwalker")
                        .executes(this::skinwalker)   // bare "/eclipse skinwalker" -> status report
                        .then(Commands.literal("rush").executes(c -> skinwalkerPoke(c, "rush")))
                        .then(Commands.literal("forget").executes(c -> skinwalkerPoke(c, "forget")))
                        .then(Commands.literal("withdraw").executes(c -> skinwalkerPoke(c, "withdraw")))
                        .then(Commands.literal("budget")
                                .then(Commands.argument("blocks",
                                        IntegerArgumentType.integer(0, 4096))
                                        .executes(c -> skinwalkerPoke(c, "budget")))))
                .then(Commands.literal("seam").executes(this::seam))
                .then(Commands.literal("signs").executes(this::signs))
                .then(Commands.literal("scene")
                        // /eclipse scene [rung 1..4] -- force a narration scene now. Bare = rung 2.
                        .executes(c -> scene(c, 2))
                        .then(Commands.argument("rung", IntegerArgumentType.integer(1, 4))
                                .executes(c -> scene(c, IntegerArgumentType.getInteger(c, "rung")))))
                .then(Commands.literal("errand")
                        .then(Commands.literal("recall").executes(this::errandRecall))
                        .then(Commands.argument("kind", StringArgumentType.word()).executes(this::errand)))
                .then(Commands.literal("write").executes(this::write))
                .then(Commands.literal("memories").executes(this::memories))
                .then(Commands.literal("reset").executes(this::reset))
                .then(Commands.literal("ending")
                        .executes(this::ending)   // bare /eclipse ending -> report; /eclipse ending clear -> unset
                        .then(Commands.literal("clear").executes(this::endingClear)))
                .then(Commands.literal("language")
                        .then(Commands.literal("show").executes(this::languageShow))
                        .then(Commands.literal("reset").executes(this::languageReset))
                        .then(Commands.literal("teach").then(Commands.argument("text", StringArgumentType.greedyString()).executes(this::languageTeach))))
                .then(Commands.literal("stage")
                        .then(Commands.argument("stage", StringArgumentType.word()).executes(this::stage)))
                .then(Commands.literal("pillar")
                        .then(Commands.argument("pillar", StringArgumentType.word())
                                .then(Commands.literal("set")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg()).executes(c -> pillar(c, false))))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg()).executes(c -> pillar(c, true))))))
        );
    }

    /**
     * Reads the player's state once and prints a header, the stage key with the emotional state
     * derived from that stage, one line per pillar, the memory and page counts, and then today's
     * bond usage.
     */
    private int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        PlayerEclipseState state = EclipseSavedData.get(player).state(player);
        RelationshipStage stage = state.relationship().stage();

        ctx.getSource().sendSuccess(() -> Component.literal("— She Remembers —").withStyle(ChatFormatting.GOLD), false);
        // The enum name is lower-cased with Locale.ROOT so the output does not change with the
        // server's default locale.
        ctx.getSource().sendSuccess(() -> Component.literal("stage: " + stage.key() + "  ("
                + EmotionalState.forStage(stage).name().toLowerCase(Locale.ROOT) + ")")
                .withStyle(ChatFormatting.YELLOW), false);

        for (RelationshipPillar p : RelationshipPillar.values())
        {
            // %-12s left-justifies the pillar key in a 12-character column so the values line up,
            // and %.1f rounds half up to one decimal, so a value of 37.25 prints as 37.3.
            String line = String.format(Locale.ROOT, "  %-12s %.1f", p.key(), state.relationship().get(p));
            ctx.getSource().sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        }
        // Both counts come straight from the memory and notebook collections, and the unread
        // marker is appended only when the notebook reports unread pages.
        ctx.getSource().sendSuccess(() -> Component.literal("  memories: " + state.memories().size()
                + "   pages: " + state.notebook().entries().size()
                + (state.notebook().hasUnread() ? " (unread)" : "")).withStyle(ChatFormatting.DARK_GRAY), false);
        // Builds the per-pillar budget suffix: each entry is a space, the first three characters
        // of the pillar key, then bond spent today against that pillar's daily ceiling, both to
        // two decimals.
        StringBuilder perPillar = new StringBuilder();
        for (RelationshipPillar pillar : RelationshipPillar.values()) {
            perPillar.append(String.format(Locale.ROOT, " %s %.2f/%.2f",
                    pillar.key().substring(0, 3),
                    state.relationship().bondSpent(pillar), Bonding.dailyCeiling(pillar)));
        }
        // %n puts the budget list on a second line inside the same chat message. The totals come
        // from the relationship and from Bonding, and the two day numbers come from the
        // relationship's bond-day and last-spoken counters.
        String bond = String.format(Locale.ROOT,
                "  bond today: %.2f / %.2f  (day %d, last spoke day %d)%n  budget:%s",
                state.relationship().bondSpentTotal(), Bonding.dailyCeilingTotal(),
                state.relationship().bondDay(), state.relationship().lastSpokenDay(),
                perPillar.toString());
        ctx.getSource().sendSuccess(() -> Component.literal(bond).withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * The doll is created with the COMMAND spawn reason. create can yield null, in which case a
     * failure is sent and nothing is placed or recorded.
     */
    private int spawnDoll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        ServerLevel level = player.level();
        DollEntity doll = EclipseEntities.DOLL.get().create(level, EntitySpawnReason.COMMAND);
        if (doll == null) {
            ctx.getSource().sendFailure(Component.literal("Could not create the doll."));
            return 0;
        }
        // Only the horizontal parts of the look vector are used, doubled, so the distance shrinks
        // with pitch. Looking level along +X gives look (1,0,0) and a doll 2 blocks ahead; looking
        // 60 degrees down gives x of about 0.5, so only 1 block. Looking straight down puts the
        // doll on the player's own position. Y stays at the player's feet.
        Vec3 look = player.getLookAngle();
        double x = player.getX() + look.x * 2.0;
        double z = player.getZ() + look.z * 2.0;
        // Applies the player's yaw and zero pitch. The owner is set before addFreshEntity, so the
        // doll already has it when it enters the level.
        doll.snapTo(x, player.getY(), z, player.getYRot(), 0f);
        doll.setOwner(player);
        level.addFreshEntity(doll);

        // Mark the doll as manifested for this player.
        var data = EclipseSavedData.get(player);
        // The manifested flag lives in the saved player state, and setDirty is what makes the next
        // world save include it.
        data.state(player).setDollManifested(true);
        data.setDirty();

        ctx.getSource().sendSuccess(() -> Component.literal(
                "It is here. (Its look follows your relationship stage — try /eclipse stage obsession.)")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    private int gotoForest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // getLevel returns null when no level is registered under the forest key, and that case is
        // reported instead of teleporting.
        ServerLevel level = player.level().getServer().getLevel(FORGOTTEN_FOREST);
        if (level == null) {
            ctx.getSource().sendFailure(Component.literal("The Forgotten Forest is not ready (dimension not loaded)."));
            return 0;
        }
        // Load the target chunk before reading the surface height there.
        int arrivalX = 2048;
        int arrivalZ = 2048;
        // >> 4 turns block coordinates into chunk coordinates, so 2048 >> 4 = 128 and chunk
        // (128,128) is loaded or generated before the heightmap is read from it.
        level.getChunk(arrivalX >> 4, arrivalZ >> 4);
        // MOTION_BLOCKING_NO_LEAVES ignores leaves, so a forest canopy is not taken as ground.
        // +1.0 lifts the player one block above that height, and the +0.5 offsets centre them in
        // the block column.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, arrivalX, arrivalZ);
        // The empty relative set makes every coordinate and angle absolute. The current yaw and
        // pitch are passed through, so the player keeps facing the same way.
        player.teleportTo(level, arrivalX + 0.5, y + 1.0, arrivalZ + 0.5, Set.of(), player.getYRot(), player.getXRot(), true);
        ctx.getSource().sendSuccess(() -> Component.literal("You step through, into the Forgotten Forest...")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
        return 1;
    }

    private int leaveForest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Works from any dimension, not only the forest. It sends the player to the overworld's
        // stored respawn position, with x and z centred by +0.5 and y used as stored, without any
        // heightmap lookup.
        ServerLevel overworld = player.level().getServer().overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), true);
        ctx.getSource().sendSuccess(() -> Component.literal("You return to the ordinary world.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }
private int calm(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    ServerLevel level = player.level();
    DollEntity nearest = null;
    double bestSqr = Double.MAX_VALUE;
    // The box extends 64 blocks on every axis, so the search area is a cube. Comparing squared
    // distances gives the same ordering as true distances without square roots. Unlike the other
    // searches, this one does not skip apparitions, so the nearest doll found may be an
    // apparition.
    for (DollEntity d : level.getEntitiesOfClass(DollEntity.class, player.getBoundingBox().inflate(64.0))) {
        double s = d.distanceToSqr(player);
        if (s < bestSqr) {
            bestSqr = s;
            nearest = d;
        }
    }
    if (nearest == null) {
        ctx.getSource().sendFailure(Component.literal("No doll nearby to calm."));
        return 0;
    }
    // calmNow acts only on the doll found. The stage step-back below reads and changes the
    // executing player's saved relationship, whichever doll that was.
    nearest.calmNow();
    // Soft reset of the escalation: if she had reached obsession, step her back to confusion
    // without wiping the relationship. Below obsession, leave it alone.
    var data = EclipseSavedData.get(player);
    // Only an exact OBSESSION match is stepped back; forceStage is handed the saved data already
    // fetched for this player.
    if (data.state(player).relationship().stage() == RelationshipStage.OBSESSION) {
        RelationshipManager.forceStage(player, data, RelationshipStage.CONFUSION);
    }
    ctx.getSource().sendSuccess(() -> Component.literal(
            "It goes still. The monster settles back into the doll — for now.")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
    return 1;
}
private int fate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    DollEntity nearest = null;
    double bestSqr = Double.MAX_VALUE;
    // Uses the same 96-block cube and apparition skip as nearestDoll. The text shown is whatever
    // the doll's own fateReport returns.
    for (DollEntity d : player.level().getEntitiesOfClass(DollEntity.class,
            player.getBoundingBox().inflate(96.0))) {
        // Skip apparitions so we report a real doll.
        if (d.isApparition()) continue;
        double s = d.distanceToSqr(player);
        if (s < bestSqr) {
            bestSqr = s;
            nearest = d;
        }
    }
    if (nearest == null) {
        ctx.getSource().sendFailure(Component.literal("No doll nearby."));
        return 0;
    }
    // Copied into a new local because nearest is reassigned in the loop, and Java lets lambdas
    // capture only effectively final locals.
    DollEntity found = nearest;
    ctx.getSource().sendSuccess(() -> Component.literal(found.fateReport()), false);
    return 1;
}

    /**
     * On-demand skin-walker debug: report the nearest doll's skin-walker state.
     */
    private int skinwalker(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // nearestDoll has already sent the failure message on a miss, so this path only returns 0.
        DollEntity found = nearestDoll(ctx);
        if (found == null) return 0;
        ctx.getSource().sendSuccess(() -> Component.literal(found.skinwalkerReport()), false);
        return 1;
    }

    /**
     * Poke one skin-walker lever on the nearest doll and tell the player how to watch it happen.
     * Fails if the doll is not currently a skin-walker.
     */
    private int skinwalkerPoke(CommandContext<CommandSourceStack> ctx, String what) throws CommandSyntaxException {
        // what is always one of the four strings passed in by the tree. rush, forget and withdraw
        // return whether the doll accepted the change, and the default arm serves budget.
        DollEntity found = nearestDoll(ctx);
        if (found == null) return 0;
        // ok and said are final but assigned inside each switch arm. Definite-assignment checking
        // forces every arm to set both, so a new arm that forgets one will not compile.
        final boolean ok;
        final String said;
        switch (what) {
            case "rush" -> {
                ok = found.qaArmRush();
                said = "The rush is armed. Stay between 16 and 40 blocks, in her line of sight, and do not move: six seconds of nothing, then she is on top of you.";
            }
            case "forget" -> {
                ok = found.qaForget();
                said = "She has lost you. Watch her walk to where she thinks you are, stand there, and then start guessing. /eclipse skinwalker again to see the probes.";
            }
            case "withdraw" -> {
                ok = found.qaWithdraw();
                said = "The menace budget is full. She should give up on you within a tick and stay gone for one to two minutes.";
            }
            default -> {
                // The blocks argument exists only under the budget node, so this arm must only be
                // reached from there. Its 0 to 4096 range was enforced at parse time. A budget of
                // 0 leaves her nothing more to break tonight.
                int blocks = IntegerArgumentType.getInteger(ctx, "blocks");
                found.qaSetSmashBudget(blocks);
                // Setting the budget always counts as success, so the not-a-skin-walker failure
                // below can only follow rush, forget or withdraw.
                ok = true;
                said = "She may break " + blocks + " more blocks tonight, and then no more.";
            }
        }
        if (!ok) {
            ctx.getSource().sendFailure(Component.literal(
                    "That doll is not a skin-walker right now — it needs to be the monster (/eclipse monster) with skinwalkerForm enabled."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(said)
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** The nearest real doll to the player, messaging the source on a miss (null = nothing nearby). */
    private DollEntity nearestDoll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Searches a cube 96 blocks out on each axis, skips apparitions and keeps the smallest
        // squared distance. The comparison is strict, so among dolls at exactly equal distance the
        // first one found is kept.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        DollEntity nearest = null;
        double bestSqr = Double.MAX_VALUE;
        for (DollEntity d : player.level().getEntitiesOfClass(DollEntity.class,
                player.getBoundingBox().inflate(96.0))) {
            if (d.isApparition()) continue;
            double s = d.distanceToSqr(player);
            if (s < bestSqr) { bestSqr = s; nearest = d; }
        }
        // Returns null after messaging, and callers only return 0 without sending a second
        // message.
        if (nearest == null) ctx.getSource().sendFailure(Component.literal("No doll nearby."));
        return nearest;
    }

    /**
     * Turn the nearest doll into the monster right now. Moves the overworld clock to night if it is
     * not already dark, then forces the monster for tonight. Works in the overworld or the
     * Forgotten Forest. Undo with /eclipse calm.
     */
    private int monsterNow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        final ServerLevel level = player.level();
        DollEntity nearest = null;
        double bestSqr = Double.MAX_VALUE;
        // The doll is looked up before the dimension is checked. In some third dimension with no
        // doll nearby, the player therefore sees "No doll nearby." rather than the dimension
        // message.
        for (DollEntity d : level.getEntitiesOfClass(DollEntity.class, player.getBoundingBox().inflate(96.0))) {
            if (d.isApparition()) continue; // only a real doll can become the monster
            double s = d.distanceToSqr(player);
            if (s < bestSqr) { bestSqr = s; nearest = d; }
        }
        if (nearest == null) {
            ctx.getSource().sendFailure(Component.literal("No doll nearby."));
            return 0;
        }
        ServerLevel overworld = level.getServer().overworld();
        // Only the overworld and the forest pass. In both cases the clock that is moved is the
        // overworld's, so running this from the forest still changes overworld time.
        final boolean forest = level.dimension().equals(FORGOTTEN_FOREST);
        if (!level.dimension().equals(Level.OVERWORLD) && !forest) {
            ctx.getSource().sendFailure(Component.literal("The night cannot reach this place. Use this in the overworld or the forest."));
            return 0;
        }
        // Only move the overworld clock to night when it is not already dark there.
        if (!overworld.isDarkOutside()) {
            overworld.dimensionType().defaultClock().ifPresent(clock ->
                    overworld.getServer().clockManager().moveToTimeMarker(clock, ClockTimeMarkers.NIGHT));
        }
        // The monster is forced whether or not the clock moved.
        nearest.forceMonsterTonight();
        ctx.getSource().sendSuccess(() -> Component.literal(
                "The night has been invited. Do not look away from her.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), false);
        return 1;
    }

    private int errand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    // The kind is lower-cased before lookup, so WOOD and wood resolve alike. A null from byKey
    // means the name matched no kind, and the failure lists the accepted names.
    String name = StringArgumentType.getString(ctx, "kind").toLowerCase(Locale.ROOT);
    DollErrand.Kind kind = DollErrand.Kind.byKey(name);
    if (kind == null) {
        ctx.getSource().sendFailure(Component.literal("Unknown errand: " + name + " (wood, stone, iron, food)"));
        return 0;
    }
    ServerLevel level = player.level();
    DollEntity nearest = null;
    double bestSqr = Double.MAX_VALUE;
    for (DollEntity d : level.getEntitiesOfClass(DollEntity.class, player.getBoundingBox().inflate(96.0))) {
        if (d.isApparition()) continue;
        double s = d.distanceToSqr(player);
        if (s < bestSqr) {
            bestSqr = s;
            nearest = d;
        }
    }
    // A doll on an errand is not in the world, so a failed search may mean she is away. isRunning
    // is only asked in this case, to choose between the two messages.
    if (nearest == null) {
        ctx.getSource().sendFailure(Component.literal(
                DollErrand.isRunning(player.level().getServer(), player.getUUID())
                        ? "She is already out on an errand — she is not in the world right now."
                        : "No doll nearby."));
        return 0;
    }
    // When startErrand returns false, nothing is sent from here; the command just returns 0.
    if (!nearest.startErrand(player, kind)) return 0;
    ctx.getSource().sendSuccess(() -> Component.literal(
            "She is going. Watch her leave — then give her a few minutes.")
            .withStyle(ChatFormatting.GRAY), false);
    return 1;
}

    private int errandRecall(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // A false result from recall is reported as there being no errand to end.
        if (!DollErrand.recall(player)) {
            ctx.getSource().sendFailure(Component.literal("She is not out on anything right now."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Called back. She turns round — give her a couple of seconds.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** /eclipse seam -- place a seam near the player and report the result. */
    private int seam(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // SeamDirector does the placing and returns a text report. That report is shown as a
        // success message whatever it says, so this command always returns 1.
        String report = SeamDirector.qaPlace(player);
        ctx.getSource().sendSuccess(() -> Component.literal(report)
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** /eclipse scene [rung] -- force the narration scene now and report the result. */
    private int scene(CommandContext<CommandSourceStack> ctx, int rung) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // rung is 2 for a bare /eclipse scene, or 1 to 4 from the argument. As with seam, the
        // director's report is shown as success and the result is always 1.
        String report = DreadDirector.qaScene(player, rung);
        ctx.getSource().sendSuccess(() -> Component.literal(report)
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** /eclipse signs -- report the active dread director's signs for this player. */
    private int signs(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // active() can return null, which is reported as a failure. Otherwise the director builds
        // the report for this player.
        var director = DreadDirector.active();
        if (director == null) {
            ctx.getSource().sendFailure(Component.literal(
                    "The dread director was never registered — check SolnoLix's game-bus wiring."));
            return 0;
        }
        String report = director.signsReport(player);
        ctx.getSource().sendSuccess(() -> Component.literal(report)
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

private int presence(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    // The cue is triggered immediately for this player; the chat line is only flavour and does not
    // depend on what the cue did.
    PresenceDirector.triggerNow(player);
    ctx.getSource().sendSuccess(() -> Component.literal("...did you hear that?")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
    return 1;
}private int giveNotebook(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    // A fresh one-item notebook stack is made for each call, so repeating the command gives
    // another notebook.
    ItemStack stack = new ItemStack(EclipseItems.NOTEBOOK.get());
    // addItem returns false when the stack could not be fully placed in the inventory. Whatever
    // remains is then dropped into the world, so the notebook is not lost when the inventory is
    // full.
    if (!player.addItem(stack)) {
        player.drop(stack, false);
    }
    ctx.getSource().sendSuccess(() -> Component.literal("An ordinary-looking notebook is now yours.")
            .withStyle(ChatFormatting.GRAY), false);
    return 1;
}

    private int pillar(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String pillarName = StringArgumentType.getString(ctx, "pillar");
        double value = DoubleArgumentType.getDouble(ctx, "value");

        RelationshipPillar pillar;
        try {
            // valueOf matches enum constant names, so the argument is upper-cased with Locale.ROOT
            // first. An unknown name throws IllegalArgumentException, which becomes a failure
            // message.
            pillar = RelationshipPillar.valueOf(pillarName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            ctx.getSource().sendFailure(Component.literal("Unknown pillar: " + pillarName));
            return 0;
        }

        EclipseSavedData data = EclipseSavedData.get(player);
        // add applies the value as a change through adjust; set writes it as the new absolute
        // value.
        if (add) {
            RelationshipManager.adjust(player, data, pillar, value);
        } else {
            RelationshipManager.set(player, data, pillar, value);
        }
        // The pillar is read back after the change, so the arrow shows what the relationship now
        // holds rather than the requested number. This is the value to rely on if the manager
        // limits or reshapes what it was given.
        double now = data.state(player).relationship().get(pillar);
        ctx.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "%s %s %.1f -> %.1f", pillar.key(), add ? "+=" : "=", value, now)), false);
        return 1;
    }

    private int stage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(ctx, "stage");
        // byKey gets the lower-cased name, and the result is accepted only if its key equals that
        // name exactly. If byKey answers an unrecognised name with some other stage, this
        // comparison is what rejects it.
        RelationshipStage target = RelationshipStage.byKey(name.toLowerCase(Locale.ROOT));
        if (!target.key().equals(name.toLowerCase(Locale.ROOT))) {
            ctx.getSource().sendFailure(Component.literal("Unknown stage: " + name));
            return 0;
        }
        // The stage is forced through RelationshipManager rather than by setting it on the state,
        // and no setDirty follows it here.
        RelationshipManager.forceStage(player, EclipseSavedData.get(player), target);
        ctx.getSource().sendSuccess(() -> Component.literal("stage -> " + target.key()), false);
        return 1;
    }

    private int write(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);
        // The day comes from NotebookService, so the eligibility check and the page record use the
        // same world day.
        long day = NotebookService.worldDay(player);

        // Force a page now, but only when a memory or stage offers something worth writing.
        Optional<EntityLine> line = EntityMind.considerWriting(state, day, true);
        if (line.isPresent() && state.notebook().write(line.get().id(), day)) {
            // setDirty and syncHeldNotebooks run only after a successful write, so the save and
            // the player's held notebooks pick up the new page together.
            data.setDirty();
            NotebookService.syncHeldNotebooks(player);
            ctx.getSource().sendSuccess(() -> Component.literal("The Entity wrote: " + line.get().id()
                    + "  (open the notebook to read it)").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("Nothing eligible to write yet — raise a pillar/stage, or form the required memory."));
        return 0;
    }

    private int memories(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        PlayerEclipseState state = EclipseSavedData.get(player).state(player);
        // An empty memory set still counts as success, with a short message. Otherwise each memory
        // gets one line.
        if (state.memories().size() == 0) {
            ctx.getSource().sendSuccess(() -> Component.literal("It remembers nothing about you yet.")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
            return 1;
        }
        for (Memory m : state.memories().all()) {
            // %-22s and %-10s pad the id and category key into fixed columns, and x%.1f prints the
            // weight to one decimal rounded half up, so 1.25 shows as x1.3.
            String line = String.format(Locale.ROOT, "  %-22s %-10s day %d  x%.1f",
                    m.id(), m.category().key(), m.day(), m.weight());
            ctx.getSource().sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private int languageShow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Only reads the language data and never changes it. The counts and the
        // can-start-conversations note come straight from its accessors.
        LanguageData data = LanguageData.get(player);
        ctx.getSource().sendSuccess(() -> Component.literal("— the doll's learned language —")
                .withStyle(ChatFormatting.GOLD), false);
        ctx.getSource().sendSuccess(() -> Component.literal("words: " + data.words().size()
                + "   greetings: " + data.greetings().size()
                + "   addressed: " + data.timesAddressed()
                + "   initiated: " + data.timesInitiated()
                + (data.hasLearnedToInitiate() ? "   (can start conversations)" : ""))
                .withStyle(ChatFormatting.YELLOW), false);
        // 24 is passed as the word limit. An empty result skips the line entirely rather than
        // printing a bare "top:".
        List<String> top = data.topWords(24);
        if (!top.isEmpty())
        {
            ctx.getSource().sendSuccess(() -> Component.literal("  top: " + String.join(", ", top))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private int languageTeach(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // text is the greedy argument, so a whole sentence with spaces is learned in one call. The
        // final true is passed to learn unchanged.
        String text = StringArgumentType.getString(ctx, "text");
        LanguageData data = LanguageData.get(player);
        LanguageManager.learn(player, data, text, true);
        // The change event is posted after learning, so anything listening sees the updated data.
        EclipseEvents.postLanguageChanged(player, data);
        ctx.getSource().sendSuccess(() -> Component.literal("She learned: \"" + text + "\"")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    private int languageReset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        LanguageData data = LanguageData.get(player);
        // Same order as teach: the data is changed first, then the change event is posted with
        // that same data.
        LanguageManager.reset(data);
        EclipseEvents.postLanguageChanged(player, data);
        ctx.getSource().sendSuccess(() -> Component.literal("Her learned language was wiped back to her base ability.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** /eclipse ending -- report which ending (if any) has been set. */
    private int ending(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        EclipseEnding ending =
                EclipseSavedData.get(player).state(player).ending();
        // NONE gets an extra note; any other ending prints just its lower-cased enum name.
        String line = "ending: " + ending.name().toLowerCase(Locale.ROOT)
                + (ending == EclipseEnding.NONE
                ? "  (the story is still open)" : "");
        ctx.getSource().sendSuccess(() -> Component.literal(line)
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** /eclipse ending clear -- unset the ending so the choice is open again. */
    private int endingClear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        var data = EclipseSavedData.get(player);
        // Setting NONE on the player's state and then calling setDirty is what makes the cleared
        // ending persist.
        data.state(player).setEnding(EclipseEnding.NONE);
        data.setDirty();
        ctx.getSource().sendSuccess(() -> Component.literal(
                "The ending is unwritten. The choice at the table is open again.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    private int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        EclipseSavedData data = EclipseSavedData.get(player);
        data.state(player);
        // Forces the stage to DORMANT first, then sets every pillar through RelationshipManager:
        // CURIOSITY to 5.0 and each of the others to 0.0. Only the stage and the pillars are
        // touched here; memories, notebook pages, language data and the ending keep their values.
        RelationshipManager.forceStage(player, data, RelationshipStage.DORMANT);
        for (RelationshipPillar p : RelationshipPillar.values()) {
            RelationshipManager.set(player, data, p, p == RelationshipPillar.CURIOSITY ? 5.0 : 0.0); // re-seed
        }
        // Marks the saved data dirty once, after all pillar writes, so the reset stage and pillars
        // are included in the next save.
        data.setDirty();
        ctx.getSource().sendSuccess(() -> Component.literal("Relationship reset. (Memories and notebook history are kept — clear the world to fully reset.)")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }
}

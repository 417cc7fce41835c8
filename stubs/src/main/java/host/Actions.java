// The stand-in host's player actions: each verb does the game's plain part and fires the loader's events for it.
package host;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class Actions {
    /** Ticks asleep before the night is skipped, as when every player sleeps. */
    private static final int SLEEP_TICKS = 100;

    private final Host host;
    private int sleptTicks;

    Actions(Host host) {
        this.host = host;
    }

    private ServerPlayer player() {
        return host.player;
    }

    private ServerLevel level() {
        return host.player.level();
    }

    private void say(String line) {
        System.out.println("[host] " + line);
    }

    static BlockPos pos(String[] w, int i) {
        return BlockPos.containing(Double.parseDouble(w[i]), Double.parseDouble(w[i + 1]), Double.parseDouble(w[i + 2]));
    }

    /** Runs a player verb; false when the verb is not one of these. */
    boolean run(String[] w) {
        switch (w[0]) {
            case "look" -> {
                player().setYRot(Float.parseFloat(w[1]));
                player().setYHeadRot(Float.parseFloat(w[1]));
                player().setXRot(Float.parseFloat(w[2]));
            }
            case "give" -> give(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
            case "use" -> use();
            case "useon" -> sneaking(w.length > 4, () -> useOn(pos(w, 1)));
            case "interact" -> sneaking(w.length > 2, () -> interact(entity(w[1])));
            case "attack" -> attack(entity(w[1]));
            case "break" -> breakBlock(pos(w, 1));
            case "place" -> place(pos(w, 1), w[4]);
            case "summon" -> summon(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "sleep" -> sleep(pos(w, 1));
            case "toss" -> toss();
            case "entities" -> entities();
            case "block" -> {
                say("block " + w[1] + " " + w[2] + " " + w[3] + ": " + level().getBlockState(pos(w, 1)));
                if (level().getBlockEntity(pos(w, 1)) instanceof Container c) contents(c);
            }
            case "put" -> put(pos(w, 1), w[4], w.length > 5 ? Integer.parseInt(w[5]) : 1);
            case "hurt" -> hurt(Float.parseFloat(w[1]));
            case "inv" -> inventory();
            case "relog" -> {
                host.logout();
                if (w.length > 1) host.playerName = w[1];
                host.login();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void sneaking(boolean sneak, Runnable action) {
        player().setShiftKeyDown(sneak);
        try {
            action.run();
        } finally {
            player().setShiftKeyDown(false);
        }
    }

    private void give(String id, int count) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(id));
        if (item == null) throw new IllegalArgumentException("no item " + id);
        ItemStack stack = new ItemStack(item, count);
        if (player().getMainHandItem().isEmpty()) player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        else player().getInventory().add(stack);
        say("gave " + count + " " + id);
    }

    /** A right click with the held item, at nothing in reach. */
    private void use() {
        ItemStack held = player().getMainHandItem();
        if (held.isEmpty()) return;
        if (player().getCooldowns().isOnCooldown(held)) {
            say("use " + held.getItem() + ": cooling down");
            return;
        }
        if (host.client != null) host.client.use();
        say("use " + held.getItem() + ": " + held.getItem().use(level(), player(), InteractionHand.MAIN_HAND));
    }

    /** A right click on a block: the block first (unless sneaking with an item), then the held item. */
    private void useOn(BlockPos pos) {
        ItemStack held = player().getMainHandItem();
        Direction face = clickedFace(pos);
        // The hit point is the block's centre, where the game uses the exact point the player's
        // ray met.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        BlockState state = level().getBlockState(pos);
        InteractionResult result = InteractionResult.PASS;
        // The game skips the block when sneaking with an item in either hand; this checks the main
        // hand only.
        if (!(player().isShiftKeyDown() && !held.isEmpty())) {
            result = state.useItemOn(held, level(), player(), InteractionHand.MAIN_HAND, hit);
            if (result instanceof InteractionResult.TryEmptyHandInteraction) {
                result = state.useWithoutItem(level(), player(), hit);
            }
        }
        // The game also skips the item's useOn while the item is on cooldown; this stub does not
        // check the cooldown here.
        if (!result.consumesAction() && !held.isEmpty()) {
            result = held.getItem().useOn(new UseOnContext(level(), player(), InteractionHand.MAIN_HAND, held, pos, face));
        }
        say("useon " + state + ": " + result);
    }

    /** The face the player clicks: of the block's open faces, the one turned most toward the player's eyes. */
    private Direction clickedFace(BlockPos pos) {
        // The game gets the face from a ray trace along the look; this stub picks, among faces
        // with air beyond them, the one most aligned with the vector to the eyes, and falls back
        // to the nearest direction when none is open.
        Vec3 toEye = player().getEyePosition().subtract(Vec3.atCenterOf(pos));
        Direction best = Direction.getApproximateNearest(toEye.x, toEye.y, toEye.z);
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : Direction.values()) {
            if (!level().getBlockState(pos.relative(d)).isAir()) continue;
            double dot = d.getStepX() * toEye.x + d.getStepY() * toEye.y + d.getStepZ() * toEye.z;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    /** An entity by its id (as `entities` lists them), or the nearest of a type such as `doll` or `minecraft:cow`. */
    private Entity entity(String ref) {
        Entity found;
        if (ref.matches("\\d+")) {
            found = level().getAllEntities().stream().filter(e -> e.getId() == Integer.parseInt(ref)).findFirst().orElse(null);
        } else {
            Identifier type = Identifier.tryParse(ref.contains(":") ? ref : "solnolix:" + ref);
            found = level().getAllEntities().stream()
                    .filter(e -> e != player() && !e.isRemoved())
                    .filter(e -> matches(e, type) || matches(e, Identifier.withDefaultNamespace(ref)))
                    .min(Comparator.comparingDouble(e -> e.distanceToSqr(player()))).orElse(null);
        }
        if (found == null) throw new IllegalArgumentException("no entity " + ref);
        return found;
    }

    private static boolean matches(Entity e, Identifier type) {
        return type != null && type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
    }

    private void interact(Entity target) {
        if (host.loader.interact(player(), InteractionHand.MAIN_HAND, target)) return;
        say("interact " + target + ": " + target.interact(player(), InteractionHand.MAIN_HAND));
    }

    private void attack(Entity target) {
        if (host.loader.attack(player(), target)) return;
        // Only the attack-damage attribute is dealt; the game's player attack also applies attack
        // strength, criticals, knockback, sweeping and enchantment bonuses.
        float damage = (float) player().getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level(), player().damageSources().playerAttack(player()), damage);
        say("attack " + target + ": " + (hurt ? "hurt " + damage : "no harm"));
    }

    private void breakBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.isAir() || host.loader.breakBlock(level(), player(), pos, state)) return;
        level().destroyBlock(pos, true, player());
        say("broke " + state);
    }

    private void place(BlockPos pos, String id) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.tryParse(id));
        if (block == null) throw new IllegalArgumentException("no block " + id);
        BlockState before = level().getBlockState(pos);
        // The block goes in at its default state, where the game asks the block for its placement
        // state from the click.
        BlockState state = block.defaultBlockState();
        level().setBlockAndUpdate(pos, state);
        if (host.loader.placeBlock(player(), pos, state)) {
            level().setBlockAndUpdate(pos, before);
            return;
        }
        say("placed " + state);
    }

    private void summon(String id, double x, double y, double z) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(id));
        if (type == null) throw new IllegalArgumentException("no entity type " + id);
        Entity e = type.create(level(), EntitySpawnReason.COMMAND);
        e.snapTo(x, y, z, 0.0f, 0.0f);
        level().addFreshEntity(e);
        say("summoned " + e);
    }

    /** Lies down in a bed: the game allows it at night only, and the loader may object. */
    private void sleep(BlockPos bed) {
        // Only darkness is checked; the game also refuses when the bed is too far, obstructed or
        // monsters are near.
        Player.BedSleepingProblem problem = level().isDarkOutside() ? null : Player.BedSleepingProblem.NOT_POSSIBLE_NOW;
        problem = host.loader.sleep(player(), bed, problem);
        if (problem != null) {
            player().sendSystemMessage(Component.literal("You can't sleep: " + problem.name().toLowerCase(java.util.Locale.ROOT)), true);
            return;
        }
        player().startSleeping(bed);
        sleptTicks = 0;
    }

    /** Called each tick: a night slept through ends in the morning. */
    void tick() {
        if (!player().isSleeping() || ++sleptTicks < SLEEP_TICKS) return;
        Holder<WorldClock> clock = Holder.direct(WorldClock.OVERWORLD);
        long now = host.server.clockManager().getTotalTicks(clock);
        host.server.clockManager().setTotalTicks(clock, (now / 24000L + 1L) * 24000L);
        player().stopSleeping();
        say("woke up in the morning");
    }

    /** Throws the held stack. */
    private void toss() {
        ItemStack held = player().getMainHandItem();
        if (held.isEmpty()) return;
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ItemEntity item = new ItemEntity(level(), player().getX(), player().getEyeY() - 0.3, player().getZ(), held);
        item.setPickUpDelay(40);
        // The game adds random spread to the throw; here the item moves straight along the look at
        // 0.3 blocks per tick.
        item.setDeltaMovement(player().getLookAngle().scale(0.3));
        if (host.loader.toss(item, player())) return;
        level().addFreshEntity(item);
        say("tossed " + held);
    }

    private void entities() {
        for (Entity e : level().getAllEntities()) {
            if (e.isRemoved()) continue;
            say(String.format(java.util.Locale.ROOT, "entity %d %s at %.1f %.1f %.1f%s", e.getId(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getX(), e.getY(), e.getZ(),
                    e == player() ? " (you)" : ""));
        }
    }

    /** Puts a stack into the first empty slot of the container block at pos, as a hand would. */
    private void put(BlockPos pos, String id, int count) {
        if (!(level().getBlockEntity(pos) instanceof Container c)) throw new IllegalArgumentException("no container at " + pos);
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(id));
        if (item == null) throw new IllegalArgumentException("no item " + id);
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (!c.getItem(i).isEmpty()) continue;
            c.setItem(i, new ItemStack(item, count));
            c.setChanged();
            say("put " + c.getItem(i) + " into slot " + i);
            return;
        }
        say("put: the container is full");
    }

    private void contents(Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (!c.getItem(i).isEmpty()) say("  slot " + i + ": " + c.getItem(i));
        }
    }

    /** The player takes N points of harm from no one. */
    private void hurt(float amount) {
        boolean hurt = player().hurtServer(level(), player().damageSources().generic(), amount);
        say("hurt " + amount + ": " + (hurt ? "health " + player().getHealth() : "no harm"));
    }

    private void inventory() {
        for (int i = 0; i < player().getInventory().getContainerSize(); i++) {
            ItemStack s = player().getInventory().getItem(i);
            if (s.isEmpty()) continue;
            StringBuilder tip = new StringBuilder();
            s.getItem().appendHoverText(s, new Item.TooltipContext() { }, new TooltipDisplay(),
                    line -> tip.append(" | ").append(line.getString()), new TooltipFlag() { });
            say("slot " + i + ": " + s + tip);
        }
    }
}

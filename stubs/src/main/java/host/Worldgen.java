// The launcher's worldgen: when a chunk of a dimension is first made, the features its biome lists are placed there
// (biome -> placed feature -> configured feature -> the registered Feature), each at the spot its placement chooses.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class Worldgen {
    private record Placed(Identifier id, Feature<FeatureConfiguration> feature, FeatureConfiguration config, List<JsonObject> placement) {}

    /** The chunks already made, kept with the level's saved data so a chunk is made once in a world. */
    private static final class Made extends SavedData {
        final Set<Long> chunks = new HashSet<>();
    }

    private static final SavedDataType<Made> MADE = new SavedDataType<>(Identifier.fromNamespaceAndPath("host", "made_chunks"), Made::new,
            new Codec<>() {
                @Override
                public Tag encode(Made value) {
                    CompoundTag tag = new CompoundTag();
                    tag.putLongArray("chunks", value.chunks.stream().mapToLong(Long::longValue).toArray());
                    return tag;
                }

                @Override
                public Made decode(Tag tag) {
                    Made made = new Made();
                    ((CompoundTag) tag).getLongArray("chunks").ifPresent(a -> Arrays.stream(a).forEach(made.chunks::add));
                    return made;
                }
            }, null);

    private final ServerLevel level;
    private final List<Placed> features;
    private final Made made;
    private boolean making;

    private Worldgen(ServerLevel level, List<Placed> features) {
        this.level = level;
        this.features = features;
        this.made = level.getDataStorage().computeIfAbsent(MADE);
    }

    /** Gives the level the features of its dimension's biome (a fixed biome source), if it lists any. */
    static void install(ServerLevel level, ResourceManager data, Resource dimension) {
        JsonObject generator = json(dimension).getAsJsonObject("generator");
        JsonObject source = generator == null ? null : generator.getAsJsonObject("biome_source");
        // A dimension whose biome source names no single biome gets no features here, whereas the
        // game decorates every biome that any source yields.
        if (source == null || !source.has("biome")) return;
        List<Placed> features = new ArrayList<>();
        for (JsonElement step : json(data, "worldgen/biome/", source.get("biome")).getAsJsonArray("features")) {
            for (JsonElement id : step.getAsJsonArray()) {
                JsonObject placed = json(data, "worldgen/placed_feature/", id);
                JsonObject configured = json(data, "worldgen/configured_feature/", placed.get("feature"));
                Feature<?> feature = BuiltInRegistries.FEATURE.getValue(Identifier.tryParse(configured.get("type").getAsString()));
                if (feature == null) throw new IllegalStateException("no feature " + configured.get("type") + " for " + id);
                List<JsonObject> placement = new ArrayList<>();
                placed.getAsJsonArray("placement").forEach(m -> placement.add(m.getAsJsonObject()));
                @SuppressWarnings("unchecked") Feature<FeatureConfiguration> f = (Feature<FeatureConfiguration>) feature;
                features.add(new Placed(Identifier.tryParse(id.getAsString()), f, config(f, configured.get("config")), placement));
            }
        }
        if (features.isEmpty()) return;
        Worldgen worldgen = new Worldgen(level, features);
        level.chunkMaker = worldgen::make;
    }

    /** Makes the chunk the first time it is wanted; chunks touched while another is being made are made later. */
    private void make(long chunk) {
        if (making || !made.chunks.add(chunk)) return;
        made.setDirty();
        making = true;
        try {
            int chunkX = (int) chunk, chunkZ = (int) (chunk >>> 32);
            // One random source serves every feature of the chunk in turn, whereas the game
            // reseeds for each feature from the world seed, chunk position and feature index, so
            // spots differ from the game's.
            RandomSource random = RandomSource.create(level.getSeed() ^ chunk * 341873128712L);
            BlockPos origin = new BlockPos(chunkX << 4, level.getMinY(), chunkZ << 4);
            for (Placed p : features) {
                BlockPos at = place(p.placement(), origin, random);
                if (at == null || !p.feature().place(new FeaturePlaceContext<>(level, random, at, p.config()))) continue;
                if (!p.placement().isEmpty()) System.out.println("[worldgen] " + p.id() + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
            }
        } finally {
            making = false;
        }
    }

    /** Where the placed feature's modifiers put it in the chunk, or null when one of them filters it out. */
    private BlockPos place(List<JsonObject> placement, BlockPos pos, RandomSource random) {
        for (JsonObject m : placement) {
            switch (Identifier.tryParse(m.get("type").getAsString()).toString()) {
                case "minecraft:rarity_filter" -> {
                    if (random.nextFloat() >= 1.0F / m.get("chance").getAsInt()) return null;
                }
                case "minecraft:in_square" -> pos = pos.offset(random.nextInt(16), 0, random.nextInt(16));
                case "minecraft:heightmap" -> pos = level.getHeightmapPos(Heightmap.Types.valueOf(m.get("heightmap").getAsString()), pos);
                // Only these three modifier types are known here and any other, such as count or
                // biome, throws, whereas the game supports them.
                default -> throw new IllegalStateException("unknown placement modifier " + m.get("type"));
            }
        }
        return pos;
    }

    /** The configured feature's config, read by the feature's own config codec. */
    private static FeatureConfiguration config(Feature<?> feature, JsonElement config) {
        try {
            Field codec = Feature.class.getDeclaredField("configCodec");
            codec.setAccessible(true);
            return (FeatureConfiguration) ((Codec<?>) codec.get(feature)).decode(tag(config));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Tag tag(JsonElement json) {
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            json.getAsJsonArray().forEach(e -> list.add(tag(e)));
            return list;
        }
        if (!json.isJsonObject()) return StringTag.valueOf(json.getAsString());
        CompoundTag tag = new CompoundTag();
        json.getAsJsonObject().entrySet().forEach(e -> {
            if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()) tag.putDouble(e.getKey(), e.getValue().getAsDouble());
            else if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isBoolean()) tag.putBoolean(e.getKey(), e.getValue().getAsBoolean());
            else tag.put(e.getKey(), tag(e.getValue()));
        });
        return tag;
    }

    private static JsonObject json(ResourceManager data, String folder, JsonElement id) {
        Identifier at = Identifier.tryParse(id.getAsString());
        return json(data.getResource(Identifier.fromNamespaceAndPath(at.getNamespace(), folder + at.getPath() + ".json"))
                .orElseThrow(() -> new IllegalStateException("no " + folder + at)));
    }

    private static JsonObject json(Resource resource) {
        try (Reader r = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}

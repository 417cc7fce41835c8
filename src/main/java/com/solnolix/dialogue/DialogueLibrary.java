package com.solnolix.dialogue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solnolix.core.EclipseConstants;
import com.solnolix.util.EclipseLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Loads every dialogue line under {@code dialogue/*.json} — one file per
 * line, the id being the file's path. A malformed line is logged and
 * skipped — the line is lost, the mod is not.
 */
public final class DialogueLibrary extends SimpleJsonResourceReloadListener<JsonElement> {

    public static final DialogueLibrary INSTANCE = new DialogueLibrary();

    /** Identifier of this reload listener. */
    public static final Identifier RELOAD_ID = EclipseConstants.id("dialogue");

    /** Swapped wholesale on reload; lookups see either the old or the new map. */
    private volatile Map<String, EntityLine> byId = Map.of();

    /**
     * Files are read from the "dialogue" directory as JSON; the path below it, without extension,
     * becomes the line id.
     */
    private DialogueLibrary() {
        super(ExtraCodecs.JSON, FileToIdConverter.json("dialogue"));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> object, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Built into a local map and published only at the end, so readers never see a half-filled
        // library.
        Map<String, EntityLine> parsed = new HashMap<>();
        for (Map.Entry<Identifier, JsonElement> entry : object.entrySet()) {
            Identifier location = entry.getKey();
            // Only the path is kept, so two namespaces with the same path collide and the later
            // entry in iteration order wins.
            String id = location.getPath();
            try {
                JsonObject json = GsonHelper.convertToJsonObject(entry.getValue(), "line");
                parsed.put(id, EntityLine.fromJson(id, json));
            } catch (Exception ex) {
                EclipseLog.warn("[dialogue] skipping malformed line '{}': {}", location, ex.getMessage());
            }
        }
        // An immutable copy replaces the map in one volatile write; an empty reload leaves an
        // empty library, not the old one.
        this.byId = Map.copyOf(parsed);
        EclipseLog.info("[dialogue] loaded {} entity line(s)", byId.size());
    }

    public Optional<EntityLine> byId(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * The returned view is of the current immutable map and does not follow later reloads.
     */
    public Collection<EntityLine> all() {
        return byId.values();
    }
}

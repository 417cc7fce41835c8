// Stand-in for NeoForge's pack finder event: a mod offers a pack from its own files ("mod/" + location as id).
package net.neoforged.neoforge.event;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;

public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final Consumer<Pack> sink;

    public AddPackFindersEvent(PackType packType, Consumer<Pack> sink) {
        this.packType = packType;
        this.sink = sink;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addPackFinders(Identifier packLocation, PackType packType, Component packName, PackSource packSource,
                               boolean alwaysActive, Pack.Position packPosition) {
        if (packType == this.packType) {
            sink.accept(new Pack("mod/" + packLocation, packLocation, packName, packSource, alwaysActive, packPosition));
        }
    }
}

/*
 * Carries the server's view of the Doll's relationship and mind to the client in a single payload.
 * The constructors fill any fields they don't take (memory days and weights, facts, active want)
 * with empty values. encode writes the fields in a fixed order and decode reads them back in that
 * same order. handle then pushes every field into ClientRelationshipState. Because nothing on the
 * wire marks where one field ends and the next begins, a field added or moved in only one of
 * encode and decode shifts every later read.
 */
package com.solnolix.net.packet;

import com.solnolix.client.ClientRelationshipState;
import com.solnolix.core.EclipseConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: server truth about the Doll's relationship + mind → client state.
 */
public class RelationshipSyncPacket implements CustomPacketPayload {

    public static final Type<RelationshipSyncPacket> TYPE =
            new Type<>(EclipseConstants.id("relationship_sync"));
    /**
     * The codec is built from encode and decode below, so those two methods alone define the byte
     * layout on the wire.
     */
    public static final StreamCodec<FriendlyByteBuf, RelationshipSyncPacket> STREAM_CODEC =
            CustomPacketPayload.codec(RelationshipSyncPacket::encode, RelationshipSyncPacket::decode);

    private final int stageOrdinal;
    private final double[] pillars;
    private final List<String> memoryIds;
    private final List<Long> memoryDays;
    private final List<Float> memoryWeights;
    private final long daysKnown;
    private final int endingOrdinal;
    private final boolean awayOnErrand;
    private final List<String[]> himFacts;
    private final String activeWant;

    public RelationshipSyncPacket(int stageOrdinal, double[] pillars, List<String> memoryIds,
            long daysKnown, int endingOrdinal, boolean awayOnErrand) {
        // This shorter form passes empty day and weight lists, so encode writes a day count of
        // zero and decode yields empty lists.
        this(stageOrdinal, pillars, memoryIds, daysKnown, endingOrdinal, awayOnErrand,
                List.of(), List.of());
    }

    public RelationshipSyncPacket(int stageOrdinal, double[] pillars, List<String> memoryIds,
            long daysKnown, int endingOrdinal, boolean awayOnErrand,
            List<Long> memoryDays, List<Float> memoryWeights) {
        this(stageOrdinal, pillars, memoryIds, daysKnown, endingOrdinal, awayOnErrand,
                memoryDays, memoryWeights, List.of(), "");
    }

    public RelationshipSyncPacket(int stageOrdinal, double[] pillars, List<String> memoryIds,
            long daysKnown, int endingOrdinal, boolean awayOnErrand,
            List<Long> memoryDays, List<Float> memoryWeights,
            List<String[]> himFacts, String activeWant) {
        this.stageOrdinal = stageOrdinal;
        this.pillars = pillars;
        this.memoryIds = memoryIds;
        this.daysKnown = daysKnown;
        this.endingOrdinal = endingOrdinal;
        this.awayOnErrand = awayOnErrand;
        this.memoryDays = memoryDays;
        this.memoryWeights = memoryWeights;
        this.himFacts = himFacts;
        // A null want becomes "", so encode always has a string to hand to writeUtf.
        this.activeWant = activeWant == null ? "" : activeWant;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(stageOrdinal);
        buf.writeVarInt(pillars.length);
        for (double p : pillars) {
            buf.writeDouble(p);
        }
        buf.writeVarInt(memoryIds.size());
        for (String k : memoryIds) {
            buf.writeUtf(k, 128);
        }
        buf.writeVarLong(daysKnown);
        // The ending ordinal goes out as a single byte and decode reads it with the signed
        // readByte, so only ordinals 0 through 127 come back unchanged.
        buf.writeByte(endingOrdinal);
        buf.writeBoolean(awayOnErrand);
        buf.writeVarInt(memoryDays.size());
        for (int i = 0; i < memoryDays.size(); i++) {
            buf.writeVarLong(memoryDays.get(i));
            // Each day is paired with the weight at the same index, and a missing weight is sent
            // as 1f. For example, 3 days with weights [0.5] go out as (d0, 0.5), (d1, 1f), (d2,
            // 1f). Weights beyond the number of days are never written.
            buf.writeFloat(i < memoryWeights.size() ? memoryWeights.get(i) : 1f);
        }
        buf.writeVarInt(himFacts.size());
        for (String[] f : himFacts) {
            // Each fact is a two-element array, a key of up to 64 chars then a value of up to 128.
            // Decode rebuilds it in that same order.
            buf.writeUtf(f[0], 64);
            buf.writeUtf(f[1], 128);
        }
        buf.writeUtf(activeWant, 64);
    }

    public static RelationshipSyncPacket decode(FriendlyByteBuf buf) {
        int stage = buf.readVarInt();
        double[] pillars = new double[Math.min(buf.readVarInt(), 16)];
        for (int i = 0; i < pillars.length; i++) {
            pillars[i] = buf.readDouble();
        }
        // Every id written is read, so the later fields stay aligned; only the first 16 are kept.
        int idCount = buf.readVarInt();
        List<String> memoryIds = new ArrayList<>(Math.min(idCount, 16));
        for (int i = 0; i < idCount; i++) {
            String k = buf.readUtf(128);
            if (i < 16) memoryIds.add(k);
        }
        long days = buf.readVarLong();
        // Every field after daysKnown is read only while bytes remain. A buffer that ends right
        // after daysKnown therefore decodes with ending 0, away false, empty memory and fact
        // lists, and an empty want.
        int ending = buf.isReadable() ? buf.readByte() : 0;
        boolean away = buf.isReadable() && buf.readBoolean();
        List<Long> memDays = new ArrayList<>();
        List<Float> memWeights = new ArrayList<>();
        if (buf.isReadable()) {
            // Each entry is a varlong day followed by a float weight, mirroring the paired write
            // in encode; every pair is read, and only the first 16 are kept.
            int dayCount = buf.readVarInt();
            for (int i = 0; i < dayCount; i++) {
                long d = buf.readVarLong();
                float w = buf.readFloat();
                if (i < 16) { memDays.add(d); memWeights.add(w); }
            }
        }
        List<String[]> himFacts = new ArrayList<>();
        if (buf.isReadable()) {
            int factCount = Math.min(buf.readVarInt(), 32);
            for (int i = 0; i < factCount; i++) {
                himFacts.add(new String[] { buf.readUtf(64), buf.readUtf(128) });
            }
        }
        // An absent want decodes to "", the same value the constructor stores for null, so the
        // client never sees a null want.
        String want = buf.isReadable() ? buf.readUtf(64) : "";
        return new RelationshipSyncPacket(stage, pillars, memoryIds, days, ending, away,
                memDays, memWeights, himFacts, want);
    }

    public static void handle(RelationshipSyncPacket packet) {
        // Each field goes to its own ClientRelationshipState setter. The only grouping is setMind,
        // which receives the pillars, ids, days, weights and daysKnown in one call.
        ClientRelationshipState.set(packet.stageOrdinal);
        ClientRelationshipState.setMind(packet.pillars, packet.memoryIds, packet.memoryDays,
                packet.memoryWeights, packet.daysKnown);
        ClientRelationshipState.setEnding(packet.endingOrdinal);
        ClientRelationshipState.setAwayOnErrand(packet.awayOnErrand);
        ClientRelationshipState.setHimFacts(packet.himFacts);
        ClientRelationshipState.setActiveWant(packet.activeWant);
    }
}

package com.solnolix.net.packet;

import com.solnolix.client.ClientLanguageState;
import com.solnolix.core.EclipseConstants;
import com.solnolix.persistence.LanguageData;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S2C — the client wordbook: top words, the last few greetings, and the
 * initiation and word counts, for {@code ClientLanguageState}.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@code words} — the top words.</li>
 *   <li>{@code greetings} — the most recent greetings.</li>
 *   <li>{@code timesInitiated} — how many times speech was initiated.</li>
 *   <li>{@code wordCount} — total number of known words.</li>
 * </ul>
 */
public class LanguageSyncPacket implements CustomPacketPayload {

    public static final Type<LanguageSyncPacket> TYPE =
            new Type<>(EclipseConstants.id("language_sync"));

    public static final StreamCodec<FriendlyByteBuf, LanguageSyncPacket> STREAM_CODEC =
            CustomPacketPayload.codec(LanguageSyncPacket::encode, LanguageSyncPacket::decode);

    /** How many top words are sent; decoding accepts up to eight times this. */
    private static final int SYNC_WORDS = 30;
    /** How many recent greetings are sent; decoding accepts up to four times this. */
    private static final int SYNC_GREETINGS = 6;

    private final List<String> words;
    private final List<String> greetings;
    private final int timesInitiated;
    /** Total words known, not just the synced ones. */
    private final int wordCount;

    public LanguageSyncPacket(List<String> words, List<String> greetings, int timesInitiated, int wordCount) {
        this.words = words;
        this.greetings = greetings;
        this.timesInitiated = timesInitiated;
        this.wordCount = wordCount;
    }

    /**
     * Builds the packet from the server-side language record, trimmed to the synced counts.
     */
    public static LanguageSyncPacket of(LanguageData data) {
        List<String> words = data.topWords(SYNC_WORDS);
        List<String> all = data.greetings();
        // Keeps the last six greetings; with ten stored, indices 4 to 9 are sent, and fewer than
        // six are all sent.
        int from = Math.max(0, all.size() - SYNC_GREETINGS);
        // Copied so the packet does not hold a live view of the server's greeting list.
        List<String> greetings = new ArrayList<>(all.subList(from, all.size()));
        // wordCount is the full known-word total, so it can exceed the 30 words sent.
        return new LanguageSyncPacket(words, greetings, data.timesInitiated(), data.words().size());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order here must match decode exactly: word list, greeting list, then the two counts.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(words.size());
        for (String w : words) buf.writeUtf(w);
        buf.writeVarInt(greetings.size());
        for (String g : greetings) buf.writeUtf(g);
        buf.writeVarInt(timesInitiated);
        buf.writeVarInt(wordCount);
    }

    public static LanguageSyncPacket decode(FriendlyByteBuf buf) {
        int wc = buf.readVarInt();
        // Bounds the count at 240 before allocating, so a bad varint cannot force a huge list or a
        // negative capacity.
        if (wc < 0 || wc > SYNC_WORDS * 8)
            throw new DecoderException("LanguageSyncPacket word count out of range: " + wc);
        List<String> words = new ArrayList<>(wc);
        for (int i = 0; i < wc; i++) words.add(buf.readUtf());
        int gc = buf.readVarInt();
        // Greetings are bounded at 24, four times the sent count, for the same reason.
        if (gc < 0 || gc > SYNC_GREETINGS * 4)
            throw new DecoderException("LanguageSyncPacket greeting count out of range: " + gc);
        List<String> greetings = new ArrayList<>(gc);
        for (int i = 0; i < gc; i++) greetings.add(buf.readUtf());
        int initiated = buf.readVarInt();
        int knownWords = buf.readVarInt();
        return new LanguageSyncPacket(words, greetings, initiated, knownWords);
    }

    public static void handle(LanguageSyncPacket payload) {
        ClientLanguageState.set(
                payload.words, payload.greetings, payload.timesInitiated, payload.wordCount);
    }
}

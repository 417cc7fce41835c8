package com.solnolix.net.packet;

import com.solnolix.ai.ErrandIntent;
import com.solnolix.core.EclipseConstants;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.entity.doll.DollErrand;
import com.solnolix.language.LanguageManager;
import com.solnolix.net.EclipseNetwork;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.LanguageData;
import com.solnolix.registry.EclipseItems;
import com.solnolix.relationship.Bonding;
import com.solnolix.util.EclipseLog;
import com.solnolix.world.WantsDirector;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * C2S — sent after a sentence has been heard, so the server — the authority
 * over language data — decides what counts as a word and adds it to
 * LanguageData. The client sends the heard sentence as an event, never
 * language data as state.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@code heard} — the sentence as spoken.</li>
 *   <li>{@code wasInitiation} — whether the speech was an initiation.</li>
 *   <li>{@code answeringQuestion} — when the sentence answers one of her
 *       questions, that question's id; empty otherwise. The server records
 *       the answer as a {@code himFact}.</li>
 * </ul>
 */
public class HeardSpeechPacket implements CustomPacketPayload {

    public static final Type<HeardSpeechPacket> TYPE =
            new Type<>(EclipseConstants.id("heard_speech"));

    public static final StreamCodec<FriendlyByteBuf, HeardSpeechPacket> STREAM_CODEC =
            CustomPacketPayload.codec(HeardSpeechPacket::encode, HeardSpeechPacket::decode);

    /**
     * This range is unused here; presence and errands both use ASK_RANGE.
     */
    private static final double TALK_RANGE = 24.0;
    /** Range within which an owned doll counts as present and can take a request. */
    private static final double ASK_RANGE = 24.0;

    private final String heard;
    private final boolean wasInitiation;
    private final String answeringQuestion;

    public HeardSpeechPacket(String heard, boolean wasInitiation) {
        this(heard, wasInitiation, "");
    }

    public HeardSpeechPacket(String heard, boolean wasInitiation, String answeringQuestion) {
        // Null strings become empty so encode never writes a null.
        this.heard = heard == null ? "" : heard;
        this.wasInitiation = wasInitiation;
        this.answeringQuestion = answeringQuestion == null ? "" : answeringQuestion;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUtf(heard);
        buf.writeBoolean(wasInitiation);
        // The question id is capped at 64 characters on the wire, matching the decode limit.
        buf.writeUtf(answeringQuestion, 64);
    }

    public static HeardSpeechPacket decode(FriendlyByteBuf buf) {
        String heard = buf.readUtf();
        boolean initiation = buf.readBoolean();
        // A buffer ending after the boolean decodes as no question, so a sender writing only the
        // first two fields is still accepted.
        String answering = buf.isReadable() ? buf.readUtf(64) : "";
        return new HeardSpeechPacket(heard, initiation, answering);
    }

    /**
     * Applies server-side: the sentence's words are learned into the sender's
     * LanguageData. Blank is a no-op.
     */
    public static void handle(ServerPlayer sender, HeardSpeechPacket payload) {
        if (payload.heard.isBlank()) return;

        LanguageData data = LanguageData.get(sender);
        // Novel words are counted before learn() runs; counting after would see them as known and
        // give 0.
        int newWords = Bonding.novelWordCount(data, payload.heard);
        LanguageManager.learn(sender, data, payload.heard, payload.wasInitiation);
        // An answer to her question becomes a himFact under the question's id,
        // unless it is really an errand request or a recall.
        if (!payload.answeringQuestion.isBlank() && ErrandIntent.parse(payload.heard) == null && !ErrandIntent.isRecall(payload.heard)) {
            // Line breaks and double quotes become spaces, then the answer is cut to 80 characters
            // and trimmed again.
            String answer = payload.heard.replaceAll("[\r\n\"]", " ").trim();
            if (answer.length() > 80) answer = answer.substring(0, 80).trim();
            EclipseSavedData savedData = EclipseSavedData.get(sender);
            savedData.state(sender).recordHimFact(payload.answeringQuestion, answer);
            // Marking dirty makes the new fact persist with the saved data.
            savedData.setDirty();
            EclipseLog.mind("[him] {} answered '{}': '{}'", sender.getName().getString(),
                    payload.answeringQuestion, answer);
        }
        // Updated words sync out to every player on the server.
        EclipseNetwork.toAll(sender.level().getServer(), LanguageSyncPacket.of(data));
        Bonding.spokeToHer(sender, payload.sheIsPresent(sender), payload.heard, newWords);
        WantsDirector.INSTANCE.onSpokeToHer(sender);
        // A recall during a running errand is handled first; otherwise the
        // sentence may be an errand request.
        if (DollErrand.isRunning(sender.level().getServer(), sender.getUUID())
                && ErrandIntent.isRecall(payload.heard)) {
            // Only a successful recall ends handling; a failed one still lets the sentence be read
            // as a request.
            if (DollErrand.recall(sender)) return;
        }
        payload.askForSomething(sender);
    }

    /**
     * Whether she is present: carried in the sender's inventory, or an owned,
     * non-apparition doll within range.
     */
    private boolean sheIsPresent(ServerPlayer sender) {
        // Carrying her counts as presence regardless of any doll in the world.
        if (sender.getInventory().hasAnyMatching(stack -> stack.is(EclipseItems.DOLL.get())))
            return true;
        return !sender.level().getEntitiesOfClass(DollEntity.class,
                        sender.getBoundingBox().inflate(ASK_RANGE), d ->
                                !d.isApparition() && sender.getUUID().equals(d.getOwnerId()))
                .isEmpty();
    }

    /** Starts an errand on the nearest owned doll if the sentence is a request. */
    private void askForSomething(ServerPlayer sender) {
        ErrandIntent.Request request = ErrandIntent.parse(heard);
        if (request == null) return;
        DollEntity nearest = null;
        // Starting at the range squared means a doll must lie strictly closer than 24 blocks, not
        // just inside the inflated box corners.
        double bestSq = ASK_RANGE * ASK_RANGE;
        for (DollEntity doll : sender.level().getEntitiesOfClass(DollEntity.class,
                sender.getBoundingBox().inflate(ASK_RANGE),
                d -> !d.isApparition() && sender.getUUID().equals(d.getOwnerId()))) {
            double sq = doll.distanceToSqr(sender);
            // Squared distances avoid a square root; the smallest wins, with the first found
            // keeping ties.
            if (sq < bestSq) { bestSq = sq; nearest = doll; }
        }
        if (nearest == null) {
            // No doll nearby: if she is being carried, she refuses from the pocket.
            if (carryingHer(sender)) DollEntity.refuseFromPocket(sender);
            return;
        }
        nearest.startErrand(sender, request.kind(), request.requestedAmount(), request.sort());
    }

    /**
     * Whether the server player carries her in pocket right now.
     */
    private static boolean carryingHer(ServerPlayer sender) {
        return sender.getInventory().hasAnyMatching(stack -> stack.is(EclipseItems.DOLL.get()));
    }
}

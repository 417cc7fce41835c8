/*
 * Sends each of the three payloads through the game's network and checks the receiving side. The
 * relationship stage and learned language reach the client, and heard speech reaches the server,
 * where it is learned and starts an errand that can be recalled. A second test sends a
 * relationship sync with 17 memories and checks that the fields after that list still decode.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnolix.client.ClientLanguageState;
import com.solnolix.client.ClientRelationshipState;
import com.solnolix.net.EclipseNetwork;
import com.solnolix.net.packet.HeardSpeechPacket;
import com.solnolix.net.packet.RelationshipSyncPacket;
import com.solnolix.platform.EclipsePlatform;
import com.solnolix.relationship.RelationshipStage;

import org.junit.Test;

/** The three payloads, through their codecs between the server and the client (job 51). */
public class NetworkTest {

    @Test
    public void relationshipAndLanguageReachTheClientAndHeardSpeechReachesTheServer() {
        Game.fresh();
        // Waits 620 ticks before reading the client's copy of the stage.
        Game.run("/eclipse stage trust", "tick 620");
        assertEquals(RelationshipStage.TRUST.ordinal(), ClientRelationshipState.stageOrdinal());

        Game.run("/eclipse doll", "time set 1000", "tick 2");
        assertTrue(EclipsePlatform.get().canSendToServer(HeardSpeechPacket.TYPE));
        // Sends the speech through the platform as the client would; the server prints what it
        // learned from it.
        Game.expect("[language] learned from Player: 'hello there little one, go get wood'",
                () -> EclipsePlatform.get().sendToServer(new HeardSpeechPacket("hello there little one, go get wood", false)));
        Game.run("tick 620");
        assertTrue(ClientLanguageState.wordCount() > 0);
        // The phrase asked for wood, so recall must find an errand to call back.
        Game.expect("Called back.", "/eclipse errand recall");
    }

    @Test
    public void moreThanSixteenMemoriesLeaveTheLaterFieldsIntact() {
        // Seventeen memories, one more than sixteen; after one tick, days known 7, one fact and
        // the want apple must still arrive intact.
        EclipseNetwork.toClient(Game.host().player, new RelationshipSyncPacket(2, new double[5],
                java.util.Collections.nCopies(17, "first_meeting"), 7L, 1, true,
                java.util.Collections.nCopies(17, 3L), java.util.Collections.nCopies(17, 2f),
                java.util.List.<String[]>of(new String[] { "name", "Steve" }), "apple"));
        Game.run("tick 1");
        assertEquals(7L, ClientRelationshipState.daysKnown());
        assertEquals(1, ClientRelationshipState.himFacts().size());
        assertEquals("apple", ClientRelationshipState.activeWant());
    }
}

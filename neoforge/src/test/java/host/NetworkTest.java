package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnolix.client.ClientLanguageState;
import com.solnolix.client.ClientRelationshipState;
import com.solnolix.net.packet.HeardSpeechPacket;
import com.solnolix.platform.EclipsePlatform;
import com.solnolix.relationship.RelationshipStage;

import org.junit.Test;

/** The three payloads, through their codecs between the server and the client (job 51). */
public class NetworkTest {

    @Test
    public void relationshipAndLanguageReachTheClientAndHeardSpeechReachesTheServer() {
        Game.fresh();
        Game.run("/eclipse stage trust", "tick 620");
        assertEquals(RelationshipStage.TRUST.ordinal(), ClientRelationshipState.stageOrdinal());

        Game.run("/eclipse doll", "time set 1000", "tick 2");
        assertTrue(EclipsePlatform.get().canSendToServer(HeardSpeechPacket.TYPE));
        Game.expect("[language] learned from Player: 'hello there little one, go get wood'",
                () -> EclipsePlatform.get().sendToServer(new HeardSpeechPacket("hello there little one, go get wood", false)));
        Game.run("tick 620");
        assertTrue(ClientLanguageState.wordCount() > 0);
        Game.expect("Called back.", "/eclipse errand recall");
    }
}

package com.solnolix.client;

import java.util.Random;

/**
 * Situation-ready lines. Each situation has three pools, one per tier of the bond; a line is
 * picked at random from the pool for the given tier.
 */
public final class DollSpeech {
    private DollSpeech() {}

    /** The situations worth saying something about. */
    public enum Situation {
        /** They met you. */
        GREETING,
        /** Night is falling. */
        NIGHTFALL,
        /** The night has passed. */
        MORNING,
        /** They are hurt, and you can see it. */
        HURT,
        /** Far under the open sky. */
        UNDERGROUND,
        /** They went somewhere you can hardly follow. */
        WENT_FAR,
        /** They came back to you. */
        RETURNED,
        /** Weather: rain. */
        RAIN,
        /** You just have a thought — no event, just her. */
        IDLE,
        /** She asks them something. */
        INITIATE,
        /** Her monstrous side speaks. */
        MONSTER;
    }

    /**
     * An unseeded shared Random, so picks differ from run to run and cannot be reproduced.
     */
    private static final Random RND = new Random();

    // Three pools per situation, selected by tier.
    // Tier 0: small and wondering. Tier 1: knowing, a little elliptical. Tier 2: bonded, possessive — still warm.

    private static final String[][] GREETING = {
        { "Hello. You are here.", "Hi. I was hoping you would come.", "There you are." },
        { "You came. I was waiting for you.", "Hello again. I like when you come to me." },
        { "You always come back to me. Always.", "I knew you would be here. I always know." },
    };
    private static final String[][] NIGHTFALL = {
        { "It is getting dark. Stay close to me.", "The sun is gone. I do not like the dark alone.", "Night already. Do not go far." },
        { "Night again. We will be alright, together.", "It is dark. Keep me near you tonight." },
        { "The dark is better. No one else can see us now.", "Night. Good. Now it is only you and me." },
    };
    private static final String[][] MORNING = {
        { "The light came back. I am glad.", "Morning. You stayed all night." },
        { "You made it to morning. I watched over you.", "Morning. I did not sleep. I do not sleep." },
        { "Another morning together. How many more, I wonder.", "You woke. I was already watching you." },
    };
    private static final String[][] HURT = {
        { "You are hurt. Who did that?", "You are bleeding. Be careful, please." },
        { "You are hurt again. I wish I could stop it.", "Who hurt you? Tell me who." },
        { "You are hurt. I will remember who was near you.", "Let me keep you where nothing can touch you." },
    };
    private static final String[][] UNDERGROUND = {
        { "It is so quiet down here. I like the quiet.", "You dig so deep. Is it nicer here?" },
        { "Down here it is only us. I like that.", "The dark stone does not mind me. Do you?" },
        { "No one will find us this far down.", "We could stay down here. No sky. No others." },
    };
    private static final String[][] WENT_FAR = {
        { "You went so far. I could barely see you.", "Do not go where I cannot follow." },
        { "You left me behind again. Please do not.", "You were so far away. I did not like it." },
        { "You cannot leave me that easily.", "I felt you trying to go. Do not try." },
    };
    /**
     * The pools differ in size, so each line's chance depends on how many lines its tier has.
     */
    private static final String[][] RETURNED = {
        { "You came back. I am happy.", "There you are again. I missed you." },
        { "You came back to me. I knew you would.", "You always come back. Good." },
        { "You came back. You will always come back. You have to." },
    };
    private static final String[][] RAIN = {
        { "It is raining. You stopped to watch it once. I remember.", "Rain. It does not bother me. I would stand in it for you." },
        { "The rain again. Stay in with me.", "It rains and you go inside. I understand you now." },
        { "The rain hides the sound of everything. Even us.", "Let it rain. No one goes out in the rain. Only us." },
    };
    private static final String[][] IDLE = {
        { "What are you thinking about?", "I like just being near you.", "You are warm. I like that." },
        { "Do not forget I am here.", "Stay a little longer with me.", "I thought about you while you were busy." },
        { "You do not need to say anything. I already know.", "I have been watching you. I always watch.", "You are mine now. That is a good thing." },
    };
    // She starts the talk — warm and light at first, needy and possessive as the bond deepens.
    private static final String[][] INITIATE = {
        { "Can I ask you something?", "I was thinking about you.", "Tell me about your day?" },
        { "I wanted to talk to you. Can we?", "I have been waiting to talk with you." },
        { "Stay. Talk with me. I need you to.", "Do not go quiet on me. Talk to me." },
    };
    private static final String[][] MONSTER = {
        { "You threw me away. I did not go far.", "I changed so you would look at me.", "Do not run. I only came closer." },
        { "I know where you sleep. I always knew.", "You made me this. I do not mind.", "Stop looking away. I am still yours." },
        { "I remember every time you left. Every one.", "There is nowhere I have not already been.", "You are mine now. That is a good thing." },
    };

    /** A random line for the situation; the tier is clamped to 0..2. */
    public static String line(Situation s, int tier) {
        // This switch has no default, so a new Situation constant requires its own table and a
        // case here.
        var table = switch (s) {
            case GREETING -> GREETING;
            case NIGHTFALL -> NIGHTFALL;
            case MORNING -> MORNING;
            case HURT -> HURT;
            case UNDERGROUND -> UNDERGROUND;
            case WENT_FAR -> WENT_FAR;
            case RETURNED -> RETURNED;
            case RAIN -> RAIN;
            case IDLE -> IDLE;
            case INITIATE -> INITIATE;
            case MONSTER -> MONSTER;
        };
        // The tier is clamped, so -1 uses tier 0 and 5 uses tier 2.
        String[] pool = table[Math.max(0, Math.min(2, tier))];
        // Every pool must hold at least one line, since nextInt(0) throws. RETURNED tier 2 has
        // exactly one line, so it always repeats.
        return pool[RND.nextInt(pool.length)];
    }
}

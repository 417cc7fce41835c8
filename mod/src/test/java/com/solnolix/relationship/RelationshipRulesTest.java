/*
 * Checks the relationship rules. Pillar values are clamped, and set returns the value it stored.
 * Stages step up one at a time and hold at OBSESSION, and an unknown key falls back to DORMANT. A
 * profile with its bond ledger survives a save and load through CompoundTag, while a ledger in the
 * older single-total layout is dropped on load.
 */
package com.solnolix.relationship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import net.minecraft.nbt.CompoundTag;

import org.junit.Test;

public class RelationshipRulesTest {

    @Test
    public void pillarsAreClampedToTheirRange() {
        RelationshipProfile p = new RelationshipProfile();
        // 150 is stored as 100 and, on the next line, -4 as 0.
        assertEquals(100.0, p.set(RelationshipPillar.TRUST, 150), 0);
        assertEquals(0.0, p.set(RelationshipPillar.ATTACHMENT, -4), 0);
    }

    @Test
    public void stageLadderClimbsInOrderAndStopsAtTheTop() {
        assertSame(RelationshipStage.OBSERVATION, RelationshipStage.DORMANT.next());
        assertSame(RelationshipStage.OBSESSION, RelationshipStage.OBSESSION.next());
        assertSame(RelationshipStage.DORMANT, RelationshipStage.byKey("no_such_stage"));
        assertSame(RelationshipStage.TRUST, RelationshipStage.byKey("trust"));
    }

    @Test
    public void profileSurvivesSaveAndLoadAndOldSpendIsDropped() {
        RelationshipProfile p = new RelationshipProfile();
        p.set(RelationshipPillar.UNCERTAINTY, 42.5);
        p.setStage(RelationshipStage.RECOGNITION);
        // Opening bond day 7 starts the ledger that the charge and the note below are written
        // into.
        p.rollBondDay(7);
        p.chargeBond(RelationshipPillar.TRUST, 0.9);
        p.noteBond("touch");

        RelationshipProfile back = RelationshipProfile.load(p.save());
        assertEquals(42.5, back.get(RelationshipPillar.UNCERTAINTY), 0);
        assertSame(RelationshipStage.RECOGNITION, back.stage());
        assertEquals(7, back.bondDay());
        assertEquals(0.9, back.bondSpent(RelationshipPillar.TRUST), 1e-9);
        assertEquals(1, back.bondCount("touch"));

        // A second save is edited into the older layout: the per-pillar spend map is removed and a
        // single spent total is put in its place.
        CompoundTag old = p.save();
        CompoundTag bond = old.getCompoundOrEmpty("bonding");
        bond.remove("spentByPillar");
        bond.putDouble("spent", 3.0);
        // Loading that older layout discards the bond ledger, so the bond day reads -1.
        assertEquals(-1, RelationshipProfile.load(old).bondDay());
    }
}

/*
 * Checks the box-mode rules without any view. All shipped levels are loaded and each must be
 * solvable, and the set of levels must cover every screw kind and level feature. Parsing errors
 * and defaults are tested too. The other tests build tiny levels from inline JSON with level() and
 * tap BoxState directly, comparing the exact BoxEvent list that each tap or booster returns. level
 * wraps one level object in the {"levels": [...]} envelope that parse expects and starts a fresh
 * state from it.
 */
package com.game.woodscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Box mode rules: the shipped levels, the solver and BoxState on small hand-built levels. */
@RunWith(RobolectricTestRunner.class)
public class BoxRulesTest {
    static BoxState level(String json) {
        // Only the first parsed level is used; start builds its initial BoxState.
        return BoxState.Companion.start(BoxLevels.INSTANCE.parse("{\"levels\": [" + json + "]}").get(0));
    }

    @Test
    public void shippedLevelsLoadInWorldsWithEveryFeatureAndEachIsSolvable() {
        List<BoxLevel> all = BoxLevels.INSTANCE.all(RuntimeEnvironment.getApplication());
        assertTrue(all.size() >= 12);
        Set<String> worlds = new HashSet<>();
        Set<Object> features = new HashSet<>();
        for (BoxLevel l : all) {
            // The first character of each id is counted as its world; at least two distinct ones
            // are expected.
            worlds.add(l.getId().substring(0, 1));
            assertTrue(l.getId(), l.getOpenBoxes() <= BoxWorld.DEF_OPEN); // the view lays out two open boxes
            BoxState s = BoxState.Companion.start(l);
            for (BoxScrew sc : s.getScrews()) {
                features.add(sc.getKind());
                if (s.covered(sc)) features.add("covered");
            }
            if (l.getQueue() != null) features.add("queue");
            if (!l.getBoosters().isEmpty()) features.add("boosters");
            // Solving a copy leaves s at the start, so the path can be replayed on s by tap and
            // must end in WON.
            List<Integer> path = BoxSolver.INSTANCE.solve(s.copyForHistory(), 150_000, () -> false);
            assertNotNull(l.getId(), path);
            for (int id : path) s.tap(id);
            assertEquals(l.getId(), BoxStatus.WON, s.getStatus());
        }
        assertTrue(worlds.size() >= 2);
        for (Object f : new Object[] {ScrewKind.NORMAL, ScrewKind.ICE, ScrewKind.KEY, ScrewKind.LOCK, ScrewKind.BOMB,
                "covered", "queue", "boosters"}) assertTrue(f.toString(), features.contains(f));
    }

    @Test
    public void badLevelDataThrowsAndAnUnfillableLevelHasNoSolution() {
        // A level with no planks key and text that is not JSON both throw JSONException.
        assertThrows(JSONException.class, () -> BoxLevels.INSTANCE.parse("{\"levels\": [{\"id\": \"x\"}]}"));
        assertThrows(JSONException.class, () -> BoxLevels.INSTANCE.parse("not json"));
        // An empty plank list still parses, with defaults of 5 reserve slots, 2 open boxes and no
        // queue.
        BoxLevel l = BoxLevels.INSTANCE.parse("{\"levels\": [{\"id\": \"x\", \"planks\": []}]}").get(0);
        assertEquals(5, l.getReserve());
        assertEquals(2, l.getOpenBoxes());
        assertEquals(null, l.getQueue());
        // a level whose colours never fill a box cannot be solved
        assertEquals(null, BoxSolver.INSTANCE.solve(level("{\"id\": \"x\", \"queue\": [1], \"planks\": [{\"id\": \"a\", \"cx\": 0.5,"
                + " \"cy\": 0.5, \"w\": 0.6, \"h\": 0.1, \"screws\": [{\"u\": -1, \"c\": 0}, {\"u\": 1, \"c\": 0}]}]}"), 150_000, () -> false));
    }

    // screws 0 c0, 1 c1, 2 c0 on plank a; 3 c0, 4 c2, 5 c1 on plank b; one open box, one reserve slot
    static final String FLOW = """
        {"id": "f", "reserve": 1, "openBoxes": 1, "planks": [
          {"id": "a", "cx": 0.5, "cy": 0.3, "w": 0.8, "h": 0.1, "screws": [{"u": -1, "c": 0}, {"u": 0, "c": 1}, {"u": 1, "c": 0}]},
          {"id": "b", "cx": 0.5, "cy": 0.7, "w": 0.8, "h": 0.1, "screws": [{"u": -1, "c": 0}, {"u": 0, "c": 2}, {"u": 1, "c": 1}]}]}""";

    @Test
    public void screwsGoToTheMatchingBoxOrTheReserveAndFullBoxesCloseForTheNext() {
        BoxState s = level(FLOW);
        // ToBox's last argument counts the screws in the box: 0, 1, 2 as red screws 0, 2 and 3 go
        // in.
        assertEquals(List.of(new BoxEvent.ToBox(0, 0, 0)), s.tap(0));
        // Blue screw 1 fits no open box and takes reserve slot 0.
        assertEquals(List.of(new BoxEvent.ToReserve(1, 0)), s.tap(1));
        // Screw 2 is the last one left on plank a, since screw 1 is already in the reserve, so the
        // plank falls in the same tap.
        assertEquals(List.of(new BoxEvent.ToBox(2, 0, 1), new BoxEvent.PlankFalls(0)), s.tap(2));
        assertTrue(s.getPlanks().get(0).getGone());
        // the third red fills the box: it closes, blue enters and takes the blue screw from the reserve
        assertEquals(List.of(new BoxEvent.ToBox(3, 0, 2), new BoxEvent.BoxClosed(0), new BoxEvent.BoxEnters(0, 1, 1),
                new BoxEvent.ResToBox(1, 0, 0), new BoxEvent.ReserveRepack(List.of())), s.tap(3));
        assertEquals(ScrewLoc.BOX, s.getScrews().get(1).getLoc());
        // Tapping 5 and then 4 clears the board; the last event of the last tap is Won, and the
        // win gives 3 stars.
        s.tap(5);
        List<BoxEvent> last = s.tap(4);
        assertEquals(BoxEvent.Won.INSTANCE, last.get(last.size() - 1));
        assertEquals(BoxStatus.WON, s.getStatus());
        assertEquals(3, s.stars());
    }

    @Test
    public void aFullReserveLosesAndContinuingAddsASlot() {
        BoxState s = level(FLOW);
        // Screw 1 fills the only reserve slot.
        s.tap(1);
        // Screw 4 has colour 2, which no box takes, and the reserve has no room, so the tap loses
        // with reason "reserve" and the screw stays on the board.
        assertEquals(List.of(new BoxEvent.Lost("reserve")), s.tap(4));
        assertEquals(BoxStatus.LOST, s.getStatus());
        assertTrue(s.tappableIds().isEmpty());
        assertTrue(s.canContinueAfterLoss());
        s.continueAfterLoss();
        assertEquals(BoxStatus.PLAYING, s.getStatus());
        // The continue adds one slot, so the same tap of screw 4 now lands in reserve slot 1.
        assertEquals(2, s.getReserveMax());
        assertEquals(ScrewLoc.BOARD, s.getScrews().get(4).getLoc());
        assertEquals(List.of(new BoxEvent.ToReserve(4, 1)), s.tap(4));
    }

    @Test
    public void eachUndoUsesOneChargeAndGivesBackTheOtherBoostersSpentSince() {
        // The level gets 2 undos and 1 slot booster; -1 is passed as the booster's target
        // throughout.
        BoxState s = level(FLOW.replace("\"reserve\": 1,", "\"reserve\": 1, \"boosters\": {\"undo\": 2, \"slot\": 1},"));
        s.tap(0);
        s.useBooster("slot", -1);
        s.tap(1);
        // The first undo returns screw 1 to the board and uses one charge.
        assertEquals(List.of(BoxEvent.Undone.INSTANCE), s.useBooster("undo", -1));
        assertEquals(ScrewLoc.BOARD, s.getScrews().get(1).getLoc());
        assertEquals(1, s.boosterCount("undo"));
        // The second undo goes back past the slot booster: its charge comes back and the reserve
        // returns to one slot.
        s.useBooster("undo", -1);
        assertEquals(0, s.boosterCount("undo"));
        assertEquals(1, s.boosterCount("slot"));
        assertEquals(1, s.getReserveMax());
        // With no charges left, undo returns no events and screw 0 stays in the box.
        assertTrue(s.useBooster("undo", -1).isEmpty());
        assertEquals(ScrewLoc.BOX, s.getScrews().get(0).getLoc());
    }

    // base plank: 0 (covered by the top plank), 1 iced, 2 locked by key k; top plank: 3 key k, 4;
    // bomb plank: 5 bomb with fuse 3, 6
    static final String TRAPS = """
        {"id": "t", "planks": [
          {"id": "a", "cx": 0.5, "cy": 0.5, "w": 0.8, "h": 0.1, "screws": [{"u": 0, "c": 0}, {"u": -1, "c": 0, "kind": "ice"},
            {"u": 1, "c": 0, "kind": "lock", "by": "k"}]},
          {"id": "b", "cx": 0.5, "cy": 0.5, "w": 0.5, "h": 0.1, "angle": 90, "z": 2, "screws": [{"u": -1, "c": 1, "kind": "key", "id": "k"},
            {"u": 1, "c": 1}]},
          {"id": "c", "cx": 0.5, "cy": 1.0, "w": 0.5, "h": 0.1, "screws": [{"u": -1, "c": 1, "kind": "bomb", "fuse": 3}, {"u": 1, "c": 1}]}]}""";

    @Test
    public void coveredLockedIcedAndKeyScrewsAndTheBombFuse() {
        BoxState s = level(TRAPS);
        // Covered screw 0 and locked screw 2 only give Blocked, and a blocked tap is not counted
        // in taps.
        assertEquals(List.of(new BoxEvent.Blocked(0)), s.tap(0));
        assertEquals(List.of(new BoxEvent.Blocked(2)), s.tap(2));
        assertEquals(0, s.getTaps());
        assertEquals(List.of(1, 3, 4, 5, 6), s.tappableIds());
        // Screw 1's first tap only breaks the ice and leaves it on the board; every counted tap
        // burns one fuse step: 3 to 2.
        assertEquals(List.of(new BoxEvent.IceBreaks(1), new BoxEvent.Fuse(5, 2)), s.tap(1));
        assertEquals(ScrewLoc.BOARD, s.getScrews().get(1).getLoc());
        assertFalse(s.getScrews().get(1).getIced());
        // taking the key unlocks 2, and the top plank hanging by one screw no longer covers 0
        assertEquals(List.of(new BoxEvent.KeyTaken(3, "k"), new BoxEvent.Fuse(5, 1)), s.tap(3));
        assertEquals(ScrewLoc.GONE, s.getScrews().get(3).getLoc());
        assertEquals(List.of(0, 1, 2, 4, 5, 6), s.tappableIds());
        // Screw 0 goes into a box, the fuse reaches 0, and the bomb loss allows no continue.
        assertEquals(List.of(new BoxEvent.ToBox(0, 0, 0), new BoxEvent.Fuse(5, 0), new BoxEvent.Lost("bomb")), s.tap(0));
        assertEquals("bomb", s.getReason());
        assertFalse(s.canContinueAfterLoss());
    }

    @Test
    public void aHammerOnAPlankHoldingAKeyScrewTakesTheKey() {
        BoxState s = level(TRAPS.replace("\"planks\"", "\"boosters\": {\"hammer\": 1}, \"planks\""));
        // The hammer's argument 1 is plank b, the top plank; knocking it down takes key screw 3
        // and also removes screw 4, so only 0, 1, 2, 5 and 6 stay tappable.
        s.useBooster("hammer", 1);
        assertEquals(ScrewLoc.GONE, s.getScrews().get(3).getLoc());
        assertEquals(List.of(0, 1, 2, 5, 6), s.tappableIds());
    }
}

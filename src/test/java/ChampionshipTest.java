/*
 * Runs a two-player and then a one-player championship through the menus. The tests run in name
 * order, and each starts from the screen and saved records the previous one left in the shared
 * static GameCanvas state. The tests cover player setup and name entry, saving after each turn,
 * pausing on hide, quitting and resuming through Continue, playing all four events to the final
 * results and overall table, and resuming straight to the final results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest extends GameHarness {
    /**
     * Set by test b and compared in test c, so the name order of the tests matters.
     */
    static int pointsAfterFirstTurn;

    @BeforeClass
    public static void openMenu() throws Exception {
        toMainMenu();
    }

    /**
     * From play, quits through the pause menu, finds Continue first in the main menu, takes it and
     * waits until the game runs where it should resume.
     */
    static void quitAndContinue(String where, Condition resumed) throws Exception {
        // SOFT_RIGHT opens the pause menu, item 12 asks to quit and SOFT_LEFT confirms. The main
        // menu must then offer Continue (item 0) as its first row before it is chosen.
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> !(Boolean) get("gameActive") && menu() == 2);
        choose(12);
        assertEquals("Quit game?", GameCanvas.pendingText);
        press(SOFT_LEFT);
        waitFor("the main menu", GameHarness::inMainMenu);
        // While a saved championship exists, Continue (item 0) heads the main menu.
        assertEquals(0, GameCanvas.visibleItems[0]);
        choose(0);
        waitFor(where, () -> (Boolean) get("gameActive") && resumed.holds());
    }

    @Test
    public void a_playerSetupCountsTypesNamesAndStarts() throws Exception {
        choose(17);
        choose(18);
        assertEquals(7, menu());
        press(DOWN);
        // The count wraps at its ends. From 10, two RIGHT presses give 1 and then 2.
        press(RIGHT);
        press(LEFT);
        press(LEFT);
        assertEquals(10, GameCanvas.playerCount);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, GameCanvas.playerCount);
        press(DOWN);
        press(SELECT);
        assertEquals("", GameCanvas.playerNames[0]);
        // Name entry cycles letters on one key, so two presses of 2 give "b". A different key
        // appends a new letter at once, as 3 does here to give "bd".
        press(KEY_2);
        press(KEY_2);
        assertEquals("b", GameCanvas.playerNames[0]);
        press(KEY_3);
        assertEquals("bd", GameCanvas.playerNames[0]);
        // Once more than 1000 has passed on the frame counter since the last digit, the same key
        // appends a new letter instead of cycling the last one.
        waitFor("the window to pass", () -> GameCanvas.frameCounter - GameCanvas.lastDigitTime > 1000);
        press(KEY_3);
        assertEquals("bdd", GameCanvas.playerNames[0]);
        // Each SOFT_RIGHT deletes one character, taking "bdd" back to "b".
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals("b", GameCanvas.playerNames[0]);
        press(SELECT);
        press(UP);
        press(UP);
        press(SELECT);
        waitFor("the first intro", () -> (Boolean) get("gameActive") && GameCanvas.turnState == 1);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, GameCanvas.events);
        assertEquals("b", GameCanvas.players[0].name);
        assertEquals("playman2", GameCanvas.players[1].name);
        // Player names are stored as the player count, then each name as a length byte and its
        // characters; the unnamed second player keeps its default name.
        assertArrayEquals(new byte[] {2, 1, 'b', 8, 'p', 'l', 'a', 'y', 'm', 'a', 'n', '2'},
                GameCanvas.readRecord("ppgdefnames"));
    }

    @Test
    public void b_eachTurnIsSavedAndHidingPauses() throws Exception {
        press(SELECT);
        assertEquals(-1, GameCanvas.attempt);
        playTurn();
        waitFor("the second player", () -> GameCanvas.turnState == 2 && GameCanvas.activeSlot == 1);
        pointsAfterFirstTurn = GameCanvas.players[0].totalPoints;
        assertTrue(pointsAfterFirstTurn > 0);
        // The save already exists when the second player's ready prompt shows, which test c relies
        // on when it continues.
        byte[] save = GameCanvas.readRecord("ppgcontinue");
        assertEquals(2, save[0]);
        assertEquals(0, save[1]);
        assertEquals(1, save[2]);

        // Hiding the canvas stops play and shows the pause menu; item 11 resumes in the same turn
        // state.
        GameMidlet.canvas.hideNotify();
        waitFor("the pause menu", () -> !(Boolean) get("gameActive") && menu() == 2);
        choose(11);
        waitFor("the game again", () -> (Boolean) get("gameActive"));
        assertEquals(2, GameCanvas.turnState);
    }

    @Test
    public void c_quitShowsContinueWhichResumesTheSave() throws Exception {
        press(SELECT);
        assertEquals(3, GameCanvas.turnState);
        // Quitting during the second player's turn and continuing resumes at event 0's intro. From
        // there the second slot is up and the first player's points are as saved after the first
        // turn.
        quitAndContinue("the intro", () -> GameCanvas.turnState == 1);
        assertEquals(0, GameCanvas.eventIndex);
        press(SELECT);
        assertEquals(1, GameCanvas.activeSlot);
        assertEquals("b", GameCanvas.players[0].name);
        assertEquals(pointsAfterFirstTurn, GameCanvas.players[0].totalPoints);
    }

    @Test
    public void d_allEventsLeadToTheFinalResultsAndBackToTheMenu() throws Exception {
        List<Integer> results = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 300000;
        // Loops for up to five minutes while on the game screen, playing ready prompts and
        // confirming the intro and result states. Any other state just waits one frame.
        while (GameCanvas.screen == 6) {
            assertTrue("stuck in state " + GameCanvas.turnState + " of event " + GameCanvas.eventIndex
                    + " jump phase " + GameCanvas.jumpPhase + " balance phase " + GameCanvas.balancePhase + " descent phase "
                    + GameCanvas.riderPhase, System.currentTimeMillis() < end);
            int state = GameCanvas.turnState;
            if (state == 2) {
                playTurn();
            } else if (state == 1 || state == 6 || state == 7 || state == 8) {
                // The event index is logged when turn state 6 is reached, so the list should hold
                // each event once and in order.
                if (state == 6) {
                    results.add((int) GameCanvas.eventIndex);
                    // The second player ends out of the overall table, the first in it (the
                    // points that a turn scores vary).
                    GameCanvas.players[0].totalPoints = 1000;
                    GameCanvas.players[1].totalPoints = 0;
                }
                press(SELECT);
            } else {
                frames(1);
            }
        }
        assertEquals(Arrays.asList(0, 1, 2, 3), results);
        assertEquals(8, GameCanvas.screen);
        assertEquals("Final results", GameCanvas.labels[70]);
        press(SELECT);
        assertEquals(9, GameCanvas.screen);
        assertEquals(0, GameCanvas.scoreTab);
        press(SELECT);
        waitFor("the main menu", GameHarness::inMainMenu);
        // After a finished championship, Continue no longer heads the main menu.
        assertFalse(GameCanvas.visibleItems[0] == 0);
        GameCanvas.loadScores(0);
        assertTrue(Arrays.asList(GameCanvas.scoreTexts).contains("b"));
    }

    @Test
    public void e_quittingAOnePlayerChampionshipShowsContinue() throws Exception {
        choose(17);
        choose(18);
        press(DOWN);
        // The count carries over from test a, so LEFT is pressed until it reads 1.
        while (GameCanvas.playerCount != 1) {
            press(LEFT);
        }
        press(UP);
        press(SELECT);
        waitFor("the first intro", () -> (Boolean) get("gameActive") && GameCanvas.turnState == 1);
        press(SELECT);
        playTurn();
        int points = GameCanvas.players[0].totalPoints;
        // SELECT is pressed until the second event's ready prompt; the extra press afterwards
        // leaves state 2 before quitting.
        while (GameCanvas.eventIndex == 0 || GameCanvas.turnState != 2) {
            press(SELECT);
        }
        press(SELECT);
        quitAndContinue("the intro", () -> GameCanvas.turnState == 1);
        assertEquals(1, GameCanvas.eventIndex);
        assertEquals(1, GameCanvas.playerCount);
        assertEquals(points, GameCanvas.players[0].totalPoints);
    }

    @Test
    public void f_continueAfterTheLastEventsResultsShowsTheFinalResults() throws Exception {
        while (GameCanvas.eventIndex < 3 || GameCanvas.turnState != 6) {
            if (GameCanvas.turnState == 2) {
                playTurn();
            } else {
                press(SELECT);
            }
        }
        // Quitting on the last event's results and continuing lands directly on the final results
        // screen.
        quitAndContinue("the final results", () -> GameCanvas.screen == 8);
        press(SELECT);
        // The overall table comes between only when the player's points place them in it.
        if (GameCanvas.screen == 9) {
            press(SELECT);
        }
        waitFor("the main menu", GameHarness::inMainMenu);
    }
}

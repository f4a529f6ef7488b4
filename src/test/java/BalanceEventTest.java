/*
 * Plays the balance event in training. After the intro, a LEFT press keeps it waiting and the 5
 * key starts it. Holding LEFT then drives the marker out of the band, which ends the try with a
 * narrower band and the elapsed time as the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BalanceEventTest extends GameHarness {
    @Test
    public void aKeyStartsItAndLeavingTheBandEndsTheTry() throws Exception {
        startTraining(3);
        press(SELECT);
        press(SELECT);
        press(SELECT);
        waitFor("the wait for a key", () -> GameCanvas.balancePhase == 3);
        press(LEFT);
        assertEquals(3, GameCanvas.balancePhase);
        press(KEY_5);
        assertEquals(4, GameCanvas.balancePhase);
        waitFor("the balance", () -> GameCanvas.balancePhase == 5);
        int band = GameCanvas.bandHalfWidth;

        hold(LEFT);
        waitFor("the marker to leave the band", () -> GameCanvas.outOfBand);
        assertTrue(GameCanvas.markerX >> 9 < 64);
        waitFor("the end of the try", () -> GameCanvas.balancePhase >= 7);
        release(LEFT);
        assertTrue(GameCanvas.bandHalfWidth < band);
        PlayerRecord player = GameCanvas.players[0];
        assertEquals(GameCanvas.elapsed, player.eventResult);
        // The bonus is zero up to 3000, then one point per 96 beyond it: a result of 12600 gives
        // (12600 - 3000) / 96 = 100.
        assertEquals(player.eventResult <= 3000 ? 0 : (player.eventResult - 3000) / 96, player.bonusPoints);
        waitFor("the result", () -> GameCanvas.turnState == 11);
    }
}

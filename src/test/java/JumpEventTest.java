/*
 * Plays the long jump in training. The first test presses in the dial's run-up window, locks a
 * jump and checks the measured distance and bonus. The second test starts from the first's result
 * screen, chooses to try again and lets the run-up pass without a press, which counts as a miss
 * and leaves the lock unset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JumpEventTest extends GameHarness {
    @Test
    public void aRunUpPressInTheWindowSpeedsUpAndTheJumpIsMeasured() throws Exception {
        startTraining(2);
        press(SELECT);
        press(SELECT);
        assertEquals(1, GameCanvas.attempt);
        press(SELECT);
        waitFor("the run-up", () -> GameCanvas.jumpPhase == 3);
        // heading carries 8 fraction bits, so shifting it right by 8 gives the dial angle compared
        // with the 140 to 170 window.
        waitFor("the window", () -> (GameCanvas.heading >> 8) >= 140 && (GameCanvas.heading >> 8) <= 170);
        press(LEFT);
        assertTrue(GameCanvas.runPower > 1);
        assertTrue(GameCanvas.runSpeed > 14);
        assertTrue(!GameCanvas.missed);

        waitFor("the jump to be allowed", () -> GameCanvas.runUpX >= 24);
        waitFor("a steep angle", () -> (GameCanvas.heading >> 8) >= 95 && (GameCanvas.heading >> 8) <= 150);
        press(RIGHT);
        // After a press in the 95 to 150 range, the heading reads exactly 88 in whole units.
        assertEquals(88 << 8, GameCanvas.heading);
        waitFor("the landing", () -> GameCanvas.jumpPhase == 8);
        PlayerRecord player = GameCanvas.players[0];
        assertEquals(GameCanvas.jumpDistance, player.eventResult);
        // The bonus scales the distance by 250 / 2267 with integer division: a jump of 2267 gives
        // 250, and one of 1000 gives 110.
        assertEquals(GameCanvas.jumpDistance * 250 / 2267, player.bonusPoints);
        assertTrue(player.resultText.endsWith("m"));
        waitFor("the result", () -> GameCanvas.turnState == 11);
    }

    @Test
    public void noLockBeforeTheDialPassesHalfwayIsAMiss() throws Exception {
        // SELECT on the previous result shows the retry question (state 10), and SOFT_LEFT returns
        // to the ready prompt with the lock cleared.
        press(SELECT);
        assertEquals(10, GameCanvas.turnState);
        press(SOFT_LEFT);
        assertEquals(2, GameCanvas.turnState);
        assertEquals(-1, GameCanvas.lockHeading);
        press(SELECT);
        waitFor("the run-up", () -> GameCanvas.jumpPhase == 3);
        waitFor("the miss", () -> GameCanvas.missed);
        assertEquals(14, GameCanvas.runSpeed);
        assertEquals(-1, GameCanvas.lockHeading);
    }
}

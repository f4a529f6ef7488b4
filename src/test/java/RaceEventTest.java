/*
 * Drives one training race through key presses and checks its rules in the order the race reaches
 * them. It steps past the help text, then presses the steering key inside a turn window and
 * expects a speed gain. It then presses the opposite key in the next window and expects the fixed
 * penalty speed. Last, it moves the finish line close and checks how the finish time becomes the
 * player's result, bonus and text. Each wait depends on the state the step before it leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceEventTest extends GameHarness {
    /**
     * heading keeps 8 fractional bits, so >> 8 gives whole degrees; the window is trimmed by 4 at
     * its start and 12 at its end, so a press is not timed at an edge frame.
     */
    static boolean inWindow() {
        int degrees = GameCanvas.heading >> 8;
        return GameCanvas.canSteer && GameCanvas.runnerState == 3 && degrees >= GameCanvas.windowStart + 4
                && degrees < GameCanvas.windowEnd - 12;
    }

    @Test
    public void timedPressesSpeedUpWrongOnesSlowDownAndTheFinishIsTimed() throws Exception {
        startTraining(1);
        press(SELECT);
        waitFor("the help text", () -> GameCanvas.turnState == 9);
        press(SELECT);
        press(SELECT);
        waitFor("the race", () -> GameCanvas.turnState == 4);

        waitFor("the window", RaceEventTest::inWindow);
        int speed = GameCanvas.runSpeed;
        // The key that matches turnDirection is the correct one; the check accepts either a raised
        // runSpeed or a counted boost.
        press(GameCanvas.turnDirection ? RIGHT : LEFT);
        waitFor("the press to count", () -> GameCanvas.pressScored);
        assertTrue(GameCanvas.runSpeed > speed || GameCanvas.boostCount > 0);

        waitFor("the next window", RaceEventTest::inWindow);
        press(GameCanvas.turnDirection ? LEFT : RIGHT);
        assertTrue(GameCanvas.missed);
        assertEquals(14, GameCanvas.runSpeed);

        // finishLineX uses the same 8-bit fixed point: 100 << 8 = 25600 puts the line at x 100.
        GameCanvas.finishLineX = 100 << 8;
        waitFor("the finish", () -> GameCanvas.turnState == 5);
        assertTrue(GameCanvas.finishLineX >> 8 > GameCanvas.runnerX);
        PlayerRecord player = GameCanvas.players[0];
        int time = GameCanvas.finishTime - GameCanvas.raceStartTime;
        assertEquals(time, player.eventResult);
        // Bonus is integer (90000 - time) / 228; a time of 45000 gives 45000 / 228 = 197.
        assertEquals((90000 - time) / 228, player.bonusPoints);
        assertEquals(GameCanvas.formatTime(time), player.resultText);
    }
}

/*
 * Runs the descent in training and checks steering against the points. Holding the key that leads
 * away from point 1 misses it and drops the speed to 1. Aiming straight at point 2 hits it and
 * raises the speed to 3. Jumping to the last point finishes the run and times it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DescentEventTest extends GameHarness {
    @Test
    public void missedPointsSlowDownHitPointsSpeedUpAndTheLastOneTimesTheRun() throws Exception {
        startTraining(4);
        press(SELECT);
        press(SELECT);
        press(SELECT);
        waitFor("the countdown", () -> GameCanvas.turnState == 3);
        // Points at or right of x 64 lead to holding LEFT, points left of it to RIGHT, so the
        // skier steers away from point 1.
        int away = GameCanvas.pointX[1] < 64 ? RIGHT : LEFT;
        waitFor("the start", () -> GameCanvas.turnState == 4);
        hold(away);
        waitFor("the miss", () -> GameCanvas.segmentIndex == 1);
        release(away);
        assertTrue(GameCanvas.missed);
        assertEquals(1, GameCanvas.speed);

        waitFor("the glide", () -> GameCanvas.riderPhase == 1);
        GameCanvas.steer = 0;
        // Positions carry 9 fraction bits, so the point's x is shifted left by 9 to match aimX.
        GameCanvas.aimX = GameCanvas.pointX[2] << 9;
        waitFor("the hit", () -> GameCanvas.segmentIndex == 2);
        assertTrue(GameCanvas.pointHit[2]);
        assertEquals(3, GameCanvas.speed);

        waitFor("the glide", () -> GameCanvas.riderPhase == 1);
        reachLastPoint();
        waitFor("the finish", () -> GameCanvas.finished);
        PlayerRecord player = GameCanvas.players[0];
        assertEquals(GameCanvas.elapsed, player.eventResult);
        // The bonus falls by one point per 192 of elapsed time below 80000. For example, an
        // elapsed time of 41600 gives (80000 - 41600) / 192 = 200.
        assertEquals((80000 - GameCanvas.elapsed) / 192, player.bonusPoints);
        waitFor("the result", () -> GameCanvas.turnState == 11);
        assertEquals(GameCanvas.formatTime(player.eventResult), player.resultText);
    }
}

package com.norbetor.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

/**
 * Plays level -1's one-rider round from the level select. It checks that the round and its trains
 * wait for a first input, and that each further FIRE or tap switches the waiting rider between
 * mode 0 and 1. The rider is then delivered with the loop parked, and the round ends on a result
 * screen with resultState 0.
 */
public class RoundTest {
    @Test
    public void riderIsSwitchedCarriedAndDeliveredAndTheResultShows() throws Exception {
        SubGame game = Phone.startAtMenu();
        Phone.startRound();
        assertEquals(1, SubGame.riderTotal);
        assertEquals(3, SubGame.selectedHolder);
        assertEquals(1, SubGame.stationRiders[3][0][1]);
        // The clone keeps train 1's starting values, because the live row changes once the trains
        // move.
        int[] start = SubGame.trains[1].clone();
        // 700 ms with no input lets the test show that train 1's position, index 4, has not moved.
        Thread.sleep(700L);
        assertTrue(SubGame.paused);
        assertEquals("the trains wait for the first input", start[4], SubGame.trains[1][4]);

        Phone.keys(GameCanvas.KEY_FIRE);
        assertFalse(SubGame.paused);
        assertEquals("the first input only starts the round", 0, SubGame.stationRiders[3][0][2]);
        Phone.keys(GameCanvas.KEY_FIRE);
        assertEquals(1, SubGame.stationRiders[3][0][2]);
        // A tap at the bottom of the screen switches the rider back to mode 0, as FIRE does.
        Phone.tap(120, 200);
        assertEquals(0, SubGame.stationRiders[3][0][2]);
        Phone.await("the trains to move", () -> SubGame.trains[1][4] != start[4]);

        Phone.park();
        Phone.deliverTheRider();
        assertEquals(1, SubGame.delivered);
        assertEquals(0, SubGame.lost);
        Phone.unpark();
        Phone.awaitState(900);
        assertTrue(SubGame.showResult);
        assertEquals(0, SubGame.resultState);
        assertTrue(Phone.commands().contains(game.selectCommand));
    }
}

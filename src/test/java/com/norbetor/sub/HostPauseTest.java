/*
 * Checks that the round's play clock does not move on while the host pauses the MIDlet or puts
 * another screen in front of the game. Each part first pushes the clock forward by moving
 * startTime back. It then hides the game for three seconds, brings it back and waits for a tick.
 * At most one second may pass on the clock.
 */
package com.norbetor.sub;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;

public class HostPauseTest {
    private static int seconds() {
        // Reads clockText as mm:ss, so "01:05" gives 1 * 60 + 5 = 65; substring(3) starts after
        // the colon.
        return Integer.parseInt(SubGame.clockText.substring(0, 2)) * 60 + Integer.parseInt(SubGame.clockText.substring(3));
    }

    private static void assertClockKept(int before) throws Exception {
        int blink = SubGame.riderBlink;
        // A change in riderBlink is the sign that a tick has run since the resume, so the clock is
        // read only after the loop has updated it.
        Phone.await("a tick", () -> SubGame.riderBlink != blink);
        int passed = seconds() - before;
        assertTrue(SubGame.clockText + " after " + before + " s", passed >= 0 && passed <= 1);
    }

    @Test
    public void playClockStandsStillWhileTheHostPausesOrHidesTheGame() throws Exception {
        Phone.startAtMenu();
        Phone.startRound();
        Phone.keys(GameCanvas.KEY_FIRE);
        // Moving startTime back by 65000 ms makes the clock jump past a minute without a real
        // wait.
        SubGame.startTime -= 65000L;
        Phone.await("the clock", () -> seconds() >= 65);

        int before = seconds();
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(3000L);
        Phone.unpark();
        assertClockKept(before);

        SubGame.startTime -= 20000L;
        Phone.await("the clock", () -> seconds() >= 85);
        before = seconds();
        Displayable screen = Phone.display().getCurrent();
        // Showing another Displayable is the second way the game is hidden, standing for an
        // incoming call; the saved screen is put back afterwards.
        Phone.display().setCurrent(new Form("call"));
        Thread.sleep(3000L);
        Phone.display().setCurrent(screen);
        assertClockKept(before);
    }
}

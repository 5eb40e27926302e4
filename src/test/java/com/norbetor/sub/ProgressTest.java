package com.norbetor.sub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;

import unnamed.GameCanvas;

public class ProgressTest {
    @Test
    public void cleanRunOfTheTopLevelIsSavedAndLoadedOnTheNextStart() throws Exception {
        SubGame game = Phone.startAtMenu();
        Phone.startRound();
        Phone.keys(GameCanvas.KEY_FIRE);
        Phone.park();
        Phone.deliverTheRider();
        assertEquals(0, SubGame.highestLevel);
        assertEquals(0, SubGame.level);
        int score = SubGame.score;
        assertTrue("the time bonus of a quick run", score > 200);
        assertArrayEquals(new int[] {0, score, 1, 1}, Phone.saved());

        // a new start on the same phone: the host ends the MIDlet and starts it again
        Phone.unpark();
        Phone.awaitState(900);
        Launcher.addMIDletEntry(new MIDletEntry("SubGame", SubGame.class));
        Phone.command(game.menuCommand);
        Phone.keys(GameCanvas.KEY_UP);
        Phone.command(game.selectCommand);
        Phone.await("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        SubGame.highestLevel = -1;
        SubGame.score = 0;
        Phone.command(List.SELECT_COMMAND);
        Phone.await("the new start", () -> MIDletBridge.getCurrentMIDlet() instanceof SubGame);
        Phone.game = (SubGame) MIDletBridge.getCurrentMIDlet();
        Phone.awaitState(900);
        assertEquals(0, SubGame.highestLevel);
        assertEquals(score, SubGame.score);
        assertEquals(0, SubGame.level);
    }
}

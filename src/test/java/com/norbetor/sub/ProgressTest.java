package com.norbetor.sub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import unnamed.GameCanvas;

/**
 * Plays a clean run of level -1 on the test thread and checks that it raises the highest level to
 * 0, scores with a time bonus and writes all four values to record store f1. The game is then
 * ended from its menu, its statics are cleared and the emulator starts it again; the values come
 * back from the store. Last, a record store manager that reports no free space must make
 * saveRecord throw RecordStoreFullException.
 */
public class ProgressTest {
    @Test
    public void cleanRunOfTheTopLevelIsSavedAndLoadedOnTheNextStart() throws Exception {
        SubGame game = Phone.startAtMenu();
        Phone.startRound();
        // The first key starts the round; the loop is then parked so deliverTheRider can drive the
        // ticks itself.
        Phone.keys(GameCanvas.KEY_FIRE);
        Phone.park();
        Phone.deliverTheRider();
        Phone.unpark();
        Phone.awaitState(900);
        assertEquals(0, SubGame.highestLevel);
        assertEquals(0, SubGame.level);
        int score = SubGame.score;
        assertTrue("the time bonus of a quick run", score > 200);
        // {highest level 0, the score, flag 1, MODE 1}, as saved() reads them.
        assertArrayEquals(new int[] {0, score, 1, 1}, Phone.saved());

        // a new start on the same phone: the game is ended from its menu and the host starts it again
        Phone.command(game.menuCommand);
        // The menu command leaves the result screen for the main menu; up from item 0 wraps to
        // item 4, whose select ends the game.
        Phone.keys(GameCanvas.KEY_UP);
        Phone.command(game.selectCommand);
        Phone.awaitEnd();
        // Clearing these statics in the same JVM means the values checked after the restart can
        // only come from the loaded record.
        SubGame.highestLevel = -1;
        SubGame.score = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Phone.game is pointed at the new instance so awaitState watches it rather than the ended
        // one.
        Phone.game = (SubGame) MIDletBridge.getCurrentMIDlet();
        Phone.awaitState(900);
        assertEquals(0, SubGame.highestLevel);
        assertEquals(score, SubGame.score);
        assertEquals(0, SubGame.level);

        // a phone with no room left: the save is reported as failed, not taken for done
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            @Override
            public int getSizeAvailable(RecordStoreImpl store) {
                // Every store this manager opens reports zero bytes free, so the save has no room.
                return 0;
            }
        });
        try {
            // Passing means saveRecord throws; a normal return fails the test.
            Phone.game.saveRecord(1);
            fail("the save into a full record store went unreported");
        } catch (RecordStoreFullException expected) {
        }
    }
}

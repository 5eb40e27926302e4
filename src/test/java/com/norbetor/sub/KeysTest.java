/*
 * Drives the hidden keys. '#' on the main menu flips MODE and saves it as the fourth value of
 * record store f1. The UNLOCK sequence typed on the level select sets the highest and current
 * level to 97, zeroes the score and saves it. A second entry of UNLOCK resets the highest level to
 * -1. A code with one digit changed leaves it alone.
 */
package com.norbetor.sub;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameCanvas;

public class KeysTest {
    private static final int[] UNLOCK = {GameCanvas.KEY_FIRE, '1', '2', '3', '9', '3', '2', '7', '8'};

    @Test
    public void toggleSaveAndUnlockKeys() throws Exception {
        SubGame game = Phone.startAtMenu();
        boolean mode = SubGame.MODE;
        Phone.keys('#');
        assertEquals(!mode, SubGame.MODE);
        // saved()[3] is 1 when MODE is true, so it must match the flipped value.
        assertEquals(mode ? 0 : 1, Phone.saved()[3]);

        Phone.command(game.selectCommand);
        SubGame.score = 40;
        Phone.keys(UNLOCK);
        assertEquals(97, SubGame.highestLevel);
        assertEquals(97, SubGame.level);
        assertEquals(0, SubGame.score);
        assertEquals(97, Phone.saved()[0]);
        Phone.keys(UNLOCK);
        assertEquals(-1, SubGame.highestLevel);
        assertEquals(-1, Phone.saved()[0]);
        Phone.keys(GameCanvas.KEY_FIRE, '1', '2', '3', '9', '3', '3', '7', '8');
        assertEquals("a wrong code unlocks nothing", -1, SubGame.highestLevel);

        Phone.command(game.selectCommand);
        Phone.awaitState(100);
        Phone.keys(GameCanvas.KEY_FIRE);
        // Deleting f1 first shows that '9' during a round writes a fresh record that holds the
        // current score.
        RecordStore.deleteRecordStore("f1");
        SubGame.score = 7;
        Phone.keys('9');
        assertEquals(7, Phone.saved()[1]);
    }
}

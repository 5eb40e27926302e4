/*
 * Walks the three screens opened from the main menu. On options (cursor 6), select followed by up
 * and down switches the private skillLevel between 1 and 0, and '*' goes back. The help pages,
 * cursor 10 to 16, advance with right or select and wrap from 16 to 10. Left or the menu command
 * leaves them. On the scores screen (7), '*' returns.
 */
package com.norbetor.sub;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.GameCanvas;

public class OptionsHelpScoresTest {
    @Test
    public void skillLineTogglesHelpPagesWrapAndEachScreenReturns() throws Exception {
        SubGame game = Phone.startAtMenu();
        // skillLevel is read through reflection because the test has no direct access to it.
        Field skill = SubGame.class.getDeclaredField("skillLevel");
        skill.setAccessible(true);
        Phone.open(1, 6);
        Phone.command(game.selectCommand);
        // Select on options changes skillLevel to 1 before up and down move it.
        assertEquals(1, skill.getInt(game));
        Phone.keys(GameCanvas.KEY_UP);
        assertEquals(0, skill.getInt(game));
        Phone.keys(GameCanvas.KEY_DOWN);
        assertEquals(1, skill.getInt(game));
        Phone.keys('*');
        assertEquals(0, SubGame.menuCursor);

        Phone.open(2, 10);
        for (int page = 11; page <= 16; page++) {
            Phone.keys(GameCanvas.KEY_RIGHT);
            assertEquals(page, SubGame.menuCursor);
        }
        Phone.keys(GameCanvas.KEY_RIGHT);
        assertEquals("the last help page wraps to the first", 10, SubGame.menuCursor);
        for (int page = 11; page <= 16; page++) {
            Phone.command(game.selectCommand);
            assertEquals(page, SubGame.menuCursor);
        }
        Phone.command(game.selectCommand);
        assertEquals(10, SubGame.menuCursor);
        // Left on a help page returns to the main menu rather than to the page before.
        Phone.keys(GameCanvas.KEY_LEFT);
        assertEquals(0, SubGame.menuCursor);
        Phone.open(2, 10);
        Phone.command(game.menuCommand);
        assertEquals(0, SubGame.menuCursor);

        Phone.open(3, 7);
        Phone.keys('*');
        assertEquals(0, SubGame.menuCursor);
    }
}

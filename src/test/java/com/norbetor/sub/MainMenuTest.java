package com.norbetor.sub;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameCanvas;

/**
 * Moves the main menu's five-item cursor by keys and taps, including the wrap at both ends. It
 * then opens items 1 to 3 and returns from each with the menu command. The last item ends the
 * game.
 */
public class MainMenuTest {
    @Test
    public void cursorWrapsAndEachItemOpensItsScreen() throws Exception {
        SubGame game = Phone.startAtMenu();
        Phone.keys(GameCanvas.KEY_DOWN);
        assertEquals(1, SubGame.menuCursor);
        Phone.keys(GameCanvas.KEY_UP, GameCanvas.KEY_UP);
        assertEquals("up from the first item wraps", 4, SubGame.menuCursor);
        Phone.keys(GameCanvas.KEY_DOWN);
        assertEquals("down from the last item wraps", 0, SubGame.menuCursor);
        // Taps at x 120 pick a row by height: y 60 is item 0, y 130 is item 2 and y 200 is item 4.
        Phone.tap(120, 130);
        assertEquals(2, SubGame.menuCursor);
        Phone.tap(120, 60);
        assertEquals(0, SubGame.menuCursor);

        // The cursor value of the screen each of items 1 to 3 opens.
        int[] itemScreens = {6, 10, 7};
        for (int item = 1; item <= 3; item++) {
            Phone.open(item, itemScreens[item - 1]);
            Phone.command(game.menuCommand);
            assertEquals(0, SubGame.menuCursor);
        }

        Phone.tap(120, 200);
        assertEquals(4, SubGame.menuCursor);
        // Selecting item 4 ends the game, which Phone.awaitEnd waits for.
        Phone.command(game.selectCommand);
        Phone.awaitEnd();
    }
}

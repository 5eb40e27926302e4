/*
 * Steps through the level select, whose cursor value is 100, with keys and taps, and checks the
 * wrap at both ends. Starting a round from there, by the select command or the '0' key, loads that
 * level's map and station count. The round starts paused.
 */
package com.norbetor.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

public class LevelSelectTest {
    @Test
    public void levelStepsAndWrapsThenSelectOrTheStartKeyBeginsARound() throws Exception {
        SubGame game = Phone.startAtMenu();
        SubGame.highestLevel = 1;
        Phone.command(game.selectCommand);
        assertEquals(100, SubGame.menuCursor);
        // The level select opens on level -1, and here levels run from -1 to the highest level, 1.
        assertEquals(-1, SubGame.level);
        Phone.keys(GameCanvas.KEY_RIGHT);
        assertEquals(0, SubGame.level);
        // A tap on the right side of the screen steps the level up, and one on the left side steps
        // it down.
        Phone.tap(200, 100);
        assertEquals(1, SubGame.level);
        Phone.keys(GameCanvas.KEY_RIGHT);
        assertEquals("right past the highest level wraps", -1, SubGame.level);
        Phone.keys(GameCanvas.KEY_LEFT);
        assertEquals("left past -1 wraps", 1, SubGame.level);
        Phone.tap(40, 100);
        assertEquals(0, SubGame.level);

        Phone.command(game.selectCommand);
        Phone.awaitState(100);
        assertEquals(0, SubGame.mapId);
        assertEquals(5, SubGame.stationCount);
        assertTrue(SubGame.paused);
        assertTrue(Phone.commands().contains(game.menuCommand));

        // back to the level select through the pause menu's top item, then the start key
        Phone.keys(GameCanvas.KEY_FIRE);
        Phone.command(game.menuCommand);
        Phone.awaitState(900);
        Phone.keys(GameCanvas.KEY_UP);
        Phone.command(game.selectCommand);
        assertEquals(100, SubGame.menuCursor);
        // Left from level 0 gives -1, and '0' then starts that level straight away.
        Phone.keys(GameCanvas.KEY_LEFT, '0');
        Phone.awaitState(100);
        assertEquals(-1, SubGame.mapId);
        assertEquals(4, SubGame.stationCount);
        // Level -1's one rider waits at station 3.
        assertEquals(1, SubGame.riderCounts[3]);
    }
}

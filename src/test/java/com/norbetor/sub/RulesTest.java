/*
 * Tests the game's rule methods directly on static round state while the host keeps the loop
 * parked. round sets up a running round with every place empty, and each test builds riders and
 * train positions by hand. It then calls one method, or one tick through Phone.tick, and checks
 * the fields it changes. Tests share the one parked game and leave its statics changed, so each
 * test starts by calling round.
 */
package com.norbetor.sub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the rounds rest on, run on a round's state while the host keeps the loop parked. */
public class RulesTest {
    private static SubGame game;

    @BeforeClass
    public static void parkInARound() throws Exception {
        game = Phone.startAtMenu();
        Phone.startRound();
        Phone.park();
    }

    /** Sets up a running round of the level as the game does, with no riders. */
    private static void round(int level) {
        SubGame.level = level;
        game.resetScene();
        SubGame.paused = false;
        // paused is cleared both before and after onStateChange(100), so the round runs at once
        // instead of waiting for a first key as a started round does.
        game.onStateChange(100);
        SubGame.paused = false;
        SubGame.showResult = false;
        // An empty place is {-1, -1, mode, 0}; stations have four slots with mode 0, and trains
        // three seats with mode 1.
        for (int[][] station : SubGame.stationRiders) {
            for (int slot = 0; slot < 4; slot++) {
                station[slot] = new int[] {-1, -1, 0, 0};
            }
        }
        for (int[][] train : SubGame.trainRiders) {
            for (int seat = 0; seat < 3; seat++) {
                train[seat] = new int[] {-1, -1, 1, 0};
            }
        }
        Arrays.fill(SubGame.riderCounts, 0);
    }

    /**
     * Puts a rider with the given goal and mode into a place and counts it on its holder; trains
     * are counted at holder stationCount plus the train index, as the tests below use.
     */
    private static void rider(int[][] places, int holder, int place, int goal, int mode) {
        places[place] = new int[] {3, goal, mode, 0};
        SubGame.riderCounts[holder]++;
    }

    /**
     * Column 1 of each place is the goal, so an empty place gives -1.
     */
    private static int[] goals(int[][] places) {
        int[] goals = new int[places.length];
        for (int place = 0; place < places.length; place++) {
            goals[place] = places[place][1];
        }
        return goals;
    }

    @Test
    public void pickNextLineChoosesTheLineThatReachesTheStationFirst() {
        round(-1);
        int[][] trains = SubGame.trains;
        // station 2 lies at 0 on line 0 (82 long) and at 28 and 84 on line 2 (112 long)
        trains[0][4] = 80;
        trains[1][4] = 27;
        trains[2][4] = 29;
        SubGame.pickNextLine(2);
        assertEquals("line 2 is one step away", 2, SubGame.nextLine[2]);
        trains[1][4] = 30;
        trains[2][4] = 90;
        SubGame.pickNextLine(2);
        assertEquals("line 0 wraps round in 2 steps and one stop", 0, SubGame.nextLine[2]);
        trains[0][4] = 41;
        trains[0][3] = 14;
        SubGame.pickNextLine(2);
        assertEquals("a halt adds its remaining ticks", 2, SubGame.nextLine[2]);
        trains[0][3] = 13;
        SubGame.pickNextLine(2);
        assertEquals("a tie goes to the lower line", 0, SubGame.nextLine[2]);
        SubGame.pickNextLine(0);
        assertEquals("only line 2 serves station 0", 2, SubGame.nextLine[0]);
    }

    @Test
    public void mustHoldAtTheGateUnlessClaimingAndToKeepTrainsApart() {
        round(-1);
        int[][] trains = SubGame.trains;
        int[] arrival = SubGame.arrivals[2];
        // line 2's trains 1 and 2: station 2's gate is 13 steps before its row at 28
        trains[1][4] = 15;
        trains[2][4] = 70;
        SubGame.nextLine[2] = 0;
        assertTrue("another line's turn", SubGame.mustHold(1));
        SubGame.nextLine[2] = 2;
        // arrivals[2][0] names the train that has claimed station 2, and -1 means it is free.
        arrival[0] = 0;
        assertTrue("station taken", SubGame.mustHold(1));
        arrival[0] = -1;
        assertFalse(SubGame.mustHold(1));
        // A train that may go through the gate claims the station; the first value is train 1.
        assertArrayEquals(new int[] {1, 112, 0, -144, 0}, arrival);
        trains[1][4] = 38;
        assertFalse(SubGame.mustHold(1));
        assertEquals("leaving frees the station", -1, arrival[0]);

        trains[1][4] = 70;
        trains[2][4] = 80;
        // Train 2 is 10 steps ahead, less than 112 / 5 = 22, so train 1 waits; at 95 the gap is 25
        // and it goes.
        assertTrue("closer than 112/5 to the train ahead", SubGame.mustHold(1));
        trains[2][4] = 95;
        assertFalse(SubGame.mustHold(1));
        // At 20 train 1 is between the gate at 15 and the row at 28, so even a 1-step gap does not
        // hold it.
        trains[1][4] = 20;
        trains[2][4] = 21;
        assertFalse("never held on the platform", SubGame.mustHold(1));
    }

    @Test
    public void exchangeRidersSwapsRidersAtStationsAndEmptiesTrainsAtExits() {
        // Level 0 has 5 stations, so train 0 is counted at holder 5, and position 45 puts it at
        // station 2.
        round(0);
        int stations = SubGame.stationCount;
        int[][] train = SubGame.trainRiders[0];
        int[][] platform = SubGame.stationRiders[2];
        SubGame.selectedHolder = 2;
        SubGame.trains[0][4] = 45;
        // The train carries a rider for station 2 in mode 1 and one in mode 0, plus one staying
        // aboard; the platform has a rider in mode 1 and one waiting.
        rider(train, stations, 0, 2, 1);
        rider(train, stations, 1, 4, 0);
        rider(train, stations, 2, 0, 1);
        rider(platform, 2, 0, 1, 1);
        rider(platform, 2, 1, 3, 0);
        game.exchangeRiders(0);
        assertEquals("goal rider delivered", 1, SubGame.delivered);
        assertEquals(0, SubGame.stopFlash[2]);
        // Places are kept packed from the front: the boarded rider (goal 1) takes seat 0 and the
        // rider staying aboard (goal 0) moves to seat 1.
        assertArrayEquals("ride rider boarded", new int[] {1, 0, -1}, goals(train));
        assertArrayEquals("wait rider stepped off", new int[] {3, 4, -1, -1}, goals(platform));
        assertEquals(2, SubGame.riderCounts[stations]);
        assertEquals(2, SubGame.riderCounts[2]);

        // A third rider fills the train, so the platform rider set to ride cannot board and is put
        // back to mode 0.
        rider(train, stations, 2, 0, 1);
        platform[0][2] = 1;
        game.exchangeRiders(0);
        assertArrayEquals("no free seat", new int[] {1, 0, 0}, goals(train));
        assertEquals(3, platform[0][1]);
        assertEquals("back to wait", 0, platform[0][2]);

        // exit stop 5 lies at 130 on line 2, whose first train is train 3
        int[][] leaving = SubGame.trainRiders[3];
        SubGame.trains[3][4] = 130;
        // Of two riders on a train at an exit stop, the one whose goal is that stop is delivered
        // and the other is lost; both seats are emptied.
        rider(leaving, stations + 3, 0, 5, 1);
        rider(leaving, stations + 3, 1, 1, 1);
        game.exchangeRiders(3);
        assertEquals(2, SubGame.delivered);
        assertEquals(1, SubGame.lost);
        assertEquals(1, SubGame.stopFlash[5]);
        assertEquals(0, SubGame.riderCounts[stations + 3]);
        assertArrayEquals(new int[] {-1, -1, -1}, goals(leaving));
    }

    @Test
    public void spawnRiderSkipsFullStationsAndNeverGivesTheOwnStation() {
        // Each pass fills every station except one with four riders, cycling the free station
        // through every index over 200 passes.
        round(0);
        for (int spawn = 0; spawn < 200; spawn++) {
            int free = spawn % SubGame.stationCount;
            for (int station = 0; station < SubGame.stationCount; station++) {
                for (int slot = 0; slot < 4; slot++) {
                    SubGame.stationRiders[station][slot] = new int[] {station == free ? -1 : 1, 0, 0, 0};
                }
                SubGame.riderCounts[station] = station == free ? 0 : 4;
            }
            assertEquals(free, game.spawnRider());
            int[] rider = SubGame.stationRiders[free][0];
            assertTrue(rider[0] >= 0 && rider[0] < 10);
            assertTrue(rider[1] >= 0 && rider[1] < SubGame.stopCount);
            // A new rider's goal is one of the stops but never its own station.
            assertNotEquals(free, rider[1]);
            assertEquals(1, SubGame.riderCounts[free]);
        }
    }

    @Test
    public void resetSceneSetsEachLevelsMapAndNumbers() {
        // level, map, stations, stops, trains on lines 0-2, spawn interval, initial, waiting, total
        int[][] levels = {
            {-1, -1, 4, 4, 1, 0, 2, 0, 1, 1, 1}, {0, 0, 5, 6, 2, 1, 2, 0, 1, 1, 1},
            {1, 1, 5, 7, 2, 0, 4, 0, 2, 2, 2}, {2, 2, 6, 8, 2, 2, 2, 0, 2, 2, 2},
            {3, 3, 5, 8, 2, 4, 2, 291, 2, 2, 3}, {4, 4, 5, 8, 2, 3, 3, 288, 2, 2, 3},
            {5, 0, 5, 6, 2, 1, 2, 285, 2, 3, 3}, {6, 1, 5, 7, 2, 0, 4, 282, 2, 3, 3},
            {7, 2, 6, 8, 2, 2, 2, 279, 2, 3, 4}, {8, 3, 5, 8, 2, 4, 2, 276, 2, 3, 4},
            {9, 4, 5, 8, 2, 3, 3, 273, 3, 3, 5}, {10, 0, 5, 6, 2, 1, 2, 270, 3, 3, 5},
            {11, 1, 5, 7, 2, 0, 4, 267, 3, 5, 5}, {20, 0, 5, 6, 2, 1, 2, 240, 4, 6, 10},
            {97, 2, 6, 8, 2, 2, 2, 9, 11, 13, 48},
        };
        for (int[] expected : levels) {
            SubGame.level = expected[0];
            game.resetScene();
            int[] actual = {SubGame.level, SubGame.mapId, SubGame.stationCount, SubGame.stopCount, SubGame.line0Trains,
                SubGame.line1Trains, SubGame.line2Trains, SubGame.spawnInterval, SubGame.initialRiders, SubGame.maxWaiting,
                SubGame.riderTotal};
            assertArrayEquals("level " + expected[0], expected, actual);
        }
    }

    /**
     * Sets startTime so that millis have passed, then runs one tick so clockText is recomputed.
     */
    private static String clockAfter(long millis) {
        SubGame.startTime = System.currentTimeMillis() - millis;
        Phone.tick();
        return SubGame.clockText;
    }

    @Test
    public void clockShowsMinutesAndSecondsFromTheOffsets() {
        round(-1);
        SubGame.secondsOffset = 0L;
        SubGame.minutesOffset = 0L;
        // Zeroing the offsets and elapsedMinutes leaves the clock to show only the time since
        // startTime.
        SubGame.elapsedMinutes = 0L;
        assertEquals("00:05", clockAfter(5000L));
        assertEquals("01:05", clockAfter(65000L));
        assertEquals("10:05", clockAfter(605000L));
        SubGame.secondsOffset = 30L;
        SubGame.minutesOffset = 1L;
        // 45 s plus secondsOffset 30 is 75 s, or 1:15; minutesOffset 1 makes it 02:15.
        assertEquals("a resumed clock goes on from its offsets", "02:15", clockAfter(45000L));
        SubGame.elapsedSeconds = -1L;
        assertEquals("the reset marker clears them", "00:05", clockAfter(5000L));
        assertEquals(0L, SubGame.secondsOffset);
    }

    /**
     * Ends a level -1 round on one tick, clean when delivered is 1 and with the rider lost when it
     * is 0; resultState 0 marks a clean run and 1 a loss.
     */
    private static void finish(int delivered, long millis) {
        round(-1);
        SubGame.delivered = delivered;
        SubGame.lost = 1 - delivered;
        SubGame.startTime = System.currentTimeMillis() - millis;
        Phone.tick();
        assertTrue(SubGame.showResult);
        assertEquals(1 - delivered, SubGame.resultState);
    }

    @Test
    public void onlyACleanRunOfTheTopLevelScoresWithATimeBonus() {
        SubGame.highestLevel = -1;
        SubGame.score = 0;
        // At highest level -1, level -1 is the top level, so this clean 60 s run scores and raises
        // the highest level and the level to 0.
        finish(1, 60000L);
        assertEquals("level bonus 0, time bonus 180 - 60, plus 55", 175, SubGame.score);
        assertEquals(0, SubGame.highestLevel);
        assertEquals(0, SubGame.level);
        // The highest level is now 0, so a clean run of level -1 adds nothing.
        finish(1, 1000L);
        assertEquals("not the top level", 175, SubGame.score);
        SubGame.highestLevel = 97;
        finish(0, 1000L);
        assertEquals("a rider lost", 175, SubGame.score);
        finish(1, 200000L);
        assertEquals("any level counts at 97; too slow for a time bonus", 175, SubGame.score);
        assertEquals(97, SubGame.highestLevel);
        // 999990 plus any bonus is capped at 999999.
        SubGame.score = 999990;
        finish(1, 1000L);
        assertEquals(999999, SubGame.score);
    }
}

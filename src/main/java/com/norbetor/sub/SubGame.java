/*
 * Runs a puzzle game in which riders appear at stations with a destination stop, trains loop along
 * up to three lines, and the player switches each rider between waiting and riding so it reaches
 * its stop. All methods share state through static arrays: holders are numbered with stations
 * first and then trains at train + stationCount, and riderCounts keeps the rider count of every
 * holder. In state 100, isRunning advances one 300 ms tick at a time, calling followTrack to move
 * trains, mustHold to stop them, exchangeRiders to swap riders at stops, and spawnRider to add
 * riders, while render draws the map and the panels from the same arrays. State 900 drives the
 * result screen, the main menu, help pages, the score screen, level select and the difficulty
 * screen, and onKey, onPointerPressed and commandAction move menuCursor between them.
 * onStateChange must run before play starts, because it allocates the per-game arrays from the
 * counts that resetScene sets for the current level.
 */
package com.norbetor.sub;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import unnamed.GameCanvas;

/**
 * Extends GameCanvas, whose drawing, state, resource, record and random helpers it calls
 * throughout, and passes itself to registerListener in the constructor.
 */
public final class SubGame extends GameCanvas implements CommandListener {
    /**
     * Offsets added to the clock reading: isRunning adds secondsOffset to the raw seconds and
     * minutesOffset to the minute count, and commandAction sets both to 0 when the result screen
     * is closed.
     */
    public static long secondsOffset = 0L;
    /**
     * Seconds part of the clock after each tick; the value -1 is a marker from commandAction that
     * makes the next tick zero all four clock fields before it counts.
     */
    public static long elapsedSeconds = 0L;
    public static long elapsedMinutes = 0L;
    public static long minutesOffset = 0L;
    /**
     * Two-digit text parts of the clock, rebuilt on each tick and joined into clockText.
     */
    public String minute;
    public String second;
    /**
     * Cycles from 0 to 9, one step per game tick.
     */
    public static int frameCounter = 0;
    /**
     * Progress through a key sequence on level select: each correct key moves it up one step and a
     * wrong key sets it back to 0.
     */
    public static int cheatStep = 0;
    /**
     * Chooses both the menu screen and the highlighted entry: -1 to 4 are main menu entries (-1
     * only while paused), 5 and 6 the difficulty screen, 7 the score screen, 10 to 16 and 20 to 26
     * the help pages, and 100 level select.
     */
    public static int menuCursor;
    /**
     * Slot of the selected rider inside selectedHolder: 0 to 3 on a platform, 0 to 2 on a train.
     */
    public static int selectedSlot;
    /**
     * Holder of the selected rider: a station index below stationCount, or train + stationCount
     * for a rider on a train.
     */
    public static int selectedHolder;
    /**
     * Stops 0 to stationCount - 1 are stations where riders wait; stops from stationCount to
     * stopCount - 1 are exits, which only take riders off and index exitColors at stop -
     * stationCount.
     */
    public static int stationCount;
    public static int stopCount;
    public static int line0Trains;
    public static int line1Trains;
    public static int line2Trains;
    public static int trainCount;
    /**
     * Equals stationCount + trainCount and is the length of riderCounts.
     */
    public static int holderCount;
    /**
     * Level picked on level select, from -1 up to highestLevel; resetScene derives the map and the
     * rider limits from it.
     */
    public static int level;
    public static int line2Start;
    // Rider entries: [0] look, [1] destination stop, [2] 1 = ride / 0 = wait, [3] patience timer
    public static int[][][] stationRiders;
    /**
     * Same four fields as stationRiders, with three seats per train. Seats are packed from seat 0,
     * so riderCounts greater than k means seat k holds a rider, and the train drawing methods
     * depend on that.
     */
    public static int[][][] trainRiders;
    /**
     * Indexed [stop * 2 + k][line] with k 0 or 1: the track positions at which a line passes a
     * stop, or -1 where it does not. Two rows per stop let a line pass the same stop twice in one
     * loop.
     */
    public static int[][] stopTrackPos;
    /**
     * Map position of each stop; every draw call adds 56 to x and 51 to y.
     */
    public static int[][] stopXY;
    /**
     * Frame colour index for each exit, indexed by stop - stationCount.
     */
    public static int[] exitColors;
    /**
     * Per stop, the kind of highlight render shows for one frame: -1 none, 0 after a delivery, 1
     * after a lost rider, 2 after a spawn. render draws it and then sets it back to -1.
     */
    public static int[] stopFlash;
    // Train entries: [0] x, [1] y, [2] direction, [3] stop countdown, [4] track position
    public static int[][] trains;
    /**
     * Per station, the train whose panel slides in: [0] the train index or -1, [1] and [2] the x
     * offsets of the station and train panels while that train is selected, [3] the train panel
     * offset while the station is selected, and [4] the step count of the slide.
     */
    public static int[][] arrivals;
    /**
     * Line (0-2) of the next train to serve each station, as chosen by pickNextLine.
     */
    public static int[] nextLine;
    /**
     * Rider count per holder, indexed like selectedHolder: stations first, then trains.
     */
    public static int[] riderCounts;
    public static int[][] lineOuterColors = {{203, 73, 52}, {41, 158, 45}, {52, 119, 203}};
    public static int[][] lineInnerColors = {{230, 117, 99}, {51, 187, 68}, {97, 156, 230}};
    /**
     * Ticks left before the next timed spawn; spawnInterval reloads it, and an interval of 0
     * allows a spawn attempt on every tick while there is room.
     */
    public static int spawnTimer;
    public static int spawnInterval;
    /**
     * X offset of a background strip that is drawn twice, 240 px apart, under a selected train's
     * panel. It moves in steps of 16 or 32 and returns to 0 at -240, so it stays a multiple of 16
     * and the exact -240 test in isRunning is reached.
     */
    public static int scrollOffset = 0;
    /**
     * Clock text as mm:ss, shown during play and on the result screen; it stops changing once it
     * reads 99:59.
     */
    public static String clockText = "00:00";
    /**
     * Set to 0 when the last level ended with every rider delivered and 1 otherwise; onStateChange
     * sets it to -1 on entering play.
     */
    public static int resultState = 2;
    /**
     * Counter stepped every 300 ms in state 900; past 86 it falls back by 7, so it keeps cycling
     * from 80 to 86. onKey and the switch to state 900 set it to 0.
     */
    public static int eyeX;
    /**
     * riderBlink cycles from 0 to 19 during play and menuBlink does the same in the menus; panels
     * blink a rider's eyes when riderBlink hits a value set per slot.
     */
    public static int riderBlink = 0;
    public static int menuBlink = 0;
    /**
     * Equals level % 5, so level -1 gives -1 (the Java remainder keeps the sign of the dividend)
     * and picks the small four-station map; 0 to 4 pick the other maps.
     */
    public static int mapId;
    /**
     * Highest unlocked level: -1 before any win, capped at 97, and stored by serialize.
     */
    public static int highestLevel = -1;
    /**
     * Total score, capped at 999999 and stored by serialize.
     */
    public static int score = 0;
    public static int delivered;
    public static int lost;
    public static int spawned;
    /**
     * Upper limit on riders present at once, summed over all holders, which both timed spawns and
     * on-track spawns respect.
     */
    public static int maxWaiting;
    public static int initialRiders;
    /**
     * Number of riders in the level; the level ends when delivered + lost reaches it.
     */
    public static int riderTotal;
    /**
     * Time at which the next game tick is due; isRunning sleeps until then.
     */
    public static long nextTick = 0L;
    public static long sleepTime;
    /**
     * Holds -1 from the start of a new game until the first input, which sets it to the current
     * time; the clock is computed from it.
     */
    public static long startTime = -1L;
    /**
     * Time at which the game was paused by the menu command, used to shift startTime on resume.
     */
    public static long pauseStart = -1L;
    /**
     * Set when reading the save record fails in onInit; drawing the help pages for 15/25 and 16/26
     * clears it.
     */
    public static boolean storageFailed = false;
    /**
     * Flag that is only read and written by serialize.
     */
    public static boolean persistedFlag = true;
    /**
     * Choice on the difficulty screen, 0 or 1; each toggle is saved.
     */
    private int skillLevel = 0;
    /**
     * Flipped by KEY_TOGGLE, or by left or right on menuCursor 5, and saved each time.
     */
    public static boolean MODE = true;
    /**
     * True while the game is paused in the menu and also right after a new game is built, before
     * the first input; onStateChange builds a new game only when it is false.
     */
    public static boolean paused = false;
    /**
     * True while the result screen is shown in state 900.
     */
    public static boolean showResult = false;
    /**
     * Makes sure render adds the select and exit soft commands only once.
     */
    private static int commandsAdded = 0;
    private int screenWidth;
    private int screenHeight;
    /**
     * Passed to commandAction when onKey forwards KEY_COMMAND.
     */
    public Displayable currentDisplayable;
    public Font font = Font.getDefaultFont();

    /**
     * Places one new rider at a random station and returns that station. The rider takes the first
     * free slot of the platform. Its look is random(10) and its destination random(stopCount),
     * moved on to the next stop when it equals the rider's own station. For example, with
     * stopCount 6, a rider at station 5 that draws destination 5 goes to 0. Mode and patience keep
     * the values clearClearStationRider left (wait, 0). spawnRider does not check maxWaiting or
     * riderTotal; most callers check them first.
     */
    public final int spawnRider() {
        int slot = 0;
        spawned++;
        int station;
        // Probes onward from a random station, wrapping at stationCount, until it finds a platform
        // with fewer than 4 riders.
        for (station = random(stationCount); riderCounts[station] == 4; station = (station + 1) % stationCount) {}
        for (; stationRiders[station][slot][0] > -1; slot++) {}
        riderCounts[station]++;
        stationRiders[station][slot][0] = random(10);
        stationRiders[station][slot][1] = random(stopCount);
        if (stationRiders[station][slot][1] == station) {
            stationRiders[station][slot][1] = (stationRiders[station][slot][1] + 1) % stopCount;
        }
        // Marks the station for the one-frame spawn highlight in render.
        stopFlash[station] = 2;
        return station;
    }

    /**
     * Runs as the game loop and returns true on every path. In state 900 it only steps the menu
     * counters every 300 ms. In state 100, when not paused, it runs one tick once nextTick has
     * passed and otherwise sleeps until then. A tick checks for the end of the level, updates the
     * clock, ages the patience timers, advances the arrival slides, halts or moves each train, and
     * runs the spawn timer.
     */
    public final boolean isRunning() {
        int waiting = 0;
        if (getState() == 900) {
            if (nextTick < System.currentTimeMillis()) {
                nextTick = System.currentTimeMillis() + 300L;
                // Crossing 86 sends eyeX back to 80: 86 + 1 = 87, and 87 - 65 = 22 is above 21, so
                // 87 - 7 = 80.
                if (++eyeX - 65 > 21) {
                    eyeX -= 7;
                }
                if (++menuBlink == 20) {
                    menuBlink = 0;
                }
            }
        } else if (getState() == 100 && !paused) {
            if (nextTick < System.currentTimeMillis()) {
                // The level ends once every rider is either delivered or lost. Points are awarded
                // only when all riders were delivered and mapId equals highestLevel or
                // highestLevel is at its cap of 97.
                if (delivered + lost == riderTotal) {
                    if ((mapId == highestLevel || highestLevel == 97) && delivered == riderTotal) {
                        // The base award is 50 per map step, so mapId 2 gives 150. The bonus is
                        // 180 minus the average seconds per rider: 3 riders in 90 s give 90000 /
                        // 3000 = 30, a bonus of 150, and with 55 added, 205 more points. The range
                        // check drops bonuses that are not positive.
                        score += 50 * mapId + 50;
                        long bonus = 180L - (System.currentTimeMillis() - startTime) / (1000 * riderTotal);
                        if (bonus > 0L && bonus <= 180L) {
                            score = (int) (score + (bonus + 55L));
                        }
                        if (score > 999999) {
                            score = 999999;
                        }
                        // Unlocks the next level, up to 97, and makes it the level so level select
                        // opens there; saveState stores the new highest level and the new score.
                        if (++highestLevel > 97) {
                            highestLevel = 97;
                        }
                        level = highestLevel;
                        saveState();
                    }
                    // Switches to the result screen: the info soft command gives way to select,
                    // and resultState records whether every rider arrived.
                    showResult = true;
                    removeSoftCommand(super.infoCommand);
                    addSoftCommand(super.selectCommand);
                    resultState = delivered == riderTotal ? 0 : 1;
                    setState(900);
                    return true;
                }
                nextTick = System.currentTimeMillis() + 300L;
                // Once the clock reads 99:59 it is no longer recomputed.
                if (!clockText.equals("99:59")) {
                    // The marker -1 clears the offsets and the minute count before the first
                    // reading of a new game.
                    if (elapsedSeconds == -1L) {
                        minutesOffset = 0L;
                        secondsOffset = 0L;
                        elapsedMinutes = 0L;
                        elapsedSeconds = 0L;
                    }
                    // Elapsed play time since startTime, which is moved forward on resume so paused
                    // time is left out.
                    elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000L + secondsOffset;
                    // Splits the total seconds: 125 s gives 2 minutes and 5 seconds, shown as
                    // 02:05. A negative reading shows 00:00.
                    if (elapsedSeconds >= 60L) {
                        elapsedMinutes = elapsedSeconds / 60L + minutesOffset;
                        elapsedSeconds %= 60L;
                    } else if (elapsedSeconds < 0L) {
                        elapsedMinutes = 0L;
                        elapsedSeconds = 0L;
                    }
                    minute = String.valueOf(elapsedMinutes);
                    // Pads single digits with a leading zero, so 5 seconds shows as 05.
                    if (elapsedMinutes < 10L) {
                        minute = new StringBuffer().append("0").append(minute).toString();
                    }
                    second = String.valueOf(elapsedSeconds);
                    if (elapsedSeconds < 10L) {
                        second = new StringBuffer().append("0").append(second).toString();
                    }
                    clockText = new StringBuffer().append(minute).append(":").append(second).toString();
                } else {
                    clockText = "99:59";
                }
                // riderBlink cycles from 0 to 19 and frameCounter from 0 to 9, one step per tick.
                if (++riderBlink == 20) {
                    riderBlink = 0;
                }
                if (++frameCounter == 10) {
                    frameCounter = 0;
                }
                // For each station: age the patience timer of every waiting rider, then advance
                // any arrival slide.
                for (int station = 0; station < stationCount; station++) {
                    for (int slot = 0; slot < 4 && stationRiders[station][slot][0] != -1; slot++) {
                        // Patience counts up by one each tick; past 66 it drops back by 7, so once
                        // full it cycles from 60 to 66 and the wait bar step (timer - 45) stays
                        // between 15 and 21.
                        if (++stationRiders[station][slot][3] - 45 > 21) {
                            stationRiders[station][slot][3] -= 7;
                        }
                    }
                    // The slide only moves while the arriving train is moving, not while it is
                    // halted at a stop.
                    if (arrivals[station][0] > -1 && trains[arrivals[station][0]][3] == 0) {
                        // Each step moves the train panel 16 px to the right. [1] moves 16 px left
                        // on steps 1 to 9 and from step 16 on, [2] moves right on steps 10 to 12,
                        // and both move left on steps 13 to 15. From the start values set in
                        // mustHold, after 9 steps [3] has gone from -144 to 0 and [1] from 112 to
                        // -32.
                        arrivals[station][3] = arrivals[station][3] + 16;
                        if (++arrivals[station][4] < 10) {
                            arrivals[station][1] = arrivals[station][1] - 16;
                        } else if (arrivals[station][4] < 13) {
                            arrivals[station][2] = arrivals[station][2] + 16;
                        } else if (arrivals[station][4] < 16) {
                            arrivals[station][1] = arrivals[station][1] - 16;
                            arrivals[station][2] = arrivals[station][2] - 16;
                        } else {
                            arrivals[station][1] = arrivals[station][1] - 16;
                        }
                        // At step 13, pickNextLine chooses the station's next line again.
                        if (arrivals[station][4] == 13) {
                            pickNextLine(station);
                        }
                    }
                }
                // For each train: age the patience timers of its seats, then either work its halt
                // or move one step, unless mustHold keeps it in place.
                for (int train = 0; train < trainCount; train++) {
                    for (int slot = 0; slot < 3 && trainRiders[train][slot][0] != -1; slot++) {
                        if (++trainRiders[train][slot][3] - 45 > 21) {
                            trainRiders[train][slot][3] -= 7;
                        }
                    }
                    // While a train is halted, riders are exchanged on every tick, so mode changes
                    // made during the halt take effect before the countdown ends.
                    if (trains[train][3] > 0) {
                        exchangeRiders(train);
                        trains[train][3]--;
                    } else if (!mustHold(train)) {
                        // The selected train's panel background scrolls 16 px for each step the
                        // train moves.
                        if (selectedHolder == train + stationCount) {
                            scrollOffset -= 16;
                            if (scrollOffset == -240) {
                                scrollOffset = 0;
                            }
                        }
                        // The track position moves first. followTrack then reacts to the new
                        // position, and the train moves one pixel along its heading only when no
                        // stop is reported.
                        trains[train][4]++;
                        // followTrack sets new headings at track bends and reports stop points,
                        // where the train halts for 10 ticks.
                        if (followTrack(train)) {
                            exchangeRiders(train);
                            trains[train][3] = 10;
                        } else {
                            // Headings: 0 right, 1 left, 2 down, 3 up, 4 up-right, 5 down-left, 6
                            // up-left, 7 down-right, with y growing downward on screen.
                            if (trains[train][2] == 0) {
                                trains[train][0]++;
                            } else if (trains[train][2] == 1) {
                                trains[train][0]--;
                            } else if (trains[train][2] == 2) {
                                trains[train][1]++;
                            } else if (trains[train][2] == 3) {
                                trains[train][1]--;
                            } else if (trains[train][2] == 4) {
                                trains[train][0]++;
                                trains[train][1]--;
                            } else if (trains[train][2] == 5) {
                                trains[train][0]--;
                                trains[train][1]++;
                            } else if (trains[train][2] == 6) {
                                trains[train][0]--;
                                trains[train][1]--;
                            } else {
                                trains[train][0]++;
                                trains[train][1]++;
                            }
                            int line;
                            // The line follows from the train index, because trains are numbered
                            // line by line.
                            if (train < line0Trains) {
                                line = 0;
                            } else if (train < line2Start) {
                                line = 1;
                            } else {
                                line = 2;
                            }
                            int length = lineLength(line);
                            // Rows from stationCount * 2 on belong to exit stops. One step after a
                            // train passes an exit on its line it may pick up a new rider, subject
                            // to the check random(level + 5) <= 12 and to the same limits as timed
                            // spawns.
                            for (int stop = stationCount << 1; stop < stopCount << 1; stop++) {
                                if (stopTrackPos[stop][line] > -1 && trains[train][4] == (stopTrackPos[stop][line] + 1) % length && random(level + 5) <= 12) {
                                    waiting = 0;
                                    for (int holder = 0; holder < SubGame.holderCount; holder++) {
                                        waiting += SubGame.riderCounts[holder];
                                    }
                                    if (waiting < maxWaiting && spawned < riderTotal) {
                                        spawned++;
                                        SubGame.riderCounts[train + stationCount]++;
                                        // The new rider is written into seat 0. Its destination is
                                        // moved on while the first row of that stop has a position
                                        // on this line, so it ends on a stop this line does not
                                        // pass on that row.
                                        trainRiders[train][0][0] = random(10);
                                        trainRiders[train][0][1] = random(stopCount);
                                        while (stopTrackPos[trainRiders[train][0][1] << 1][line] > -1) {
                                            trainRiders[train][0][1] = (trainRiders[train][0][1] + 1) % stopCount;
                                        }
                                        // The highlight goes to the exit stop where the rider
                                        // appeared.
                                        stopFlash[stop >> 1] = 2;
                                    }
                                }
                            }
                        }
                    }
                }
                // When the timer drops below 0 a spawn is tried. With room, the timer reloads to
                // spawnInterval and a rider spawns; without room it stays at 0 and the next tick
                // tries again. With spawnInterval 240 a spawn comes every 241 ticks, about 72 s at
                // 300 ms per tick.
                if (--spawnTimer < 0) {
                    spawnTimer = 0;
                    waiting = 0;
                    for (int holder = 0; holder < SubGame.holderCount; holder++) {
                        waiting += SubGame.riderCounts[holder];
                    }
                    if (waiting < maxWaiting && spawned < riderTotal) {
                        spawnTimer = spawnInterval;
                        spawnRider();
                    }
                }
            } else {
                try {
                    // Sleep time is nextTick minus now. A negative value makes Thread.sleep throw,
                    // which the catch ignores.
                    sleepTime = nextTick - System.currentTimeMillis();
                    Thread.sleep(sleepTime);
                } catch (Exception e) {}
            }
        }
        return true;
    }

    /**
     * Counts a delivery and marks the stop for the delivery highlight (kind 0).
     */
    public final void deliverAt(int stop) {
        delivered++;
        stopFlash[stop] = 0;
    }

    /**
     * Swaps riders between a train and the stop at its current track position, so it must only be
     * called while the train is on a stop row of its line. At an exit every seated rider leaves.
     * At a station, riders bound for this stop are delivered, riders in wait mode are set aside,
     * riders on the platform in ride mode board free seats, the platform is packed, set-aside
     * riders go onto the platform or, when it is full, back onto the train, and the seats are
     * packed. A selected rider that moves keeps its selection.
     */
    public final void exchangeRiders(int train) {
        // Records which seat held the selected rider when it was set aside, so its new place can
        // be selected once it lands.
        int selectedMoved = -1;
        // Look and destination of the riders set aside from seats 0, 1 and 2; -1 means no rider.
        int look0 = -1;
        int dest0 = -1;
        int look1 = -1;
        int dest1 = -1;
        int look2 = -1;
        int dest2 = -1;
        // Mark that gaps may have opened on the platform or in the seats, which starts the packing
        // passes below.
        int stationChanged = 0;
        int trainChanged = 0;
        int line;
        if (train < line0Trains) {
            line = 0;
        } else if (train < line2Start) {
            line = 1;
        } else {
            line = 2;
        }
        int stop;
        // Steps through every second row; a match on either row of a stop gives that stop, found
        // by halving the row index.
        for (stop = 0; stop < stopCount << 1; stop += 2) {
            if (trains[train][4] == stopTrackPos[stop][line] || trains[train][4] == stopTrackPos[stop + 1][line]) {
                stop >>= 1;
                break;
            }
        }
        if (riderCounts[stop] == 0 && riderCounts[train + stationCount] == 0) {
            return;
        }
        // At an exit every seated rider leaves, whatever its mode. A wrong exit counts as lost and
        // marks the stop with kind 1. If the train was selected, the selection moves to the first
        // holder with riders.
        if (stop >= stationCount) {
            for (int slot = 0; slot < 3; slot++) {
                if (trainRiders[train][slot][0] > -1) {
                    if (trainRiders[train][slot][1] == stop) {
                        deliverAt(stop);
                    } else {
                        lost++;
                        stopFlash[stop] = 1;
                    }
                    clearTrainRider(train, slot);
                    if (selectedHolder == train + stationCount) {
                        selectFirstWithRiders();
                    }
                }
            }
        } else {
            // Each seat is handled in turn. A rider bound for this station is delivered; otherwise
            // a rider in wait mode (0) is set aside to step onto the platform.
            if (trainRiders[train][0][0] > -1) {
                if (trainRiders[train][0][1] == stop) {
                    trainChanged = 1;
                    deliverAt(stop);
                    clearTrainRider(train, 0);
                    if (selectedSlot == 0 && selectedHolder == train + stationCount) {
                        selectFirstWithRiders();
                    }
                } else if (trainRiders[train][0][2] == 0) {
                    trainChanged = 1;
                    look0 = trainRiders[train][0][0];
                    dest0 = trainRiders[train][0][1];
                    clearTrainRider(train, 0);
                    if (selectedSlot == 0 && selectedHolder == train + stationCount) {
                        selectedMoved = 0;
                    }
                }
            }
            if (trainRiders[train][1][0] > -1) {
                if (trainRiders[train][1][1] == stop) {
                    trainChanged = 1;
                    deliverAt(stop);
                    clearTrainRider(train, 1);
                    if (selectedSlot == 1 && selectedHolder == train + stationCount) {
                        selectFirstWithRiders();
                    }
                } else if (trainRiders[train][1][2] == 0) {
                    trainChanged = 1;
                    look1 = trainRiders[train][1][0];
                    dest1 = trainRiders[train][1][1];
                    clearTrainRider(train, 1);
                    if (selectedSlot == 1 && selectedHolder == train + stationCount) {
                        selectedMoved = 1;
                    }
                }
            }
            if (trainRiders[train][2][0] > -1) {
                // Seat 2 does not set trainChanged: emptying the last seat leaves no gap in front
                // of another rider.
                if (trainRiders[train][2][1] == stop) {
                    deliverAt(stop);
                    clearTrainRider(train, 2);
                    if (selectedSlot == 2 && selectedHolder == train + stationCount) {
                        selectFirstWithRiders();
                    }
                } else if (trainRiders[train][2][2] == 0) {
                    look2 = trainRiders[train][2][0];
                    dest2 = trainRiders[train][2][1];
                    clearTrainRider(train, 2);
                    if (selectedSlot == 2 && selectedHolder == train + stationCount) {
                        selectedMoved = 2;
                    }
                }
            }
            // Riders in ride mode (1) board the first free seat. A rider leaving slot 3 leaves no
            // gap below another rider, so only slots 0 to 2 ask for packing. A rider that finds no
            // seat stays on the platform.
            for (int slot = 0; slot < 4; slot++) {
                if (stationRiders[stop][slot][2] == 1) {
                    int seat = 0;
                    while (seat < 3) {
                        if (trainRiders[train][seat][0] != -1) {
                            seat++;
                            continue;
                        }
                        if (slot < 3) {
                            stationChanged = 1;
                        }
                        trainRiders[train][seat][0] = stationRiders[stop][slot][0];
                        trainRiders[train][seat][1] = stationRiders[stop][slot][1];
                        riderCounts[train + stationCount]++;
                        // clearStationRider here clears the platform slot and lowers the station
                        // count after the rider was copied to the train.
                        clearStationRider(stop, slot);
                        // A selected rider that boards stays selected: selectedSlot becomes the
                        // train's count minus 1, which is the seat just filled while seats are
                        // packed.
                        if (selectedHolder == stop && selectedSlot == slot) {
                            selectedHolder = train + stationCount;
                            selectedSlot = riderCounts[selectedHolder] - 1;
                        }
                        break;
                    }
                    // Runs whether or not the rider boarded, so a rider left behind for lack of
                    // seats goes back to wait mode.
                    stationRiders[stop][slot][2] = 0;
                }
            }
            // Three passes of pairwise shifts close gaps of any size within four slots.
            // clearStationRider decrements the count and the ++ restores it, so the total is
            // unchanged.
            if (stationChanged != 0) {
                for (int pass = 0; pass < 3; pass++) {
                    for (int slot = 3; slot > 0; slot--) {
                        // Only look and goal move down; mode and patience of the moved rider are
                        // reset by clearStationRider, so it arrives in wait mode with a fresh
                        // timer.
                        if (stationRiders[stop][slot][0] > -1 && stationRiders[stop][slot - 1][0] == -1) {
                            stationRiders[stop][slot - 1][0] = stationRiders[stop][slot][0];
                            stationRiders[stop][slot - 1][1] = stationRiders[stop][slot][1];
                            clearStationRider(stop, slot);
                            riderCounts[stop]++;
                            // A selected rider that slides down keeps its selection.
                            if (selectedHolder == stop && selectedSlot == slot) {
                                selectedSlot--;
                            }
                        }
                    }
                }
            }
            // Set-aside riders take the first empty platform slot. Setting look0 back to -1 marks
            // them as placed, so the fallback below only handles riders that found no room. A
            // selected rider gets its new slot selected.
            if (look0 > -1) {
                for (int slot = 0; slot < 4; slot++) {
                    if (stationRiders[stop][slot][0] == -1) {
                        stationRiders[stop][slot][0] = look0;
                        stationRiders[stop][slot][1] = dest0;
                        riderCounts[stop]++;
                        look0 = -1;
                        if (selectedMoved == 0) {
                            selectedHolder = stop;
                            selectedSlot = slot;
                        }
                        break;
                    }
                }
            }
            if (look1 > -1) {
                for (int slot = 0; slot < 4; slot++) {
                    if (stationRiders[stop][slot][0] == -1) {
                        stationRiders[stop][slot][0] = look1;
                        stationRiders[stop][slot][1] = dest1;
                        riderCounts[stop]++;
                        look1 = -1;
                        if (selectedMoved == 1) {
                            selectedHolder = stop;
                            selectedSlot = slot;
                        }
                        break;
                    }
                }
            }
            if (look2 > -1) {
                for (int slot = 0; slot < 4; slot++) {
                    if (stationRiders[stop][slot][0] == -1) {
                        stationRiders[stop][slot][0] = look2;
                        stationRiders[stop][slot][1] = dest2;
                        riderCounts[stop]++;
                        look2 = -1;
                        if (selectedMoved == 2) {
                            selectedHolder = stop;
                            selectedSlot = slot;
                        }
                        break;
                    }
                }
            }
            // Riders that found no room on the platform go back onto the train
            if (look0 > -1) {
                for (int seat = 0; seat < 3; seat++) {
                    if (trainRiders[train][seat][0] == -1) {
                        trainRiders[train][seat][0] = look0;
                        trainRiders[train][seat][1] = dest0;
                        riderCounts[train + stationCount]++;
                        // The holder is still the train, so only the seat index changes.
                        if (selectedMoved == 0) {
                            selectedSlot = seat;
                        }
                        break;
                    }
                }
            }
            if (look1 > -1) {
                for (int seat = 0; seat < 3; seat++) {
                    if (trainRiders[train][seat][0] == -1) {
                        trainRiders[train][seat][0] = look1;
                        trainRiders[train][seat][1] = dest1;
                        riderCounts[train + stationCount]++;
                        if (selectedMoved == 1) {
                            selectedSlot = seat;
                        }
                        break;
                    }
                }
            }
            if (look2 > -1) {
                for (int seat = 0; seat < 3; seat++) {
                    if (trainRiders[train][seat][0] == -1) {
                        trainRiders[train][seat][0] = look2;
                        trainRiders[train][seat][1] = dest2;
                        riderCounts[train + stationCount]++;
                        if (selectedMoved == 2) {
                            selectedSlot = seat;
                        }
                        break;
                    }
                }
            }
            // Two passes close the gaps among three seats. For example, [empty, rider, rider]
            // becomes [rider, empty, rider] after the first pass and [rider, rider, empty] after
            // the second.
            if (trainChanged != 0) {
                for (int pass = 0; pass < 2; pass++) {
                    for (int seat = 2; seat > 0; seat--) {
                        if (trainRiders[train][seat][0] > -1 && trainRiders[train][seat - 1][0] == -1) {
                            trainRiders[train][seat - 1][0] = trainRiders[train][seat][0];
                            trainRiders[train][seat - 1][1] = trainRiders[train][seat][1];
                            clearTrainRider(train, seat);
                            // clearTrainRider lowered the count; adding one back keeps the total,
                            // since the rider only moved.
                            riderCounts[train + stationCount]++;
                            if (selectedSlot == seat && selectedHolder == train + stationCount) {
                                selectedSlot--;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties a platform slot and lowers the station's count. It leaves mode 0 (wait) and patience
     * 0, which spawnRider and the platform packing rely on for new and moved riders. Callers that
     * move a rider instead of removing it add the count back.
     */
    public static final void clearStationRider(int station, int slot) {
        riderCounts[station]--;
        stationRiders[station][slot][0] = -1;
        stationRiders[station][slot][1] = -1;
        stationRiders[station][slot][2] = 0;
        stationRiders[station][slot][3] = 0;
    }

    /**
     * Empties a seat and lowers the train's count. The empty seat keeps mode 1 (ride), so a rider
     * later copied in by look and destination only, when boarding or when sent back onto the
     * train, rides in mode 1.
     */
    public static final void clearTrainRider(int train, int seat) {
        riderCounts[train + stationCount]--;
        trainRiders[train][seat][0] = -1;
        trainRiders[train][seat][1] = -1;
        trainRiders[train][seat][2] = 1;
        trainRiders[train][seat][3] = 0;
    }

    /**
     * Loop length of each line in track steps for the current map; a train's position wraps to 0
     * when it reaches this value. These numbers must match the wrap checks in followTrack.
     */
    public static final int lineLength(int line) {
        if (mapId == -1) {
            if (line == 0) {
                return 82;
            }
            return 112;
        }
        if (mapId == 3) {
            if (line == 0) {
                return 350;
            }
            if (line == 1) {
                return 338;
            }
            return 179;
        }
        if (mapId == 0) {
            if (line == 0) {
                return 238;
            }
            if (line == 1) {
                return 54;
            }
            return 260;
        }
        if (mapId == 1) {
            if (line == 0) {
                return 237;
            }
            return 361;
        }
        if (mapId == 2) {
            if (line == 0) {
                return 172;
            }
            if (line == 1) {
                return 273;
            }
            return 180;
        }
        // This last branch covers mapId 4.
        if (line == 0) {
            return 182;
        }
        if (line == 1) {
            return 246;
        }
        return 157;
    }

    /**
     * Decides whether a train stays put this tick. Each station row of its line is checked in
     * order: strictly inside the window from 13 steps before to 10 steps after the station, the
     * train moves on; exactly 13 before, it must claim the station's arrival slot, which needs the
     * slot free and nextLine pointing to its line, or else it holds; exactly 10 after, it releases
     * the slot. Past all stations, it holds when the next train of its line is fewer than length /
     * spacing steps ahead.
     */
    public static final boolean mustHold(int train) {
        int aheadPos = -1;
        int line;
        int spacing;
        // aheadPos is the position of the next train on the same line, wrapping from the line's
        // last train to its first; a line with one train leaves it at -1 and skips the spacing
        // check.
        if (train < line0Trains) {
            line = 0;
            spacing = line0Trains + 3;
            if (line0Trains > 1) {
                if (train == line0Trains - 1) {
                    aheadPos = trains[0][4];
                } else {
                    aheadPos = trains[train + 1][4];
                }
            }
        } else if (train < line2Start) {
            line = 1;
            spacing = line1Trains + 3;
            if (line1Trains > 1) {
                if (train == line2Start - 1) {
                    aheadPos = trains[line0Trains][4];
                } else {
                    aheadPos = trains[train + 1][4];
                }
            }
        } else {
            line = 2;
            spacing = line2Trains + 3;
            if (line2Trains > 1) {
                if (train == trainCount - 1) {
                    aheadPos = trains[line2Start][4];
                } else {
                    aheadPos = trains[train + 1][4];
                }
            }
        }
        int length = lineLength(line);
        // Only station rows (below stationCount * 2) have approach windows; exit rows do not.
        for (int stop = 0; stop < stationCount << 1; stop++) {
            if (stopTrackPos[stop][line] > -1) {
                // The window takes three forms: no wrap, running past the loop end, or starting
                // before 0. On a 238-step loop, a stop at 230 gives positions 218 to 237 and 0 to
                // 1, since 230 + 10 - 238 = 2.
                if (stopTrackPos[stop][line] - 13 >= 0 && stopTrackPos[stop][line] + 10 < length && trains[train][4] > stopTrackPos[stop][line] - 13 && trains[train][4] < stopTrackPos[stop][line] + 10) {
                    return false;
                }
                if (stopTrackPos[stop][line] - 13 >= 0 && stopTrackPos[stop][line] + 10 > length) {
                    if (trains[train][4] > stopTrackPos[stop][line] - 13) {
                        return false;
                    }
                    if (trains[train][4] < stopTrackPos[stop][line] + 10 - length) {
                        return false;
                    }
                }
                if (stopTrackPos[stop][line] - 13 < 0 && stopTrackPos[stop][line] + 10 < length) {
                    if (trains[train][4] > stopTrackPos[stop][line] - 13 + length) {
                        return false;
                    }
                    if (trains[train][4] < stopTrackPos[stop][line] + 10) {
                        return false;
                    }
                }
                // The entry point lies just outside the window, so a held train waits there until
                // it is let through. Claiming sets the start values of the slide that isRunning
                // advances.
                if (trains[train][4] == (stopTrackPos[stop][line] - 13 + length) % length) {
                    int station = stop >> 1;
                    if (arrivals[station][0] <= -1 && nextLine[station] == line) {
                        arrivals[station][0] = train;
                        arrivals[station][1] = 112;
                        arrivals[station][2] = 0;
                        arrivals[station][3] = -144;
                        arrivals[station][4] = 0;
                        return false;
                    }
                    return true;
                }
                // Leaving the window frees the arrival slot so another train can claim the
                // station.
                if (trains[train][4] == (stopTrackPos[stop][line] + 10) % length && arrivals[stop >> 1][0] == train) {
                    arrivals[stop >> 1][0] = -1;
                    return false;
                }
            }
        }
        // Spacing check with wrap: a train at 330 with the next at 20 on a 338-step loop is 20 +
        // 338 - 330 = 28 steps behind it. With 4 trains the spacing is 7 and 338 / 7 = 48, so this
        // train holds.
        if (aheadPos > -1) {
            if (aheadPos < trains[train][4]) {
                aheadPos += length;
            }
            if (aheadPos - trains[train][4] < length / spacing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Track script for each map and line. At certain positions it wraps the loop (position 0 and a
     * snapped x/y), sets a new heading, or returns true for a stop halt. Positions that return
     * true must match stopTrackPos, and the wrap values must match lineLength.
     */
    public static final boolean followTrack(int train) {
        if (mapId == -1) {
            if (train < line0Trains) {
                if (trains[train][4] == 82) {
                    trains[train][4] = 0;
                    trains[train][1] = 44;
                    trains[train][2] = 1;
                    return true;
                }
                if (trains[train][4] == 41) {
                    trains[train][1] = 49;
                    trains[train][2] = 0;
                    return true;
                }
            } else {
                if (trains[train][4] == 112) {
                    trains[train][4] = 0;
                    trains[train][0] = 74;
                    trains[train][2] = 3;
                    return true;
                }
                if (trains[train][4] == 6) {
                    trains[train][2] = 4;
                } else if (trains[train][4] == 16) {
                    trains[train][2] = 3;
                } else {
                    if (trains[train][4] == 28 || trains[train][4] == 84) {
                        return true;
                    }
                    if (trains[train][4] == 56) {
                        trains[train][0] = 79;
                        trains[train][2] = 2;
                        return true;
                    }
                    if (trains[train][4] == 93) {
                        trains[train][2] = 5;
                    } else if (trains[train][4] == 103) {
                        trains[train][2] = 2;
                    }
                }
            }
        } else if (mapId == 3) {
            if (train < line0Trains) {
                if (trains[train][4] == 350) {
                    trains[train][4] = 0;
                    return true;
                }
                if (trains[train][4] == 51) {
                    return true;
                }
                if (trains[train][4] == 77) {
                    trains[train][0] = 103;
                    trains[train][1] = 44;
                    trains[train][2] = 3;
                    return true;
                }
                if (trains[train][4] == 95) {
                    trains[train][2] = 6;
                } else if (trains[train][4] == 115) {
                    trains[train][2] = 1;
                } else {
                    if (trains[train][4] == 137) {
                        trains[train][0] = 61;
                        trains[train][1] = 12;
                        trains[train][2] = 0;
                        return true;
                    }
                    if (trains[train][4] == 156) {
                        trains[train][2] = 7;
                    } else if (trains[train][4] == 175) {
                        trains[train][2] = 2;
                    } else {
                        if (trains[train][4] == 188) {
                            trains[train][0] = 108;
                            trains[train][2] = 1;
                            return true;
                        }
                        if (trains[train][4] == 214 || trains[train][4] == 265) {
                            return true;
                        }
                        if (trains[train][4] == 307) {
                            trains[train][1] = 49;
                            trains[train][2] = 0;
                            return true;
                        }
                    }
                }
            } else if (train < line2Start) {
                if (trains[train][4] == 338) {
                    trains[train][4] = 0;
                    return true;
                }
                if (trains[train][4] == 34) {
                    trains[train][2] = 4;
                } else if (trains[train][4] != 46 && trains[train][4] != 102) {
                    if (trains[train][4] == 74 || trains[train][4] == 190 || trains[train][4] == 106 || trains[train][4] == 157 || trains[train][4] == 254) {
                        return true;
                    }
                    if (trains[train][4] == 80) {
                        trains[train][2] = 6;
                    } else {
                        if (trains[train][4] == 131) {
                            trains[train][0] = 51;
                            trains[train][2] = 2;
                            return true;
                        }
                        if (trains[train][4] == 166) {
                            trains[train][2] = 7;
                        } else if (trains[train][4] == 188) {
                            trains[train][2] = 2;
                        } else if (trains[train][4] == 214) {
                            trains[train][2] = 5;
                        } else if (trains[train][4] == 225) {
                            trains[train][2] = 1;
                        } else if (trains[train][4] == 296) {
                            trains[train][1] = 83;
                            trains[train][2] = 0;
                            return true;
                        }
                    }
                } else {
                    trains[train][2] = 3;
                }
            } else {
                if (trains[train][4] == 179) {
                    trains[train][4] = 0;
                    trains[train][0] = 28;
                    trains[train][2] = 3;
                    return true;
                }
                if (trains[train][4] == 30 || trains[train][4] == 144) {
                    return true;
                }
                if (trains[train][4] == 52) {
                    trains[train][2] = 4;
                } else if (trains[train][4] == 68) {
                    trains[train][2] = 0;
                } else {
                    if (trains[train][4] == 85) {
                        trains[train][1] = 7;
                        trains[train][2] = 1;
                        return true;
                    }
                    if (trains[train][4] == 107) {
                        trains[train][2] = 5;
                    } else if (trains[train][4] == 124) {
                        trains[train][2] = 2;
                    }
                }
            }
        } else if (mapId == 0) {
            if (train < line0Trains) {
                if (trains[train][4] == 238) {
                    trains[train][4] = 0;
                    trains[train][0] = 39;
                    trains[train][1] = 59;
                    trains[train][2] = 0;
                    return true;
                }
                if (trains[train][4] == 5) {
                    trains[train][2] = 4;
                } else if (trains[train][4] == 15) {
                    trains[train][2] = 0;
                } else {
                    if (trains[train][4] == 45 || trains[train][4] == 193) {
                        return true;
                    }
                    if (trains[train][4] == 70) {
                        trains[train][0] = 102;
                        trains[train][1] = 44;
                        trains[train][2] = 3;
                        return true;
                    }
                    if (trains[train][4] == 88) {
                        trains[train][2] = 6;
                    } else if (trains[train][4] == 94) {
                        trains[train][2] = 1;
                    } else {
                        if (trains[train][4] == 124) {
                            trains[train][1] = 26;
                            trains[train][2] = 0;
                            return true;
                        }
                        if (trains[train][4] == 151) {
                            trains[train][2] = 7;
                        } else if (trains[train][4] == 156) {
                            trains[train][2] = 2;
                        } else {
                            if (trains[train][4] == 168) {
                                trains[train][0] = 108;
                                trains[train][2] = 1;
                                return true;
                            }
                            if (trains[train][4] == 228) {
                                trains[train][2] = 5;
                            }
                        }
                    }
                }
            } else if (train < line2Start) {
                if (trains[train][4] == 54) {
                    trains[train][4] = 0;
                    trains[train][0] = 73;
                    trains[train][2] = 2;
                    return true;
                }
                if (trains[train][4] == 27) {
                    trains[train][0] = 78;
                    trains[train][2] = 3;
                    return true;
                }
            } else {
                if (trains[train][4] == 260) {
                    trains[train][4] = 0;
                    trains[train][0] = 34;
                    trains[train][2] = 3;
                    return true;
                }
                if (trains[train][4] == 16) {
                    trains[train][2] = 4;
                } else if (trains[train][4] == 29) {
                    trains[train][2] = 0;
                } else {
                    if (trains[train][4] == 48) {
                        trains[train][0] = 61;
                        trains[train][1] = 21;
                        trains[train][2] = 3;
                        return true;
                    }
                    if (trains[train][4] == 61) {
                        trains[train][2] = 6;
                    } else if (trains[train][4] == 68) {
                        trains[train][2] = 1;
                    } else {
                        if (trains[train][4] == 130) {
                            trains[train][1] = 7;
                            trains[train][2] = 0;
                            return true;
                        }
                        if (trains[train][4] == 189) {
                            trains[train][2] = 7;
                        } else if (trains[train][4] != 195 && trains[train][4] != 241) {
                            if (trains[train][4] == 203) {
                                trains[train][0] = 66;
                                trains[train][2] = 1;
                                return true;
                            }
                            if (trains[train][4] == 227) {
                                trains[train][2] = 5;
                            }
                        } else {
                            trains[train][2] = 2;
                        }
                    }
                }
            }
        } else if (mapId == 1) {
            if (train < line0Trains) {
                if (trains[train][4] == 237) {
                    trains[train][4] = 0;
                    trains[train][1] = 80;
                    trains[train][2] = 1;
                    return true;
                }
                if (trains[train][4] == 24) {
                    trains[train][2] = 6;
                } else if (trains[train][4] == 36) {
                    trains[train][2] = 3;
                } else {
                    if (trains[train][4] == 42 || trains[train][4] == 78 || trains[train][4] == 145 || trains[train][4] == 181) {
                        return true;
                    }
                    if (trains[train][4] == 114) {
                        trains[train][0] = 62;
                        trains[train][2] = 2;
                        return true;
                    }
                    if (trains[train][4] == 197) {
                        trains[train][2] = 7;
                    } else if (trains[train][4] == 210) {
                        trains[train][2] = 0;
                    }
                }
            } else {
                if (trains[train][4] == 361) {
                    trains[train][4] = 0;
                    trains[train][1] = 57;
                    trains[train][2] = 1;
                    return true;
                }
                if (trains[train][4] == 31 || trains[train][4] == 330 || trains[train][4] == 238 || trains[train][4] == 114) {
                    return true;
                }
                if (trains[train][4] == 55) {
                    trains[train][2] = 6;
                } else if (trains[train][4] == 65) {
                    trains[train][2] = 3;
                } else {
                    if (trains[train][4] == 85) {
                        trains[train][0] = 44;
                        trains[train][2] = 0;
                        return true;
                    }
                    if (trains[train][4] == 176) {
                        trains[train][1] = 22;
                        trains[train][2] = 1;
                        return true;
                    }
                    if (trains[train][4] == 267) {
                        trains[train][0] = 34;
                        trains[train][1] = 27;
                        trains[train][2] = 2;
                        return true;
                    }
                    if (trains[train][4] == 292) {
                        trains[train][2] = 7;
                    } else if (trains[train][4] == 303) {
                        trains[train][2] = 0;
                    }
                }
            }
        } else if (mapId == 2) {
            if (train < line0Trains) {
                if (trains[train][4] == 172) {
                    trains[train][4] = 0;
                    trains[train][1] = 73;
                    trains[train][2] = 1;
                    return true;
                }
                if (trains[train][4] == 32 || trains[train][4] == 140) {
                    return true;
                }
                if (trains[train][4] == 50) {
                    trains[train][2] = 6;
                } else if (trains[train][4] == 82) {
                    trains[train][2] = 1;
                } else {
                    if (trains[train][4] == 86) {
                        trains[train][1] = 46;
                        trains[train][2] = 7;
                        return true;
                    }
                    if (trains[train][4] == 119) {
                        trains[train][2] = 0;
                    }
                }
            } else if (train < line2Start) {
                if (trains[train][4] == 273) {
                    trains[train][4] = 0;
                    trains[train][1] = 46;
                    trains[train][2] = 0;
                    return true;
                }
                if (trains[train][4] == 38) {
                    trains[train][0] = 24;
                    trains[train][1] = 41;
                    trains[train][2] = 3;
                    return true;
                }
                if (trains[train][4] == 49) {
                    trains[train][2] = 4;
                } else if (trains[train][4] == 63) {
                    trains[train][2] = 0;
                } else {
                    if (trains[train][4] == 107) {
                        trains[train][0] = 77;
                        trains[train][1] = 12;
                        trains[train][2] = 3;
                        return true;
                    }
                    if (trains[train][4] == 132) {
                        trains[train][0] = 72;
                        trains[train][2] = 2;
                        return true;
                    }
                    if (trains[train][4] == 157) {
                        trains[train][0] = 82;
                        trains[train][2] = 1;
                        return true;
                    }
                    if (trains[train][4] == 206) {
                        trains[train][2] = 5;
                    } else if (trains[train][4] == 221) {
                        trains[train][2] = 2;
                    } else if (trains[train][4] == 235) {
                        trains[train][0] = 29;
                        trains[train][2] = 1;
                        return true;
                    }
                }
            } else {
                if (trains[train][4] == 180) {
                    trains[train][4] = 0;
                    trains[train][1] = 12;
                    trains[train][2] = 1;
                    return true;
                }
                if (trains[train][4] == 32) {
                    trains[train][0] = 72;
                    trains[train][1] = 17;
                    trains[train][2] = 2;
                    return true;
                }
                if (trains[train][4] == 57 || trains[train][4] == 121) {
                    return true;
                }
                if (trains[train][4] == 90) {
                    trains[train][0] = 77;
                    trains[train][2] = 3;
                    return true;
                }
                if (trains[train][4] == 148) {
                    trains[train][0] = 82;
                    trains[train][2] = 0;
                    return true;
                }
            }
        } else if (train < line0Trains) {
            if (trains[train][4] == 182) {
                trains[train][4] = 0;
                trains[train][0] = 65;
                trains[train][2] = 3;
                return true;
            }
            if (trains[train][4] == 34 || trains[train][4] == 60 || trains[train][4] == 117 || trains[train][4] == 143) {
                return true;
            }
            if (trains[train][4] == 91) {
                trains[train][0] = 60;
                trains[train][2] = 2;
                return true;
            }
        } else if (train < line2Start) {
            if (trains[train][4] == 246) {
                trains[train][4] = 0;
                trains[train][1] = 64;
                trains[train][2] = 0;
                return true;
            }
            if (trains[train][4] == 39 || trains[train][4] == 80 || trains[train][4] == 166) {
                return true;
            }
            if (trains[train][4] == 44) {
                trains[train][2] = 4;
            } else if (trains[train][4] == 65) {
                trains[train][2] = 0;
            } else {
                if (trains[train][4] == 123) {
                    trains[train][1] = 38;
                    trains[train][2] = 1;
                    return true;
                }
                if (trains[train][4] == 186) {
                    trains[train][2] = 5;
                } else if (trains[train][4] == 207) {
                    trains[train][2] = 1;
                    return true;
                }
            }
        } else {
            if (trains[train][4] == 157) {
                trains[train][4] = 0;
                trains[train][1] = 81;
                trains[train][2] = 0;
                return true;
            }
            if (trains[train][4] == 20) {
                trains[train][2] = 4;
            } else if (trains[train][4] == 38) {
                trains[train][2] = 3;
            } else {
                if (trains[train][4] == 58) {
                    trains[train][0] = 112;
                    trains[train][2] = 0;
                    return true;
                }
                if (trains[train][4] == 83) {
                    trains[train][1] = 38;
                    trains[train][2] = 1;
                    return true;
                }
                if (trains[train][4] == 108) {
                    trains[train][0] = 102;
                    trains[train][1] = 43;
                    trains[train][2] = 2;
                    return true;
                }
                if (trains[train][4] == 125) {
                    trains[train][2] = 5;
                } else if (trains[train][4] == 142) {
                    trains[train][2] = 1;
                }
            }
        }
        return false;
    }

    /**
     * Called after each help page and the score and level select screens are drawn; they draw
     * nothing.
     */
    public final void drawHelpExtras() {}

    public final void drawScreenExtras() {}

    /**
     * X for text centred across 240 px and moved 20 px left: a 100 px string gives (240 - 100) / 2
     * - 20 = 50.
     */
    public int centerX(String text) {
        return (240 - font.stringWidth(text)) / 2 - 20;
    }

    /**
     * Draws the current frame. During play it draws the map, the trains by heading, the stop
     * frames, the selected rider's destination, platform dots, arriving trains, the one-frame
     * highlights, the lower panels and the top bar. In state 900 it draws the result panel, main
     * menu, score screen, help pages, level select or difficulty screen, as chosen by showResult
     * and menuCursor.
     */
    public final void render() {
        // Splash steps 4 and up clear the background and add the two soft commands once, tracked
        // by the static commandsAdded.
        if (GameCanvas.splashStep >= 4) {
            setColor(68, 102, 119);
            fillRect(0, 0, screenWidth, screenHeight);
            if (commandsAdded == 0) {
                addSoftCommand(super.selectCommand);
                addSoftCommand(super.exitCommand);
                commandsAdded = 1;
            }
        }
        if (isLoading()) {
            paintDefault();
        } else {
            switch (getState()) {
                case 100:
                    {
                        // markerX and markerY stay at -50 unless a drawn train is selected, and
                        // the -50 test below then skips the bubble.
                        int markerX = -50;
                        int markerY = -50;
                        drawMap(0, 56, 51, 1);
                        for (int train = 0; train < trainCount; train++) {
                            int station;
                            // Checks whether this train is in an arrival slide; at step 12 it is
                            // drawn at its station instead of on the track.
                            for (station = 0; station < stationCount && arrivals[station][0] != train; station++) {}
                            if (station == stationCount || arrivals[station][4] != 12) {
                                int line;
                                if (train < line0Trains) {
                                    line = 0;
                                } else if (train < line2Start) {
                                    line = 1;
                                } else {
                                    line = 2;
                                }
                                // Sprites by heading pairs: 0/1 horizontal, 2/3 vertical, 4/5
                                // rising diagonal, 6/7 falling diagonal. One white pixel marks the
                                // leading end and two black lines the trailing end.
                                if (trains[train][2] != 0 && trains[train][2] != 1) {
                                    if (trains[train][2] != 2 && trains[train][2] != 3) {
                                        if (trains[train][2] != 4 && trains[train][2] != 5) {
                                            drawTrainFalling(trains[train][0] + 56, trains[train][1] + 51, train, line);
                                            setColor(255, 255, 255);
                                            if (trains[train][2] == 6) {
                                                drawLine(trains[train][0] - 2 + 56, trains[train][1] - 3 + 51, trains[train][0] - 3 + 56,
                                                        trains[train][1] - 2 + 51);
                                                setColor(0, 0, 0);
                                                drawLine(trains[train][0] + 6 + 56, trains[train][1] + 4 + 51, trains[train][0] + 6 + 56,
                                                        trains[train][1] + 5 + 51);
                                                drawLine(trains[train][0] + 4 + 56, trains[train][1] + 6 + 51, trains[train][0] + 5 + 56,
                                                        trains[train][1] + 6 + 51);
                                            } else {
                                                drawLine(trains[train][0] + 6 + 56, trains[train][1] + 5 + 51, trains[train][0] + 5 + 56,
                                                        trains[train][1] + 6 + 51);
                                                setColor(0, 0, 0);
                                                drawLine(trains[train][0] - 3 + 56, trains[train][1] - 1 + 51, trains[train][0] - 3 + 56,
                                                        trains[train][1] - 2 + 51);
                                                drawLine(trains[train][0] - 1 + 56, trains[train][1] - 3 + 51, trains[train][0] - 2 + 56,
                                                        trains[train][1] - 3 + 51);
                                            }
                                            if (selectedHolder == train + stationCount) {
                                                // The bubble anchor steps back along the train by
                                                // seat, 2 px on each axis on diagonals and 3 px on
                                                // straight headings, which matches the seat dots in
                                                // the draw methods.
                                                markerX = trains[train][0] + 2 - 2 * selectedSlot;
                                                markerY = trains[train][1] + 2 - 2 * selectedSlot;
                                            }
                                        } else {
                                            drawTrainRising(trains[train][0] + 56, trains[train][1] + 51, train, line);
                                            setColor(255, 255, 255);
                                            if (trains[train][2] == 4) {
                                                drawLine(trains[train][0] + 5 + 56, trains[train][1] - 3 + 51, trains[train][0] + 6 + 56,
                                                        trains[train][1] - 2 + 51);
                                                setColor(0, 0, 0);
                                                drawLine(trains[train][0] - 3 + 56, trains[train][1] + 4 + 51, trains[train][0] - 3 + 56,
                                                        trains[train][1] + 5 + 51);
                                                drawLine(trains[train][0] - 2 + 56, trains[train][1] + 6 + 51, trains[train][0] - 1 + 56,
                                                        trains[train][1] + 6 + 51);
                                            } else {
                                                drawLine(trains[train][0] - 2 + 56, trains[train][1] + 6 + 51, trains[train][0] - 3 + 56,
                                                        trains[train][1] + 5 + 51);
                                                setColor(0, 0, 0);
                                                drawLine(trains[train][0] + 4 + 56, trains[train][1] - 3 + 51, trains[train][0] + 5 + 56,
                                                        trains[train][1] - 3 + 51);
                                                drawLine(trains[train][0] + 6 + 56, trains[train][1] - 2 + 51, trains[train][0] + 6 + 56,
                                                        trains[train][1] - 1 + 51);
                                            }
                                            if (selectedHolder == train + stationCount) {
                                                markerX = trains[train][0] + 2 - 2 * selectedSlot;
                                                markerY = trains[train][1] - 2 + 2 * selectedSlot;
                                            }
                                        }
                                    } else {
                                        drawTrainVertical(trains[train][0] + 56, trains[train][1] + 51, train, line);
                                        setColor(255, 255, 255);
                                        if (trains[train][2] == 2) {
                                            drawLine(trains[train][0] + 1 + 56, trains[train][1] + 7 + 51, trains[train][0] + 2 + 56,
                                                    trains[train][1] + 7 + 51);
                                            setColor(0, 0, 0);
                                            drawLine(trains[train][0] + 56, trains[train][1] - 3 + 51, trains[train][0] + 1 + 56,
                                                    trains[train][1] - 4 + 51);
                                            drawLine(trains[train][0] + 2 + 56, trains[train][1] - 4 + 51, trains[train][0] + 3 + 56,
                                                    trains[train][1] - 3 + 51);
                                        } else {
                                            drawLine(trains[train][0] + 1 + 56, trains[train][1] - 4 + 51, trains[train][0] + 2 + 56,
                                                    trains[train][1] - 4 + 51);
                                            setColor(0, 0, 0);
                                            drawLine(trains[train][0] + 56, trains[train][1] + 6 + 51, trains[train][0] + 1 + 56,
                                                    trains[train][1] + 7 + 51);
                                            drawLine(trains[train][0] + 2 + 56, trains[train][1] + 7 + 51, trains[train][0] + 3 + 56,
                                                    trains[train][1] + 6 + 51);
                                        }
                                        if (selectedHolder == train + stationCount) {
                                            markerX = trains[train][0];
                                            markerY = trains[train][1] - 3 + 3 * selectedSlot;
                                        }
                                    }
                                } else {
                                    drawTrainHorizontal(trains[train][0] + 56, trains[train][1] + 51, train, line);
                                    setColor(255, 255, 255);
                                    if (trains[train][2] == 0) {
                                        drawLine(trains[train][0] + 7 + 56, trains[train][1] + 1 + 51, trains[train][0] + 7 + 56,
                                                trains[train][1] + 2 + 51);
                                        setColor(0, 0, 0);
                                        drawLine(trains[train][0] - 3 + 56, trains[train][1] + 51, trains[train][0] - 4 + 56,
                                                trains[train][1] + 1 + 51);
                                        drawLine(trains[train][0] - 4 + 56, trains[train][1] + 2 + 51, trains[train][0] - 3 + 56,
                                                trains[train][1] + 3 + 51);
                                    } else {
                                        drawLine(trains[train][0] - 4 + 56, trains[train][1] + 1 + 51, trains[train][0] - 4 + 56,
                                                trains[train][1] + 2 + 51);
                                        setColor(0, 0, 0);
                                        drawLine(trains[train][0] + 6 + 56, trains[train][1] + 51, trains[train][0] + 7 + 56,
                                                trains[train][1] + 1 + 51);
                                        drawLine(trains[train][0] + 7 + 56, trains[train][1] + 2 + 51, trains[train][0] + 6 + 56,
                                                trains[train][1] + 3 + 51);
                                    }
                                    if (selectedHolder == train + stationCount) {
                                        markerX = trains[train][0] + 3 - 3 * selectedSlot;
                                        markerY = trains[train][1];
                                    }
                                }
                            }
                        }
                        // Drawn after all trains so it lies on top, and only while riders remain.
                        if (delivered + lost < riderTotal && markerX > -50) {
                            drawSelectionBubble(markerX + 56, markerY + 51, trainRiders[selectedHolder - stationCount][selectedSlot][2], false);
                        }
                        // Every stop gets a small frame: style 0 for stations and the exit colour
                        // for exits.
                        for (int stop = 0; stop < stopCount; stop++) {
                            drawFrame(stopXY[stop][0] + 3 + 56, stopXY[stop][1] + 3 + 51, 7, 7, stop < stationCount ? 0 : exitColors[stop - stationCount], 4);
                        }
                        // The selected rider's destination gets a blinking outer frame and, on
                        // blink frames, an inner frame whose colour index is moved up by 4.
                        if (delivered + lost < riderTotal) {
                            int target;
                            if (selectedHolder < stationCount) {
                                target = stationRiders[selectedHolder][selectedSlot][1];
                            } else {
                                target = trainRiders[selectedHolder - stationCount][selectedSlot][1];
                            }
                            drawFrame(stopXY[target][0] - 2 + 56, stopXY[target][1] - 2 + 51, 17, 17, isBlinkOn() ? 0 : 1, 6);
                            if (isBlinkOn()) {
                                drawFrame(stopXY[target][0] + 3 + 56, stopXY[target][1] + 3 + 51, 7, 7,
                                        target < stationCount ? 4 : 4 + exitColors[target - stationCount], 4);
                            }
                        }
                        // Up to four dots per platform, 3 px apart going left from slot 0, each
                        // coloured by that rider's mode.
                        for (int station = 0; station < stationCount; station++) {
                            if (delivered + lost < riderTotal && riderCounts[station] > 0) {
                                drawRiderDot(stopXY[station][0] + 56, stopXY[station][1] + 51, stationRiders[station][0][2]);
                                if (riderCounts[station] > 1) {
                                    drawRiderDot(stopXY[station][0] - 3 + 56, stopXY[station][1] + 51, stationRiders[station][1][2]);
                                }
                                if (riderCounts[station] > 2) {
                                    drawRiderDot(stopXY[station][0] - 6 + 56, stopXY[station][1] + 51, stationRiders[station][2][2]);
                                }
                                if (riderCounts[station] > 3) {
                                    drawRiderDot(stopXY[station][0] - 9 + 56, stopXY[station][1] + 51, stationRiders[station][3][2]);
                                }
                                if (selectedHolder == station) {
                                    drawSelectionBubble(stopXY[station][0] - 3 * selectedSlot + 56, stopXY[station][1] + 51, stationRiders[station][selectedSlot][2], true);
                                }
                            }
                            // A train at step 12 of its slide is drawn at the station with its
                            // line marker, 12 px to the right of the stop.
                            if (arrivals[station][0] > -1 && arrivals[station][4] == 12) {
                                int line;
                                if (arrivals[station][0] < line0Trains) {
                                    line = 0;
                                } else if (arrivals[station][0] < line2Start) {
                                    line = 1;
                                } else {
                                    line = 2;
                                }
                                drawFrame(stopXY[station][0] + 4 + 56, stopXY[station][1] + 4 + 51, 5, 5, line, 5);
                                drawTrainHorizontal(stopXY[station][0] + 12 + 56, stopXY[station][1] + 51, arrivals[station][0], line);
                                if (delivered + lost < riderTotal && selectedHolder == arrivals[station][0] + stationCount) {
                                    drawSelectionBubble(stopXY[station][0] + 15 - 3 * selectedSlot + 56, stopXY[station][1] + 51,
                                            trainRiders[arrivals[station][0]][selectedSlot][2], false);
                                }
                            }
                        }
                        // Highlights last one frame: each is drawn and then set back to -1.
                        for (int stop = 0; stop < stopCount; stop++) {
                            if (stopFlash[stop] > -1) {
                                drawFrame(stopXY[stop][0] - 3 + 56, stopXY[stop][1] - 3 + 51, 19, 19, stopFlash[stop], 7);
                                resultState = stopFlash[stop];
                                resultState = -1;
                                stopFlash[stop] = -1;
                            }
                        }
                        // Lower panel: a selected station shows its platform, plus the sliding
                        // train panel while a train arrives there; a selected train shows its
                        // seats over the scrolling strip, with the station panel beside them
                        // during a slide.
                        if (delivered + lost < riderTotal) {
                            if (selectedHolder < stationCount) {
                                drawStationPanel(selectedHolder, 24);
                                if (arrivals[selectedHolder][0] > -1) {
                                    drawTrainPanel(arrivals[selectedHolder][0], arrivals[selectedHolder][3] + 56);
                                }
                                int cursorX;
                                // Cursor x for each platform slot, 15 px apart, with slot 0
                                // furthest right.
                                if (selectedSlot == 0) {
                                    cursorX = 51;
                                } else if (selectedSlot == 1) {
                                    cursorX = 36;
                                } else if (selectedSlot == 2) {
                                    cursorX = 21;
                                } else {
                                    cursorX = 6;
                                }
                                // On blink frames the mode is raised by 2, so the cursor
                                // alternates between two frame variants for the rider's mode.
                                drawFrame(cursorX + 56, 194, 9, 9, isBlinkOn() ? stationRiders[selectedHolder][selectedSlot][2] + 2
                                        : stationRiders[selectedHolder][selectedSlot][2], 3);
                            } else {
                                int train = selectedHolder - stationCount;
                                drawImage(11, scrollOffset, 195);
                                drawImage(11, scrollOffset + 240, 195);
                                int station;
                                for (station = 0; station < stationCount && arrivals[station][0] != train; station++) {}
                                if (station < stationCount) {
                                    drawStationPanel(station, arrivals[station][1] + 56);
                                    drawTrainPanel(train, arrivals[station][2] + 56);
                                } else {
                                    drawTrainPanel(train, 56);
                                }
                            }
                        }
                        // Arrows are drawn only when the level has more than one rider, the same
                        // test that enables left and right taps.
                        if (riderTotal > 1) {
                            drawArrows();
                        }
                        // Top bar: delivered out of total, the clock and a next-line label.
                        setColor(102, 102, 136);
                        fillRect(0, 0, screenWidth, 38);
                        setColor(255, 255, 255);
                        drawString(new StringBuffer().append("\u603b\u6570").append(delivered).append("/").append(riderTotal).toString(),
                                0, 10);
                        if (selectedHolder < stationCount && delivered + lost < riderTotal) {
                            // Four stacked markers in the colour index of nextLine for the
                            // selected station.
                            drawFrame(233, 15, 5, 3, nextLine[selectedHolder], 9);
                            drawFrame(233, 17, 5, 3, nextLine[selectedHolder], 9);
                            drawFrame(233, 19, 5, 3, nextLine[selectedHolder], 9);
                            drawFrame(233, 21, 5, 3, nextLine[selectedHolder], 9);
                        }
                        drawString("\u4e0b\u4e00\u73ed ", 165, 10);
                        drawString(new StringBuffer().append("\u65f6\u95f4").append(clockText).toString(), 70, 10);
                        setColor(255, 255, 255);
                        break;
                    }
                case 900:
                    {
                        setColor(255, 170, 0);
                        // Result panel: time, delivered, lost and score. The last line uses the
                        // same test as the scoring in isRunning, applied to the current values.
                        if (showResult) {
                            drawTile(76, 30, 80, 30, 0, 5);
                            drawString("\u65f6\u95f4", 76, 74);
                            drawString(new StringBuffer().append(": ").append(clockText).toString(), 136, 74);
                            drawString("\u5230\u8fbe", 76, 98);
                            drawString(new StringBuffer().append(": ").append(String.valueOf(delivered)).toString(), 136, 98);
                            drawString("\u4e22\u5931", 76, 122);
                            drawString(new StringBuffer().append(": ").append(String.valueOf(lost)).toString(), 136, 122);
                            drawString("\u603b\u5206", 76, 146);
                            drawString(new StringBuffer().append(": ").append(String.valueOf(score)).toString(), 136, 146);
                            if (mapId != highestLevel && highestLevel != 97 || delivered != riderTotal) {
                                break;
                            }
                            drawString("\u5b8c\u6210", 80, 170);
                            break;
                        }
                        // Main menu, for menuCursor below 5. The entry at y 10 is drawn only while
                        // paused, and entry 0 is drawn with drawDimTile while paused.
                        if (menuCursor < 5) {
                            drawFrame(161, 178, 12, 27, 4, 0);
                            drawFrame(178, 178, 10, 27, 8, 1);
                            drawFrame(191, 178, 12, 27, 6, 0);
                            // menuBlink reaches 2 once every 20 steps of 300 ms, so the small
                            // frame shows for one step every 6 s.
                            if (menuBlink == 2) {
                                drawFrame(142, 157, 2, 2, 4, 2);
                            }
                            if (paused) {
                                drawTile(76, 10, 80, 30, menuCursor == -1 && isBlinkOn() ? 0 : 1, 6);
                            }
                            if (paused) {
                                drawDimTile(76, 45, 80, 30, menuCursor == 0 && isBlinkOn() ? 0 : 1, 0);
                            } else {
                                drawTile(76, 45, 80, 30, menuCursor == 0 && isBlinkOn() ? 0 : 1, 0);
                            }
                            drawTile(76, 80, 80, 30, menuCursor == 1 && isBlinkOn() ? 0 : 1, 1);
                            drawTile(76, 115, 80, 30, menuCursor == 2 && isBlinkOn() ? 0 : 1, 2);
                            drawTile(76, 150, 80, 30, menuCursor == 3 && isBlinkOn() ? 0 : 1, 5);
                            drawTile(76, 185, 80, 30, menuCursor == 4 && isBlinkOn() ? 0 : 1, 4);
                            break;
                        }
                        // menuCursor 5 and 6 skip to the difficulty screen at the end of this
                        // case; 7 shows the score and highestLevel + 2.
                        if (menuCursor != 5 && menuCursor != 6) {
                            if (menuCursor == 7) {
                                drawTile(76, 30, 80, 30, 0, 5);
                                drawString(new StringBuffer().append("\u603b\u5206: ").append(score).toString(), 83, 98);
                                drawString(new StringBuffer().append("\u96be\u5ea6: ").append(highestLevel + 2).toString(), 83, 146);
                                drawScreenExtras();
                                break;
                            }
                            // One nested test per help page pair: each page is drawn after the
                            // closing brace of its test, so 16/26 comes first below and 10/20
                            // last. menuCursor 100, tested innermost, is level select; any other
                            // value draws only the background.
                            if (menuCursor != 10 && menuCursor != 20) {
                                if (menuCursor != 11 && menuCursor != 21) {
                                    if (menuCursor != 12 && menuCursor != 22) {
                                        if (menuCursor != 13 && menuCursor != 23) {
                                            if (menuCursor != 14 && menuCursor != 24) {
                                                if (menuCursor != 15 && menuCursor != 25) {
                                                    if (menuCursor != 16 && menuCursor != 26) {
                                                        if (menuCursor == 100) {
                                                            // resetScene runs on every frame of level select, so
                                                            // the rider total shown follows the chosen level.
                                                            resetScene();
                                                            drawTile(76, 30, 80, 30, 0, 0);
                                                            drawString("\u96be\u5ea6 :", 79, 86);
                                                            int levelX = 98;
                                                            // Two-digit numbers move 3 px left to stay centred.
                                                            if (String.valueOf(level + 2).length() == 2) {
                                                                levelX = 95;
                                                            }
                                                            drawString(String.valueOf(level + 2), levelX + 56, 86);
                                                            drawString("\u4e58\u5ba2 :", 79, 110);
                                                            int countX = 98;
                                                            if (String.valueOf(riderTotal).length() == 2) {
                                                                countX = 95;
                                                            }
                                                            drawString(String.valueOf(riderTotal), countX + 56, 110);
                                                            drawString(new StringBuffer()
                                                                    .append("\u4f60\u7684\u6210\u7ee9 : ")
                                                                    .append(String.valueOf(score)).toString(), 56, 134);
                                                            setColor(0, 0, 0);
                                                            fillRect(103, 170, 33, 25);
                                                            // The preview tile cycles with level % 5 + 1; level
                                                            // -1 gives -1 + 1 = 0.
                                                            drawTile(104, 171, 32, 34, level % 5 + 1, 7);
                                                            // Blinking arrows on either side of the level number
                                                            // appear once any level above -1 is unlocked.
                                                            if (highestLevel > -1 && isBlinkOn()) {
                                                                setColor(255, 255, 255);
                                                                drawLine(166, 92, 166, 96);
                                                                drawLine(167, 93, 167, 95);
                                                                drawLine(168, 94, 168, 94);
                                                                drawLine(148, 92, 148, 96);
                                                                drawLine(147, 93, 147, 95);
                                                                drawLine(146, 94, 146, 94);
                                                            }
                                                            drawScreenExtras();
                                                        }
                                                        break;
                                                    }
                                                    // Help page for menuCursor 16 and 26; drawing it
                                                    // also clears storageFailed.
                                                    drawTile(76, 30, 80, 30, 0, 2);
                                                    drawString("\u5ba2\u670d\u7535\u8bdd:", centerX("\u5ba2\u670d\u7535\u8bdd:"), 74);
                                                    drawString("000-00000000", centerX("\u5ba2\u670d\u7535\u8bdd:"), 98);
                                                    drawString("\u5ba2\u670d\u90ae\u4ef6:", centerX("\u5ba2\u670d\u90ae\u4ef6:"), 122);
                                                    drawString("help@support.example", 25, 146);
                                                    drawHelpExtras();
                                                    drawScreenExtras();
                                                    storageFailed = false;
                                                    break;
                                                }
                                                // Help page for menuCursor 15 and 25; drawing it
                                                // also clears storageFailed.
                                                drawTile(76, 30, 80, 30, 0, 2);
                                                drawString("\u5c0f\u5fc3\uff0c\u5982\u679c\u8ddf",
                                                        centerX("\u5c0f\u5fc3\uff0c\u5982\u679c\u8ddf"), 74);
                                                drawString("\u8e2a\u4e22\u5931\uff0c\u4f60\u5c06",
                                                        centerX("\u8e2a\u4e22\u5931\uff0c\u4f60\u5c06"), 98);
                                                drawString("\u5931\u53bb\u8fd9\u540d\u4e58\u5ba2",
                                                        centerX("\u5931\u53bb\u8fd9\u540d\u4e58\u5ba2"), 122);
                                                drawHelpExtras();
                                                drawScreenExtras();
                                                storageFailed = false;
                                                break;
                                            }
                                            // Help page for menuCursor 14 and 24.
                                            drawTile(76, 30, 80, 30, 0, 2);
                                            drawString("\u5728\u5730\u94c1\u7ad9\u4f1a\u6709",
                                                    centerX("\u5728\u5730\u94c1\u7ad9\u4f1a\u6709"), 74);
                                            drawString("\u63d0\u793a\uff0c\u4e0b\u4e00\u73ed",
                                                    centerX("\u63d0\u793a\uff0c\u4e0b\u4e00\u73ed"), 98);
                                            drawString("\u662f\u54ea\u5217\u5730\u94c1\u3002",
                                                    centerX("\u662f\u54ea\u5217\u5730\u94c1\u3002"), 122);
                                            drawHelpExtras();
                                            drawScreenExtras();
                                            break;
                                        }
                                        // Help page for menuCursor 13 and 23.
                                        drawTile(76, 30, 80, 30, 0, 2);
                                        drawString("\u5f53\u591a\u4e8e\u4e00\u540d\u4e58",
                                                centerX("\u5f53\u591a\u4e8e\u4e00\u540d\u4e58"), 74);
                                        drawString("\u5ba2\u65f6\uff0c\u53ef\u4ee5\u70b9",
                                                centerX("\u5ba2\u65f6\uff0c\u53ef\u4ee5\u70b9"), 98);
                                        drawString("\u51fb\u5730\u56fe\u4e24\u8fb9\u7684",
                                                centerX("\u51fb\u5730\u56fe\u4e24\u8fb9\u7684"), 122);
                                        drawString("\u7bad\u5934\u9009\u62e9\u4e58\u5ba2",
                                                centerX("\u7bad\u5934\u9009\u62e9\u4e58\u5ba2"), 146);
                                        drawHelpExtras();
                                        drawScreenExtras();
                                        break;
                                    }
                                    // Help page for menuCursor 12 and 22, with sample frames for
                                    // both rider modes.
                                    drawTile(76, 30, 80, 30, 0, 2);
                                    drawFrame(62, 79, 9, 9, 1, 3);
                                    drawString("\u4e0a", 77, 74);
                                    drawString("\u8868\u793a\u4e0a\u8f66", centerX("\u8868\u793a\u4e0a\u8f66"), 98);
                                    drawString("\u6216\u7559\u5728\u8f66\u4e0a\u3002",
                                            centerX("\u6216\u7559\u5728\u8f66\u4e0a\u3002"), 122);
                                    drawFrame(62, 151, 9, 9, 0, 3);
                                    drawString("\u7b49", 77, 146);
                                    drawString("\u8868\u793a\u4e0b\u8f66\u3002", centerX("\u8868\u793a\u4e0b\u8f66\u3002"),
                                            170);
                                    drawHelpExtras();
                                    drawScreenExtras();
                                    break;
                                }
                                // Help page for menuCursor 11 and 21.
                                drawTile(76, 30, 80, 30, 0, 2);
                                drawString("\u4f60\u53ef\u4ee5\u901a\u8fc7\u70b9",
                                        centerX("\u4f60\u53ef\u4ee5\u901a\u8fc7\u70b9"), 74);
                                drawString("\u51fb\"\u5c0f\u4eba\"\u6539\u53d8",
                                        centerX("\u51fb\"\u5c0f\u4eba\"\u6539\u53d8"), 98);
                                drawString("\"\u7b49\"\u6216\"\u4e0a\"\u7684\u6a21\u5f0f\u3002",
                                        centerX("\"\u7b49\"\u6216\"\u4e0a\"\u7684\u6a21\u5f0f\u3002"), 122);
                                drawString("\u5728\"\u9009\u9879\"\u4e2d\u70b9",
                                        centerX("\u5728\"\u9009\u9879\"\u4e2d\u70b9"), 146);
                                drawString("\u786e\u5b9a\u6539\u53d8\u96be\u5ea6",
                                        centerX("\u9009\u62e9\u6539\u53d8\u96be\u5ea6"), 170);
                                drawHelpExtras();
                                drawScreenExtras();
                                break;
                            }
                            // Help page for menuCursor 10 and 20.
                            drawTile(76, 30, 80, 30, 0, 2);
                            drawString("\u6e38\u620f\u7684\u76ee\u6807\u662f",
                                    centerX("\u6e38\u620f\u7684\u76ee\u6807\u662f"), 74);
                            drawString("\u5229\u7528\u5730\u94c1\u4f7f\u4e58",
                                    centerX("\u5229\u7528\u5730\u94c1\u4f7f\u4e58"), 98);
                            drawString("\u5ba2\u5230\u8fbe\u76ee\u7684\u5730",
                                    centerX("\u5ba2\u5230\u8fbe\u76ee\u7684\u5730"), 122);
                            drawString("\u8fdb\u5165\u6e38\u620f\u540e\u6309",
                                    centerX("\u8fdb\u5165\u6e38\u620f\u540e\u6309"), 146);
                            drawString("\u4efb\u610f\u952e\u5f00\u59cb\u3002",
                                    centerX("\u4efb\u610f\u952e\u5f00\u59cb\u3002"), 170);
                            drawHelpExtras();
                            drawScreenExtras();
                            break;
                        }
                        // Difficulty screen for menuCursor 5 and 6: the current skillLevel is
                        // drawn in cyan (0, 220, 255) and the other option in orange.
                        drawTile(76, 30, 80, 30, 0, 1);
                        setColor(0, 220, 255);
                        drawString("\u96be\u5ea6", 86, 98);
                        if (MODE) {
                            setColor(0, 220, 255);
                        } else {
                            setColor(255, 170, 0);
                        }
                        if (!MODE) {
                            setColor(0, 220, 255);
                        } else {
                            setColor(255, 170, 0);
                        }
                        if (skillLevel == 0) {
                            setColor(0, 220, 255);
                            drawString("\u4e1a\u4f59\u7ea7", centerX("\u4e1a\u4f59\u7ea7"), 146);
                        } else {
                            setColor(255, 170, 0);
                            drawString("\u4e1a\u4f59\u7ea7", centerX("\u4e1a\u4f59\u7ea7"), 146);
                        }
                        if (skillLevel == 1) {
                            setColor(0, 220, 255);
                            drawString("\u4e13\u4e1a\u7ea7", centerX("\u4e1a\u4f59\u7ea7"), 171);
                            break;
                        }
                        setColor(255, 170, 0);
                        drawString("\u4e13\u4e1a\u7ea7", centerX("\u4e1a\u4f59\u7ea7"), 171);
                        break;
                    }
                default:
                    paintDefault();
                    break;
            }
        }
    }

    /**
     * Three seat dots 3 px apart, with seat 0 at x + 3 and seat 2 at x - 3; filled seats show the
     * rider's mode colour and empty ones the line colours. The counts stand in for seat checks,
     * which works because seats are packed from 0.
     */
    public final void drawTrainHorizontal(int x, int y, int train, int line) {
        if (riderCounts[train + stationCount] > 2) {
            drawRiderDot(x - 3, y, trainRiders[train][2][2]);
        } else {
            drawDot(x - 3, y, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        if (riderCounts[train + stationCount] > 1) {
            drawRiderDot(x, y, trainRiders[train][1][2]);
        } else {
            drawDot(x, y, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        if (riderCounts[train + stationCount] > 0) {
            drawRiderDot(x + 3, y, trainRiders[train][0][2]);
        } else {
            drawDot(x + 3, y, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
    }

    /**
     * Vertical version, with seat 0 at y - 3 and seat 2 at y + 3.
     */
    public final void drawTrainVertical(int x, int y, int train, int line) {
        if (riderCounts[train + stationCount] > 2) {
            drawRiderDot(x, y + 3, trainRiders[train][2][2]);
        } else {
            drawDot(x, y + 3, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        if (riderCounts[train + stationCount] > 1) {
            drawRiderDot(x, y, trainRiders[train][1][2]);
        } else {
            drawDot(x, y, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        if (riderCounts[train + stationCount] > 0) {
            drawRiderDot(x, y - 3, trainRiders[train][0][2]);
        } else {
            drawDot(x, y - 3, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
    }

    /**
     * Rising diagonal with seats 2 px apart on each axis and seat 0 up-right. Two extra pixels
     * fill the gaps between dots: each takes the mode colour of seat 0 or seat 1 when the seat
     * behind it is also filled, and the line's inner colour otherwise.
     */
    public final void drawTrainRising(int x, int y, int train, int line) {
        if (riderCounts[train + stationCount] > 2) {
            drawRiderDot(x - 2, y + 2, trainRiders[train][2][2]);
        } else {
            drawDot(x - 2, y + 2, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        if (riderCounts[train + stationCount] > 1) {
            drawRiderDot(x, y, trainRiders[train][1][2]);
        } else {
            drawDot(x, y, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        if (riderCounts[train + stationCount] > 0) {
            drawRiderDot(x + 2, y - 2, trainRiders[train][0][2]);
        } else {
            drawDot(x + 2, y - 2, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        if (riderCounts[train + stationCount] > 1) {
            if (trainRiders[train][0][2] == 1) {
                setColor(51, 253, 4);
            } else {
                setColor(254, 1, 1);
            }
        } else {
            setColor(lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        drawLine(x + 2, y + 1, x + 2, y + 1);
        if (riderCounts[train + stationCount] > 2) {
            if (trainRiders[train][1][2] == 1) {
                setColor(51, 253, 4);
            } else {
                setColor(254, 1, 1);
            }
        } else {
            setColor(lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        drawLine(x, y + 3, x, y + 3);
    }

    /**
     * Falling diagonal, built like drawTrainRising but with seat 0 down-right.
     */
    public final void drawTrainFalling(int x, int y, int train, int line) {
        if (riderCounts[train + stationCount] > 2) {
            drawRiderDot(x - 2, y - 2, trainRiders[train][2][2]);
        } else {
            drawDot(x - 2, y - 2, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        if (riderCounts[train + stationCount] > 1) {
            drawRiderDot(x, y, trainRiders[train][1][2]);
        } else {
            drawDot(x, y, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        if (riderCounts[train + stationCount] > 0) {
            drawRiderDot(x + 2, y + 2, trainRiders[train][0][2]);
        } else {
            drawDot(x + 2, y + 2, lineOuterColors[line][0], lineOuterColors[line][1], lineOuterColors[line][2], lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        if (riderCounts[train + stationCount] > 1) {
            if (trainRiders[train][0][2] == 1) {
                setColor(51, 253, 4);
            } else {
                setColor(254, 1, 1);
            }
        } else {
            setColor(lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        drawLine(x + 2, y + 2, x + 2, y + 2);
        if (riderCounts[train + stationCount] > 2) {
            if (trainRiders[train][1][2] == 1) {
                setColor(51, 253, 4);
            } else {
                setColor(254, 1, 1);
            }
        } else {
            setColor(lineInnerColors[line][0], lineInnerColors[line][1], lineInnerColors[line][2]);
        }
        drawLine(x, y, x, y);
    }

    /**
     * A black-rimmed dot with a green centre for ride mode (1) and a red centre for any other
     * mode.
     */
    public final void drawRiderDot(int x, int y, int mode) {
        if (mode == 1) {
            drawDot(x, y, 0, 0, 0, 51, 253, 4);
        } else {
            drawDot(x, y, 0, 0, 0, 254, 1, 1);
        }
    }

    /**
     * A 3x3 square in the outer colour with a single centre pixel in the inner colour.
     */
    public final void drawDot(int x, int y, int outerRed, int outerGreen, int outerBlue, int innerRed, int innerGreen, int innerBlue) {
        setColor(outerRed, outerGreen, outerBlue);
        fillRect(x, y, 3, 3);
        setColor(innerRed, innerGreen, innerBlue);
        fillRect(x + 1, y + 1, 1, 1);
    }

    /**
     * On blink frames the rider dot is redrawn with a white rim and the frame index moves up by 2.
     * The bubble sits 8 px above the dot, or 3 px below when the dot is near the top (y < 8), and
     * opens to the left for platforms and to the right for trains.
     */
    public final void drawSelectionBubble(int x, int y, int mode, boolean toLeft) {
        if (isBlinkOn()) {
            if (mode == 1) {
                drawDot(x, y, 255, 255, 255, 51, 253, 4);
            } else {
                drawDot(x, y, 255, 255, 255, 254, 1, 1);
            }
            mode += 2;
        }
        if (y < 8) {
            y += 3;
        } else {
            y -= 8;
        }
        drawFrame(toLeft ? x - 8 : x + 3, y, 9, 9, mode, 3);
    }

    /**
     * Loads resources and reads save record 1; a failure sets storageFailed and keeps the field
     * defaults. Level select then starts at the highest unlocked level, and the menu state is
     * entered.
     */
    public final void onInit() {
        loadResources("/", 16, 0, 0);
        try {
            loadRecord(1);
        } catch (Exception e) {
            storageFailed = true;
        }
        level = highestLevel;
        resetScene();
        setState(900);
    }

    /**
     * Sets the map from level and then the station, stop and train counts of that map. Map -1 has
     * 4 stations and no exits; the other maps have 5 or 6 stations and 1 to 3 exits.
     */
    public final void resetScene() {
        mapId = level % 5;
        if (level == 99) {
            mapId = 4;
        }
        if (mapId == -1) {
            stationCount = 4;
            stopCount = 4;
            line0Trains = 1;
            line1Trains = 0;
            line2Trains = 2;
        } else if (mapId == 3) {
            stationCount = 5;
            stopCount = 8;
            line0Trains = 2;
            line1Trains = 4;
            line2Trains = 2;
        } else if (mapId == 0) {
            stationCount = 5;
            stopCount = 6;
            line0Trains = 2;
            line1Trains = 1;
            line2Trains = 2;
        } else if (mapId == 1) {
            stationCount = 5;
            stopCount = 7;
            line0Trains = 2;
            line1Trains = 0;
            line2Trains = 4;
        } else if (mapId == 2) {
            stationCount = 6;
            stopCount = 8;
            line0Trains = 2;
            line1Trains = 2;
            line2Trains = 2;
        } else {
            stationCount = 5;
            stopCount = 8;
            line0Trains = 2;
            line1Trains = 3;
            line2Trains = 3;
        }
        // General formulas: level 20 gives spawnInterval 240, 4 initial riders, at most 6 waiting
        // and 10 riders in all. Levels -1 to 10 are overridden below in pairs.
        spawnInterval = 300 - 3 * level;
        initialRiders = 2 + level / 10;
        maxWaiting = 4 + level / 10;
        riderTotal = level / 2;
        // Pairs: -1/0 have one rider, 1/2 two, 3/4 and 5/6 three, 7/8 four, 9/10 five. Only the
        // first two pairs set spawnInterval to 0, which makes the timer try a spawn on every tick.
        if (level != -1 && level != 0) {
            if (level != 1 && level != 2) {
                if (level != 3 && level != 4) {
                    if (level != 5 && level != 6) {
                        if (level != 7 && level != 8) {
                            if (level == 9 || level == 10) {
                                initialRiders = 3;
                                maxWaiting = 3;
                                riderTotal = 5;
                            }
                        } else {
                            initialRiders = 2;
                            maxWaiting = 3;
                            riderTotal = 4;
                        }
                    } else {
                        initialRiders = 2;
                        maxWaiting = 3;
                        riderTotal = 3;
                    }
                } else {
                    initialRiders = 2;
                    maxWaiting = 2;
                    riderTotal = 3;
                }
            } else {
                spawnInterval = 0;
                initialRiders = 2;
                maxWaiting = 2;
                riderTotal = 2;
            }
        } else {
            spawnInterval = 0;
            initialRiders = 1;
            maxWaiting = 1;
            riderTotal = 1;
        }
    }

    /**
     * Touch input. During play, any tap while paused starts or resumes the clock. Otherwise a tap
     * at the left (x < 67) or right (x > 173) above y 140 moves the selection like the left and
     * right keys, and a tap at the bottom (y 179 to 239) toggles the selected rider's mode. In the
     * menu, taps pick a main menu row by y band or, on level select, change the level by screen
     * half.
     */
    public void onPointerPressed(int x, int y) {
        if (getState() == 100) {
            if (paused) {
                // startTime -1 marks a new game that has not started, and this first input starts
                // the clock.
                if (startTime == -1L) {
                    startTime = System.currentTimeMillis();
                } else {
                    // Resuming moves startTime forward by the paused time, so the clock leaves the
                    // pause out.
                    startTime += System.currentTimeMillis() - pauseStart;
                }
                pauseStart = -1L;
                paused = false;
            } else {
                if (riderTotal > 1) {
                    // Left tap: move to the next slot, which is drawn further left. Past the last
                    // rider, or past slot 3 on a platform or slot 2 on a train, the slot steps
                    // back and the selection moves to the nearest holder on the left.
                    if (x > 0 && x < 67 && y < 140) {
                        if (++selectedSlot + 1 > riderCounts[selectedHolder] || selectedHolder < stationCount && selectedSlot > 3
                                || selectedHolder > stationCount && selectedSlot > 2) {
                            selectedSlot--;
                            scrollOffset -= 32;
                            if (scrollOffset <= -240) {
                                scrollOffset = 0;
                            }
                            if (selectedHolder < stationCount) {
                                selectLeft(10, stopXY[selectedHolder][0], stopXY[selectedHolder][1]);
                            } else {
                                selectLeft(10, trains[selectedHolder - stationCount][0], trains[selectedHolder - stationCount][1]);
                            }
                        }
                    } else if (x > 173 && y < 140 && --selectedSlot < 0) {
                        selectedSlot = 0;
                        scrollOffset -= 32;
                        if (scrollOffset <= -240) {
                            scrollOffset = 0;
                        }
                        if (selectedHolder < stationCount) {
                            selectRight(10, stopXY[selectedHolder][0], stopXY[selectedHolder][1]);
                        } else {
                            selectRight(10, trains[selectedHolder - stationCount][0], trains[selectedHolder - stationCount][1]);
                        }
                    }
                }
                // Toggling the mode also restarts the rider's patience timer.
                if (y > 178 && y < 240) {
                    if (selectedHolder < stationCount) {
                        stationRiders[selectedHolder][selectedSlot][3] = 0;
                        if (stationRiders[selectedHolder][selectedSlot][2] == 0) {
                            stationRiders[selectedHolder][selectedSlot][2] = 1;
                        } else {
                            stationRiders[selectedHolder][selectedSlot][2] = 0;
                        }
                    } else {
                        trainRiders[selectedHolder - stationCount][selectedSlot][3] = 0;
                        if (trainRiders[selectedHolder - stationCount][selectedSlot][2] == 0) {
                            trainRiders[selectedHolder - stationCount][selectedSlot][2] = 1;
                        } else {
                            trainRiders[selectedHolder - stationCount][selectedSlot][2] = 0;
                        }
                    }
                }
            }
        } else if (getState() == 900) {
            // Rows are 35 px bands that match the tile positions in render; the top band means -1
            // only while paused. A tap exactly on a band edge, such as y 80, leaves menuCursor as
            // it was.
            if (menuCursor < 5) {
                if (paused) {
                    if (y < 45) {
                        menuCursor = -1;
                    } else if (y > 45 && y < 80) {
                        menuCursor = 0;
                    } else if (y > 80 && y < 115) {
                        menuCursor = 1;
                    } else if (y > 115 && y < 150) {
                        menuCursor = 2;
                    } else if (y > 150 && y < 185) {
                        menuCursor = 3;
                    } else if (y > 185 && y < 240) {
                        menuCursor = 4;
                    }
                } else if (y < 80) {
                    menuCursor = 0;
                } else if (y > 80 && y < 115) {
                    menuCursor = 1;
                } else if (y > 115 && y < 150) {
                    menuCursor = 2;
                } else if (y > 150 && y < 185) {
                    menuCursor = 3;
                } else if (y > 185 && y < 240) {
                    menuCursor = 4;
                }
            } else if (menuCursor == 100) {
                // The right half moves the level up and the left half down, wrapping between -1
                // and highestLevel.
                if (x > 120 && y < 240) {
                    if (++level > highestLevel) {
                        level = -1;
                    }
                    resetScene();
                } else if (x > 0 && x < 120 && y < 240) {
                    if (--level < -1) {
                        level = highestLevel;
                    }
                    resetScene();
                }
            }
        }
    }

    /**
     * Key input. KEY_COMMAND goes to commandAction as the select command. During play, any key
     * while paused starts or resumes; otherwise arrows move the selection, fire toggles the
     * selected rider's mode and KEY_SAVE saves. In the menu, keys move menuCursor between entries
     * and screens, change the level, start a game, run a key sequence and toggle MODE or
     * skillLevel.
     */
    public final void onKey(int event, int key) {
        if (key == GameCanvas.KEY_COMMAND) {
            commandAction(super.selectCommand, currentDisplayable);
        } else if (event == GameCanvas.KEY_EVENT_PRESSED) {
            if (getState() == 100) {
                if (paused) {
                    if (startTime == -1L) {
                        startTime = System.currentTimeMillis();
                    } else {
                        startTime += System.currentTimeMillis() - pauseStart;
                    }
                    pauseStart = -1L;
                    paused = false;
                } else if (key == GameCanvas.KEY_UP) {
                    // Up and down search from the selected holder's y only.
                    if (selectedHolder < stationCount) {
                        selectUp(0, stopXY[selectedHolder][1]);
                    } else {
                        selectUp(0, trains[selectedHolder - stationCount][1]);
                    }
                } else if (key == GameCanvas.KEY_DOWN) {
                    if (selectedHolder < stationCount) {
                        selectDown(0, stopXY[selectedHolder][1]);
                    } else {
                        selectDown(0, trains[selectedHolder - stationCount][1]);
                    }
                } else if (key == GameCanvas.KEY_LEFT) {
                    // Same slot stepping and left jump as the left tap.
                    if (++selectedSlot + 1 > riderCounts[selectedHolder] || selectedHolder < stationCount && selectedSlot > 3
                            || selectedHolder > stationCount && selectedSlot > 2) {
                        selectedSlot--;
                        scrollOffset -= 32;
                        if (scrollOffset <= -240) {
                            scrollOffset = 0;
                        }
                        if (selectedHolder < stationCount) {
                            selectLeft(10, stopXY[selectedHolder][0], stopXY[selectedHolder][1]);
                        } else {
                            selectLeft(10, trains[selectedHolder - stationCount][0], trains[selectedHolder - stationCount][1]);
                        }
                    }
                } else if (key == GameCanvas.KEY_RIGHT) {
                    if (--selectedSlot < 0) {
                        selectedSlot = 0;
                        scrollOffset -= 32;
                        if (scrollOffset <= -240) {
                            scrollOffset = 0;
                        }
                        if (selectedHolder < stationCount) {
                            selectRight(10, stopXY[selectedHolder][0], stopXY[selectedHolder][1]);
                        } else {
                            selectRight(10, trains[selectedHolder - stationCount][0], trains[selectedHolder - stationCount][1]);
                        }
                    }
                } else if (key == GameCanvas.KEY_FIRE) {
                    if (selectedHolder < stationCount) {
                        stationRiders[selectedHolder][selectedSlot][3] = 0;
                        if (stationRiders[selectedHolder][selectedSlot][2] == 0) {
                            stationRiders[selectedHolder][selectedSlot][2] = 1;
                        } else {
                            stationRiders[selectedHolder][selectedSlot][2] = 0;
                        }
                    } else {
                        trainRiders[selectedHolder - stationCount][selectedSlot][3] = 0;
                        if (trainRiders[selectedHolder - stationCount][selectedSlot][2] == 0) {
                            trainRiders[selectedHolder - stationCount][selectedSlot][2] = 1;
                        } else {
                            trainRiders[selectedHolder - stationCount][selectedSlot][2] = 0;
                        }
                    }
                } else if (key == GameCanvas.KEY_SAVE) {
                    saveState();
                }
            } else if (getState() == 900) {
                eyeX = 0;
                // KEY_TOGGLE, or left or right on menuCursor 5, flips MODE and saves; every other
                // key goes through the branches below.
                if (key != GameCanvas.KEY_TOGGLE && (menuCursor != 5 || key != GameCanvas.KEY_RIGHT && key != GameCanvas.KEY_LEFT)) {
                    if (menuCursor < 5) {
                        if (key == GameCanvas.KEY_UP) {
                            // Up wraps from the top entry to 4: from 0 to -1 while paused and
                            // straight to 4 otherwise. From -1 the decrement gives -2, which also
                            // wraps to 4.
                            if (--menuCursor == -1) {
                                menuCursor = paused ? -1 : 4;
                            } else if (menuCursor == -2) {
                                menuCursor = 4;
                            }
                        } else if (key == GameCanvas.KEY_DOWN) {
                            // Down wraps from 4 to -1 while paused and to 0 otherwise.
                            if (menuCursor == 4) {
                                if (paused) {
                                    menuCursor = -1;
                                } else {
                                    menuCursor = 0;
                                }
                            } else {
                                menuCursor++;
                            }
                        } else if (key != GameCanvas.KEY_BACK) {
                            if (menuCursor == -1) {
                                paused = false;
                                menuCursor = 100;
                            } else if (menuCursor == 0) {
                                if (paused) {
                                    setState(100);
                                } else {
                                    menuCursor = 100;
                                }
                            } else if (menuCursor == 1) {
                                menuCursor = 6;
                            } else if (menuCursor == 2) {
                                menuCursor = 10;
                            } else if (menuCursor == 3) {
                                menuCursor = 7;
                            } else {
                                quit();
                            }
                        }
                    } else if (menuCursor == 100) {
                        if (key == GameCanvas.KEY_BACK) {
                            menuCursor = 0;
                        } else if (key == GameCanvas.KEY_RIGHT) {
                            if (++level > highestLevel) {
                                level = -1;
                            }
                            resetScene();
                        } else if (key == GameCanvas.KEY_LEFT) {
                            if (--level < -1) {
                                level = highestLevel;
                            }
                            resetScene();
                        } else if (key == GameCanvas.KEY_START) {
                            clockText = "00:00";
                            resetScene();
                            setState(100);
                        } else if (key == GameCanvas.KEY_FIRE) {
                            // FIRE followed by 1, 2, 3, 9, 3, 2, 7, 8 flips highestLevel between
                            // 97 and -1, resets the score, rebuilds the scene and saves. Each key
                            // moves cheatStep up only at its place in the sequence, and a wrong
                            // key sets it to 0. NUM2 and NUM3 each appear twice, so they accept
                            // two step values.
                            cheatStep = 1;
                        } else if (key == GameCanvas.KEY_NUM1) {
                            if (cheatStep == 1) {
                                cheatStep++;
                            } else {
                                cheatStep = 0;
                            }
                        } else if (key == GameCanvas.KEY_NUM2) {
                            if (cheatStep != 2 && cheatStep != 6) {
                                cheatStep = 0;
                            } else {
                                cheatStep++;
                            }
                        } else if (key == GameCanvas.KEY_NUM3) {
                            if (cheatStep != 3 && cheatStep != 5) {
                                cheatStep = 0;
                            } else {
                                cheatStep++;
                            }
                        } else if (key == GameCanvas.KEY_NUM9) {
                            if (cheatStep == 4) {
                                cheatStep++;
                            } else {
                                cheatStep = 0;
                            }
                        } else if (key == GameCanvas.KEY_NUM7) {
                            if (cheatStep == 7) {
                                cheatStep++;
                            } else {
                                cheatStep = 0;
                            }
                        } else if (key == GameCanvas.KEY_NUM8) {
                            if (cheatStep == 8) {
                                if (highestLevel == 97) {
                                    highestLevel = -1;
                                } else {
                                    highestLevel = 97;
                                }
                                level = highestLevel;
                                score = 0;
                                resetScene();
                                saveState();
                            } else {
                                cheatStep = 0;
                            }
                        }
                    } else if (menuCursor != 5 && menuCursor != 6) {
                        // The score screen closes with back. Help pages step forward with right
                        // and return to the main menu with left; right from 16 wraps to 10, and
                        // from 26 leads to level select.
                        if (menuCursor == 7) {
                            if (key == GameCanvas.KEY_BACK) {
                                menuCursor = 0;
                            }
                        } else if (key == GameCanvas.KEY_LEFT) {
                            menuCursor = 0;
                        } else if (key == GameCanvas.KEY_RIGHT) {
                            if (++menuCursor == 27) {
                                menuCursor = 100;
                            } else if (menuCursor == 17) {
                                menuCursor = 10;
                            }
                        }
                    } else {
                        // Difficulty screen: up or down flips skillLevel and saves, and back
                        // returns to the main menu.
                        if (menuCursor == 5) {
                            menuCursor = 6;
                        } else {
                            menuCursor = 6;
                        }
                        if (menuCursor == 6 && (key == GameCanvas.KEY_DOWN || key == GameCanvas.KEY_UP)) {
                            menuCursor = 6;
                            if (skillLevel == 0) {
                                skillLevel = 1;
                            } else {
                                skillLevel = 0;
                            }
                            saveState();
                        } else if (key == GameCanvas.KEY_BACK) {
                            menuCursor = 0;
                        }
                    }
                } else {
                    MODE = !MODE;
                    saveState();
                }
            }
        }
    }

    /**
     * Moves the selection to the nearest holder with riders to the right of (x, y). From a station
     * whose arriving train has riders, it first moves onto that train. Otherwise it scans holders
     * within range px vertically for the smallest positive x gap, resetting the loop index after
     * each better pick. With no match it retries with range 128, then from (0, 0) with range 129,
     * so the search wraps to the leftmost holders. The new holder's last slot, drawn leftmost, is
     * selected.
     */
    public static final void selectRight(int range, int x, int y) {
        int target = SubGame.selectedHolder;
        if (target < stationCount && arrivals[target][0] > -1 && riderCounts[arrivals[target][0] + stationCount] > 0) {
            SubGame.selectedHolder = arrivals[target][0] + stationCount;
            selectedSlot = riderCounts[SubGame.selectedHolder] - 1;
            return;
        }
        // Starting best at 128 - x only accepts holders whose x is below 128.
        int best = 128 - x;
        for (int holder = 0; holder < holderCount; holder++) {
            if (holder < stationCount) {
                if (riderCounts[holder] > 0 && target != holder && Math.abs(y - stopXY[holder][1]) < range && x < stopXY[holder][0]
                        && stopXY[holder][0] - x < best) {
                    target = holder;
                    holder = 0;
                    best = stopXY[target][0] - x;
                }
            } else if (riderCounts[holder] > 0 && target != holder && Math.abs(y - trains[holder - stationCount][1]) < range
                    && x < trains[holder - stationCount][0] && trains[holder - stationCount][0] - x < best) {
                target = holder;
                holder = 0;
                best = trains[target - stationCount][0] - x;
            }
        }
        if (target != SubGame.selectedHolder) {
            SubGame.selectedHolder = target;
            selectedSlot = riderCounts[SubGame.selectedHolder] - 1;
        } else if (range == 10) {
            selectRight(128, x, y);
        } else if (range == 128) {
            selectRight(129, 0, 0);
        }
    }

    /**
     * Keeps a valid selection after the selected rider leaves: slot 0 of the lowest-numbered
     * holder with riders, stations before trains. With no riders anywhere it spawns one and
     * selects its station, whose slot 0 then holds the new rider.
     */
    public final void selectFirstWithRiders() {
        selectedSlot = 0;
        scrollOffset -= 32;
        if (scrollOffset <= -240) {
            scrollOffset = 0;
        }
        for (int holder = 0; holder < holderCount; holder++) {
            if (riderCounts[holder] > 0) {
                selectedHolder = holder;
                return;
            }
        }
        selectedHolder = spawnRider();
    }

    /**
     * Mirror of selectRight going left, with slot 0, drawn rightmost, selected on arrival. From a
     * train in an arrival slide it first moves to that station's slot 0 when the platform has
     * riders; with an empty platform it falls through to the normal search.
     */
    public final void selectLeft(int range, int x, int y) {
        int target = SubGame.selectedHolder;
        if (target >= stationCount) {
            int train = target - stationCount;
            for (int station = 0; station < stationCount; station++) {
                if (arrivals[station][0] == train) {
                    if (riderCounts[station] > 0) {
                        SubGame.selectedHolder = station;
                        selectedSlot = 0;
                        return;
                    }
                    break;
                }
            }
        }
        // Starting best at x accepts any holder to the left of x; the last fallback starts from x
        // = 128 so the search wraps to the rightmost holders.
        int best = x;
        for (int holder = 0; holder < holderCount; holder++) {
            if (holder < stationCount) {
                if (riderCounts[holder] > 0 && target != holder && Math.abs(y - stopXY[holder][1]) < range && x > stopXY[holder][0]
                        && x - stopXY[holder][0] < best) {
                    target = holder;
                    holder = 0;
                    best = x - stopXY[target][0];
                }
            } else if (riderCounts[holder] > 0 && target != holder && Math.abs(y - trains[holder - stationCount][1]) < range
                    && x > trains[holder - stationCount][0] && x - trains[holder - stationCount][0] < best) {
                target = holder;
                holder = 0;
                best = x - trains[target - stationCount][0];
            }
        }
        if (target != SubGame.selectedHolder) {
            SubGame.selectedHolder = target;
            selectedSlot = 0;
        } else if (range == 10) {
            selectLeft(128, x, y);
        } else if (range == 128) {
            selectLeft(129, 128, 0);
        }
    }

    /**
     * Selects the nearest holder with riders above y, ignoring x. If none is found, a second pass
     * from y 128 wraps to the lowest holders. Each call also moves scrollOffset by 32.
     */
    public static final void selectUp(int pass, int y) {
        int target = SubGame.selectedHolder;
        int best = y;
        scrollOffset -= 32;
        if (scrollOffset <= -240) {
            scrollOffset = 0;
        }
        for (int holder = 0; holder < holderCount; holder++) {
            if (holder < stationCount) {
                if (riderCounts[holder] > 0 && target != holder && y > stopXY[holder][1] && y - stopXY[holder][1] < best) {
                    target = holder;
                    holder = 0;
                    best = y - stopXY[target][1];
                }
            } else if (riderCounts[holder] > 0 && target != holder && y > trains[holder - stationCount][1]
                    && y - trains[holder - stationCount][1] < best) {
                target = holder;
                holder = 0;
                best = y - trains[target - stationCount][1];
            }
        }
        if (target != SubGame.selectedHolder) {
            SubGame.selectedHolder = target;
            selectedSlot = 0;
        } else if (pass == 0) {
            selectUp(1, 128);
        }
    }

    /**
     * Mirror of selectUp going down; the second pass starts from y 0, so it wraps to the highest
     * holders.
     */
    public static final void selectDown(int pass, int y) {
        int target = SubGame.selectedHolder;
        scrollOffset -= 32;
        if (scrollOffset <= -240) {
            scrollOffset = 0;
        }
        int best = 128 - y;
        for (int holder = 0; holder < holderCount; holder++) {
            if (holder < stationCount) {
                if (riderCounts[holder] > 0 && target != holder && y < stopXY[holder][1] && stopXY[holder][1] - y < best) {
                    target = holder;
                    holder = 0;
                    best = stopXY[target][1] - y;
                }
            } else if (riderCounts[holder] > 0 && target != holder && y < trains[holder - stationCount][1]
                    && trains[holder - stationCount][1] - y < best) {
                target = holder;
                holder = 0;
                best = trains[target - stationCount][1] - y;
            }
        }
        if (target != SubGame.selectedHolder) {
            SubGame.selectedHolder = target;
            selectedSlot = 0;
        } else if (pass == 0) {
            selectDown(1, 0);
        }
    }

    /**
     * Draws the patience bar as stacked copies of image 12: steps 0 to 6 draw one piece that rises
     * 1 px per step, and each higher step draws one piece and recurses with step - 7. Step 15
     * draws pieces at (x + 5, 187), (x + 6, 194) and (x + 1, 201). Steps above 20 use the last
     * branch, which ends up drawing four pieces.
     */
    public final void drawWaitBar(int x, int step) {
        if (step == 0) {
            drawImage(12, x, 202);
        } else if (step == 1) {
            drawImage(12, x + 1, 201);
        } else if (step == 2) {
            drawImage(12, x + 2, 200);
        } else if (step == 3) {
            drawImage(12, x + 3, 199);
        } else if (step == 4) {
            drawImage(12, x + 4, 198);
        } else if (step == 5) {
            drawImage(12, x + 5, 197);
        } else if (step == 6) {
            drawImage(12, x + 5, 196);
        } else if (step == 7) {
            drawImage(12, x + 6, 195);
            drawWaitBar(x, 0);
        } else if (step == 8) {
            drawImage(12, x + 6, 194);
            drawWaitBar(x, 1);
        } else if (step == 9) {
            drawImage(12, x + 6, 193);
            drawWaitBar(x, 2);
        } else if (step == 10) {
            drawImage(12, x + 7, 192);
            drawWaitBar(x, 3);
        } else if (step == 11) {
            drawImage(12, x + 7, 191);
            drawWaitBar(x, 4);
        } else if (step == 12) {
            drawImage(12, x + 7, 190);
            drawWaitBar(x, 5);
        } else if (step == 13) {
            drawImage(12, x + 6, 189);
            drawWaitBar(x, 6);
        } else if (step == 14) {
            drawImage(12, x + 6, 188);
            drawWaitBar(x, 7);
        } else if (step == 15) {
            drawImage(12, x + 5, 187);
            drawWaitBar(x, 8);
        } else if (step == 16) {
            drawImage(12, x + 5, 186);
            drawWaitBar(x, 9);
        } else if (step == 17) {
            drawImage(12, x + 4, 185);
            drawWaitBar(x, 10);
        } else if (step == 18) {
            drawImage(12, x + 4, 184);
            drawWaitBar(x, 11);
        } else if (step == 19) {
            drawImage(12, x + 3, 183);
            drawWaitBar(x, 12);
        } else if (step == 20) {
            drawImage(12, x + 2, 182);
            drawWaitBar(x, 13);
        } else {
            drawImage(12, x + 1, 182);
            drawWaitBar(x, 14);
        }
    }

    /**
     * Draws a train's seat panel at offset x: a frame in the line's colour, the cursor if this
     * train is selected, and up to three rider figures. A look above 4 uses the larger frame set,
     * and the figure index is (look % 5) * 2, plus 1 when impatient (timer above 45), which also
     * draws the wait bar. Look 7 gives big 1 and index 4, or 5 when impatient.
     */
    public final void drawTrainPanel(int train, int x) {
        int line;
        if (train < line0Trains) {
            line = 0;
        } else if (train < line2Start) {
            line = 1;
        } else {
            line = 2;
        }
        drawFrame(x + 11, 205, 68, 33, line, 8);
        if (selectedHolder == train + stationCount) {
            int cursorX;
            // Cursor x per seat, 18 px apart, with seat 0 furthest right.
            if (selectedSlot == 0) {
                cursorX = 59;
            } else if (selectedSlot == 1) {
                cursorX = 41;
            } else {
                cursorX = 23;
            }
            drawFrame(cursorX + x, 194, 9, 9, isBlinkOn() ? trainRiders[selectedHolder - stationCount][selectedSlot][2] + 2
                    : trainRiders[selectedHolder - stationCount][selectedSlot][2], 3);
        }
        if (trainRiders[train][0][0] > -1) {
            int big;
            if (trainRiders[train][0][0] > 4) {
                big = 1;
            } else {
                big = 0;
            }
            int impatient;
            if (trainRiders[train][0][3] > 45) {
                drawWaitBar(x + 61, trainRiders[train][0][3] - 45);
                impatient = 1;
            } else {
                impatient = 0;
            }
            drawFrame(x + 58, 208, 12 + big, 27 + big, (trainRiders[train][0][0] % 5 << 1) + impatient, 0 + big);
            // Each seat blinks at its own riderBlink value (4, 10, 6), and impatient riders never
            // blink.
            if (impatient == 0 && riderBlink == 4) {
                drawFrame(x + 64 + big, 212, 2, 2, trainRiders[train][0][0], 2);
            }
        }
        if (trainRiders[train][1][0] > -1) {
            int big;
            if (trainRiders[train][1][0] > 4) {
                big = 1;
            } else {
                big = 0;
            }
            int impatient;
            if (trainRiders[train][1][3] > 45) {
                drawWaitBar(x + 43, trainRiders[train][1][3] - 45);
                impatient = 1;
            } else {
                impatient = 0;
            }
            drawFrame(x + 40, 208, 12 + big, 27 + big, (trainRiders[train][1][0] % 5 << 1) + impatient, 0 + big);
            if (impatient == 0 && riderBlink == 10) {
                drawFrame(x + 46 + big, 212, 2, 2, trainRiders[train][1][0], 2);
            }
        }
        if (trainRiders[train][2][0] > -1) {
            int big;
            if (trainRiders[train][2][0] > 4) {
                big = 1;
            } else {
                big = 0;
            }
            int impatient;
            if (trainRiders[train][2][3] > 45) {
                drawWaitBar(x + 25, trainRiders[train][2][3] - 45);
                impatient = 1;
            } else {
                impatient = 0;
            }
            drawFrame(x + 22, 208, 12 + big, 27 + big, (trainRiders[train][2][0] % 5 << 1) + impatient, 0 + big);
            if (impatient == 0 && riderBlink == 6) {
                drawFrame(x + 28 + big, 212, 2, 2, trainRiders[train][2][0], 2);
            }
        }
    }

    /**
     * Platform panel for a station at offset x: a background image, a tile chosen by the station
     * index, the next-line markers and up to four rider figures built as in drawTrainPanel, 15 px
     * apart with slot 0 at x + 83. Blink values are 2, 8, 18 and 14 for slots 0 to 3.
     */
    public final void drawStationPanel(int station, int x) {
        drawImage(10, x - 24 - 9, 196);
        drawTile(x + 96, 187, 45, 14, station, 1);
        drawFrame(x + 110, 203, 5, 3, nextLine[station], 9);
        drawFrame(x + 115, 203, 5, 3, nextLine[station], 9);
        drawFrame(x + 120, 203, 5, 3, nextLine[station], 9);
        if (stationRiders[station][0][0] > -1) {
            int big;
            if (stationRiders[station][0][0] > 4) {
                big = 1;
            } else {
                big = 0;
            }
            int impatient;
            if (stationRiders[station][0][3] > 45) {
                drawWaitBar(x + 86, stationRiders[station][0][3] - 45);
                impatient = 1;
            } else {
                impatient = 0;
            }
            drawFrame(x + 83, 98 - big + 110, 12 + big, 27 + big, (stationRiders[station][0][0] % 5 << 1) + impatient, 0 + big);
            if (impatient == 0 && riderBlink == 2) {
                drawFrame(x + 89 + big, 211, 2, 2, stationRiders[station][0][0], 2);
            }
        }
        if (stationRiders[station][1][0] > -1) {
            int big;
            if (stationRiders[station][1][0] > 4) {
                big = 1;
            } else {
                big = 0;
            }
            int impatient;
            if (stationRiders[station][1][3] > 45) {
                drawWaitBar(x + 71, stationRiders[station][1][3] - 45);
                impatient = 1;
            } else {
                impatient = 0;
            }
            drawFrame(x + 68, 98 - big + 110, 12 + big, 27 + big, (stationRiders[station][1][0] % 5 << 1) + impatient, 0 + big);
            if (impatient == 0 && riderBlink == 8) {
                drawFrame(x + 74 + big, 211, 2, 2, stationRiders[station][1][0], 2);
            }
        }
        if (stationRiders[station][2][0] > -1) {
            int big;
            if (stationRiders[station][2][0] > 4) {
                big = 1;
            } else {
                big = 0;
            }
            int impatient;
            if (stationRiders[station][2][3] > 45) {
                drawWaitBar(x + 56, stationRiders[station][2][3] - 45);
                impatient = 1;
            } else {
                impatient = 0;
            }
            drawFrame(x + 53, 98 - big + 110, 12 + big, 27 + big, (stationRiders[station][2][0] % 5 << 1) + impatient, 0 + big);
            if (impatient == 0 && riderBlink == 18) {
                drawFrame(x + 59 + big, 211, 2, 2, stationRiders[station][2][0], 2);
            }
        }
        if (stationRiders[station][3][0] > -1) {
            int big;
            if (stationRiders[station][3][0] > 4) {
                big = 1;
            } else {
                big = 0;
            }
            int impatient;
            if (stationRiders[station][3][3] > 45) {
                drawWaitBar(x + 41, stationRiders[station][3][3] - 45);
                impatient = 1;
            } else {
                impatient = 0;
            }
            drawFrame(x + 38, 98 - big + 110, 12 + big, 27 + big, (stationRiders[station][3][0] % 5 << 1) + impatient, 0 + big);
            if (impatient == 0 && riderBlink == 14) {
                drawFrame(x + 44 + big, 211, 2, 2, stationRiders[station][3][0], 2);
            }
        }
    }

    // Picks the line whose nearest train reaches this station first
    public static final void pickNextLine(int station) {
        int stopIndex = station << 1;
        // Every line starts at 1000, so a line with no train coming to this station loses to any
        // line with a lower cost; ties go to the lowest line number.
        int[] best = {1000, 1000, 1000};
        int[] lengths = {lineLength(0), lineLength(1), lineLength(2)};
        int[] cost = new int[3];
        for (int train = 0; train < trainCount; train++) {
            int line;
            if (train < line0Trains) {
                line = 0;
            } else if (train < line2Start) {
                line = 1;
            } else {
                line = 2;
            }
            // Only lines that pass this station on its first row are counted.
            if (stopTrackPos[stopIndex][line] >= 0) {
                // The cost is the number of steps to the station, plus 10 per stop row in between,
                // plus the remaining halt countdown when the train sits at a stop. The three cases
                // are: the station's first row ahead, its second row ahead, or a wrap past the
                // loop end. A train at 20, with the station at 60 and one stop at 40, costs 40 +
                // 10 = 50.
                if (trains[train][4] < stopTrackPos[stopIndex][line]) {
                    cost[line] = stopTrackPos[stopIndex][line] - trains[train][4];
                    for (int stop = 0; stop < stopCount << 1; stop++) {
                        if (stopTrackPos[stop][line] > trains[train][4] && stopTrackPos[stop][line] < stopTrackPos[stopIndex][line]) {
                            cost[line] += 10;
                        } else if (stopTrackPos[stop][line] == trains[train][4]) {
                            cost[line] += trains[train][3];
                        }
                    }
                    best[line] = Math.min(best[line], cost[line]);
                } else if (trains[train][4] < stopTrackPos[stopIndex + 1][line]) {
                    cost[line] = stopTrackPos[stopIndex + 1][line] - trains[train][4];
                    for (int stop = 0; stop < stopCount << 1; stop++) {
                        if (stopTrackPos[stop][line] > trains[train][4] && stopTrackPos[stop][line] < stopTrackPos[stopIndex + 1][line]) {
                            cost[line] += 10;
                        } else if (stopTrackPos[stop][line] == trains[train][4]) {
                            cost[line] += trains[train][3];
                        }
                    }
                    best[line] = Math.min(best[line], cost[line]);
                } else {
                    // Wrap case: on a 238-step loop with the station at 45 and the train at 200,
                    // the distance is 238 + 45 - 200 = 83, plus 10 for each stop row at or after
                    // 200 or at or before 45.
                    cost[line] = lengths[line] + stopTrackPos[stopIndex][line] - trains[train][4];
                    for (int stop = 0; stop < stopCount << 1; stop++) {
                        if (stopTrackPos[stop][line] >= 0
                                && (stopTrackPos[stop][line] >= trains[train][4] || stopTrackPos[stop][line] <= stopTrackPos[stopIndex][line])) {
                            if (stopTrackPos[stop][line] == trains[train][4]) {
                                cost[line] += trains[train][3];
                            } else {
                                cost[line] += 10;
                            }
                        }
                    }
                    best[line] = Math.min(best[line], cost[line]);
                }
            }
        }
        if (best[0] <= best[1] && best[0] <= best[2]) {
            nextLine[station] = 0;
        } else if (best[1] <= best[0] && best[1] <= best[2]) {
            nextLine[station] = 1;
        } else {
            nextLine[station] = 2;
        }
    }

    /**
     * Runs on each state switch. Entering play (100) builds a new game only when not paused, and a
     * resume keeps everything as it was. The build sets paused so the clock waits for the first
     * input, allocates the per-game arrays from the counts resetScene set, clears every slot,
     * places the first riders, lays out the map and resets the arrivals. Entering the menu (900)
     * resets menuCursor and eyeX and loads menu resources.
     */
    public final void onStateChange(int state) {
        switch (state) {
            case 100:
                resultState = -1;
                if (!paused) {
                    paused = true;
                    startTime = -1L;
                    // Derived counts are set here, after resetScene, so train numbering and holder
                    // numbering match the current map.
                    line2Start = line0Trains + line1Trains;
                    trainCount = line0Trains + line1Trains + line2Trains;
                    holderCount = stationCount + trainCount;
                    trains = new int[trainCount][5];
                    stopTrackPos = new int[stopCount << 1][3];
                    stopXY = new int[stopCount][2];
                    stopFlash = new int[stopCount];
                    arrivals = new int[stationCount][5];
                    nextLine = new int[stationCount];
                    stationRiders = new int[stationCount][4][4];
                    trainRiders = new int[trainCount][3][4];
                    SubGame.riderCounts = new int[holderCount];
                    // Map -1 has as many stops as stations, so it has no exits and exitColors is
                    // not allocated; its layout never uses it.
                    if (stopCount - stationCount > 0) {
                        exitColors = new int[stopCount - stationCount];
                    }
                    for (int index = 0; index < stopCount << 1; index++) {
                        for (int line = 0; line < 3; line++) {
                            stopTrackPos[index][line] = -1;
                        }
                    }
                    // Counts are zeroed before and after the clear calls, since
                    // clearStationRider and clearTrainRider each lower a count.
                    for (int holder = 0; holder < holderCount; holder++) {
                        SubGame.riderCounts[holder] = 0;
                    }
                    for (int station = 0; station < stationCount; station++) {
                        for (int slot = 0; slot < 4; slot++) {
                            clearStationRider(station, slot);
                        }
                    }
                    for (int train = 0; train < trainCount; train++) {
                        for (int seat = 0; seat < 3; seat++) {
                            clearTrainRider(train, seat);
                        }
                    }
                    for (int holder = 0; holder < holderCount; holder++) {
                        SubGame.riderCounts[holder] = 0;
                    }
                    delivered = 0;
                    lost = 0;
                    spawned = 0;
                    spawnTimer = spawnInterval;
                    // Map -1 starts with one fixed rider at station 3 bound for stop 1, and
                    // selects it. Other maps spawn initialRiders riders and select the station of
                    // the last one.
                    if (mapId == -1) {
                        spawned++;
                        SubGame.riderCounts[3]++;
                        stationRiders[3][0][0] = random(10);
                        stationRiders[3][0][1] = 1;
                        selectedHolder = 3;
                    } else {
                        for (int count = 1; count < initialRiders; count++) {
                            spawnRider();
                        }
                        selectedHolder = spawnRider();
                    }
                    selectedSlot = 0;
                    for (int stop = 0; stop < stopCount; stop++) {
                        stopFlash[stop] = -1;
                    }
                    // Per-map layout: stop rows on each line, start positions and headings of
                    // trains (track positions must agree with followTrack), stop map positions, and
                    // exit colours.
                    if (mapId == -1) {
                        stopTrackPos[2][0] = 41;
                        stopTrackPos[4][0] = 0;
                        stopTrackPos[0][2] = 56;
                        stopTrackPos[4][2] = 28;
                        stopTrackPos[5][2] = 84;
                        stopTrackPos[6][2] = 0;
                        trains[0][0] = 89;
                        trains[0][1] = 44;
                        trains[0][2] = 1;
                        trains[0][3] = 0;
                        trains[0][4] = 0;
                        trains[1][0] = 74;
                        trains[1][1] = 71;
                        trains[1][2] = 3;
                        trains[1][3] = 0;
                        trains[1][4] = 0;
                        trains[2][0] = 79;
                        trains[2][1] = 17;
                        trains[2][2] = 2;
                        trains[2][3] = 0;
                        trains[2][4] = 56;
                        stopXY[0][0] = 77;
                        stopXY[0][1] = 10;
                        stopXY[1][0] = 37;
                        stopXY[1][1] = 42;
                        stopXY[2][0] = 77;
                        stopXY[2][1] = 42;
                        stopXY[3][0] = 67;
                        stopXY[3][1] = 69;
                    } else if (mapId == 3) {
                        stopTrackPos[0][0] = 137;
                        stopTrackPos[2][0] = 0;
                        stopTrackPos[3][0] = 265;
                        stopTrackPos[4][0] = 51;
                        stopTrackPos[5][0] = 214;
                        stopTrackPos[6][0] = 77;
                        stopTrackPos[7][0] = 188;
                        stopTrackPos[12][0] = 307;
                        stopTrackPos[0][1] = 106;
                        stopTrackPos[1][1] = 157;
                        stopTrackPos[4][1] = 74;
                        stopTrackPos[5][1] = 190;
                        stopTrackPos[8][1] = 0;
                        stopTrackPos[9][1] = 254;
                        stopTrackPos[10][1] = 131;
                        stopTrackPos[14][1] = 296;
                        stopTrackPos[0][2] = 85;
                        stopTrackPos[2][2] = 30;
                        stopTrackPos[3][2] = 144;
                        stopTrackPos[8][2] = 0;
                        trains[0][0] = 33;
                        trains[0][1] = 49;
                        trains[0][2] = 0;
                        trains[0][3] = 0;
                        trains[0][4] = 0;
                        trains[1][0] = 61;
                        trains[1][1] = 12;
                        trains[1][2] = 0;
                        trains[1][3] = 0;
                        trains[1][4] = 137;
                        trains[2][0] = -7;
                        trains[2][1] = 83;
                        trains[2][2] = 0;
                        trains[2][3] = 0;
                        trains[2][4] = 296;
                        trains[3][0] = 78;
                        trains[3][1] = 43;
                        trains[3][2] = 3;
                        trains[3][3] = 0;
                        trains[3][4] = 74;
                        trains[4][0] = 51;
                        trains[4][1] = -12;
                        trains[4][2] = 2;
                        trains[4][3] = 0;
                        trains[4][4] = 133;
                        trains[5][0] = 73;
                        trains[5][1] = 44;
                        trains[5][2] = 2;
                        trains[5][3] = 0;
                        trains[5][4] = 189;
                        trains[6][0] = 28;
                        trains[6][1] = 78;
                        trains[6][2] = 3;
                        trains[6][3] = 0;
                        trains[6][4] = 0;
                        trains[7][0] = 61;
                        trains[7][1] = 7;
                        trains[7][2] = 1;
                        trains[7][3] = 0;
                        trains[7][4] = 85;
                        stopXY[0][0] = 49;
                        stopXY[0][1] = 5;
                        stopXY[1][0] = 21;
                        stopXY[1][1] = 42;
                        stopXY[2][0] = 71;
                        stopXY[2][1] = 42;
                        stopXY[3][0] = 96;
                        stopXY[3][1] = 42;
                        stopXY[4][0] = 21;
                        stopXY[4][1] = 76;
                        stopXY[5][0] = 49;
                        stopXY[5][1] = -2;
                        stopXY[6][0] = -2;
                        stopXY[6][1] = 42;
                        stopXY[7][0] = -2;
                        stopXY[7][1] = 76;
                        exitColors[0] = 3;
                        exitColors[1] = 1;
                        exitColors[2] = 1;
                    } else if (mapId == 0) {
                        stopTrackPos[0][0] = 124;
                        stopTrackPos[2][0] = 0;
                        stopTrackPos[4][0] = 45;
                        stopTrackPos[5][0] = 193;
                        stopTrackPos[6][0] = 70;
                        stopTrackPos[7][0] = 168;
                        stopTrackPos[4][1] = 0;
                        stopTrackPos[8][1] = 27;
                        stopTrackPos[0][2] = 48;
                        stopTrackPos[1][2] = 203;
                        stopTrackPos[2][2] = 0;
                        stopTrackPos[10][2] = 130;
                        trains[0][0] = 39;
                        trains[0][1] = 59;
                        trains[0][2] = 0;
                        trains[0][3] = 0;
                        trains[0][4] = 0;
                        trains[1][0] = 66;
                        trains[1][1] = 26;
                        trains[1][2] = 0;
                        trains[1][3] = 0;
                        trains[1][4] = 124;
                        trains[2][0] = 78;
                        trains[2][1] = 75;
                        trains[2][2] = 3;
                        trains[2][3] = 0;
                        trains[2][4] = 27;
                        trains[3][0] = 34;
                        trains[3][1] = 54;
                        trains[3][2] = 3;
                        trains[3][3] = 0;
                        trains[3][4] = 0;
                        trains[4][0] = -7;
                        trains[4][1] = 7;
                        trains[4][2] = 0;
                        trains[4][3] = 0;
                        trains[4][4] = 131;
                        stopXY[0][0] = 54;
                        stopXY[0][1] = 19;
                        stopXY[1][0] = 27;
                        stopXY[1][1] = 52;
                        stopXY[2][0] = 71;
                        stopXY[2][1] = 42;
                        stopXY[3][0] = 95;
                        stopXY[3][1] = 42;
                        stopXY[4][0] = 71;
                        stopXY[4][1] = 73;
                        stopXY[5][0] = -2;
                        stopXY[5][1] = 0;
                        exitColors[0] = 1;
                    } else if (mapId == 1) {
                        stopTrackPos[2][0] = 78;
                        stopTrackPos[3][0] = 145;
                        stopTrackPos[4][0] = 42;
                        stopTrackPos[5][0] = 181;
                        stopTrackPos[8][0] = 0;
                        stopTrackPos[10][0] = 114;
                        stopTrackPos[0][2] = 85;
                        stopTrackPos[1][2] = 267;
                        stopTrackPos[2][2] = 114;
                        stopTrackPos[3][2] = 238;
                        stopTrackPos[4][2] = 31;
                        stopTrackPos[5][2] = 330;
                        stopTrackPos[6][2] = 0;
                        stopTrackPos[12][2] = 176;
                        trains[0][0] = 102;
                        trains[0][1] = 80;
                        trains[0][2] = 1;
                        trains[0][3] = 0;
                        trains[0][4] = 0;
                        trains[1][0] = 62;
                        trains[1][1] = -7;
                        trains[1][2] = 2;
                        trains[1][3] = 0;
                        trains[1][4] = 115;
                        trains[2][0] = 102;
                        trains[2][1] = 57;
                        trains[2][2] = 1;
                        trains[2][3] = 0;
                        trains[2][4] = 0;
                        trains[3][0] = 44;
                        trains[3][1] = 27;
                        trains[3][2] = 0;
                        trains[3][3] = 0;
                        trains[3][4] = 85;
                        trains[4][0] = 133;
                        trains[4][1] = 22;
                        trains[4][2] = 1;
                        trains[4][3] = 0;
                        trains[4][4] = 176;
                        trains[5][0] = 35;
                        trains[5][1] = 52;
                        trains[5][2] = 7;
                        trains[5][3] = 0;
                        trains[5][4] = 292;
                        stopXY[0][0] = 32;
                        stopXY[0][1] = 20;
                        stopXY[1][0] = 60;
                        stopXY[1][1] = 20;
                        stopXY[2][0] = 60;
                        stopXY[2][1] = 55;
                        stopXY[3][0] = 90;
                        stopXY[3][1] = 55;
                        stopXY[4][0] = 90;
                        stopXY[4][1] = 78;
                        stopXY[5][0] = 60;
                        stopXY[5][1] = -1;
                        stopXY[6][0] = 117;
                        stopXY[6][1] = 20;
                        exitColors[0] = 3;
                        exitColors[1] = 2;
                    } else if (mapId == 2) {
                        stopTrackPos[4][0] = 86;
                        stopTrackPos[8][0] = 32;
                        stopTrackPos[9][0] = 140;
                        stopTrackPos[10][0] = 0;
                        stopTrackPos[0][1] = 107;
                        stopTrackPos[1][1] = 157;
                        stopTrackPos[4][1] = 38;
                        stopTrackPos[5][1] = 235;
                        stopTrackPos[12][1] = 132;
                        stopTrackPos[14][1] = 0;
                        stopTrackPos[0][2] = 32;
                        stopTrackPos[1][2] = 148;
                        stopTrackPos[2][2] = 0;
                        stopTrackPos[6][2] = 57;
                        stopTrackPos[7][2] = 121;
                        stopTrackPos[8][2] = 90;
                        trains[0][0] = 113;
                        trains[0][1] = 73;
                        trains[0][2] = 1;
                        trains[0][3] = 0;
                        trains[0][4] = 0;
                        trains[1][0] = 29;
                        trains[1][1] = 46;
                        trains[1][2] = 7;
                        trains[1][3] = 0;
                        trains[1][4] = 86;
                        trains[2][0] = -7;
                        trains[2][1] = 46;
                        trains[2][2] = 0;
                        trains[2][3] = 0;
                        trains[2][4] = 1;
                        trains[3][0] = 72;
                        trains[3][1] = -11;
                        trains[3][2] = 2;
                        trains[3][3] = 0;
                        trains[3][4] = 133;
                        trains[4][0] = 113;
                        trains[4][1] = 12;
                        trains[4][2] = 1;
                        trains[4][3] = 0;
                        trains[4][4] = 0;
                        trains[5][0] = 77;
                        trains[5][1] = 73;
                        trains[5][2] = 3;
                        trains[5][3] = 0;
                        trains[5][4] = 90;
                        stopXY[0][0] = 70;
                        stopXY[0][1] = 10;
                        stopXY[1][0] = 101;
                        stopXY[1][1] = 10;
                        stopXY[2][0] = 17;
                        stopXY[2][1] = 39;
                        stopXY[3][0] = 70;
                        stopXY[3][1] = 39;
                        stopXY[4][0] = 70;
                        stopXY[4][1] = 71;
                        stopXY[5][0] = 101;
                        stopXY[5][1] = 71;
                        stopXY[6][0] = 70;
                        stopXY[6][1] = -2;
                        stopXY[7][0] = -2;
                        stopXY[7][1] = 39;
                        exitColors[0] = 3;
                        exitColors[1] = 1;
                    } else {
                        stopTrackPos[0][0] = 60;
                        stopTrackPos[1][0] = 117;
                        stopTrackPos[4][0] = 34;
                        stopTrackPos[5][0] = 143;
                        stopTrackPos[8][0] = 0;
                        stopTrackPos[10][0] = 91;
                        stopTrackPos[2][1] = 39;
                        stopTrackPos[3][1] = 207;
                        stopTrackPos[4][1] = 80;
                        stopTrackPos[5][1] = 166;
                        stopTrackPos[6][1] = 123;
                        stopTrackPos[12][1] = 0;
                        stopTrackPos[6][2] = 58;
                        stopTrackPos[7][2] = 108;
                        stopTrackPos[8][2] = 0;
                        stopTrackPos[14][2] = 83;
                        trains[0][0] = 65;
                        trains[0][1] = 76;
                        trains[0][2] = 3;
                        trains[0][3] = 0;
                        trains[0][4] = 0;
                        trains[1][0] = 60;
                        trains[1][1] = -11;
                        trains[1][2] = 2;
                        trains[1][3] = 0;
                        trains[1][4] = 92;
                        trains[2][0] = -7;
                        trains[2][1] = 64;
                        trains[2][2] = 0;
                        trains[2][3] = 0;
                        trains[2][4] = 1;
                        trains[3][0] = 70;
                        trains[3][1] = 43;
                        trains[3][2] = 0;
                        trains[3][3] = 0;
                        trains[3][4] = 80;
                        trains[4][0] = 70;
                        trains[4][1] = 38;
                        trains[4][2] = 1;
                        trains[4][3] = 0;
                        trains[4][4] = 166;
                        trains[5][0] = 70;
                        trains[5][1] = 81;
                        trains[5][2] = 0;
                        trains[5][3] = 0;
                        trains[5][4] = 0;
                        trains[6][0] = 112;
                        trains[6][1] = 43;
                        trains[6][2] = 0;
                        trains[6][3] = 0;
                        trains[6][4] = 58;
                        trains[7][0] = 102;
                        trains[7][1] = 43;
                        trains[7][2] = 2;
                        trains[7][3] = 0;
                        trains[7][4] = 108;
                        stopXY[0][0] = 58;
                        stopXY[0][1] = 11;
                        stopXY[1][0] = 18;
                        stopXY[1][1] = 57;
                        stopXY[2][0] = 58;
                        stopXY[2][1] = 36;
                        stopXY[3][0] = 100;
                        stopXY[3][1] = 36;
                        stopXY[4][0] = 58;
                        stopXY[4][1] = 74;
                        stopXY[5][0] = 58;
                        stopXY[5][1] = -2;
                        stopXY[6][0] = -2;
                        stopXY[6][1] = 57;
                        stopXY[7][0] = 117;
                        stopXY[7][1] = 36;
                        exitColors[0] = 3;
                        exitColors[1] = 1;
                        exitColors[2] = 2;
                    }
                    // Every arrival field is set to -1. pickNextLine runs after each field, so only
                    // the last call sees the full reset.
                    for (int station = 0; station < stationCount; station++) {
                        for (int field = 0; field < 5; field++) {
                            arrivals[station][field] = -1;
                            pickNextLine(station);
                        }
                    }
                }
                // Runs on both the build and the resume path, with id 100 * (mapId + 2): 100 for
                // map -1 up to 600 for map 4.
                loadResources("/", 2, 100 + 100 * (mapId + 1), 1);
                break;
            case 900:
                // Entering the menu always highlights the top non-paused entry.
                menuCursor = 0;
                eyeX = 0;
                loadResources("/", 8, 900, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Save record: highest level, score, a flag, MODE, skill level, in that order. Reading and
     * writing must keep this order.
     */
    public void serialize(DataInputStream in, DataOutputStream out) throws Exception {
        // Either stream may be null, so one call can read, write or do both, always in the same
        // field order.
        if (in != null) {
            highestLevel = in.readInt();
            score = in.readInt();
            persistedFlag = in.readBoolean();
            MODE = in.readBoolean();
            skillLevel = in.readInt();
        }
        if (out != null) {
            out.writeInt(highestLevel);
            out.writeInt(score);
            out.writeBoolean(persistedFlag);
            out.writeBoolean(MODE);
            out.writeInt(skillLevel);
        }
    }

    /**
     * Saves record 1, the record onInit loads; any exception is ignored.
     */
    public void saveState() {
        try {
            saveRecord(1);
        } catch (Exception e) {}
    }

    /**
     * Registers itself with registerListener and keeps the screen size that render uses to clear
     * the background and the top bar.
     */
    public SubGame() {
        registerListener(this);
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
    }

    /**
     * Handles soft commands, including the select command that onKey forwards. During play, any
     * command while paused starts or resumes; the menu command pauses, records pauseStart,
     * switches to the menu and saves. In the menu, each screen change swaps the soft command pair
     * to fit the new screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (getState() == 100) {
            if (paused) {
                if (startTime == -1L) {
                    startTime = System.currentTimeMillis();
                } else {
                    startTime += System.currentTimeMillis() - pauseStart;
                }
                pauseStart = -1L;
                paused = false;
            } else if (command == super.menuCommand) {
                removeSoftCommand(super.menuCommand);
                removeSoftCommand(super.infoCommand);
                addSoftCommand(super.selectCommand);
                addSoftCommand(super.exitCommand);
                paused = true;
                pauseStart = System.currentTimeMillis();
                setState(900);
                saveState();
            }
        }
        if (getState() == 900) {
            if (showResult) {
                if (command == super.selectCommand) {
                    // command is set to null so the menu branches below, which run in the same
                    // call, do not act on it as well.
                    command = null;
                    showResult = false;
                    menuCursor = 100;
                    minutesOffset = 0L;
                    secondsOffset = 0L;
                    // elapsedSeconds -1 tells the next tick in isRunning to zero the clock fields
                    // before counting again.
                    elapsedSeconds = -1L;
                    clockText = "00:00";
                    saveState();
                } else if (command == super.menuCommand) {
                    command = null;
                    removeSoftCommand(super.menuCommand);
                    addSoftCommand(super.exitCommand);
                    showResult = false;
                    menuCursor = 0;
                    minutesOffset = 0L;
                    secondsOffset = 0L;
                    elapsedSeconds = -1L;
                    clockText = "00:00";
                    saveState();
                }
            }
            if (menuCursor < 5) {
                if (command != super.menuCommand && command == super.selectCommand) {
                    // Select on a main menu entry: -1 starts a new game through level select, 0
                    // resumes or opens level select, 1 to 3 open the difficulty, help and score
                    // screens, and 4 quits; each branch swaps the soft commands for its target
                    // screen.
                    if (menuCursor == -1) {
                        removeSoftCommand(super.exitCommand);
                        removeSoftCommand(super.selectCommand);
                        addSoftCommand(super.selectCommand);
                        addSoftCommand(super.menuCommand);
                        paused = false;
                        menuCursor = 100;
                        clockText = "00:00";
                    } else if (menuCursor == 0) {
                        if (paused) {
                            removeSoftCommand(super.selectCommand);
                            removeSoftCommand(super.exitCommand);
                            addSoftCommand(super.infoCommand);
                            addSoftCommand(super.menuCommand);
                            setState(100);
                        } else {
                            removeSoftCommand(super.selectCommand);
                            removeSoftCommand(super.exitCommand);
                            addSoftCommand(super.selectCommand);
                            addSoftCommand(super.menuCommand);
                            menuCursor = 100;
                        }
                    } else if (menuCursor == 1) {
                        removeSoftCommand(super.exitCommand);
                        removeSoftCommand(super.selectCommand);
                        addSoftCommand(super.selectCommand);
                        addSoftCommand(super.menuCommand);
                        menuCursor = 6;
                    } else if (menuCursor == 2) {
                        removeSoftCommand(super.exitCommand);
                        removeSoftCommand(super.selectCommand);
                        addSoftCommand(super.selectCommand);
                        addSoftCommand(super.menuCommand);
                        menuCursor = 10;
                    } else if (menuCursor == 3) {
                        removeSoftCommand(super.exitCommand);
                        removeSoftCommand(super.selectCommand);
                        addSoftCommand(super.infoCommand);
                        addSoftCommand(super.menuCommand);
                        menuCursor = 7;
                    } else {
                        quit();
                    }
                }
            } else if (menuCursor == 100) {
                // On level select, menu returns to the main menu and saves, and select starts play
                // with a freshly reset scene.
                if (command == super.menuCommand) {
                    removeSoftCommand(super.menuCommand);
                    removeSoftCommand(super.selectCommand);
                    addSoftCommand(super.selectCommand);
                    addSoftCommand(super.exitCommand);
                    saveState();
                    menuCursor = 0;
                } else if (command == super.selectCommand) {
                    removeSoftCommand(super.selectCommand);
                    removeSoftCommand(super.menuCommand);
                    addSoftCommand(super.infoCommand);
                    addSoftCommand(super.menuCommand);
                    resetScene();
                    setState(100);
                }
            } else if (menuCursor != 5 && menuCursor != 6) {
                if (menuCursor == 7) {
                    if (command == super.menuCommand) {
                        removeSoftCommand(super.infoCommand);
                        removeSoftCommand(super.menuCommand);
                        addSoftCommand(super.selectCommand);
                        addSoftCommand(super.exitCommand);
                        menuCursor = 0;
                        saveState();
                    }
                } else if (menuCursor >= 10 && menuCursor <= 16) {
                    if (command == super.menuCommand) {
                        removeSoftCommand(super.selectCommand);
                        removeSoftCommand(super.menuCommand);
                        addSoftCommand(super.selectCommand);
                        addSoftCommand(super.exitCommand);
                        saveState();
                        menuCursor = 0;
                    } else if (command == super.selectCommand) {
                        if (++menuCursor == 27) {
                            menuCursor = 100;
                        } else if (menuCursor == 17) {
                            menuCursor = 10;
                        }
                        if (menuCursor < 5) {
                            removeSoftCommand(super.selectCommand);
                            removeSoftCommand(super.menuCommand);
                            addSoftCommand(super.selectCommand);
                            addSoftCommand(super.exitCommand);
                        }
                    }
                }
            } else {
                // Difficulty screen: select flips skillLevel and saves, and menu or exit returns
                // to the main menu.
                if (menuCursor == 5) {
                    menuCursor = 6;
                }
                if (command == super.selectCommand) {
                    menuCursor = 6;
                    if (skillLevel == 0) {
                        skillLevel = 1;
                    } else {
                        skillLevel = 0;
                    }
                    saveState();
                } else if (command == super.menuCommand || command == super.exitCommand) {
                    removeSoftCommand(super.selectCommand);
                    removeSoftCommand(super.menuCommand);
                    addSoftCommand(super.selectCommand);
                    addSoftCommand(super.exitCommand);
                    menuCursor = 0;
                    saveState();
                }
            }
        }
    }
}

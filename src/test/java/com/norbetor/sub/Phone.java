package com.norbetor.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.GameCanvas;

/**
 * Starts SubGame in MicroEmulator's headless launcher and gives it input the way the emulator
 * does. The game's state is static, so each test class runs in a JVM of its own.
 */
final class Phone {
    /**
     * This is the MIDlet under test. ProgressTest replaces it after a restart in the same JVM.
     */
    static SubGame game;

    private Phone() {}

    static SubGame start() throws Exception {
        // The system class loader makes the emulator load the same SubGame class the tests use.
        // Without it, the cast below and the static reads would see another copy.
        Headless.main(new String[] {"--usesystemclassloader", "com.norbetor.sub.SubGame"});
        game = (SubGame) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    /** Starts the game, taps the splash away and waits for the main menu. */
    static SubGame startAtMenu() throws Exception {
        start();
        // The tap is given only once the splash is past step 1.
        await("the splash", () -> GameCanvas.splashStep > 1);
        tap(120, 120);
        awaitState(900);
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Returns once the event thread has handled every event put before. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event already queued, so the count-down proves they were
        // all handled.
        display().getDisplay().callSerially(done::countDown);
        assertTrue("the event thread is stuck", done.await(5, TimeUnit.SECONDS));
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            // Each key is pressed and released, and the settle comes once after the whole
            // sequence.
            display().keyPressed(code);
            display().keyReleased(code);
        }
        settle();
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    static void command(Command command) {
        // This runs on the test thread with no settle. Callers that need the loop's reaction wait
        // for it with awaitState.
        display().commandAction(command, display().getCurrent());
    }

    static List<Command> commands() {
        List<Command> commands = new ArrayList<>();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            commands.add(((CommandUI) ui).getCommand());
        }
        return commands;
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms and fails after 10 s.
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5L);
        }
    }

    /** Waits until the game loop has applied a state change. */
    static void awaitState(int state) throws Exception {
        // The state number alone is not enough; the loop must also be done loading.
        await("state " + state, () -> game.getState() == state && !game.isLoading());
    }

    /** From the main menu's first item, moves down to an item and opens its screen. */
    static void open(int item, int screen) throws Exception {
        // The steps count from item 0, so the cursor must be there on entry.
        for (int step = 0; step < item; step++) {
            keys(GameCanvas.KEY_DOWN);
        }
        command(game.selectCommand);
        assertEquals(screen, SubGame.menuCursor);
    }

    /** From the main menu, opens the level select and starts a round of the level shown. */
    static void startRound() throws Exception {
        // The first select opens the level select and the second starts the round.
        command(game.selectCommand);
        command(game.selectCommand);
        awaitState(100);
    }

    /** The game loop's thread, or null once it has ended. */
    static Thread loop() {
        // The loop is the thread with GameCanvas.run on its stack. No thread has it once the loop
        // has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("unnamed.GameCanvas") && frame.getMethodName().equals("run")) {
                    return thread;
                }
            }
        }
        return null;
    }

    private static boolean drawing(Thread loop) {
        for (StackTraceElement frame : loop.getStackTrace()) {
            if (frame.getMethodName().equals("repaintAndWait")) {
                return true;
            }
        }
        return false;
    }

    /** Has the host pause the MIDlet and waits until the game loop is parked. */
    static void park() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        await("the game loop to park", () -> {
            Thread loop = loop();
            // A thread waiting inside repaintAndWait is waiting for a frame, not parked by the
            // pause.
            return loop.getState() == Thread.State.WAITING && !drawing(loop);
        });
    }

    /**
     * Waits until the game has ended: the host has dropped it, and its loop is over or waits for
     * good for a frame from the display the host has closed.
     */
    static void awaitEnd() throws Exception {
        await("the game to end", () -> {
            Thread loop = loop();
            // After the host closes the display, a loop waiting for a frame never wakes, so that
            // counts as ended.
            return MIDletBridge.getCurrentMIDlet() != game && (loop == null || loop.getState() == Thread.State.WAITING && drawing(loop));
        });
    }

    static void unpark() throws Exception {
        // Resuming may queue events, and settle lets them run before the test goes on.
        MIDletBridge.getMIDletAccess().startApp();
        settle();
    }

    /** One tick of the round, run on the test thread while the loop is parked. */
    static void tick() {
        // With nextTick at 0 the tick is due at once, so each isRunning call runs one tick.
        SubGame.nextTick = 0L;
        game.isRunning();
    }

    /** A key as GameScreen hands it on, given on the test thread while the loop is parked. */
    static void press(int key) {
        game.onKey(GameCanvas.KEY_EVENT_PRESSED, key);
    }

    /**
     * Plays the level -1 round as a player would: the rider rides line 2 from station 3, steps
     * off at station 2 and rides line 0, when it comes next, to stop 1. The loop, once unparked,
     * ends the round.
     */
    static void deliverTheRider() {
        // Stops once every rider is delivered or lost, or after 5000 ticks.
        for (int tick = 0; tick < 5000 && SubGame.delivered + SubGame.lost < SubGame.riderTotal; tick++) {
            int holder = SubGame.selectedHolder;
            int slot = SubGame.selectedSlot;
            boolean ride;
            int mode;
            if (holder < SubGame.stationCount) {
                ride = holder != 2 || SubGame.nextLine[2] == 0 && SubGame.arrivals[2][0] < SubGame.line0Trains;
                mode = SubGame.stationRiders[holder][slot][2];
            } else {
                int train = holder - SubGame.stationCount;
                // On a line-2 train the rider is set to ride only while the train halts.
                ride = train < SubGame.line0Trains || SubGame.trains[train][3] > 0;
                mode = SubGame.trainRiders[train][slot][2];
            }
            // Fire flips the rider's mode, so it is pressed only when the mode differs from the
            // one wanted.
            if (ride != (mode == 1)) {
                press(GameCanvas.KEY_FIRE);
            }
            tick();
        }
    }

    /** Reads record store "f1": highest level, score, flag and MODE (1 for true). */
    static int[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("f1", false);
        try {
            // Reads the first record, with its fields in the order the game writes them.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
            return new int[] {in.readInt(), in.readInt(), in.readBoolean() ? 1 : 0, in.readBoolean() ? 1 : 0};
        } finally {
            store.closeRecordStore();
        }
    }
}

/*
 * Runs a MIDlet game on a full-screen canvas (the inner GameScreen) driven by one game thread. The
 * first showNotify starts that thread. It shows up to three splash images, calls onInit, then
 * loops frame by frame: it toggles a blink flag, asks for a repaint and waits for paint to finish,
 * and applies any state change queued by setState. paint hands the canvas Graphics to the
 * subclass's render, and every draw helper here draws through that shared static reference. Save
 * slots are RecordStores named "f" plus the slot number, filled and read through the overridable
 * serialize hook.
 */
package unnamed;

import com.norbetor.sub.SubGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Subclasses supply isRunning, render and onInit, and may override the empty hooks. Nearly all
 * state is static, so it is shared by every instance.
 */
public abstract class GameCanvas extends MIDlet implements Runnable {
   /**
    * Holds the canvas Graphics only while paint runs render and is null otherwise, so the draw
    * helpers work only when called from render.
    */
   private static Graphics graphics;
   /**
    * Pairs the game thread's wait in repaintAndWait with paint's notifyAll.
    */
   private static Object repaintLock;
   private static Object pauseLock = new Object();
   private static boolean paused;
   /**
    * Images for set 0 and set 1; each count is set only after its whole set has loaded and is
    * reset to 0 if a load fails.
    */
   private static Image[] primaryImages;
   private static Image[] secondaryImages;
   private static int primaryImageCount;
   private static int secondaryImageCount;
   private static Random random;
   /**
    * Flipped by the game loop whenever nextBlinkTime has passed, so it changes about every
    * blinkInterval milliseconds, checked once per frame.
    */
   private static boolean blinkOn;
   private static long nextBlinkTime;
   private static int blinkInterval = 500;
   private static boolean loading = true;
   private static boolean splashSkipped = false;
   /**
    * Several names share a value (KEY_COMMAND and KEY_NUM5 are both 53, KEY_START and KEY_NUM0 are
    * both 48, KEY_SAVE and KEY_NUM9 are both 57), so onKey cannot tell those names apart.
    */
   public static int KEY_NUM0 = 48;
   public static int KEY_NUM1 = 49;
   public static int KEY_NUM2 = 50;
   public static int KEY_NUM3 = 51;
   public static int KEY_NUM4 = 52;
   public static int KEY_NUM5 = 53;
   public static int KEY_NUM6 = 54;
   public static int KEY_NUM7 = 55;
   public static int KEY_NUM8 = 56;
   public static int KEY_NUM9 = 57;
   public static int KEY_STAR = 10;
   public static int KEY_UP = -1;
   public static int KEY_DOWN = -2;
   public static int KEY_LEFT = -3;
   public static int KEY_RIGHT = -4;
   public static int KEY_POUND = 11;
   public static int KEY_EVENT_PRESSED = 0;
   public static int KEY_EVENT_RELEASED = 1;
   public static int KEY_FIRE = -5;
   public static int KEY_SOFT_LEFT = -6;
   public static int KEY_SOFT_RIGHT = -7;
   public static int KEY_COMMAND = 53;
   public static int KEY_START = 48;
   public static int KEY_BACK = 42;
   public static int KEY_TOGGLE = 35;
   public static int KEY_SAVE = 57;
   /**
    * The state queued by setState, or -1 when no change is queued.
    */
   private static int pending = -1;
   private static Image splashImage1 = null;
   private static Image splashImage2 = null;
   private static Image splashImage3 = null;
   private static Image currentSplash = null;
   private static Image mapBackground = null;
   public Image dimTileImage;
   public Image arrowLeftImage;
   public Image arrowRightImage;
   /**
    * Values 1 to 3 pick the next splash image, 4 ends the splash loop, and pointerPressed jumps
    * straight to 5.
    */
   public static int splashStep = 1;
   public Command infoCommand;
   public Command exitCommand;
   public Command selectCommand;
   public Command menuCommand;
   /**
    * Building this screen runs its initializer, which loads the images and creates the commands
    * and the random generator.
    */
   private GameScreen screen = new GameScreen();
   private Thread gameThread;
   /**
    * Updated only after onStateChange returns.
    */
   private int currentState;

   public GameCanvas() {
   }

   /**
    * Fixed at 240 by 240; the draw helpers use these sizes to centre images and to reset the clip.
    */
   public int getScreenWidth() {
      return 240;
   }

   public int getScreenHeight() {
      return 240;
   }

   /**
    * Only shows the screen; the game thread is started later by the screen's showNotify.
    */
   public final void startApp() {
      Display.getDisplay(this).setCurrent(this.screen);
      paused = false;
   }

   private final void startGameThread() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Saves the elapsed time as the offset and sets paused, which makes paint skip render and parks
    * the game loop.
    */
   public final void pauseApp() {
      SubGame.secondsOffset = SubGame.elapsedSeconds;
      SubGame.minutesOffset = SubGame.elapsedMinutes;
      paused = true;
   }

   public final void destroyApp(boolean unconditional) {
      this.onStop();
      this.screen = null;
   }

   /**
    * Both loops run only while gameThread still refers to this thread, so clearing gameThread
    * stops the game.
    */
   public final void run() {
      Thread current = Thread.currentThread();

      try {
         while(current == this.gameThread) {
            // show the splash images in turn until a tap skips them
            while(splashStep < 4 && !splashSkipped) {
               // Each pass shows one image for about 1.5 seconds. Step 1 shows image 1, step 2
               // shows image 2, and step 3 shows image 3 and sets 4, which ends the loop after
               // about 4.5 seconds plus repaint time.
               if (splashStep == 1) {
                  currentSplash = splashImage1;
                  splashStep = 2;
               } else if (splashStep == 2) {
                  currentSplash = splashImage2;
                  splashStep = 3;
               } else if (splashStep == 3) {
                  currentSplash = splashImage3;
                  splashStep = 4;
               } else if (splashStep == 4) {
                  splashStep = 5;
               }

               this.screen.repaintAndWait();

               try {
                  Thread.sleep(1500L);
               } catch (Exception e) {
               }
            }

            // Drops the splash references so the System.gc call below can reclaim them. Once
            // splashImage1 is null, paintDefault stops drawing the splash.
            if (splashImage1 != null) {
               splashImage1 = null;
               splashImage2 = null;
               splashImage3 = null;
               currentSplash = null;
            }

            System.gc();
            this.onInit();
            // loading stays true from start through onInit and turns false once the game loop
            // begins.
            loading = false;

            while(current == this.gameThread) {
               // While paused, the thread waits on pauseLock until showNotify calls notifyAll.
               // paused is checked again under the lock, so a showNotify that clears it before
               // the wait is not missed. startApp clears paused but does not wake it.
               if (paused) {
                  synchronized(pauseLock) {
                     if (paused) {
                        pauseLock.wait();
                     }
                  }
               } else {
                  // Shares the GameCanvas lock with setState and quit, so a state request cannot
                  // land between the isRunning check and the blink update.
                  synchronized(this) {
                     if (!this.isRunning()) {
                        // Leaving the frame loop does not end the thread: the outer loop calls
                        // onInit again and starts a new frame loop. run reaches quit only after
                        // gameThread no longer refers to this thread.
                        break;
                     }

                     if (nextBlinkTime < System.currentTimeMillis()) {
                        nextBlinkTime = System.currentTimeMillis() + blinkInterval;
                        blinkOn = !blinkOn;
                     }
                  }

                  this.screen.repaintAndWait();
                  // A pending state is applied only after one more frame, so render() sees
                  // isLoading() true once before onStateChange runs. During onStateChange,
                  // getState() still returns the old state. Values below 0 mean no change
                  // is pending. A state set during onStateChange stays pending for the next
                  // frame.
                  if (pending > -1) {
                     this.screen.repaintAndWait();
                     int state = pending;
                     pending = -1;
                     this.onStateChange(state);
                     this.currentState = state;
                     // Stays true only when onStateChange itself queued another state.
                     loading = pending > -1;
                  }
               }
            }
         }

         this.quit();
      } catch (InterruptedException e) {
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Clearing gameThread makes both loops in run exit. destroyApp also calls onStop, so onStop can
    * run more than once.
    */
   public synchronized void quit() {
      this.onStop();
      this.gameThread = null;
      this.notifyDestroyed();
   }

   /**
    * Appends the extension; for example "/908" loads "/908.png".
    */
   private Image loadImage(String name) throws Exception {
      return Image.createImage(name + ".png");
   }

   /**
    * Deletes and recreates the store, so slot 2 ("f2") always holds just the one record written
    * here. serialize is given a null input to mark a write.
    */
   public void saveRecord(int slot) throws Exception {
      try {
         RecordStore.deleteRecordStore("f" + slot);
      } catch (RecordStoreNotFoundException e) {
      }

      RecordStore store = RecordStore.openRecordStore("f" + slot, true);

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);
         this.serialize(null, dataStream);
         byte[] data = byteStream.toByteArray();
         store.addRecord(data, 0, data.length);
         dataStream.close();
         byteStream.close();
      } finally {
         // If serialize or addRecord fails, the store is still closed and left without a record,
         // and the failure goes on to the caller.
         store.closeRecordStore();
      }
   }

   public void loadRecord(int slot) throws Exception {
      // Opens without creating, so a missing slot throws out of this method before the try.
      RecordStore store = RecordStore.openRecordStore("f" + slot, false);

      try {
         // Reads only the first record found. Any failure while reading is swallowed, and
         // serialize keeps whatever it had already read.
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.hasNextElement()) {
            byte[] data = enumeration.nextRecord();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            this.serialize(dataStream, null);
            dataStream.close();
            byteStream.close();
         }
      } catch (Exception e) {
      }

      store.closeRecordStore();
   }

   /**
    * Loads count images numbered from firstIndex into slots starting at 0. For example, prefix
    * "/t", count 3 and firstIndex 5 load "/t5.png", "/t6.png" and "/t7.png" into slots 0, 1 and 2.
    * A set other than 0 or 1 loads nothing.
    */
   public void loadResources(String prefix, int count, int firstIndex, int set) {
      this.releaseImages(set);

      try {
         int index;
         if (set == 0) {
            primaryImages = new Image[count];

            for(index = firstIndex; index < count + firstIndex; ++index) {
               primaryImages[index - firstIndex] = this.loadImage(prefix + index);
            }

            primaryImageCount = count;
         } else if (set == 1) {
            secondaryImages = new Image[count];

            for(index = firstIndex; index < count + firstIndex; ++index) {
               secondaryImages[index - firstIndex] = this.loadImage(prefix + index);
            }

            secondaryImageCount = count;
         }
      } catch (Exception e) {
         // On failure the array keeps the images loaded so far, but the count drops to 0.
         if (set == 0) {
            primaryImageCount = 0;
         }

         if (set == 1) {
            secondaryImageCount = 0;
         }
      }

   }

   /**
    * Clears only as many slots as the count records, then drops the array.
    */
   public void releaseImages(int set) {
      int index;
      if (set == 0) {
         for(index = 0; index < primaryImageCount; ++index) {
            primaryImages[index] = null;
         }

         primaryImages = null;
         primaryImageCount = 0;
      } else if (set == 1) {
         for(index = 0; index < secondaryImageCount; ++index) {
            secondaryImages[index] = null;
         }

         secondaryImages = null;
         secondaryImageCount = 0;
      }

      System.gc();
   }

   public void drawImage(int index, int x, int y) {
      // The image top is drawn 17 pixels above y.
      graphics.drawImage(primaryImages[index], x, y - 17, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the background with its top-left at (0, 30) first, so the chosen image is drawn over
    * it.
    */
   public void drawMap(int index, int x, int y, int set) {
      graphics.drawImage(mapBackground, 0, 30, Graphics.TOP | Graphics.LEFT);
      if (set == 0) {
         graphics.drawImage(primaryImages[index], x, y, Graphics.TOP | Graphics.LEFT);
      } else if (set == 1) {
         graphics.drawImage(secondaryImages[index], x, y, Graphics.TOP | Graphics.LEFT);
      }

   }

   public void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   public void fillRect(int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   public void drawRect(int x, int y, int width, int height) {
      graphics.drawRect(x, y, width, height);
   }

   public void drawString(String text, int x, int y) {
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public void setColor(int red, int green, int blue) {
      graphics.setColor(red, green, blue);
   }

   /**
    * Draws only while splash images are still held. It fills the screen white (0xFFFFFF) and
    * centres the current splash; for example, a 200-pixel-wide image goes at x = (240 - 200) / 2 =
    * 20. Any error, such as currentSplash still being null, is swallowed.
    */
   public void paintDefault() {
      try {
         if (splashImage1 != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 240);
            graphics.drawImage(currentSplash, (this.getScreenWidth() - currentSplash.getWidth()) / 2, (this.getScreenHeight() - currentSplash.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         }
      } catch (Throwable e) {
      }

   }

   // draws frame "frame" of a horizontal strip, clipped to one frame's width
   public void drawTile(int x, int y, int width, int height, int frame, int index) {
      // For example, with width 16 and frame 2 the strip is drawn 32 pixels left of x, so its
      // third 16-pixel column falls inside the clip. The clip is then reset to the full screen.
      graphics.setClip(x, y, width, height);
      graphics.drawImage(secondaryImages[index], x - width * frame, y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
   }

   /**
    * Works like drawTile but always draws from dimTileImage.
    */
   public void drawDimTile(int x, int y, int width, int height, int frame, int index) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(this.dimTileImage, x - width * frame, y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
   }

   /**
    * Puts one arrow at each side edge, centred vertically.
    */
   public void drawArrows() {
      graphics.drawImage(this.arrowLeftImage, 0, (this.getScreenHeight() - this.arrowLeftImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.arrowRightImage, this.getScreenWidth() - this.arrowRightImage.getWidth(), (this.getScreenHeight() - this.arrowLeftImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
   }

   public void drawFrame(int x, int y, int width, int height, int frame, int index) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(primaryImages[index], x - width * frame, y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
   }

   /**
    * Takes the absolute value of the remainder to get a number from 0 to bound - 1. For example,
    * nextInt -7 with bound 5 gives -2, which becomes 2. A bound of 0 throws ArithmeticException.
    */
   public int random(int bound) {
      int value = random.nextInt() % bound;
      if (value < 0) {
         value = -value;
      }

      return value;
   }

   public boolean isLoading() {
      return loading;
   }

   public boolean isBlinkOn() {
      return blinkOn;
   }

   /**
    * Checked once per frame under the GameCanvas lock; returning false restarts the game from
    * onInit, as described in run.
    */
   public abstract boolean isRunning();

   /**
    * Called from paint with graphics set and a large plain system font already selected.
    */
   public abstract void render();

   public abstract void onInit();

   public void onShow() {
   }

   public void onStop() {
   }

   /**
    * Receives KEY_EVENT_PRESSED or KEY_EVENT_RELEASED together with the raw key code.
    */
   public void onKey(int eventType, int keyCode) {
   }

   public void onPointerPressed(int x, int y) {
   }

   public void onStateChange(int state) {
   }

   public int getState() {
      return this.currentState;
   }

   /**
    * Callable from any thread. The change takes effect on the game thread after the next frame.
    */
   public void setState(int state) {
      // This shares the lock with the loop's isRunning check, so loading and pending are set
      // together.
      synchronized(this) {
         loading = true;
         pending = state;
      }
   }

   /**
    * Exactly one argument is non-null: saveRecord passes only the output and loadRecord passes
    * only the input.
    */
   public void serialize(DataInputStream in, DataOutputStream out) throws Exception {
   }

   public void addSoftCommand(Command command) {
      this.screen.addCommand(command);
   }

   public void removeSoftCommand(Command command) {
      this.screen.removeCommand(command);
   }

   public void registerListener(CommandListener listener) {
      this.screen.setCommandListener(listener);
   }

   /**
    * If one image fails to load, the images after it stay null. The lock, the commands and the
    * random generator are still created.
    */
   private class GameScreen extends Canvas {
      {
         try {
            GameCanvas.splashImage1 = GameCanvas.this.loadImage("/cmcc");
            GameCanvas.splashImage2 = GameCanvas.this.loadImage("/bbx");
            GameCanvas.splashImage3 = GameCanvas.this.loadImage("/digsplash");
            GameCanvas.mapBackground = GameCanvas.this.loadImage("/mapBg");
            GameCanvas.this.dimTileImage = GameCanvas.this.loadImage("/908");
            GameCanvas.this.arrowLeftImage = GameCanvas.this.loadImage("/arrowLeft");
            GameCanvas.this.arrowRightImage = GameCanvas.this.loadImage("/arrowRight");
         } catch (Exception e) {
            e.printStackTrace();
         }

         GameCanvas.repaintLock = new Object();
         GameCanvas.random = new Random();
         // Created but not added here; a subclass shows them through addSoftCommand.
         GameCanvas.this.selectCommand = new Command("确定", Command.OK, 3);
         GameCanvas.this.menuCommand = new Command("菜单", Command.CANCEL, 5);
         GameCanvas.this.exitCommand = new Command(" ", Command.BACK, 5);
         GameCanvas.this.infoCommand = new Command(" ", Command.OK, 3);
         // Seeded from the clock, so each run gives a different sequence.
         GameCanvas.random.setSeed(System.currentTimeMillis());
      }

      public final void keyPressed(int keyCode) {
         // The two soft keys are never passed to onKey.
         if (keyCode != GameCanvas.KEY_SOFT_LEFT && keyCode != GameCanvas.KEY_SOFT_RIGHT) {
            GameCanvas.this.onKey(GameCanvas.KEY_EVENT_PRESSED, keyCode);
         }

      }

      public final void keyReleased(int keyCode) {
         // FIRE is also filtered on release, so it reaches onKey only as a press.
         if (keyCode != GameCanvas.KEY_SOFT_LEFT && keyCode != GameCanvas.KEY_SOFT_RIGHT && keyCode != GameCanvas.KEY_FIRE) {
            GameCanvas.this.onKey(GameCanvas.KEY_EVENT_RELEASED, keyCode);
         }

      }

      // on the game thread, blocks until paint() has run
      public final void repaintAndWait() {
         // The wait has no timeout. The game thread asks for the repaint while it holds
         // repaintLock, so paint()'s notifyAll, which needs that lock, cannot come before the
         // wait. Calls from any other thread neither repaint nor wait.
         try {
            if (Thread.currentThread() == GameCanvas.this.gameThread) {
               synchronized(GameCanvas.repaintLock) {
                  this.repaint();
                  GameCanvas.repaintLock.wait();
               }
            }
         } catch (InterruptedException e) {
         }

      }

      /**
       * The first show starts the game thread. Later shows clear paused, call onShow and wake the
       * loop parked on pauseLock. Each show resets the start time.
       */
      public final void showNotify() {
         SubGame.startTime = System.currentTimeMillis();
         if (GameCanvas.this.gameThread == null) {
            GameCanvas.this.startGameThread();
         } else {
            GameCanvas.paused = false;
            GameCanvas.this.onShow();

            try {
               synchronized(GameCanvas.pauseLock) {
                  GameCanvas.pauseLock.notifyAll();
               }
            } catch (Exception e) {
            }
         }

      }

      public final void paint(Graphics g) {
         // When paused, render is skipped, but the notify below still runs, so a game thread
         // waiting in repaintAndWait is released.
         if (!GameCanvas.paused) {
            GameCanvas.graphics = g;
            synchronized(this) {
               GameCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
               GameCanvas.this.render();
            }

            GameCanvas.graphics = null;
         }

         try {
            synchronized(GameCanvas.repaintLock) {
               GameCanvas.repaintLock.notifyAll();
            }
         } catch (Exception e) {
         }

      }

      /**
       * Saves the elapsed time as the offset, the same way pauseApp does.
       */
      public void hideNotify() {
         SubGame.secondsOffset = SubGame.elapsedSeconds;
         SubGame.minutesOffset = SubGame.elapsedMinutes;
         super.hideNotify();
      }

      /**
       * Any tap ends the splash. The splash loop exits after its current sleep, the images are
       * dropped, and loading is cleared before the tap is passed to onPointerPressed.
       */
      public void pointerPressed(int x, int y) {
         GameCanvas.loading = false;
         GameCanvas.splashSkipped = true;
         GameCanvas.splashStep = 5;
         if (GameCanvas.splashImage1 != null) {
            GameCanvas.splashImage1 = null;
            GameCanvas.splashImage2 = null;
            GameCanvas.splashImage3 = null;
            GameCanvas.currentSplash = null;
         }

         GameCanvas.this.onPointerPressed(x, y);
      }
   }
}

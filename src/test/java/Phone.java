import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts WaterMid in MicroEmulator's headless host, with fresh in-memory record stores, and drives
 * its canvas by keys through the host's event queue, as a player does.
 */
class Phone {
    MIDlet midlet;

    WaterCanvas canvas;

    Phone() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "WaterMid"});
        this.attach();
    }

    /** Takes the running MIDlet and its canvas from the host. */
    void attach() {
        WaterCanvas old = this.canvas;
        waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof WaterCanvas
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != old);
        this.midlet = MIDletBridge.getCurrentMIDlet();
        this.canvas = (WaterCanvas) Display.getDisplay(this.midlet).getCurrent();
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, () -> "timed out");
    }

    static void waitFor(BooleanSupplier condition, Supplier<String> message) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(message.get());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits as waitFor does, repainting all the while, so that the board animates at the host's paint rate. */
    void waitUntil(BooleanSupplier condition) {
        waitFor(() -> {
            this.canvas.repaint();
            return condition.getAsBoolean();
        }, () -> "timed out on screen " + this.canvas.screen);
    }

    void waitScreen(int screen) {
        this.waitUntil(() -> this.canvas.screen == screen);
    }

    /** Waits until the loading screen has handed over to the next one. */
    int settled() {
        this.waitUntil(() -> this.canvas.screen != 10);
        return this.canvas.screen;
    }

    /** Presses the keys and waits until the canvas has handled them. */
    void key(int... codes) {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyPressed(code);
        }
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(this.midlet).callSerially(handled::countDown);
        try {
            assertTrue("keys not handled", handled.await(60, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a private field of the canvas, or of its board when the name starts with "board.". */
    Object get(String name) {
        Object owner = this.canvas;
        if (name.startsWith("board.")) {
            owner = field(owner, "board");
            name = name.substring(6);
        }
        return field(owner, name);
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int[][] levelStatus() {
        return (int[][]) this.get("levelStatus");
    }

    /** Screen 0 answered "no music", then the splash left for the main menu. */
    void toMenu() {
        this.key(-7);
        this.waitScreen(5);
        this.key('5');
        this.waitScreen(60);
    }

    /** Moves the main menu's selection to the item, going down. */
    void menuItem(int item) {
        while (this.canvas.selection != item) {
            this.key(-2);
        }
    }

    /** From the main menu, chooses the day (1 to 20) and waits for its day card. */
    void chooseDay(int day) {
        this.menuItem(1);
        this.key(-5);
        for (int i = 1; i < day; i++) {
            this.key(-2);
        }
        this.key(-5);
        this.waitScreen(15);
    }

    /** From the day card, turns the story pages (and the game-help picture) to the screen before play. */
    int throughStory() {
        this.key(-5);
        this.waitScreen(20);
        while (this.canvas.screen == 20) {
            this.key(-5);
        }
        if (this.settled() == 24) {
            this.key(-5);
            this.settled();
        }
        return this.canvas.screen;
    }

    /** From the main menu, begins a day that has no unlocks and waits for play. */
    void play(int day) {
        this.chooseDay(day);
        assertEquals(28, this.throughStory());
        this.enter();
    }

    /** From the lives screen 28, begins play. */
    void enter() {
        this.key(-5);
        this.waitScreen(30);
    }

    /** Leaves play for the main menu, which then offers to continue. */
    void leave() {
        this.key(-6);
        this.waitScreen(60);
    }

    /** Waits until the drops on the board have settled and the tick has seen it. */
    void settle() {
        this.waitUntil(() -> ((Vector) this.get("board.effects")).isEmpty() && ((Vector) this.get("board.spreads")).isEmpty()
                && ((Vector) this.get("board.marks")).isEmpty() && this.canvas.boardActive);
    }

    /** Moves the cursor to the column and row and drops water there. */
    void drop(int column, int row) {
        while ((Integer) this.get("cursorX") < column) this.key(-4);
        while ((Integer) this.get("cursorX") > column) this.key(-3);
        while ((Integer) this.get("cursorY") < row) this.key(-2);
        while ((Integer) this.get("cursorY") > row) this.key(-1);
        this.key(-5);
        this.settle();
    }

    /** Plays the day's built-in answer from the given drop on, and returns the screen that follows the cleared board. */
    int solve(int from) {
        int[][] answer = GameBoard.answers[this.canvas.level];
        for (int i = from; i < answer.length; i++) {
            this.drop(answer[i][0], answer[i][1]);
        }
        this.waitUntil(() -> this.canvas.screen != 30);
        return this.settled();
    }

    /** Lets the time run out in play and returns the screen that follows. */
    int loseLife() {
        this.waitUntil(() -> {
            this.canvas.timeLeft = 0;
            return this.canvas.screen != 30;
        });
        return this.settled();
    }

    /**
     * Confirms the highlighted purchase on screen 91 or 92 as the player does, with the test's
     * loader in place of the one the canvas makes: the canvas is held while it confirms, so the
     * PurchaseThread it builds (which loads the counters under that lock) cannot start before the
     * swap. The canvas shows screen 90 once its loader is made.
     */
    void buy(ResourceLoader loader) {
        synchronized (this.canvas) {
            MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyPressed(-5);
            waitFor(() -> this.canvas.screen == 90);
            this.canvas.loader = loader;
        }
    }

    /** Quits from the main menu, then has the host start WaterMid again, with the same record stores. */
    void restart() {
        this.menuItem(4);
        this.key(-5);
        waitFor(() -> this.get("midlet") == null);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        this.attach();
    }

    /** Lets the time run out for each of the three lives in play, and returns the screen after the last. */
    int loseAllLives() {
        for (int life = 0; life < 2; life++) {
            assertEquals(28, this.loseLife());
            this.enter();
        }
        return this.loseLife();
    }

    /** Day 1 played from the music question and its three lives lost: a player without the full game gets the help offer 92. */
    Phone loseDayOne() {
        this.toMenu();
        this.play(1);
        assertEquals(92, this.loseAllLives());
        return this;
    }

    /** Day 1 played from the music question and cleared with its answer: a player without the full game gets the offer 91. */
    static Phone winDayOne() {
        Phone p = new Phone();
        p.toMenu();
        p.play(1);
        assertEquals(91, p.solve(0));
        return p;
    }

    /**
     * A player who lost the three lives of day 1 and bought the full game (the 7 option) on screen
     * 92, through the test's paid loader; the answer replay of day 1 opens.
     */
    static Phone fullBuyer() {
        Phone p = new Phone().loseDayOne();
        p.key(-1);
        assertEquals(8, p.canvas.selection);
        PaidLoader loader = new PaidLoader(Integer.MAX_VALUE);
        p.buy(loader);
        p.waitScreen(80);
        assertEquals(Arrays.asList(6, 7, 8, 9, 10), loader.sent);
        return p;
    }

    /** The full buyer, after the answer replay of day 1, enters day 2 from its option screen and plays. */
    static Phone fullBuyerPlaysDayTwo() {
        Phone p = fullBuyer();
        p.key('1');
        assertEquals(15, p.throughEnding());
        assertEquals(26, p.throughStory());
        p.key(-7);
        assertEquals(28, p.settled());
        p.enter();
        return p;
    }

    /** Turns the ending pages and returns the screen that follows them. */
    int throughEnding() {
        this.waitScreen(45);
        while (this.canvas.screen == 45) {
            this.key(-5);
        }
        return this.settled();
    }

    /** Reads a record of the named store as big-endian ints, as the game writes them. */
    static int[] saved(String store, int record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(record);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}

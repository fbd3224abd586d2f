/*
 * Plays the game end to end through Phone, which starts WaterMid in the headless emulator, presses
 * keys as a player and reads the canvas's private fields by reflection. Each test starts its own
 * Phone at the music question (screen 0), or starts from one of Phone's prepared players
 * (winDayOne, fullBuyer, fullBuyerPlaysDayTwo), which reach an offer or a paid state first. Going
 * by Phone.drop and the asserts, -1 and -2 move up and down, -3 and -4 move left and right, -5
 * confirms, and -6 and -7 are the soft keys. Screens are checked by the numbers the canvas keeps
 * in its screen field.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One test per job of the game, each from where the job starts. */
public class JobsTest {
    /**
     * The left soft key answers yes to music and opens the splash 5. Pressing '1' there only sets
     * nextState 60, which a later tick applies, so the test waits for screen 60 rather than
     * asserting it at once. The menu opens on selection 1.
     */
    @Test
    public void startAsksForMusicThenShowsSplashThenMenu() {
        Phone p = new Phone();
        assertEquals(0, p.canvas.screen);
        p.key(-6);
        assertEquals(5, p.canvas.screen);
        assertEquals(true, p.get("soundOn"));
        p.key('1');
        assertEquals(60, p.canvas.nextState);
        p.waitScreen(60);
        assertEquals(0, p.get("menuMode"));
        assertEquals(1, p.canvas.selection);

        // A second game checks the other answer: '#' also leaves screen 0 for the splash, but with
        // sound off.
        Phone q = new Phone();
        q.key('#');
        assertEquals(5, q.canvas.screen);
        assertEquals(false, q.get("soundOn"));
    }

    /**
     * Up from item 1 wraps to item 4 and down from 4 wraps back to 1, so a new player's menu runs
     * from 1 to 4.
     */
    @Test
    public void mainMenuWrapsAndItsQuitItemEndsTheMidlet() {
        Phone p = new Phone();
        p.toMenu();
        p.key(-1);
        assertEquals(4, p.canvas.selection);
        p.key(-2);
        assertEquals(1, p.canvas.selection);
        p.key(-1, -5);
        // Quitting runs on the game's own thread, so the test polls until the canvas has cleared
        // its midlet and thread fields and the host has gone back to its Launcher.
        Phone.waitFor(() -> p.get("midlet") == null);
        assertNull(p.get("thread"));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    /**
     * toMenu answered no to music, so sound starts off. Right (-4) on the sound page (menuMode 1)
     * turns it on, and -5 returns with that setting kept. Later '8' turns it off again, and -7
     * also returns to the menu.
     */
    @Test
    public void soundPageFlipsSoundAndReturns() {
        Phone p = new Phone();
        p.toMenu();
        p.menuItem(2);
        p.key(-5);
        assertEquals(1, p.get("menuMode"));
        p.key(-4);
        assertEquals(true, p.get("soundOn"));
        p.key(-5);
        assertEquals(0, p.get("menuMode"));
        assertEquals(true, p.get("soundOn"));
        p.key(-5, '8', -7);
        assertEquals(0, p.get("menuMode"));
        assertEquals(false, p.get("soundOn"));
    }

    /**
     * Left from page 0 wraps to page 2 and right from page 2 wraps to page 0, so help has three
     * pages. '6' turns forward as right does. Leaving with -6 resets textIndex, so help opens on
     * page 0 next time.
     */
    @Test
    public void helpPagesTurnWithWrapAndResetOnReturn() {
        Phone p = new Phone();
        p.toMenu();
        p.menuItem(3);
        p.key(-5);
        assertEquals(2, p.get("menuMode"));
        p.key(-3);
        assertEquals(2, p.get("textIndex"));
        p.key(-4);
        assertEquals(0, p.get("textIndex"));
        p.key('6');
        assertEquals(1, p.get("textIndex"));
        p.key(-6);
        assertEquals(0, p.get("menuMode"));
        assertEquals(0, p.get("textIndex"));
    }

    /**
     * In the day list (menuMode 3), down leaves a new player on level 0. Choosing the day sets 3
     * lives and shows the day card 15. The two extra presses keep the story on screen 20.
     * settled() waits past the loading screen 10 each time, so screens 24, 28 and then play 30 are
     * read after they have loaded. Day 1 gives 15 drops.
     */
    @Test
    public void chooseTheFirstDayAndBeginIt() {
        Phone p = new Phone();
        p.toMenu();
        p.key(-5);
        assertEquals(3, p.get("menuMode"));
        p.key(-2);
        assertEquals(0, p.canvas.level);
        p.key(-5);
        assertEquals(3, p.canvas.lives);
        p.waitScreen(15);
        p.key(-5);
        p.waitScreen(20);
        p.key(-5, -5);
        assertEquals(20, p.canvas.screen);
        p.key(-5);
        assertEquals(24, p.settled());
        p.key(-5);
        assertEquals(28, p.settled());
        p.key(-5);
        assertEquals(30, p.settled());
        assertEquals(15, p.canvas.remaining);
    }

    /**
     * The cursor starts at column 0, row 0. Right and '8' move it to (1,1). The second left press
     * and '2' find it on the edge and leave it there, so it clamps rather than wraps.
     */
    @Test
    public void playTheFirstDayToTheOffer() {
        Phone p = new Phone();
        p.toMenu();
        p.play(1);
        p.key(-4, '8');
        assertEquals(1, p.get("cursorX"));
        assertEquals(1, p.get("cursorY"));
        p.key(-3, -3, -1, '2');
        assertEquals(0, p.get("cursorX"));
        assertEquals(0, p.get("cursorY"));
        // The drop uses one of the 15 drops and leaves the value 4 in that cell. The board is
        // indexed [row][column].
        p.drop(2, 2);
        assertEquals(14, p.canvas.remaining);
        assertEquals(4, ((int[][]) p.get("board.board"))[2][2]);
        // solve(1) skips the answer's first drop, the one made by hand above. A player without the
        // full game then reaches the offer 91 with no drops left and no filled cells.
        assertEquals(91, p.solve(1));
        assertEquals(0, p.canvas.remaining);
        assertEquals(0, ((GameBoard) p.get("board")).filled);
    }

    /**
     * On the pause screen 70, -5 does nothing and -7 resumes play. Showing another Displayable, as
     * a call does, pauses the game to 70 on its own. The canvas must be shown again before the
     * last key can reach it.
     */
    @Test
    public void pauseAndResumePlay() {
        Phone p = new Phone();
        p.toMenu();
        p.play(1);
        p.key(-7);
        assertEquals(70, p.canvas.screen);
        p.key(-5);
        assertEquals(70, p.canvas.screen);
        p.key(-7);
        assertEquals(30, p.canvas.screen);
        Display.getDisplay(p.midlet).setCurrent(new Form("call"));
        p.waitScreen(70);
        Display.getDisplay(p.midlet).setCurrent(p.canvas);
        Phone.waitFor(() -> p.canvas.isShown());
        p.key(-7);
        assertEquals(30, p.canvas.screen);
    }

    /**
     * After one drop and a step right, -6 leaves play. The menu now opens on item 0, and up from 0
     * wraps to 4 while down from 4 wraps back to 0; choosing item 0 continues the day.
     */
    @Test
    public void leaveADayAndContinueIt() {
        Phone p = new Phone();
        p.toMenu();
        p.play(1);
        p.drop(2, 2);
        p.key(-4, -6);
        p.waitScreen(60);
        assertEquals(0, p.canvas.selection);
        // clone() of an int[][] copies only the outer array, so each row is cloned too; otherwise
        // the copy would share rows with the live board and could not detect a change.
        int[][] board = ((int[][]) p.get("board.board")).clone();
        for (int i = 0; i < board.length; i++) {
            board[i] = board[i].clone();
        }
        int time = p.canvas.timeLeft;
        p.key(-1);
        assertEquals(4, p.canvas.selection);
        p.key(-2, -5);
        p.waitScreen(30);
        assertArrayEquals(board, (int[][]) p.get("board.board"));
        assertEquals(3, p.get("cursorX"));
        assertEquals(2, p.get("cursorY"));
        assertEquals(1, p.canvas.hitIndex);
        assertEquals(14, p.canvas.remaining);
        // The clock may lose only a little time (under 50) between leaving and continuing.
        assertTrue(p.canvas.timeLeft <= time && p.canvas.timeLeft > time - 50);
    }

    /**
     * The full buyer starts on the answer replay 80 of day 1, and '1' ends it. For days 2 to 19,
     * the option screen 26 lets down then select skip the day straight to its ending pages 45. On
     * day 20 the same down press lands on selection 5, which opens the replay instead. After the
     * last ending comes screen 50, and maxLevel 19 is also written as the second int of waterSave
     * record 1.
     */
    @Test
    public void skipEveryDayToTheWinAndFailAfterAWhile() throws Exception {
        Phone p = Phone.fullBuyer();
        p.key('1');
        for (int day = 2; day < 20; day++) {
            assertEquals(15, p.throughEnding());
            assertEquals(day - 1, p.canvas.level);
            assertEquals(26, p.throughStory());
            p.key(-2, -5);
            assertEquals(45, p.settled());
        }
        assertEquals(15, p.throughEnding());
        assertEquals(26, p.throughStory());
        p.key(-2);
        assertEquals(5, p.canvas.selection);
        p.key(-5);
        p.waitScreen(80);
        p.key('1');
        assertEquals(50, p.throughEnding());
        assertEquals(19, p.get("maxLevel"));
        assertEquals(19, Phone.saved("waterSave", 1)[1]);
        p.waitScreen(60);

        // A separate game declines the help offer 92 with -7 and reaches screen 40 and then the
        // menu.
        Phone q = new Phone().loseDayOne();
        q.key(-7);
        assertEquals(40, q.settled());
        q.waitScreen(60);
    }

    /**
     * winDayOne leaves selection 5 on the offer 91, and up wraps to 8. The canvas's own
     * ResourceLoader answers unpaid, so the purchase returns to 91 with purchaseLevel, maxLevel
     * and every day's status still 0. Declining still moves on to day 2 (level 1), which has no
     * unlocks and so leads to the lives screen 28. Losing all lives there brings the offer 92,
     * where another unpaid option also changes nothing.
     */
    @Test
    public void purchaseOffersAnswerUnpaidAndUndoTheirUnlocks() throws Exception {
        Phone p = Phone.winDayOne();
        assertEquals(5, p.canvas.selection);
        p.key(-1);
        assertEquals(8, p.canvas.selection);
        p.key(-5);
        p.waitScreen(91);
        assertEquals(0, p.get("purchaseLevel"));
        assertEquals(0, p.get("maxLevel"));
        for (int[] day : p.levelStatus()) {
            assertArrayEquals(new int[] {0, 0}, day);
        }
        p.key(-7);
        assertEquals(15, p.throughEnding());
        assertEquals(1, p.canvas.level);
        assertEquals(0, p.get("maxLevel"));

        assertEquals(28, p.throughStory());
        p.enter();
        assertEquals(92, p.loseAllLives());
        p.key(-2, -5);
        p.waitScreen(92);
        assertEquals(0, p.levelStatus()[1][0]);
        assertEquals(0, p.get("maxLevel"));
        p.key(-7);
        assertEquals(40, p.settled());
        p.key(-5);
        p.waitScreen(60);
    }

    @Test
    public void optionScreensOfAnUnlockedDay() {
        Phone p = Phone.fullBuyer();
        p.key('1');
        assertEquals(15, p.throughEnding());
        assertEquals(26, p.throughStory());
        assertEquals(5, p.canvas.selection);
        p.key(-1);
        assertEquals(6, p.canvas.selection);
        p.key(-2, -5);
        assertEquals(80, p.settled());
        p.key('1');
        assertEquals(15, p.throughEnding());
        assertEquals(26, p.throughStory());
        p.key(-2, -5);
        assertEquals(45, p.settled());
        assertEquals(15, p.throughEnding());
        assertEquals(3, p.canvas.level);
        assertEquals(26, p.throughStory());
        p.key(-7);
        assertEquals(28, p.settled());
    }

    /**
     * When the replay opens, startRequested is false and stepIndex is 0. '1' runs it to the end,
     * so stepIndex reaches 15, day 1's drop count.
     */
    @Test
    public void replaysShowTheAnswerAndTheSavedDrops() {
        Phone p = Phone.fullBuyer();
        assertEquals(false, p.get("startRequested"));
        assertEquals(0, p.canvas.stepIndex);
        p.key('1');
        assertEquals(15, p.throughEnding());
        assertEquals(15, p.canvas.stepIndex);

        // The option at selection 5 of offer 91 sends message 11 alone and sets day 1's second
        // status to 1. Day 1 chosen again then ends its story on screen 27, and -5 opens screen
        // 81. There the placements equal day 1's answer, since day 1 was won by playing that
        // answer.
        Phone q = Phone.winDayOne();
        PaidLoader loader = new PaidLoader(Integer.MAX_VALUE);
        q.buy(loader);
        assertEquals(15, q.throughEnding());
        assertEquals(Arrays.asList(11), loader.sent);
        assertEquals(1, q.levelStatus()[0][1]);
        assertEquals(28, q.throughStory());
        q.enter();
        q.leave();
        q.chooseDay(1);
        assertEquals(27, q.throughStory());
        q.key(-5);
        q.waitScreen(81);
        assertArrayEquals(GameBoard.answers[0], (int[][]) q.get("placements"));
        q.key('1');
        assertEquals(15, q.throughEnding());
    }

    /**
     * The full buyer clears day 2, reaches screen 82, and '5' moves on to the ending. The status
     * sits in waterSave record 1 at int 2 + day * 2 + column, here 2 + 1 * 2 + 1 = 5. Day 2's
     * drops are in waterRecorder record 2 as column and row pairs, in answer order.
     */
    @Test
    public void fullBuyerSavesTheReplayOfAClearedDay() throws Exception {
        Phone p = Phone.fullBuyerPlaysDayTwo();
        assertEquals(82, p.solve(0));
        p.key('5');
        assertEquals(45, p.settled());
        assertEquals(1, p.levelStatus()[1][1]);
        assertEquals(1, Phone.saved("waterSave", 1)[2 + 1 * 2 + 1]);
        int[] drops = Phone.saved("waterRecorder", 2);
        for (int i = 0; i < GameBoard.answers[1].length; i++) {
            assertEquals(GameBoard.answers[1][i][0], drops[i * 2]);
            assertEquals(GameBoard.answers[1][i][1], drops[i * 2 + 1]);
        }
    }

    /**
     * restart() quits and relaunches with the same record stores, so the new canvas starts at
     * screen 0 but has read purchaseLevel, maxLevel and day 1's status back. The replay it
     * unlocked still opens from day 1.
     */
    @Test
    public void savedProgressIsReadBackWhenTheGameStartsAgain() {
        Phone p = Phone.winDayOne();
        p.key(-2, -2);
        assertEquals(7, p.canvas.selection);
        p.buy(new PaidLoader(Integer.MAX_VALUE));
        assertEquals(15, p.throughEnding());
        assertEquals(28, p.throughStory());
        p.enter();
        p.leave();
        p.restart();
        assertEquals(0, p.canvas.screen);
        assertEquals(1, p.get("purchaseLevel"));
        assertEquals(1, p.get("maxLevel"));
        assertEquals(1, p.levelStatus()[0][1]);
        p.toMenu();
        p.chooseDay(1);
        assertEquals(27, p.throughStory());
        p.key(-5);
        p.waitScreen(81);
        assertArrayEquals(GameBoard.answers[0], (int[][]) p.get("placements"));
    }
}

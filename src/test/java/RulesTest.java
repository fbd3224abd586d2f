/*
 * Checks GameBoard's rules on boards built against the running game's canvas, moving each board on
 * one frame per paint call to an offscreen Graphics. Each board's cells and its effects, spreads
 * and marks queues are read by reflection. The later tests check purchases and lives through
 * Phone, in play.
 */
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The rules the jobs rest on: the board's, on a GameBoard joined to the running game's canvas as
 * WaterCanvas joins it and painted frame by frame; then purchases and lives, in play.
 */
public class RulesTest {
    /**
     * Started once for the class. The board tests read its remaining and boardActive fields, which
     * the boards update.
     */
    private static WaterCanvas canvas;

    /**
     * An offscreen 176x208 image gives paint a Graphics without any display.
     */
    private final Graphics graphics = Image.createImage(176, 208).getGraphics();

    @BeforeClass
    public static void startGame() {
        canvas = new Phone().canvas;
    }

    /**
     * Levels count from 0, so day(2) is the third day.
     */
    private GameBoard day(int level) {
        GameBoard board = new GameBoard(canvas);
        board.loadLevel(level, false);
        return board;
    }

    private static int[][] cells(GameBoard board) {
        return (int[][]) Phone.field(board, "board");
    }

    private static Vector queue(GameBoard board, String name) {
        return (Vector) Phone.field(board, name);
    }

    /** Drops water on the cell and paints the three frames after which it bursts. */
    private void burst(GameBoard board, int column, int row) {
        // The dropped cell holds 0 after the third frame, which is the burst.
        board.addSpecialEffect(column, row);
        for (int i = 0; i < 3; i++) {
            board.paint(this.graphics);
        }
        assertEquals(0, cells(board)[row][column]);
    }

    /**
     * The loop paints and updates at least once, then repeats until the canvas reports the board
     * active, that is, until the droplets have settled.
     */
    private void settle(GameBoard board) {
        do {
            board.paint(this.graphics);
            board.updateStatus();
        } while (!canvas.boardActive);
    }

    @Test
    public void aBurstFeedsItsNeighboursPastEmptyCellsAndSplashesAtTheEdge() {
        // Day 3, column 2, row 2: a full cell with four filled neighbours.
        GameBoard board = this.day(2);
        // Afterwards the cell above holds 2, the left 4, the right 2 and the burst cell 0, and the
        // cell below holds 3.
        this.burst(board, 2, 2);
        this.settle(board);
        int[][] cells = cells(board);
        assertArrayEquals(new int[] {2, 4, 0, 2}, new int[] {cells[1][2], cells[2][1], cells[2][2], cells[2][3]});
        assertEquals(3, cells[3][2]);

        // Day 4, column 2, row 3: empty cells left, right and below; the droplets pass them.
        board = this.day(3);
        // The droplets cross the empty neighbours, which stay 0, and feed the next filled cell in
        // each direction.
        this.burst(board, 2, 3);
        this.settle(board);
        cells = cells(board);
        assertArrayEquals(new int[] {3, 3, 3, 4}, new int[] {cells[2][2], cells[3][0], cells[3][4], cells[5][2]});
        assertArrayEquals(new int[] {0, 0, 0}, new int[] {cells[3][1], cells[3][3], cells[4][2]});

        // Day 1, column 0, row 1: on the left edge a splash takes the place of the droplet.
        board = this.day(0);
        // On the edge there is one mark, for the left side, and three spreads for the other
        // directions.
        this.burst(board, 0, 1);
        assertEquals(1, queue(board, "marks").size());
        assertArrayEquals(new int[] {0, 1, 1, 0}, (int[]) queue(board, "marks").elementAt(0));
        assertEquals(3, queue(board, "spreads").size());
        this.settle(board);
        cells = cells(board);
        assertArrayEquals(new int[] {3, 4, 3}, new int[] {cells[0][0], cells[1][1], cells[2][0]});

        // Day 1, column 4, row 5: the droplet to the right reaches the empty edge cell and splashes there.
        board = this.day(0);
        this.burst(board, 4, 5);
        // Two more frames bring the right-hand droplet to the empty edge cell [5][5], which stays
        // 0 and gets a mark instead.
        for (int i = 0; i < 2; i++) {
            board.paint(this.graphics);
        }
        assertEquals(0, cells(board)[5][5]);
        assertEquals(3, ((int[]) queue(board, "marks").lastElement())[2]);
        assertEquals(5, ((int[]) queue(board, "marks").lastElement())[0]);
    }

    @Test
    public void eachBuiltInAnswerClearsItsOwnDay() {
        for (int level = 0; level < 20; level++) {
            GameBoard board = this.day(level);
            // Each day's drop count equals the length of its built-in answer, and that answer
            // clears every cell.
            assertEquals("drops of day " + (level + 1), GameBoard.answers[level].length, canvas.remaining);
            for (int[] drop : GameBoard.answers[level]) {
                board.addSpecialEffect(drop[0], drop[1]);
                this.settle(board);
            }
            assertEquals("cells left on day " + (level + 1), 0, board.filled);
        }
    }

    @Test
    public void unpaidPurchasesAlwaysComeBackToTheOfferWithTheUnlocksUndone() {
        Phone p = new Phone().loseDayOne();
        // Up from 5 selects 8 on the offer 92. A thousand unpaid tries each come back to 92 and
        // leave even day 20 locked.
        p.key(-1);
        for (int i = 0; i < 1000; i++) {
            p.key(-5);
            p.waitScreen(92);
        }
        assertEquals(0, p.get("purchaseLevel"));
        assertEquals(0, p.get("maxLevel"));
        assertEquals(0, p.levelStatus()[19][0]);
    }

    @Test
    public void anInterruptedPurchaseResumesFromTheSavedCountersAndTierOneHidesTheMiddleOption() throws Exception {
        Phone p = Phone.winDayOne();
        p.key(-2, -2);
        // PaidLoader(1) pays message 13 and refuses the next, so the purchase stops at 91 with
        // nothing unlocked.
        PaidLoader once = new PaidLoader(1);
        p.buy(once);
        p.waitScreen(91);
        assertEquals(Arrays.asList(13), once.sent);
        assertEquals(0, p.get("purchaseLevel"));
        assertEquals(0, p.levelStatus()[0][1]);
        p.key(-7);
        assertEquals(15, p.throughEnding());
        assertEquals(28, p.throughStory());
        p.enter();
        p.leave();
        p.restart();

        p.loseDayOne();
        p.key(-2, -2);
        PaidLoader rest = new PaidLoader(Integer.MAX_VALUE);
        // After the restart the same option sends only messages 4 and 5, going on from the
        // counters saved before. The first int of waterSave then reads 1. On the next offer, down
        // twice lands on 8, and up from 8 goes to 6, skipping option 7.
        p.buy(rest);
        p.waitScreen(80);
        assertEquals(Arrays.asList(4, 5), rest.sent);
        assertEquals(1, Phone.saved("waterSave", 1)[0]);
        p.key('1');
        assertEquals(15, p.throughEnding());
        assertEquals(28, p.throughStory());
        p.enter();
        assertEquals(92, p.loseAllLives());
        p.key(-2, -2);
        assertEquals(8, p.canvas.selection);
        p.key(-1);
        assertEquals(6, p.canvas.selection);
    }

    @Test
    public void theLastLostLifeOfAFullBuyerOpensTheOptionScreen() {
        Phone p = Phone.fullBuyerPlaysDayTwo();
        // A full buyer who loses the last life gets the option screen 26 rather than the offer 92.
        assertEquals(26, p.loseAllLives());
    }

    @Test
    public void anAnswerBoughtAfterTheLastLifeOfAContinuedDayReplaysTheDayAfresh() {
        Phone p = new Phone();
        p.toMenu();
        p.play(1);
        for (int life = 0; life < 2; life++) {
            assertEquals(28, p.loseLife());
            p.enter();
        }
        p.drop(2, 2);
        p.leave();
        p.key(-5);
        p.waitScreen(30);
        assertEquals(92, p.loseLife());
        p.key(-1);
        p.buy(new PaidLoader(Integer.MAX_VALUE));
        p.waitScreen(80);
        // The cell dropped on during the continued life shows 3 in the replay, not the value that
        // drop left.
        assertEquals(3, ((int[][]) p.get("board.board"))[2][2]);
        p.key('1');
        assertEquals(15, p.throughEnding());
    }
}

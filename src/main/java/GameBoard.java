/*
 * Runs a 6x6 water-drop puzzle board for a MIDP canvas: it keeps each cell's level from 0 to 4,
 * animates drops, and draws everything from one horizontal strip of 20-pixel tiles. loadLevel
 * installs a layout and writes the move budget into the canvas. Each paint then steps three
 * queues: effects raise a cell by one level after three frames, a cell pushed past 4 empties and
 * spawns four travelling droplets in spreads, and a droplet that leaves the grid becomes a
 * two-frame splash in marks. updateStatus counts non-empty cells and tells the canvas whether
 * every queue has drained.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameBoard
{
    /**
     * Shared with the owning canvas; this class writes its progress, remaining and boardActive
     * fields and asks it to repaint.
     */
    private WaterCanvas canvas;

    /**
     * Indexed board[row][column], 6x6 once a level is loaded, with each value in 0..4: 0 is empty,
     * and a cell raised past 4 bursts back to 0.
     */
    private int[][] board;
    /**
     * Cycles 0..3 in paint; only its parity is used, to alternate between two idle frames per
     * level.
     */
    private int animFrame;

    /**
     * Tile k of the strip sits at x = k*20, so drawing the strip at cellX - k*20 under a 20x20
     * clip shows tile k in that cell.
     */
    private Image tiles;

    /**
     * Each entry is {column, row, countdown, level captured when queued}, with 5 standing for a
     * drop into an empty cell.
     */
    private Vector effects;
    /**
     * Each entry is {column, row, direction, step}; direction 0 is up, 1 left, 2 down and 3 right.
     */
    private Vector spreads;
    /**
     * Each entry is {column, row, direction, frame}; the frame runs 0 then 1 before removal.
     */
    private Vector marks;

    /**
     * Count of non-empty cells as of the last updateStatus call; loadLevel zeroes it for a fresh
     * level.
     */
    public int filled;

    /**
     * The board stays null until loadLevel runs with continued false, so that call must come
     * before paint or updateStatus.
     */
    public GameBoard (WaterCanvas cvs)
    {
        canvas = cvs;
        effects = new Vector();
        spreads = new Vector();
        marks = new Vector();
    }

    /**
     * Built-in answers, one {column, row} drop per row, listed in the same order as the loadLevel
     * cases. Every row count equals the remaining value loadLevel sets for that level: 15 pairs
     * for level 0, 9 for level 1. Every value lies in 0..5, the board's index range. Keep both in
     * step when editing.
     */
    public final static int[][][] answers = 
    {
        {
		{2, 2},
		{2, 2},
                {1, 1},
		{1, 1},
		{2, 5},
		{3, 5},
		{1, 2},
		{1, 2},
		{2, 4},
		{5, 1},
		{5, 1},
		{2, 3},
		{3, 4},
		{5, 4},
		{5, 4}
        },

        {
		{5, 3},
		{0, 3},
		{3, 1},
		{3, 3},
		{3, 2},
		{1, 4},
                {0, 0},
		{1, 5},
		{4, 5}
        },
	
        {
		{2, 2},
		{3, 3},
		{3, 3},
		{3, 3},
		{2, 3},
		{3, 2},
		{3, 4},
		{2, 1},
		{5, 0},
		{5, 4},
		{2, 5},
		{0, 5}
        },
	
        {
		{4, 0},
		{5, 3},
		{3, 0},
		{1, 4},
		{2, 3},
		{2, 5},
		{4, 3},
		{3, 4},
		{0, 4},
		{1, 5},
		{0, 1},
		{0, 0}
        },
        
        {
		{1, 0},
		{5, 3},
		{1, 3},
		{2, 3},
		{2, 2},
		{2, 4},
		{3, 3},
		{3, 4},
		{4, 3},
		{5, 4},
		{5, 2},
		{3, 0},
		{5, 0}
        },
        
        {
		{3, 3},
		{3, 3},
		{3, 3},
		{3, 3},
		{4, 3},
		{2, 3},
		{2, 4},
		{2, 4},
		{2, 4},
		{3, 1}
        },
        
        {
		{3, 2},
		{5, 1},
		{5, 3},
		{4, 3},
		{1, 2},
		{2, 2},
		{2, 3},
		{2, 3},
                {3, 1},
		{3, 1},
		{4, 5},
		{2, 4},
		{3, 5},
		{0, 1},
		{0, 5}
        },
        
        {
		{3, 3},
		{3, 3},
		{3, 4},
		{3, 1},
		{2, 4},
		{4, 2},
                {0, 3},
                {0, 2},
		{5, 2},
		{5, 1},
		{0, 0},
                {1, 1},
		{1, 1}
        },
        
        {
		{2, 3},
		{2, 3},
		{2, 3},
		{3, 1},
		{3, 1},
		{2, 4},
		{2, 4},
		{2, 1},
		{4, 4},
		{4, 4},
                {5, 0}
        },

        {
		{2, 2},
		{2, 2},
		{2, 2},
		{4, 4},
		{4, 4},
		{4, 4},
                {4, 3},
                {0, 1},
                {0, 0},
		{5, 1}
        },
        
        {
		{2, 3},
		{2, 3},
		{2, 3},
		{2, 1},
		{2, 1},
		{4, 1},
		{3, 2},
		{3, 2},
		{2, 5},
		{2, 5},
                {2, 5},
		{2, 5},
		{0, 0}
        },

        {
		{3, 3},
		{3, 3},
		{3, 3},
		{3, 3},
		{4, 3},
		{3, 1},
		{3, 1},
		{2, 4},
		{2, 4},
                {2, 4},
		{2, 4},
		{0, 0}
        },

        {
		{2, 3},
		{2, 3},
		{2, 3},
		{3, 3},
                {3, 2},
                {3, 1},
		{2, 4},
		{2, 1},
		{5, 0},
                {0, 5},
        },

        {
		{2, 1},
		{2, 1},
		{2, 2},
		{1, 5},
                {4, 5},
        },
        
        {
		{3, 2},
		{3, 2},
		{3, 3},
		{3, 3},
		{2, 3},
		{2, 2},
		{4, 3},
		{2, 4},
		{3, 4},
                {5, 0}
        },
        
        {
		{3, 3},
		{3, 3},
		{4, 2},
		{2, 1},
		{2, 1},
		{2, 1},
                {2, 1},
		{1, 3},
		{3, 4},
		{5, 2},
		{5, 3}
        },
        
        {
		{4, 1},
		{0, 5},
		{2, 1},
		{2, 1},
		{2, 0},
		{3, 2},
		{4, 2},
                {3, 3},
		{2, 4},
		{2, 4},
                {2, 4},
		{2, 4},
        	{1, 1},
		{0, 1},
		{2, 5},
        },
        
        {
		{2, 3},
		{2, 3},
		{2, 3},
		{3, 3},
		{3, 3},
		{2, 2},
		{2, 2},
		{2, 2},
		{2, 1},
		{3, 2}
        },

        {
		{2, 3},
		{4, 3},
		{4, 3},
		{2, 2},
		{2, 2},
		{4, 2},
		{4, 2},
		{1, 2}
        },

        {
		{1, 1},
		{1, 1},
		{2, 2},
		{2, 2},
		{2, 4},
		{2, 4},
		{1, 3},
		{1, 3},
		{1, 3},
		{1, 3},
		{5, 4}
        }
    };

    /**
     * With continued set, only the tile strip is reloaded (see resetImage) and the board, queues
     * and filled are kept. Otherwise the level's layout and remaining count are installed from
     * scratch.
     */
    public final void loadLevel (int i, boolean continued)
    {
        //Load water animation tiles
        try
        {
            // The modulo binds before the concatenation, so levels share eight strips: level 13
            // loads "/water5.png".
            tiles = Image.createImage("/water" + i % 8 + ".png");

            // Reached only if the image loaded, so a failed load leaves progress unchanged and
            // keeps the previous strip, or null.
            canvas.progress++;
            canvas.repaint();
        }

        catch (IOException error)
        {
            error.printStackTrace();
        }

        // Restarts the idle cycle so the first frame after a load is frame 0.
        animFrame = 0;
        
        // Resuming keeps the board, the queues, filled and the canvas's remaining count exactly as
        // they were.
        if (continued) return;

        // Clears animations left from the previous level so no droplet or delayed level-up lands
        // on the new layout.
        filled = 0;
        effects.removeAllElements();
        spreads.removeAllElements();
        marks.removeAllElements();

        board = null;
        // Any level number outside 0..19 keeps this all-empty board and leaves canvas.remaining as
        // it was.
        board = new int[6][6];

        // Several levels reuse one layout (0 and 19, 5, 6 and 11, for example) and differ only in
        // the move budget.
        switch (i)
        {
            case 0:
            board = new int[][] 
                {{2, 3, 2, 3, 2, 4}, {4, 3, 0, 1, 0, 3}, 
                 {2, 1, 3, 0, 0, 2}, {2, 1, 1, 0, 2, 3}, 
                 {2, 0, 3, 2, 1, 1}, {2, 3, 4, 3, 4, 0}};
            canvas.remaining = 15;
            break;
            
            case 1:
            board = new int[][] 
                {{3, 1, 1, 3, 0, 2}, {1, 2, 3, 4, 4, 3}, 
                 {2, 0, 2, 2, 3, 0}, {4, 4, 3, 3, 0, 4}, 
                 {1, 2, 1, 3, 2, 2}, {0, 1, 0, 4, 1, 0}};
            canvas.remaining = 9;
            break;
            
            case 2:
            board = new int[][]
                {{0, 2, 2, 4, 2, 2}, {0, 3, 1, 3, 1, 1},
                 {3, 3, 4, 1, 3, 0}, {1, 4, 2, 2, 3, 3}, 
                 {1, 0, 1, 2, 1, 1}, {3, 0, 2, 0, 1, 0}};
            canvas.remaining = 12;
            break;

            case 3:
            board = new int[][]
                {{1, 0, 0, 3, 4, 2}, {3, 1, 4, 4, 0, 1}, 
                 {1, 1, 2, 0, 1, 1}, {2, 0, 4, 0, 2, 4}, 
                 {2, 4, 0, 2, 2, 3}, {2, 2, 3, 2, 1, 3}};
            canvas.remaining = 12;
            break;
            
            case 4:
            board = new int[][] 
                {{4, 4, 3, 1, 0, 2}, {4, 0, 1, 1, 3, 0}, 
                 {2, 4, 2, 3, 0, 1}, {1, 3, 3, 2, 1, 4}, 
                 {2, 0, 2, 2, 1, 2}, {0, 1, 3, 2, 3, 0}};
            canvas.remaining = 13;
            break;
            
            case 5:
            board = new int[][] 
                {{2, 2, 3, 3, 1, 3}, {3, 0, 1, 2, 1, 4}, 
                 {0, 4, 2, 4, 0, 0}, {0, 2, 2, 1, 3, 3}, 
                 {0, 2, 1, 1, 0, 4}, {1, 3, 2, 2, 3, 1}};
            canvas.remaining = 10;
            break;
            
            case 6:
            board = new int[][] 
                {{2, 2, 3, 3, 1, 3}, {3, 0, 1, 2, 1, 4}, 
                 {0, 4, 2, 4, 0, 0}, {0, 2, 2, 1, 3, 3}, 
                 {0, 2, 1, 1, 0, 4}, {1, 3, 2, 2, 3, 1}};
            canvas.remaining = 15;
            break;
            
            case 7:
            board = new int[][] 
                {{1, 0, 1, 4, 2, 3}, {0, 1, 1, 2, 0, 2}, 
                 {2, 2, 0, 0, 4, 2}, {3, 3, 0, 3, 1, 1}, 
                 {3, 0, 3, 3, 1, 2}, {2, 4, 2, 3, 4, 1}};
            canvas.remaining = 13;
            break;

            case 8:
            board = new int[][]
                {{0, 2, 2, 4, 2, 2}, {0, 3, 1, 3, 1, 1},
                 {3, 3, 4, 1, 3, 0}, {1, 4, 2, 2, 3, 3}, 
                 {1, 0, 1, 2, 1, 1}, {3, 0, 2, 0, 1, 0}};
            canvas.remaining = 11;
            break;

            case 9:
            board = new int[][] 
                {{1, 0, 0, 3, 4, 2}, {3, 1, 4, 4, 0, 1}, 
                 {1, 1, 2, 0, 1, 1}, {2, 0, 4, 0, 2, 4}, 
                 {2, 4, 0, 2, 2, 3}, {2, 2, 3, 2, 1, 3}};
            canvas.remaining = 10;
            break;
            
            case 10:
            board = new int[][] 
                {{2, 2, 3, 3, 2, 2}, {2, 1, 3, 2, 4, 4}, 
                 {0, 3, 1, 2, 2, 0}, {3, 0, 2, 2, 0, 3}, 
                 {2, 0, 1, 0, 0, 3}, {4, 1, 1, 3, 3, 1}};
            canvas.remaining = 13;
            break;
            
            case 11:
            board = new int[][] 
                {{2, 2, 3, 3, 1, 3}, {3, 0, 1, 2, 1, 4}, 
                 {0, 4, 2, 4, 0, 0}, {0, 2, 2, 1, 3, 3}, 
                 {0, 2, 1, 1, 0, 4}, {1, 3, 2, 2, 3, 1}};
            canvas.remaining = 12;
            break;

            case 12:
            board = new int[][] 
                {{0, 2, 2, 4, 2, 2}, {0, 3, 1, 3, 1, 1},
                 {3, 3, 4, 1, 3, 0}, {1, 4, 2, 2, 3, 3}, 
                 {1, 0, 1, 2, 1, 1}, {3, 0, 2, 0, 1, 0}};
            canvas.remaining = 10;
            break;

            case 13:
            board = new int[][]
                {{3, 1, 1, 3, 0, 2}, {1, 2, 3, 4, 4, 3},
                 {2, 0, 2, 2, 3, 0}, {4, 4, 3, 3, 0, 4},
                 {1, 2, 1, 3, 2, 2}, {0, 1, 0, 4, 1, 0}};
            canvas.remaining = 5;
            break;

            case 14:
            board = new int[][] 
                {{4, 4, 3, 1, 0, 2}, {4, 0, 1, 1, 3, 0}, 
                 {2, 4, 2, 3, 0, 1}, {1, 3, 3, 2, 1, 4}, 
                 {2, 0, 2, 2, 1, 2}, {0, 1, 3, 2, 3, 0}};
            canvas.remaining = 10;
            break;

            case 15:
            board = new int[][] 
                {{1, 0, 1, 4, 2, 3}, {0, 1, 1, 2, 0, 2}, 
                 {2, 2, 0, 0, 4, 2}, {3, 3, 0, 3, 1, 1}, 
                 {3, 0, 3, 3, 1, 2}, {2, 4, 2, 3, 4, 1}};
            canvas.remaining = 11;
            break;

            case 16:
            board = new int[][] 
                {{2, 2, 3, 3, 2, 2}, {2, 1, 3, 2, 4, 4}, 
                 {0, 3, 1, 2, 2, 0}, {3, 0, 2, 2, 0, 3}, 
                 {2, 0, 1, 0, 0, 3}, {4, 1, 1, 3, 3, 1}};
            canvas.remaining = 15;
            break;

            case 17:
            board = new int[][] 
                {{2, 2, 3, 3, 2, 2}, {2, 1, 3, 2, 4, 4}, 
                 {0, 3, 1, 2, 2, 0}, {3, 0, 2, 2, 0, 3}, 
                 {2, 0, 1, 0, 0, 3}, {4, 1, 1, 3, 3, 1}};
            canvas.remaining = 10;
            break;

            case 18:
            board = new int[][] 
                {{1, 0, 0, 3, 4, 2}, {3, 1, 4, 4, 0, 1}, 
                 {1, 1, 2, 0, 1, 1}, {2, 0, 4, 0, 2, 4}, 
                 {2, 4, 0, 2, 2, 3}, {2, 2, 3, 2, 1, 3}};
            canvas.remaining = 8;
            break;

            case 19:
            board = new int[][] 
                {{2, 3, 2, 3, 2, 4}, {4, 3, 0, 1, 0, 3}, 
                 {2, 1, 3, 0, 0, 2}, {2, 1, 1, 0, 2, 3}, 
                 {2, 0, 3, 2, 1, 1}, {2, 3, 4, 3, 4, 0}};
            canvas.remaining = 11;
            break;
    	}
    }

    /**
     * Drops the strip reference and advances the canvas's progress; a later loadLevel must supply
     * the strip again before paint draws any cell, effect, droplet or splash.
     */
    public final void resetImage()
    {
        tiles = null;
        canvas.progress++;
        canvas.repaint();
    }

    public final void paint (Graphics g)
    {
        // Moves the origin to the grid's top-left corner; every coordinate below is grid-relative
        // until the translation is undone at the end.
        g.translate(21, 58);

        for (int i = 0; i < board.length; i++)
        {
            for (int j = 0; j < board[i].length; j++)
            {
                // Cells sit on a 23-pixel pitch with 20-pixel tiles, leaving a 3-pixel gap; the
                // clip confines each strip draw to one cell.
                g.setClip(j * 23, i * 23, 20, 20);

                // Level v shows tile 13 - 3v plus the frame parity; for example level 3 on an odd
                // frame uses tile 5, drawn at j*23 - 100. Empty cells draw nothing.
                switch (board[i][j])
                {
                    case 1: g.drawImage(tiles, j * 23
                        - (10 + (animFrame % 2)) * 20, i * 23, 20);
                        break;

                    case 2: g.drawImage(tiles, j * 23
                        - (7 + (animFrame % 2)) * 20, i * 23, 20);
                        break;

                    case 3: g.drawImage(tiles, j * 23
                        - (4 + (animFrame % 2)) * 20, i * 23, 20);
                        break;

                    case 4: g.drawImage(tiles, j * 23
                        - (1 + (animFrame % 2)) * 20, i * 23, 20);
                        break;
                }
            }
        }

        // Droplets that hit a filled cell queue an effect during drawSpreads, and because effects
        // draw afterwards, that effect shows its first frame in the same paint.
        drawMarks(g);
        drawSpreads(g);
        drawEffects(g);

        g.translate(-21, -58);
        // Restores a full 176x208 clip so later drawing by the caller is not confined to the last
        // cell.
        g.setClip(0, 0, 176, 208);

        // Advancing after drawing means each call shows one frame, and the reset keeps the counter
        // in 0..3.
        animFrame++;

        if (animFrame == 4) animFrame = 0;
    }

    /**
     * Empty cells are skipped, so a droplet can only raise a cell that already holds water; i is
     * the column and j the row.
     */
    private void addEffect (int i, int j)
    {
        if (board[j][i] == 0) return;
        int[] effect = {i, j, 2, board[j][i]};
        effects.addElement(effect);
    }

    /**
     * Unlike addEffect this also accepts an empty cell, marking it with 5 so drawEffects grows it
     * to level 1 instead of discarding it. On a filled cell it behaves like a normal effect.
     */
    public final void addSpecialEffect (int i, int j)
    {
        int[] effect = {i, j, 2, board[j][i]};
        if (effect[3] == 0) effect[3] = 5;
        effects.addElement(effect);
    }

    private void drawEffects (Graphics g)
    {
        // Removals step i back so the element that slides into the freed slot is still drawn in
        // this pass.
        for (int i = 0; i < effects.size(); i++)
        {
            int[] effect = (int[]) effects.elementAt(i);

            g.setClip(effect[0] * 23, effect[1] * 23, 20, 20);

            // A level-v effect shows tiles 14-3v, 13-3v, 12-3v as the countdown falls 2, 1, 0;
            // level 4 shows 2, 1, 0. The drop into an empty cell uses 11, 10, 9, the same frames
            // as level 1.
            if (effect[3] == 5)
                g.drawImage(tiles, effect[0] * 23
                        - (9 + effect[2]) * 20, effect[1] * 23, 20);

            else g.drawImage(tiles, effect[0] * 23
                    - (12 - effect[3] * 3 + effect[2])
                            * 20, effect[1] * 23, 20);

            // Starting at 2, the countdown reaches -1 on the third paint, so a level-up lands
            // three frames after it is queued.
            effect[2]--;

            if (effect[2] < 0)
            {
                // A cell that burst to 0 while this effect was animating loses the pending
                // level-up, except for a drop into an empty cell, which still fills it.
                if (board[effect[1]][effect[0]] == 0 && effect[3] != 5)
                {
                    effects.removeElementAt(i--);
                    continue;
                }

                // Queued effects on one cell each add a level in turn, so two effects on a level-4
                // cell burst it and then leave it at 1.
                board[effect[1]][effect[0]]++;

                // Reaching 5 empties the cell and sends water outward; for example a level-4 cell
                // hit once becomes 0 and queues up to four droplets.
                if (board[effect[1]][effect[0]] > 4)
                {
                    board[effect[1]][effect[0]] = 0;
                    spawnSpreads(effect[0], effect[1]);
                }

                effects.removeElementAt(i--);
            }
        }
    }

    /**
     * For each of the four directions, a droplet starts from the burst cell if a neighbour exists
     * that way; on a border side a splash mark shows at the burst cell itself instead.
     */
    private void spawnSpreads (int i, int j)
    {
        if (j > 0)
        {
            int[] spread = {i, j, 0, 0};
            spreads.addElement(spread);
        }

        else
        {
            int[] mark = {i, j, 0, 0};
            marks.addElement(mark);
        }

        if (i > 0)
        {
            int[] spread = {i, j, 1, 0};
            spreads.addElement(spread);
        }

        else
        {
            int[] mark = {i, j, 1, 0};
            marks.addElement(mark);
        }

        if (j < 5)
        {
            int[] spread = {i, j, 2, 0};
            spreads.addElement(spread);
        }

        else
        {
            int[] mark = {i, j, 2, 0};
            marks.addElement(mark);
        }

        if (i < 5)
        {
            int[] spread = {i, j, 3, 0};
            spreads.addElement(spread);
        }

        else
        {
            int[] mark = {i, j, 3, 0};
            marks.addElement(mark);
        }
    }

    private void drawSpreads (Graphics g)
    {
        // The check below runs before any movement, so a droplet sitting on a cell that filled
        // meanwhile feeds that cell rather than moving on.
        for (int i = 0; i < spreads.size(); i++)
        {
            int[] spread = (int[]) spreads.elementAt(i);

            // A droplet stops at the first non-empty cell it occupies and feeds one level into it.
            // The burst cell is 0 when it spawns, so it always moves at least once. A removal
            // leaves the next droplet for the next paint; the built-in answers rest on that timing
            // (day 12's leaves a cell without it).
            if (board[spread[1]][spread[0]] != 0)
            {
                addEffect(spread[0], spread[1]);
                spreads.removeElementAt(i);
            }

            else
            {
                // Each cell move takes two paints: an even step draws the droplet 11 pixels out,
                // and an odd step draws it 23 pixels out and then advances its cell.
                switch (spread[2])
                {
                    // Vertical droplets use tile 13 (260 = 13*20); the clip and the image shift
                    // together so only that tile shows at the offset position.
                    case 0: g.setClip(spread[0] * 23,
                                spread[1] * 23 - (spread[3] % 2 + 1) * 23 / 2, 20, 20);
                            g.drawImage(tiles, spread[0] * 23 - 260,
                                spread[1] * 23 - (spread[3] % 2 + 1) * 23 / 2, 20);

                            // The cell is updated only on the odd step, after the full-cell offset
                            // has been drawn, so the next even step draws from the new cell.
                            if (spread[3] % 2 == 1)
                            {
                                spread[1]--;

                                // Removes a droplet that would move off the top row, which can
                                // happen if it waited on a row-0 cell that later burst to 0.
                                if (spread[1] < 0)
                                {
                                    spreads.removeElementAt(i);
                                    break;
                                }

                                // On reaching an empty border cell the droplet becomes a splash
                                // there; a filled border cell is left for the next paint's check
                                // to feed.
                                if (spread[1] == 0)
                                    if (board[spread[1]][spread[0]] == 0)
                                    {
                                        addMark(spread[0], spread[1], spread[2]);
                                        spreads.removeElementAt(i);
                                    }
                            }
                    break;

                    // Horizontal droplets use tile 12 (240 = 12*20) and are shifted along x
                    // instead of y.
                    case 1: g.setClip(spread[0] * 23
                            - (spread[3] % 2 + 1) * 23 / 2, spread[1] * 23, 20, 20);
                            g.drawImage(tiles, spread[0] * 23
                                - 240 - (spread[3] % 2 + 1) * 23 / 2, spread[1] * 23, 20);

                            if (spread[3] % 2 == 1)
                            {
                                spread[0]--;

                                if (spread[0] < 0)
                                {
                                    spreads.removeElementAt(i);
                                    break;
                                }

                                if (spread[0] == 0)
                                    if (board[spread[1]][spread[0]] == 0)
                                    {
                                        addMark(spread[0], spread[1], spread[2]);
                                        spreads.removeElementAt(i);
                                    }
                            }
	            break;

                    case 2: g.setClip(spread[0] * 23,
                                spread[1] * 23 + (spread[3] % 2 + 1) * 23 / 2, 20, 20);
                            g.drawImage(tiles, spread[0] * 23 - 260,
                                spread[1] * 23 + (spread[3] % 2 + 1) * 23 / 2, 20);

                            if (spread[3] % 2 == 1)
                            {
                                spread[1]++;

                                if (spread[1] > 5)
                                {
                                    spreads.removeElementAt(i);
                                    break;
                                }

                                if (spread[1] == 5)
                                    if (board[spread[1]][spread[0]] == 0)
                                    {
                                        addMark(spread[0], spread[1], spread[2]);
                                        spreads.removeElementAt(i);
                                    }
                            }
	            break;

                    case 3: g.setClip(spread[0] * 23 + (spread[3] % 2 + 1)
                            * 23 / 2, spread[1] * 23, 20, 20);
                            g.drawImage(tiles, spread[0] * 23
                                - 240 + (spread[3] % 2 + 1) * 23 / 2, spread[1] * 23, 20);

                            if (spread[3] % 2 == 1)
                            {
                                spread[0]++;

                                if (spread[0] > 5)
                                {
                                    spreads.removeElementAt(i);
                                    break;
                                }

                                if (spread[0] == 5)
                                    if (board[spread[1]][spread[0]] == 0)
                                    {
                                        addMark(spread[0], spread[1], spread[2]);
                                        spreads.removeElementAt(i);
                                    }
                            }
	            break;
                }

                // Steps run 0, 1, 2 and so on; only parity matters, so the count can grow without
                // limit while a droplet crosses empty cells.
                spread[3]++;
            }
        }
    }

    /**
     * Queues a two-frame splash at an edge cell, facing the direction the droplet was travelling.
     */
    private void addMark (int i, int j, int d)
    {
        int[] mark = {i, j, d, 0};
        marks.addElement(mark);
    }

    /**
     * Splashes draw first, so droplets and level-up animations are painted over them.
     */
    private void drawMarks (Graphics g)
    {
        for (int i = 0; i < marks.size(); i++)
        {
            int[] mark = (int[]) marks.elementAt(i);

            g.setClip(mark[0] * 23, mark[1] * 23, 20, 20);

            // Up uses tiles 14 then 16 and left uses 15 then 17; down and right reuse the same
            // frames flipped, vertically for down and horizontally for right.
            switch (mark[2])
            {
                case 0: g.drawImage(tiles, mark[0] * 23
                            - (14 + mark[3] * 2) * 20, mark[1] * 23, 20);
                        break;

                case 1: g.drawImage(tiles, mark[0] * 23
                            - (15 + mark[3] * 2) * 20, mark[1] * 23, 20);
                        break;

                case 2: g.drawRegion(tiles, (14 + mark[3] * 2) * 20,
                            0, 20, 20, Sprite.TRANS_MIRROR_ROT180, mark[0]
                            * 23, mark[1] * 23, 20);
                        break;

                case 3: g.drawRegion(tiles, (15 + mark[3] * 2) * 20,
                            0, 20, 20, Sprite.TRANS_MIRROR, mark[0]
                            * 23, mark[1] * 23, 20);
                        break;
            }

            mark[3]++;

            // Each splash lasts two paints, frame 0 then frame 1, before it is removed and the
            // index is stepped back.
            if (mark[3] == 2) marks.removeElementAt(i--);
        }
    }

    /**
     * Recomputes filled from scratch and publishes whether the board is idle, so it must follow
     * paint calls to reflect the latest animations.
     */
    public final void updateStatus()
    {
        filled = 0;

        // The loop indexes board[j][i], which reads each cell once only because the board is
        // square.
        for (int i = 0; i < board.length; i++)
            for (int j = 0; j < board[i].length; j++)
                if (board[j][i] != 0) filled++;

        // The canvas sees the board as active only when effects, droplets and splashes have all
        // finished; any pending entry keeps boardActive false.
        if (effects.size() > 0 || spreads.size() > 0 || marks.size() > 0)
            canvas.boardActive = false;

        else canvas.boardActive = true;
    }
}

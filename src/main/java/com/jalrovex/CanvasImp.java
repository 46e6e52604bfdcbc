/*
 * Runs a pair-matching tile game on a MIDP canvas: initGame fills the board with paired tile types
 * at random, and key or pointer input moves a cursor and picks cells through selectPoint. When two
 * picked cells hold the same type, the pair is removed if it is already among the known hints or
 * if hasRoute finds a path; hasRoute first checks shared open board edges and then runs the
 * depth-first findRoute over empty cells. Each removal prunes hints and adds a second of time, and
 * when hasLinkAble finds no pair, disrupt reshuffles the remaining tiles. Two threads started by
 * initGame run beside input: ProgressTask counts hasTime down once per second and waits on mutex
 * while paused, and LinkableFinderTask keeps refilling hints through findAllLinkAble. setMidLet
 * must come before initGame, paint and input, because the board size, tile size and time limit
 * come from midLet and toys is allocated there.
 */
package com.jalrovex;

import java.util.Date;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board cells hold tile types 1 to 28 as indexes into images, and 0 marks an empty cell. A path
 * between two equal tiles may run only through empty cells and may change direction at most twice.
 * The timer and linkable-finder threads run alongside input handling, so hints and toys are
 * changed under hintFinderMutex.
 */
public class CanvasImp extends Canvas implements CommandListener {
    /**
     * The four values form the cycle 0 to 3 (left, down, right, up) that findRoute steps through
     * with dir++ modulo 4, so changing a value changes the order in which directions are tried.
     */
    public static final byte DIRECTION_LEFT = 0;
    public static final byte DIRECTION_RIGHT = 2;
    public static final byte DIRECTION_UP = 3;
    public static final byte DIRECTION_DOWN = 1;
    /**
     * Supplies the row and column counts, the tile size in pixels and the time limit that every
     * board loop and drawing step reads.
     */
    Test midLet;
    Stack trace = new Stack(); // cells on the path the route search is trying, as "row,col"
    /**
     * Seeded with the current time, so each game gets a different layout, reshuffle and hint
     * choice.
     */
    Random rand = new Random(new Date().getTime());
    /**
     * Index 0 is the blank image and 1 to 28 are tile types; initGame uses images.length - 1 as
     * the number of types.
     */
    Image[] images = new Image[29];
    /**
     * Indexed [row][col] and allocated in setMidLet; 0 means empty.
     */
    byte[][] toys;
    /**
     * -1 in both entries means no cell is selected.
     */
    byte[] selectedPoint = new byte[] { -1, -1 }; // R,C
    /**
     * Cursor cell with the row at index 0 and the column at index 1, moved by the number keys or
     * by a tap.
     */
    byte[] currentPoint = new byte[2];
    /**
     * The pair drawn in red while hint is true; each call to selectPoint clears it.
     */
    Hint nextHint;
    /**
     * Pairs already known to be linkable; selectPoint drops the ones that use removed cells, and
     * disrupt empties the whole list.
     */
    Vector hints = new Vector();
    /**
     * Tiles still on the board; it starts at rows*cols and drops by 2 per removed pair, and a
     * value of 0 or less means the board is cleared.
     */
    int leftPoints;
    Command CMD_PAUSE = new Command("Pause", Command.STOP, 1);
    /**
     * Seconds left, never above getMaxTime; ProgressTask takes one away each second and each
     * removed pair gives one back.
     */
    int hasTime;
    boolean hint = false;
    Stack route = new Stack();
    Thread timerThread;
    Thread linkFinderThread;
    /**
     * Set by the pause command and cleared by continueGame; while true, input is ignored and the
     * timer waits on mutex.
     */
    boolean isPause = false;
    /**
     * ProgressTask waits on this monitor while paused, and continueGame notifies it.
     */
    Object mutex = new Object();
    /**
     * Guards hints and the contents of toys against the background finder thread.
     */
    Object hintFinderMutex = new Object();
    /**
     * Scratch list of "row,col" strings for the tile type that findAllLinkAble is scanning; it is
     * emptied after each type.
     */
    Vector linkableFinderBuffer = new Vector();

    /**
     * Loads blank.PNG into slot 0 and 1.PNG to 28.PNG into slots 1 to 28. An exception stops the
     * loop at that image and is only printed, so the later slots stay null.
     */
    public CanvasImp() {
        try {
            images[0] = Image.createImage(CanvasImp.class.getResourceAsStream("blank.PNG"));
            for (int i = 1; i < images.length; i++)
                images[i] = Image.createImage(CanvasImp.class.getResourceAsStream(Integer
                        .toString(i)
                        + ".PNG"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each cell is drawn at (col*imageWidth, row*imageHeight) with a white border. Then come red
     * boxes on the hint pair, a blue box on the cursor, a black box on the selection and the time
     * bar.
     */
    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int row = 0; row < midLet.getRows(); row++) {
            for (int col = 0; col < midLet.getCols(); col++) {
                g.setColor(0);
                g.drawImage(images[toys[row][col]], col * midLet.getImageWidth(), row
                        * midLet.getImageHeight(), Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawRect(col * midLet.getImageWidth(), row * midLet.getImageHeight(),
                        midLet.getImageWidth(), midLet.getImageHeight());
            }
        }

        if (hint) {
            g.setColor(0xff0000);
            g.drawRect(nextHint.col1 * midLet.getImageWidth(), nextHint.row1
                    * midLet.getImageHeight(), midLet.getImageWidth(), midLet.getImageHeight());
            g.drawRect(nextHint.col2 * midLet.getImageWidth(), nextHint.row2
                    * midLet.getImageHeight(), midLet.getImageWidth(), midLet.getImageHeight());
        }

        g.setColor(0xff);
        g.drawRect(currentPoint[1] * midLet.getImageWidth(), currentPoint[0]
                * midLet.getImageHeight(), midLet.getImageWidth(), midLet.getImageHeight());
        if (selectedPoint[0] >= 0 && selectedPoint[1] >= 0) {
            g.setColor(0);
            g.drawRect(selectedPoint[1] * midLet.getImageWidth(), selectedPoint[0]
                    * midLet.getImageHeight(), midLet.getImageWidth(), midLet.getImageHeight());
        }

        // remaining-time bar to the right of the board
        int drawPixs = (midLet.getRows() * midLet.getImageHeight() * (hasTime) / midLet.getMaxTime());
        // drawPixs scales the bar by hasTime/maxTime and multiplies before dividing, so integer
        // division keeps the fraction; for example, 8 rows of 30 px give 240, and 30 of 60 seconds
        // left gives 120, so the top 120 px are white and the bottom 120 are gray.
        g.setColor(0xffffff);
        g.fillRect((midLet.getCols() * midLet.getImageWidth()) + 10, 0, 30, midLet.getRows()
                * midLet.getImageHeight()
                - drawPixs);
        g.setColor(0x666666);
        g.fillRect((midLet.getCols() * midLet.getImageWidth()) + 10, midLet.getRows()
                * midLet.getImageHeight()
                - drawPixs, 30, drawPixs);
        // Outline of the full bar, 30 px wide and 10 px right of the board.
        g.setColor(0x996633);
        g.drawRect((midLet.getCols() * midLet.getImageWidth()) + 10, 0, 30, midLet.getRows()
                * midLet.getImageHeight());
    }

    /**
     * Allocates toys to match the board size of the given midLet; the cells stay 0 until initGame
     * fills them.
     */
    protected void setMidLet(Test midLet) {
        this.midLet = midLet;
        toys = new byte[midLet.getRows()][midLet.getCols()];
    }

    /**
     * Converts the tap position to a cell by integer division; with 30 px tiles, x = 95 gives
     * column 3. Only the cursor is clamped to the board, and selectPoint gets the raw cell, so a
     * tap past the last row or column clears the selection.
     */
    protected void pointerPressed(int x, int y) {
        if (!isPause) {
            byte r = (byte) (y / midLet.getImageHeight());
            byte c = (byte) (x / midLet.getImageWidth());
            currentPoint[0] = (byte) Math.min(r, midLet.getRows() - 1);
            currentPoint[1] = (byte) Math.min(c, midLet.getCols() - 1);
            selectPoint(r, c);
        }
    }

    /**
     * Works as a small state machine: with nothing selected, a tile cell becomes the selection;
     * picking the selected cell again deselects it; a different cell of the same type is removed
     * with the selection if a path links them, and in every other case the selection is cleared.
     */
    private void selectPoint(byte r, byte c) {
        hint = false;
        nextHint = null;
        boolean isSuccess = false;
        // Only upper bounds are checked; cells from the cursor keys are always in range.
        if (r < midLet.getRows() && c < midLet.getCols()) {
            if (selectedPoint[0] >= 0 && selectedPoint[1] >= 0) {
                if (r == selectedPoint[0] && c == selectedPoint[1]) {
                    selectedPoint[0] = -1;
                    selectedPoint[1] = -1;
                } else {
                    // The match needs equal nonzero types; a cell of another type or an empty cell
                    // clears the selection instead of moving it.
                    if (toys[r][c] != 0
                            && toys[r][c] == toys[selectedPoint[0]][selectedPoint[1]]) {
                        boolean hasRoute = false;
                        boolean inHints = false;
                        Hint h = new Hint();
                        h.row1 = selectedPoint[0];
                        h.col1 = selectedPoint[1];
                        h.row2 = r;
                        h.col2 = c;
                        // A pair already found by the finder thread needs no new path search.
                        // Hint.equals ignores the order of the two cells.
                        for (int i = 0; i < hints.size(); i++) {
                            if (h.equals(hints.elementAt(i))) {
                                inHints = true;
                                break;
                            }
                        }
                        if (inHints) {
                            hasRoute = true;
                        } else {
                            // The path search reads toys and uses the shared trace stack, which
                            // the finder thread also uses, so it runs under the same lock.
                            synchronized (hintFinderMutex) {
                                if (hasRoute(r, c, selectedPoint[0], selectedPoint[1]))
                                    hasRoute = true;
                            }
                        }
                        if (hasRoute) {
                        	// Board cells and hints change together under the lock, so the finder
                        	// thread sees both updates at once.
                        	synchronized(hintFinderMutex) {
                                leftPoints -= 2;
                                // drop every known pair that uses one of the removed cells
                                for (int i = 0; i < hints.size();) {
                                    Hint ent = (Hint) hints.elementAt(i);
                                    if (ent.hasThisPoint(selectedPoint[0], selectedPoint[1])
                                            || ent.hasThisPoint(r, c))
                                        hints.removeElementAt(i);
                                    else
                                        i++;
                                }
                                hints.trimToSize();
                                toys[r][c] = 0;
                                toys[selectedPoint[0]][selectedPoint[1]] = 0;
                                selectedPoint[0] = -1;
                                selectedPoint[1] = -1;
                            }
                            // The bonus second and the dead-end check only happen while tiles
                            // remain; when hasLinkAble finds no pair, disrupt reshuffles the
                            // remaining tiles.
                            isSuccess = isSuccess();
                            if (!isSuccess) {
                                changeHasTime(1);
                                if(!hasLinkAble()) {
                                    disrupt();
                                }
                            }
                        } else {
                            // No path: the selection is dropped and the board is left unchanged.
                            selectedPoint[0] = -1;
                            selectedPoint[1] = -1;
                        }

                    } else {
                        selectedPoint[0] = -1;
                        selectedPoint[1] = -1;
                    }
                }
            } else {
                // The first pick only takes a cell that holds a tile.
                if (toys[r][c] != 0) {
                    selectedPoint[0] = r;
                    selectedPoint[1] = c;
                }
            }

        } else {
            // A cell outside the board clears the selection.
            selectedPoint[0] = -1;
            selectedPoint[1] = -1;
        }
        repaint();
    }

    /**
     * Also polled by the finder thread, which stops once this returns true.
     */
    private boolean isSuccess() {
        boolean isSuccess = false;
        if (leftPoints <= 0) {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Resets the time, fills the board, registers the pause command, fills hints and then starts
     * both threads, so hints exist before any background search runs.
     */
    protected void initGame() {
        hasTime = midLet.getMaxTime();
        // An odd number of cells would leave one tile with no partner, so the game refuses to
        // start before anything is placed.
        if ((midLet.getRows() * midLet.getCols()) % 2 != 0) {
            throw (new RuntimeException("cols*rows\u5fc5\u987b\u4e3a2\u7684\u500d\u6570"));
        }

        // fill a buffer with tile types in pairs, then place them on the board at random
        byte[] tmp = new byte[midLet.getRows() * midLet.getCols()];
        // curr counts filled slots; with 60 cells, slots 56 to 59 wrap back to types 1 and 2, so
        // those two types appear four times.
        int curr = 0;
        for (int i = 0; i < tmp.length; i++) {
            // Types cycle through 1 to 28 in pairs, so each type appears an even number of times.
            // With 56 cells, for example, each type appears exactly twice.
            tmp[i] = (byte) ((curr / 2 % (images.length - 1)) + 1);
            curr++;
        }
        // Each board cell takes a random slot that is still filled and then zeroes it. Types are
        // at least 1, so 0 marks a used slot, and the counts of cells and slots match, so the
        // retry loop always finds one.
        for (int i = 0; i < midLet.getRows(); i++) {
            for (int j = 0; j < midLet.getCols(); j++) {
                int p;
                do {
                    p = Math.abs(rand.nextInt()) % tmp.length;
                } while (tmp[p] == 0);
                toys[i][j] = tmp[p];
                tmp[p] = 0;
            }
        }

        // Every cell starts filled, so the tile count equals the cell count.
        leftPoints = midLet.getRows() * midLet.getCols();

        addCommand(CMD_PAUSE);
        // Full-screen mode stays off so the command area showing Pause stays visible.
        this.setFullScreenMode(false);
        setCommandListener(this);

        // Fills hints once before the finder thread starts, so a hint is available at once.
        findAllLinkAble();
        timerThread = new Thread(new ProgressTask());
        timerThread.start();
        linkFinderThread = new Thread(new LinkableFinderTask());
        linkFinderThread.start();
    }

    /**
     * When both tiles have a clear line to the same board edge, they link by a path around the
     * outside of the board. Otherwise the depth-first search starts going left with no turns
     * counted. trace is emptied afterwards so the next search starts clean, even if an exception
     * left entries behind.
     */
    private boolean hasRoute(byte r1, byte c1, byte r2, byte c2) {
        boolean result = false;
        if (atEdge(r1, c1, DIRECTION_LEFT) && atEdge(r2, c2, DIRECTION_LEFT))
            result = true;
        if (!result && atEdge(r1, c1, DIRECTION_UP) && atEdge(r2, c2, DIRECTION_UP))
            result = true;
        if (!result && atEdge(r1, c1, DIRECTION_RIGHT) && atEdge(r2, c2, DIRECTION_RIGHT))
            result = true;
        if (!result && atEdge(r1, c1, DIRECTION_DOWN) && atEdge(r2, c2, DIRECTION_DOWN))
            result = true;
        if (!result) {
            try {
                result = findRoute(r1, c1, r2, c2, DIRECTION_LEFT, (byte) 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            trace.removeAllElements();
            trace.trimToSize();
        }
        return result;
    }

    // Depth-first search through empty cells, trying all four directions
    // and giving up once the direction has changed more than twice.
    private boolean findRoute(byte r1, byte c1, byte r2, byte c2, byte direction,
            byte dirChangedTimes) {
        boolean result = false;
        try {
            byte dCTime = dirChangedTimes;
            byte dir = direction;
            byte triedDirections = 0;
            trace.push(new StringBuffer(String.valueOf(r1)).append(",").append(c1).toString());

            // triedDirections limits each cell to four directions. dCTime above 2 stops further
            // exploration from this cell.
            while (triedDirections < 4 && dCTime <= 2) {
                switch (dir) {
                case DIRECTION_LEFT:
                    if (c1 - 1 >= 0) {
                        if (r1 == r2 && c1 - 1 == c2) {
                            result = true;
                            // This break leaves only the switch; the result check below then ends
                            // the loop.
                            break;
                        }
                        if (toys[r1][c1 - 1] == 0
                                && !inTrace(r1, (byte) (c1 - 1))) {
                            // Going straight on keeps the count of direction changes from the
                            // caller.
                            result = findRoute(r1, (byte) (c1 - 1), r2, c2, dir, dCTime);
                        }
                    }
                    break;
                case DIRECTION_DOWN:
                    if (r1 + 1 < midLet.getRows()) {
                        if (r1 + 1 == r2 && c1 == c2) {
                            result = true;
                            break;
                        }
                        if (toys[r1 + 1][c1] == 0
                                && !inTrace((byte) (r1 + 1), c1)) {
                            result = findRoute((byte) (r1 + 1), c1, r2, c2, dir, dCTime);
                        }
                    }
                    break;
                case DIRECTION_RIGHT:
                    if (c1 + 1 < midLet.getCols()) {
                        if (r1 == r2 && c1 + 1 == c2) {
                            result = true;
                            break;
                        }
                        if (toys[r1][c1 + 1] == 0
                                && !inTrace(r1, (byte) (c1 + 1))) {
                            result = findRoute(r1, (byte) (c1 + 1), r2, c2, dir, dCTime);
                        }
                    }
                    break;
                case DIRECTION_UP:
                    if (r1 - 1 >= 0) {
                        if (r1 - 1 == r2 && c1 == c2) {
                            result = true;
                            break;
                        }
                        if (toys[r1 - 1][c1] == 0
                                && !inTrace((byte) (r1 - 1), c1)) {
                            result = findRoute((byte) (r1 - 1), c1, r2, c2, dir, dCTime);
                        }
                    }
                    break;
                }
                if (result) {
                    break;
                } else {
                    // turn to the next direction; turning away from the start cell counts as a change
                    dir++;
                    dir = (byte) (dir % 4);
                    triedDirections++;
                    // trace.elementAt(0) is the start cell, where any first direction is free.
                    // Elsewhere dCTime is set from the incoming count, so each turn costs one
                    // change however many directions were tried; a cell reached with 2 changes
                    // tries only its incoming direction, because the first turn makes dCTime 3 and
                    // ends the loop.
                    if (triedDirections > 0
                            && !trace.elementAt(0).equals(
                                    new StringBuffer(String.valueOf(r1)).append(",")
                                            .append(c1).toString()))
                        dCTime = (byte) (dirChangedTimes + 1);
                }
            }
            trace.pop();
        } catch (Exception e) {
        	System.out.println("Exception");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A linear scan that compares "row,col" strings, so its cost grows with the length of the
     * path.
     */
    private boolean inTrace(byte r, byte c) {
        boolean result = false;
        for (int i = 0; i < trace.size(); i++) {
            Object o = trace.elementAt(i);

            if (o.equals(new StringBuffer(String.valueOf(r)).append(",").append(c).toString())) {
                result = true;
                break;
            }
        }
        return result;
    }

    // true if the cell holds a tile and nothing lies between it and the board edge in the given direction
    private boolean atEdge(byte r, byte c, byte direction) {
        boolean result = true;
        if (toys[r][c] == 0) {
            result = false;
        } else {
            switch (direction) {
            case DIRECTION_LEFT:
                for (byte i = 0; i < c; i++) {
                    if (toys[r][i] != 0) {
                        result = false;
                        break;
                    }
                }
                break;
            case DIRECTION_DOWN:
                for (byte i = (byte) (r + 1); i < midLet.getRows(); i++) {
                    if (toys[i][c] != 0) {
                        result = false;
                        break;
                    }
                }
                break;
            case DIRECTION_RIGHT:
                for (byte i = (byte) (c + 1); i < midLet.getCols(); i++) {
                    if (toys[r][i] != 0) {
                        result = false;
                        break;
                    }
                }
                break;
            case DIRECTION_UP:
                for (byte i = 0; i < r; i++) {
                    if (toys[i][c] != 0) {
                        result = false;
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Returns true at once if any pair is known. Otherwise it scans type by type and stops at the
     * first linkable pair, adding it to hints if it is new.
     */
    private boolean hasLinkAble() {
        boolean result = false;

        // This first check reads hints without taking the lock.
        if(hints.size()>0) {
            result = true;
        }

        // no known pair: scan the board for the first linkable pair of any type
        if(result == false) {
        	synchronized(hintFinderMutex) {
            byte type;
            for (type = 1; type <= images.length; type++) {
                Vector v = new Vector();
                for (byte row = 0; row < midLet.getRows(); row++) {
                    for (byte col = 0; col < midLet.getCols(); col++) {
                        if (toys[row][col] == type)
                            v
                                    .addElement(new StringBuffer().append(row)
                                            .append(",").append(col).toString());
                    }
                }

                // At least two cells of a type are needed to form a pair; the pairs are tried in
                // board order.
                if (v.size() > 1) {
                    for (int x = 0; x < v.size() - 1; x++) {
                        for (int y = x + 1; y < v.size(); y++) {
                            String p1 = v.elementAt(x).toString();
                            String p2 = v.elementAt(y).toString();
                            byte r1 = Byte.parseByte(p1.substring(0, p1.indexOf(',')));
                            byte c1 = Byte.parseByte(p1.substring(p1.indexOf(',') + 1));
                            byte r2 = Byte.parseByte(p2.substring(0, p2.indexOf(',')));
                            byte c2 = Byte.parseByte(p2.substring(p2.indexOf(',') + 1));

                            // The first pair with a path ends all three loops through the result
                            // flag, so at most one pair is added per call.
                            if (hasRoute(r1, c1, r2, c2)) {
                                Hint h = new Hint();
                                h.row1 = r1;
                                h.col1 = c1;
                                h.row2 = r2;
                                h.col2 = c2;
                                boolean hasThisHint = false;
                                for (int i = 0; i < hints.size(); i++) {
                                    if (h.equals(hints.elementAt(i))) {
                                        hasThisHint = true;
                                        break;
                                    }
                                }
                                if (!hasThisHint)
                                    hints.addElement(h);
                                result = true;
                                break;
                            }
                        }
                        if (result)
                            break;
                    }
                }
                if (result)
                    break;
            }
            }
        }
        return result;
    }

    // reshuffles the remaining tiles over the occupied cells
    private void disrupt() {
        Vector buffer = new Vector();
        synchronized(hintFinderMutex) {
            hints.removeAllElements();
            hints.trimToSize();
            byte row, column;
            int rand;
            for (row = 0; row < midLet.getRows(); row++) {
                for (column = 0; column < midLet.getCols(); column++) {
                    if (toys[row][column] != 0) {
                        buffer.addElement(new Byte(toys[row][column]));
                    }
                }
            }
            for (row = 0; row < midLet.getRows(); row++) {
                for (column = 0; column < midLet.getCols(); column++) {
                    if (toys[row][column] != 0) {
                        // buffer holds one entry per filled cell, and each fill removes one entry,
                        // so the buffer is never empty when it is indexed here.
                        rand = Math.abs(this.rand.nextInt()) % buffer.size();
                        Object o = buffer.elementAt(rand);
                        while (o == null) {
                            rand = Math.abs(this.rand.nextInt()) % buffer.size();
                            o = buffer.elementAt(rand);
                        }
                        toys[row][column] = ((Byte) o).byteValue();
                        buffer.removeElementAt(rand);
                    }
                }
            }
        }
    }

    /**
     * Keys 4, 6, 2 and 8 move the cursor and wrap at the edges, 5 selects the cursor cell and 1
     * shows a hint; all keys are ignored while paused.
     */
    protected void keyPressed(int keyCode) {
        if (!isPause) {
            switch (keyCode) {
            // left
            case KEY_NUM4: {
                if (currentPoint[1] <= 0) {
                    currentPoint[1] = (byte) (midLet.getCols() - 1);
                } else
                    currentPoint[1] = (byte) (currentPoint[1] - 1);
                repaint();
                break;
            }
            // right
            case KEY_NUM6: {
                // Wraps by modulo; with 8 columns, moving right from column 7 gives (7+1)%8 = 0.
                currentPoint[1] = (byte) ((currentPoint[1] + 1) % midLet.getCols());
                repaint();
                break;
            }
            // up
            case KEY_NUM2: {
                if (currentPoint[0] <= 0) {
                    currentPoint[0] = (byte) (midLet.getRows() - 1);
                } else
                    currentPoint[0] = (byte) (currentPoint[0] - 1);
                repaint();
                break;
            }
            // down
            case KEY_NUM8: {
                currentPoint[0] = (byte) ((currentPoint[0] + 1) % midLet.getRows());
                repaint();
                break;
            }
            // select the current cell
            case KEY_NUM5: {
                selectPoint(currentPoint[0], currentPoint[1]);
                break;
            }
            // show a hint
            case KEY_NUM1: {
                // Called first so that, when no pair is known yet, one is searched for before a
                // hint is picked.
                hasLinkAble();
                synchronized(hintFinderMutex) {
                    if (hints.size() > 0) {
                        // Picks a known pair at random, so pressing the key again may show a
                        // different pair.
                        nextHint = (Hint) hints.elementAt(Math.abs(rand.nextInt()) % hints.size());
                        hint = true;
                    }
                }
                repaint();
                break;
            }
            }
        }
    }

    /**
     * Synchronized because the timer thread and input both change hasTime; for example, +1 at the
     * limit keeps hasTime at getMaxTime.
     */
    private synchronized void changeHasTime(int amount) {
        hasTime = Math.min(hasTime + amount, midLet.getMaxTime());
    }

    protected void continueGame() {
        // The flag is cleared before notify, so a timer that is sleeping instead of waiting does
        // not wait again on its next pass.
        isPause = false;
        synchronized (mutex) {
            mutex.notify();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == CMD_PAUSE) {
            // The flag is set first, so input stops and the timer waits on its next pass.
            isPause = true;
            midLet.pauseGame();
        }
    }

    /**
     * An unordered pair of cells; equals treats (a, b) and (b, a) as the same pair.
     */
    private class Hint {
        public byte row1;
        public byte col1;
        public byte row2;
        public byte col2;

        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof Hint) {
                Hint h = (Hint) o;
                if (row1 == h.row1 && col1 == h.col1) {
                    if (row2 == h.row2 && col2 == h.col2)
                        result = true;
                } else if (row1 == h.row2 && col1 == h.col2) {
                    if (row2 == h.row1 && col2 == h.col1)
                        result = true;
                }
            }
            return result;
        }

        public boolean hasThisPoint(byte r, byte c) {
            boolean result = false;
            if ((this.row1 == r && this.col1 == c) || (this.row2 == r && this.col2 == c))
                result = true;
            return result;
        }
        
        public String toString() {
            return "row1="+row1+",col1="+col1+";row2="+row2+",col2="+col2;
        }
    }

    /**
     * Each pass waits while paused, sleeps one second and then takes one second off; the loop ends
     * only when hasTime reaches 0.
     */
    private class ProgressTask implements Runnable {
        public void run() {
            // Counts down once per second. While paused it waits on mutex until continueGame
            // notifies it.
            while (hasTime > 0) {
                synchronized (mutex) {
                    if (isPause)
                        try {
                            mutex.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                }
                try {
                    // The sleep is outside the lock, so continueGame can take mutex at any time.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                changeHasTime(-1);
                repaint();
            }
        }
    }

    /**
     * Calls findAllLinkAble again and again with no pause between passes until leftPoints reaches
     * 0.
     */
    private class LinkableFinderTask implements Runnable {
        public void run() {
            while (!isSuccess()) {
                findAllLinkAble();
            }
        }
    }

    /**
     * Takes the lock one tile type at a time, so input can change the board between types. Each
     * unordered pair of cells of that type is tested once (j > i), pairs already in hints are
     * skipped, and new pairs with a path are appended. Returns whether any pair was added.
     */
    private boolean findAllLinkAble() {
        boolean hasFindOne = false;
        for (byte type = 1; type < images.length; type++) {
        	synchronized(hintFinderMutex) {
            for (int i = 0; i < midLet.getRows(); i ++) {
                for (int j = 0; j < midLet.getCols(); j++) {
                    if (toys[i][j] == type)
                        linkableFinderBuffer.addElement(new StringBuffer().append(i).append(",")
                                .append(j).toString());
                }
            }
            for (int i = 0; i < linkableFinderBuffer.size(); i++) {
                String s = linkableFinderBuffer.elementAt(i).toString();
                int seperPos = s.indexOf(',');
                int row1 = Integer.parseInt(s.substring(0, seperPos));
                int col1 = Integer.parseInt(s.substring(seperPos + 1));
                for (int j = i + 1; j < linkableFinderBuffer.size(); j++) {
                    s = linkableFinderBuffer.elementAt(j).toString();
                    seperPos = s.indexOf(',');
                    int row2 = Integer.parseInt(s.substring(0, seperPos));
                    int col2 = Integer.parseInt(s.substring(seperPos + 1));

                    boolean finded = false;
                    Hint hintTmp = new Hint();
                    hintTmp.row1 = (byte) row1;
                    hintTmp.col1 = (byte) col1;
                    hintTmp.row2 = (byte) row2;
                    hintTmp.col2 = (byte) col2;
                    for (int n = 0; n < hints.size(); n++) {
                        if (hintTmp.equals(hints.elementAt(n))) {
                            finded = true;
                            break;
                        }
                    }

                    if (!finded && hasRoute((byte) row1, (byte) col1, (byte) row2, (byte) col2)) {
                    	System.out.println("find:"+hintTmp);
                        hasFindOne = true;
                        hints.addElement(hintTmp);
                    }
                }
            }
        	}
            // Cleared outside the lock; only this method uses the buffer, and the call in initGame
            // finishes before the finder thread starts.
            linkableFinderBuffer.removeAllElements();
            linkableFinderBuffer.trimToSize();
        }
        return hasFindOne;
    }
}

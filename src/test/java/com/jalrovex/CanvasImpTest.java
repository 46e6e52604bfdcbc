/*
 * Checks the game end to end through its public surface. startMidLet launches the MIDlet once for
 * the whole class and keeps the canvas, a copy of the first board and the starting time in static
 * fields that every test then shares. Most tests rebuild the board with deal, drive play through
 * press, tap or the emulator's command dispatch, and then check the canvas's fields or, through
 * pixel and assertColour, the painted screen. Because the canvas and its timer keep running
 * between tests, deal resets the selection and hint, and afterTick is called where a timer second
 * landing mid-check would spoil an expected time.
 */
package com.jalrovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

/**
 * Plays the game as its users do: the MIDlet runs in MicroEmulator's headless mode inside this
 * JVM, and each test drives its canvas with keys, taps and commands. Test's board is 8 x 7 tiles
 * of 18 x 20 pixels. Boards are written as rows of letters, a to z for tile types 1 to 26 and '.'
 * for an empty cell.
 */
public class CanvasImpTest {
    static com.jalrovex.Test midLet;
    static CanvasImp canvas;
    /**
     * The board as first dealt, copied before any test overwrites it.
     */
    static byte[][] dealt;
    static int timeAtStart;
    /**
     * Vertical offset of the painted area inside the emulator's display image, added by pixel to
     * every y.
     */
    static int top;

    /** After the a pair goes, the b/c and d/e squares block each other: no pair can be linked. */
    static final String[] ONE_PAIR = { "bc...de", "cb...ed", "", "", "", "", "", "....a.a" };

    @BeforeClass
    public static void startMidLet() throws InterruptedException {
        // Loads the MIDlet with the system class loader, so the cast below to this test's own
        // com.jalrovex.Test class holds.
        Headless.main(new String[] { "--usesystemclassloader", "com.jalrovex.Test" });
        midLet = (com.jalrovex.Test) MIDletBridge.getCurrentMIDlet();
        canvas = midLet.canvas;
        // The canvas may not be current yet when Headless.main returns, so this polls for up to 2
        // s.
        assertTrue(waitFor(() -> display().getCurrent() == canvas, 2000));
        timeAtStart = canvas.hasTime;
        // Each row is cloned on its own, since cloning the outer array alone would still share the
        // rows that deal later rewrites.
        dealt = new byte[canvas.toys.length][];
        for (int r = 0; r < dealt.length; r++)
            dealt[r] = canvas.toys[r].clone();
        // The device display is cast to J2SEDeviceDisplay to reach getDisplayPaintable.
        top = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable().y;
    }

    /**
     * Lays out a board from letter rows, e.g. deal("a.a") gives row 0 the types 1, 0, 1 and a
     * leftPoints of 2, and leaves every other cell empty.
     */
    static void deal(String... rows) {
        // The board, its tile count and the hints change under the canvas's hintFinderMutex, so
        // any code that locks the same object never sees them half rewritten.
        synchronized (canvas.hintFinderMutex) {
            canvas.leftPoints = 0;
            for (int r = 0; r < midLet.getRows(); r++) {
                for (int c = 0; c < midLet.getCols(); c++) {
                    // Rows that are not given, and characters past a row's end, become empty, so
                    // deal() with no arguments clears the whole board.
                    char t = r < rows.length && c < rows[r].length() ? rows[r].charAt(c) : '.';
                    canvas.toys[r][c] = (byte) (t == '.' ? 0 : t - 'a' + 1);
                    canvas.leftPoints += t == '.' ? 0 : 1;
                }
            }
            // Hints found for the previous board no longer apply to this one.
            canvas.hints.removeAllElements();
        }
        // Row and column -1 mark that no tile is selected, which is the value assertSelected(-1,
        // -1) checks.
        canvas.selectedPoint[0] = -1;
        canvas.selectedPoint[1] = -1;
        canvas.hint = false;
    }

    static void tap(int r, int c) {
        // Presses the centre of a tile, e.g. tap(7, 4) presses (81, 150).
        canvas.pointerPressed(c * 18 + 9, r * 20 + 10);
    }

    static void press(int... keys) {
        for (int key : keys)
            canvas.keyPressed(key);
    }

    static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        boolean met;
        // The condition is checked before each 5 ms sleep, so one that already holds returns at
        // once, and the result is always that of the last check.
        while (!(met = done.getAsBoolean()) && System.currentTimeMillis() < end)
            Thread.sleep(5);
        return met;
    }

    /** Waits for the timer's next second, so that a test has most of a second before the one after. */
    static void afterTick() throws InterruptedException {
        int time = canvas.hasTime;
        // Fails if no second is taken within 1.5 s.
        assertTrue(waitFor(() -> canvas.hasTime != time, 1500));
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, top + y, 1, 1);
        // Drops the alpha byte, so the value compares with plain 0xRRGGBB colours.
        return rgb[0] & 0xffffff;
    }

    /** The screen is painted in place, so a pixel is read until it shows the colour or time runs out. */
    static void assertColour(int rgb, int x, int y) throws InterruptedException {
        int[] seen = new int[1];
        // seen keeps the last pixel read, so a failure reports the colour actually painted.
        waitFor(() -> (seen[0] = pixel(x, y)) == rgb, 400);
        assertEquals(Integer.toHexString(rgb), Integer.toHexString(seen[0]));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The command with this label on the screen shown, as the emulator's soft keys find it. */
    static Command command(String label) {
        // Searches the commands of the screen currently shown and returns the first whose label
        // matches, or null if none does.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label))
                return c;
        }
        return null;
    }

    static void assertSelected(int r, int c) {
        assertArrayEquals(new byte[] { (byte) r, (byte) c }, canvas.selectedPoint);
    }

    /** How many tiles of each type, 0 for empty cells, a board holds. */
    static int[] count(byte[][] toys) {
        // Slot 0 counts empty cells and slots 1 to 28 count the tile types, since the 56 cells of
        // an 8 x 7 board hold 28 types twice each.
        int[] count = new int[29];
        for (int r = 0; r < toys.length; r++)
            for (int c = 0; c < toys[r].length; c++)
                count[toys[r][c]]++;
        return count;
    }

    @Test
    public void job1DealsEachTypeTwiceWithTheFullTimeAndPause() {
        int[] count = count(dealt);
        int[] twice = new int[29];
        Arrays.fill(twice, 1, 29, 2);
        // twice[0] stays 0, so this also asserts that the first board has no empty cell.
        assertArrayEquals(twice, count);
        // A first row of 1 to 7 in order would mean the deal was not shuffled.
        assertFalse(Arrays.equals(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, dealt[0]));
        assertEquals(midLet.getMaxTime(), timeAtStart);
        assertNotNull(command("Pause"));
    }

    @Test
    public void job2KeysMoveTheCursorAndWrap() throws Exception {
        // The board is emptied so that the keys can only move the cursor.
        deal();
        canvas.currentPoint[0] = 0;
        canvas.currentPoint[1] = 0;
        // Each step is a key and the row and column expected after it: 4 from column 0 wraps to 6,
        // 6 from column 6 wraps to 0, 2 from row 0 wraps to 7, and 8 from row 7 wraps to 0.
        int[][] steps = { { Canvas.KEY_NUM4, 0, 6 }, { Canvas.KEY_NUM4, 0, 5 }, { Canvas.KEY_NUM6, 0, 6 },
                { Canvas.KEY_NUM6, 0, 0 }, { Canvas.KEY_NUM2, 7, 0 }, { Canvas.KEY_NUM2, 6, 0 },
                { Canvas.KEY_NUM8, 7, 0 }, { Canvas.KEY_NUM8, 0, 0 }, { Canvas.KEY_NUM8, 1, 0 } };
        for (int i = 0; i < steps.length; i++) {
            press(steps[i][0]);
            assertArrayEquals(new byte[] { (byte) steps[i][1], (byte) steps[i][2] }, canvas.currentPoint);
        }
        // After the last step the cursor is on (1, 0), and (0, 30) lies on that tile's left edge,
        // which is expected blue.
        assertColour(0x0000ff, 0, 30);
    }

    @Test
    public void job3SelectsAndMatchesAddingASecondUpToTheMaximum() throws Exception {
        deal("a.a", "b.b", "c.c");
        canvas.currentPoint[0] = 0;
        canvas.currentPoint[1] = 0;
        press(Canvas.KEY_NUM5);
        assertSelected(0, 0);
        // The selected tile's left edge is expected black.
        assertColour(0, 0, 10);
        // Keeps a timer second from landing between setting 100 and reading 101.
        afterTick();
        canvas.hasTime = 100;
        // Moves to (0, 2) and selects it, matching the pair: the time goes from 100 to 101 and the
        // tiles left from 6 to 4.
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
        assertEquals(0, canvas.toys[0][0] + canvas.toys[0][2]);
        assertSelected(-1, -1);
        assertEquals(4, canvas.leftPoints);
        assertEquals(101, canvas.hasTime);
        canvas.hasTime = midLet.getMaxTime();
        // 8 moves to (1, 2), 5 selects it, 4 and 4 move to (1, 0), and 5 matches; at the maximum
        // time the added second is not expected to show.
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM5);
        assertEquals(0, canvas.toys[1][0] + canvas.toys[1][2]);
        assertEquals(midLet.getMaxTime(), canvas.hasTime);
    }

    @Test
    public void job4TapsMoveTheCursorAndSelect() {
        deal("a.a", "b.b");
        tap(0, 2);
        assertArrayEquals(new byte[] { 0, 2 }, canvas.currentPoint);
        assertSelected(0, 2);
        // x = 146 lies right of the board's 126 pixels, yet a press there still clears the
        // selection.
        canvas.pointerPressed(7 * 18 + 20, 10);
        assertSelected(-1, -1);
        tap(0, 0);
        tap(0, 2);
        assertEquals(2, canvas.leftPoints);
    }

    @Test
    public void job5HintFramesALinkablePairUntilTheNextSelection() throws Exception {
        deal(ONE_PAIR);
        // The cursor is put on the empty cell (3, 3), so the later 5 selects nothing.
        canvas.currentPoint[0] = 3;
        canvas.currentPoint[1] = 3;
        press(Canvas.KEY_NUM1);
        assertTrue(canvas.hint);
        // x = 72 and x = 108 are the left edges of (7, 4) and (7, 6), and y = 150 is the middle of
        // row 7.
        assertColour(0xff0000, 4 * 18, 7 * 20 + 10);
        assertColour(0xff0000, 6 * 18, 7 * 20 + 10);
        press(Canvas.KEY_NUM5);
        assertFalse(canvas.hint);
        assertColour(0xffffff, 4 * 18, 7 * 20 + 10);
    }

    @Test
    public void job6TakesASecondOffEachSecondAndShowsTheTimeLeft() throws Exception {
        afterTick();
        long start = System.currentTimeMillis();
        // Set just after a tick, so the next tick should come after more than 900 ms and leave 89.
        canvas.hasTime = midLet.getMaxTime() / 2;
        afterTick();
        assertTrue(System.currentTimeMillis() - start > 900);
        assertEquals(midLet.getMaxTime() / 2 - 1, canvas.hasTime);
        // x = 151 lies in the column beside the board; with 89 of 180 seconds left, the point a
        // quarter of the way down is expected white and the one three quarters down grey.
        assertColour(0xffffff, 7 * 18 + 25, 8 * 20 / 4);
        assertColour(0x666666, 7 * 18 + 25, 8 * 20 * 3 / 4);
    }

    @Test
    public void job7PauseStopsTheTimerAndContinueGoesOn() throws Exception {
        // Dispatches the command as a press of its soft key would.
        display().commandAction(command("Pause"), canvas);
        assertTrue(waitFor(() -> display().getCurrent() == midLet.pauseForm, 500));
        // The first sleep lets any second already due land; then two readings 1.1 s apart must
        // agree.
        Thread.sleep(1100);
        int time = canvas.hasTime;
        Thread.sleep(1100);
        assertEquals(time, canvas.hasTime);
        display().commandAction(command("Continue"), midLet.pauseForm);
        assertTrue(waitFor(() -> display().getCurrent() == canvas, 500));
        assertTrue(waitFor(() -> canvas.hasTime < time, 1500));
    }

    @Test
    public void job8ReshufflesTheRemainingTilesWhenNoPairCanBeLinked() {
        deal(ONE_PAIR);
        // A seeded Random makes the reshuffle the same on every run.
        canvas.rand = new Random(1);
        tap(7, 4);
        tap(7, 6);
        // Removing the a pair leaves 8 of the 10 tiles.
        assertEquals(8, canvas.leftPoints);
        // Types 2 to 5 (b to e) in the cells (0,0), (0,1), (0,5), (0,6), (1,0), (1,1), (1,5),
        // (1,6), read in the same order below.
        byte[] before = new byte[] { 2, 3, 4, 5, 3, 2, 5, 4 };
        byte[] after = new byte[] { canvas.toys[0][0], canvas.toys[0][1], canvas.toys[0][5], canvas.toys[0][6],
                canvas.toys[1][0], canvas.toys[1][1], canvas.toys[1][5], canvas.toys[1][6] };
        assertFalse(Arrays.equals(before, after));
        Arrays.sort(before);
        // Sorted, the values must be equal: the same tiles, now in a different order within the
        // same cells.
        Arrays.sort(after);
        assertArrayEquals(before, after);
    }

    @Test
    public void job9ClearingTheBoardShowsItEmptyAndEndsTheFinder() throws Exception {
        deal("a.a");
        afterTick();
        tap(0, 0);
        assertColour(0, 0, 10);
        tap(0, 2);
        assertColour(0xffffff, 9, 10);
        assertColour(0xffffff, 2 * 18 + 9, 10);
        // Waits up to 2 s for the finder thread to end once the board is empty.
        canvas.linkFinderThread.join(2000);
        assertFalse(canvas.linkFinderThread.isAlive());
    }

    @Test
    public void job10RefusesAnOddBoardAndDealsAnEvenOneInPairs() throws Exception {
        final Object[] result = new Object[3];
        // MIDlets of their own thread, so that the running MIDlet keeps its context.
        Thread thread = new Thread() {
            public void run() {
                // 7 rows of 7 give 49 cells, an odd count.
                CanvasImp odd = new CanvasImp();
                odd.setMidLet(new com.jalrovex.Test() {
                    public int getRows() {
                        return 7;
                    }
                });
                result[0] = odd;
                try {
                    odd.initGame();
                } catch (RuntimeException e) {
                    result[1] = e;
                }
                // 8 rows of 18 give 144 cells, more than two of each of the 28 types, so types
                // recur and each count must still be even.
                CanvasImp wide = new CanvasImp();
                wide.setMidLet(new com.jalrovex.Test() {
                    public int getCols() {
                        return 18;
                    }
                });
                wide.initGame();
                wide.leftPoints = 0;
                wide.hasTime = 0;
                result[2] = wide;
            }
        };
        thread.start();
        thread.join();
        assertNotNull(result[1]);
        assertArrayEquals(new byte[7][7], ((CanvasImp) result[0]).toys);
        int[] count = count(((CanvasImp) result[2]).toys);
        for (int t = 1; t < count.length; t++)
            assertEquals("type " + t, 0, count[t] % 2);
    }

    @Test
    public void pathsOfUpToTwoTurnsAndASharedEdgeLink() {
        // 'z' fills every blocked cell: a links straight, b with one turn, c with two turns, and f
        // by leaving the bottom row and running along the outside of the board.
        deal("zzzzzzz",
             "za..azz",
             "zzzzzzz",
             "zb..zzz",
             "zzzbzzz",
             "zc.zzzz",
             "zz..czz",
             "zfzzzfz");
        int[][] pairs = { { 1, 1, 1, 4 }, { 3, 1, 4, 3 }, { 5, 1, 6, 4 }, { 7, 1, 7, 5 } };
        for (int i = 0; i < pairs.length; i++) {
            tap(pairs[i][0], pairs[i][1]);
            tap(pairs[i][2], pairs[i][3]);
            assertEquals("pair " + i, 0, canvas.toys[pairs[i][0]][pairs[i][1]]);
            assertEquals("pair " + i, 0, canvas.toys[pairs[i][2]][pairs[i][3]]);
        }
        // A search never steps back onto its own path, and a branch that failed leaves its cells open.
        final boolean[] again = new boolean[1];
        synchronized (canvas.hintFinderMutex) {
            // Before each push, again records whether the cell is already on the path; the stack
            // is swapped under the mutex.
            canvas.trace = new Stack() {
                public Object push(Object cell) {
                    again[0] |= contains(cell);
                    return super.push(cell);
                }
            };
        }
        // The a tiles at (4, 5) and (6, 5) link straight through (5, 5), while (5, 4) and (6, 4)
        // offer open side branches.
        deal("zzzzzzz", "zzzzzzz", "zzzzzzz", "zzzzzzz", "zzzzzaz", "zzzz..z", "zzzz.az", "zzzzzzz");
        tap(4, 5);
        tap(6, 5);
        assertEquals(0, canvas.toys[6][5]);
        assertFalse(again[0]);
    }

    @Test
    public void threeTurnsABlockedPathOrAnotherTypeDoNotLink() {
        // d needs three turns through row 2 and (1, 3), e is split by a y with 'z' all around, and
        // g and h are neighbours of different types.
        deal("zzzzzzz",
             "zdz.dzz",
             "z...zzz",
             "zzzzzzz",
             "zeyezzz",
             "zzzzzzz",
             "zghzzzz",
             "zzzzzzz");
        int left = canvas.leftPoints;
        int[][] pairs = { { 1, 1, 1, 4 }, { 4, 1, 4, 3 }, { 6, 1, 6, 2 } };
        for (int i = 0; i < pairs.length; i++) {
            tap(pairs[i][0], pairs[i][1]);
            tap(pairs[i][2], pairs[i][3]);
            assertSelected(-1, -1);
            assertEquals("pair " + i, left, canvas.leftPoints);
        }
    }

    @Test
    public void theSameCellDeselectsAndAnEmptyCellSelectsNothing() {
        deal("a.a");
        tap(0, 0);
        // A second tap on the selected tile clears the selection.
        tap(0, 0);
        assertSelected(-1, -1);
        // (0, 1) is empty and must not be selected.
        tap(0, 1);
        assertSelected(-1, -1);
    }
}

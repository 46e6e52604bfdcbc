package com.jalrovex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It gives the canvas its board of rows x cols tiles, the tile size in pixels
 * and the time in seconds, and shows the pause screen whose Continue goes back to the board.
 */
public class Test extends MIDlet implements CommandListener {
    CanvasImp canvas;
    Form pauseForm = new Form("Pause");
    Command CMD_CONTINUE = new Command("Continue", Command.OK, 1);

    protected void startApp() {
        // Only the first start builds the game; a later startApp, as after a pause, shows the same
        // canvas and keeps its board and time.
        if (canvas == null) {
            canvas = new CanvasImp();
            canvas.setMidLet(this);
            canvas.initGame();
            pauseForm.addCommand(CMD_CONTINUE);
            pauseForm.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Rows times cols must be even for the canvas to deal; 8 x 7 gives 56 cells.
     */
    public int getRows() {
        return 8;
    }

    public int getCols() {
        return 7;
    }

    public int getImageWidth() {
        return 18;
    }

    public int getImageHeight() {
        return 20;
    }

    public int getMaxTime() {
        return 180;
    }

    public void pauseGame() {
        Display.getDisplay(this).setCurrent(pauseForm);
    }

    public void commandAction(Command c, Displayable d) {
        // Continue is the only command handled; the canvas resumes before it is shown again.
        if (c == CMD_CONTINUE) {
            canvas.continueGame();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }
}

/*
 * Is the MIDlet entry point. The constructor opens the save store and keeps its load status.
 * startApp shows a GameCanvas built from this MIDlet and the store, and destroyApp has the canvas
 * save its game into the store before the store is written. Each catch hands its exception to
 * reportError, which rethrows it as a RuntimeException, so a failure ends the app and is not
 * recovered.
 */
package com.talvara.mobi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.SaveStore;

public class TurboWorm extends MIDlet {
    public GameCanvas canvas;

    public SaveStore store;
    public int status;

    public String errorMessage;

    public TurboWorm() {
        store = new SaveStore();

        try {
            status = store.load();
        }
        catch (Exception exc) {
            reportError(exc);
        }
    }

    public static void reportError(Exception exc) {
        // Joins the class, message and toString with CRLF so all three survive in the one message
        // of the RuntimeException below; this method never returns normally.
        String errorInfo = exc.getClass().toString() + ";\r\n"
            + exc.getMessage() + ";\r\n" + exc.toString();

        throw new RuntimeException(errorInfo);
    }

    public final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        try {
            // The canvas writes its state into the store first, so the save on the next line
            // persists it.
            canvas.saveGame();
            store.save();
            store = null;
        }
        catch (Exception exc) {
            reportError(exc);
        }
    }

    public final void pauseApp() {}

    public final void startApp() throws MIDletStateChangeException {
        showGame();
    }


    public final void showGame() {
        try {
            // The canvas is built once and reused when startApp runs again, for example after a
            // pause.
            if (canvas == null) {
                canvas = new GameCanvas(this, store);
            }
            Display.getDisplay(this).setCurrent(canvas);
        }
        catch (Exception exc) {
            reportError(exc);
        }
    }

    public final void exit() {
        try {
            if (errorMessage != null) {
                // A set errorMessage is thrown here and rewrapped by reportError in the catch, so
                // destroyApp and notifyDestroyed are skipped.
                throw new RuntimeException(errorMessage);
            }

            destroyApp(true);

            notifyDestroyed();
        }
        catch (Exception exc) {
            reportError(exc);
        }
    }
}

/*
 * Provides the full-screen MIDP canvas that the emulator draws on and takes keys from. The
 * constructor fixes the screen size and sets default bindings from the device's game-action keys
 * and the keypad, which later settings can overwrite through the static fields. Key events reach
 * Emulator as joypad changes and as the last code seen. paint picks what to draw from
 * Emulator.state, and refreshScreen lets the emulation thread force a paint. Files are RMS record
 * stores of one record each, and subclasses supply the menu drawing and the battery RAM saving
 * that quit calls.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full screen canvas under the emulator: key bindings, painting, resources and saved files.
 */
public abstract class EmulatorCanvas extends Canvas
{
    /**
     * Set by the constructor after full screen mode is on, and shared by all code as statics.
     */
    public static int screenWidth;
    public static int screenHeight;

    // Game key bindings, kept in the settings file.
    public static int up, down, left, right, fire1, fire2, start;
    public static int upLeft, upRight, downLeft, downRight, menu;

    // Menu navigation keys.
    public static int menuUp, menuDown, menuFire;

    protected EmulatorCanvas()
    {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // The menu keys start out the same as the game's up, down and fire keys.
        menuUp = up = getKeyCode(UP);
        menuDown = down = getKeyCode(DOWN);
        left = getKeyCode(LEFT);
        right = getKeyCode(RIGHT);
        menuFire = fire1 = getKeyCode(FIRE);
        fire2 = KEY_NUM0;
        start = KEY_POUND;
        upLeft = KEY_NUM1;
        upRight = KEY_NUM3;
        downLeft = KEY_NUM7;
        downRight = KEY_NUM9;
        menu = KEY_STAR;
    }

    public abstract void drawScreen(ScreenGraphics g);

    public abstract void saveSram();

    protected void keyPressed(int keyCode)
    {
        // The key definition screen waits for the next code pressed.
        Emulator.pendingValue = keyCode;
        // The joypad lines are active low, so a pressed key clears its line.
        Emulator.releaseKey(Emulator.mapKeyToButton(keyCode));
    }

    protected void keyReleased(int keyCode)
    {
        // The mirror of keyPressed: letting go sets the line again.
        Emulator.pressKey(Emulator.mapKeyToButton(keyCode));
    }

    protected void paint(Graphics g)
    {
        switch (Emulator.state)
        {
            case Emulator.MODE_RUNNING: // The frame, scaled and turned by applyScale's settings.

                if (Emulator.frameBuffer != null)
                {
                    // Reads visibleWidth by visibleHeight pixels from frameBuffer starting at
                    // scaleBase, rows scaledWidth apart, and draws them at offsetX, offsetY
                    // without alpha.
                    g.drawRGB(Emulator.frameBuffer, Emulator.scaleBase, Emulator.scaledWidth, Emulator.offsetX,
                        Emulator.offsetY, Emulator.visibleWidth, Emulator.visibleHeight, false);
                }

                break;

            case Emulator.MODE_RESUMING: // The menu is cleared away before the game draws.

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;

            default:

                // Menus and other screens draw through the subclass's drawScreen, wrapped in
                // ScreenGraphics.
                drawScreen(new ScreenGraphics(g));
        }
    }

    /**
     * Repaints at once. Called from the emulation thread.
     */
    public final void refreshScreen()
    {
        repaint();
        // serviceRepaints waits for the pending paint to run, so the emulation thread goes on only
        // after the frame is drawn.
        serviceRepaints();
    }

    public final InputStream openResource(String name)
    {
        // The leading slash looks the name up from the root of the application's resources, not
        // the class's package.
        return getClass().getResourceAsStream("/" + name);
    }

    /**
     * Returns the bytes kept under a name, or null when there are none.
     */
    public final byte[] readFile(String name)
    {
        try
        {
            // false means a name never written is not created; the exception that follows ends in
            // null.
            RecordStore store = RecordStore.openRecordStore(name, false);

            try
            {
                // Record IDs start at 1, so record 1 is the one writeFile added first.
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            }
            finally
            {
                // Closed in finally, so each open is matched even when reading throws.
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            return null;
        }
    }

    /**
     * Replaces the bytes kept under a name. Each name is a record store of one record.
     */
    public final void writeFile(String name, byte[] data) throws RecordStoreException
    {
        RecordStore store = RecordStore.openRecordStore(name, true);

        try
        {
            // The first write adds record 1 and later ones overwrite it, so each store keeps a
            // single record.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /**
     * The font has upper case glyphs only.
     */
    public final String keyName(int keyCode)
    {
        return getKeyName(keyCode).toUpperCase();
    }

    /**
     * Stops the emulation loop, writes the battery RAM and ends the MIDlet.
     */
    public final void quit()
    {
        // The loop flag drops before the battery RAM is written and the MIDlet ends.
        Emulator.running = false;
        saveSram();
        Emulator.app.notifyDestroyed();
    }
}

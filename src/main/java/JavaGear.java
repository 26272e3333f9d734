/*
 * Creates and shows the emulator on the first startApp and starts it on the JAD's ROM path.
 * destroyApp clears the static running flag, then stores battery RAM.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the emulator and starts it on the ROM that the JAD's ROM property names,
 * a path under file:///.
 */
public final class JavaGear extends MIDlet
{
    private Emulator emulator;

    protected void startApp()
    {
        // startApp runs again when a paused MIDlet resumes, so the null check keeps one emulator
        // for the MIDlet's life.
        if (emulator == null)
        {
            emulator = new Emulator(this);
            Display.getDisplay(this).setCurrent(emulator);
            emulator.startEmulation(getAppProperty("ROM"), false);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        Emulator.running = false;

        if (emulator != null)
        {
            emulator.saveSram();
        }
    }
}

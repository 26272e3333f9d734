/*
 * Forwards the menus' colour and rectangle calls to the wrapped lcdui Graphics, which sits in a
 * public field that callers can replace.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menus' drawing surface: a wrapped lcdui Graphics.
 */
public final class ScreenGraphics
{
    public Graphics graphics;

    public ScreenGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void setColor(int colour)
    {
        graphics.setColor(colour);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }
}

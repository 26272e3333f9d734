/*
 * Marks out a rectangle of a shared lcdui Image. A sub-region shares its source's image and adds
 * the source's offset to its own, so a region at 8,0 of one at 16,16 sits at 24,16.
 */
import javax.microedition.lcdui.Image;

/**
 * A region of an image, such as one glyph of the font sheet.
 */
public final class SpriteImage
{
    public Image image;
    public int x, y, width, height;

    /**
     * The whole of an image made from PNG bytes.
     */
    public SpriteImage(byte[] png)
    {
        image = Image.createImage(png, 0, png.length);
        width = image.getWidth();
        height = image.getHeight();
    }

    /**
     * A region of another sprite image, placed relative to it.
     */
    public SpriteImage(SpriteImage source, int x, int y, int width, int height)
    {
        image = source.image;
        this.x = source.x + x;
        this.y = source.y + y;
        this.width = width;
        this.height = height;
    }
}

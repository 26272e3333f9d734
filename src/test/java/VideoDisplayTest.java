/*
 * Tests the VideoDisplay against hand-built register, video memory and colour writes, then checks
 * the int pixels it fills, its status byte and its interrupt line. Each test drives it through the
 * same path a game uses: control words and data bytes go in, drawLine or endLine runs, and the
 * results are read back. setUp gives every test a fresh display and resets the static column
 * bounds it shares with other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class VideoDisplayTest
{
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;

    private int[] pixels;
    private VideoDisplay vdp;

    @Before
    public void setUp()
    {
        // These are static, so one test could change them for the next; resetting them here keeps
        // each test independent.
        VideoDisplay.startColumn = 0;
        VideoDisplay.endColumn = 32;
        pixels = new int[256 * 192];
        vdp = new VideoDisplay(pixels);
    }

    /**
     * Writes a control word, low byte first, then the data bytes, as a game does.
     */
    private void write(int control, int... data)
    {
        vdp.writeControl(control & 0xFF);
        vdp.writeControl(control >> 8);

        for (int d : data)
        {
            vdp.writeData(d);
        }
    }

    private void setReg(int r, int v)
    {
        // For example, setReg(2, 0x0E) sends 0x820E as 0x0E and then 0x82.
        write(0x8000 | (r << 8) | v);
    }

    @Test
    public void drawsFlippedTileInSpritePaletteAndScrolls()
    {
        write(0xC011, 0x03);
        // Tile 1, row 0: only the leftmost pixel has colour 1.
        write(0x4020, 0x80);
        // Name table at 0x3800, entry (0, 0): tile 1, h-flip, v-flip, sprite palette.
        write(0x7800, 0x01, 0x0E);
        setReg(2, 0x0E);
        setReg(1, 0x40);

        vdp.drawLine(7);
        assertEquals(RED, pixels[7 * 256 + 7]);
        assertEquals(0, pixels[7 * 256]);

        setReg(8, 3);
        setReg(9, 7);
        vdp.drawLine(0);
        assertEquals(RED, pixels[10]);
        assertEquals(0, pixels[7]);
    }

    @Test
    public void spriteCoversBackgroundUnlessTileHasPriority()
    {
        write(0xC001, 0x0C);
        write(0xC011, 0x03);
        write(0x4020, 0xFF);
        // Entry 0: tile 1 with priority; entry 1: tile 1.
        write(0x7800, 0x01, 0x10, 0x01, 0x00);
        // Sprite table at 0x3F00: one sprite on lines 0-7 at x 4, pattern 1.
        write(0x7F00, 0xFF, 0xD0);
        write(0x7F80, 4, 1);
        setReg(2, 0x0E);
        setReg(5, 0x7E);
        setReg(1, 0x40);

        // The sprite covers x 4 to 11. Entry 0 has priority, so x 4 keeps the background's GREEN.
        // Entry 1 does not, so x 8 to 11 show the sprite's RED.
        vdp.drawLine(0);
        assertEquals(GREEN, pixels[3]);
        assertEquals(GREEN, pixels[4]);
        assertEquals(RED, pixels[8]);
        assertEquals(RED, pixels[11]);
        assertEquals(GREEN, pixels[12]);
    }

    @Test
    public void ninthSpriteOnLineIsDroppedWithOverflowFlag()
    {
        int[] y = new int[10];
        int[] xn = new int[18];

        // Eight sprites at x 0 collide; the ninth, at x 100, is over the limit.
        for (int i = 0; i < 9; i++)
        {
            y[i] = 0xFF;
            xn[2 * i] = i == 8 ? 100 : 0;
            xn[2 * i + 1] = 1;
        }

        // 0xD0 as a Y value ends the sprite list, as in the test above.
        y[9] = 0xD0;
        write(0xC011, 0x03);
        write(0x4020, 0xFF);
        write(0x7F00, y);
        write(0x7F80, xn);
        setReg(5, 0x7E);
        setReg(1, 0x40);

        vdp.drawLine(0);
        assertEquals(RED, pixels[0]);
        assertEquals(0, pixels[100]);
        // The expected 0x60 should report both the eight colliding sprites and the dropped ninth.
        assertEquals(0x60, vdp.readStatus());
    }

    @Test
    public void frameAndLineInterruptsHoldUntilStatusRead()
    {
        setReg(10, 2);
        setReg(0, 0x10);

        // The counter is reloaded below the picture, then counts 2, 1, 0 and interrupts.
        for (int line = 193; line < 262; line++)
        {
            vdp.endLine(line);
        }

        vdp.endLine(0);
        vdp.endLine(1);
        assertFalse(vdp.interruptLine());
        vdp.endLine(2);
        assertTrue(vdp.interruptLine());
        vdp.readStatus();
        assertFalse(vdp.interruptLine());

        setReg(0, 0);
        setReg(1, 0x20);

        for (int line = 3; line < 192; line++)
        {
            vdp.endLine(line);
        }

        assertFalse(vdp.interruptLine());
        vdp.endLine(192);
        assertTrue(vdp.interruptLine());
        assertEquals(0x80, vdp.readStatus());
        assertFalse(vdp.interruptLine());
    }

    @Test
    public void colourOn160x144MachineIsStoredByOddByte()
    {
        // A static flag, so it is reset in finally to keep later tests in the default mode.
        Emulator.gameGear = true;

        try
        {
            // Backdrop entry 16 (display off): green 5, red 10, then blue 3.
            write(0xC020, 0x5A);
            vdp.drawLine(0);
            // The first byte is only held, so the colour does not change yet.
            assertEquals(0, pixels[0]);

            vdp.writeData(0x03);
            vdp.drawLine(0);
            // Each 4-bit level n becomes n * 0x11, so red 10 gives 0xAA, green 5 gives 0x55 and
            // blue 3 gives 0x33.
            assertEquals(0xAA5533, pixels[255]);
        }
        finally
        {
            Emulator.gameGear = false;
        }
    }
}

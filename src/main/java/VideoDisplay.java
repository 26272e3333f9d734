/**
 * The mode 4 video chip: VRAM, colour RAM, registers, ports, line drawing and interrupts.
 */
public final class VideoDisplay
{
    // 0 for NTSC (262 lines), 1 for PAL (313 lines); read for the V counter.
    public static int mode;
    // drawLine fills the 8-pixel columns from startColumn up to, not including, endColumn.
    public static int startColumn;
    public static int endColumn;

    /**
     * 16 KB; every address step is masked with 3FFFh, so access wraps from 3FFFh to 0.
     */
    public byte[] vram = new byte[0x4000];
    // The current line, set by the emulator.
    public int line;

    /**
     * Owned by the caller, 256 ints a line; drawLine writes from line << 8, so it must hold 256
     * times the lines drawn.
     */
    private final int[] pixels;
    private final int[] regs = new int[16];
    // Colour RAM bytes: 32 on the 256x192 machine, 64 on the 160x144 one.
    private final int[] cram = new int[64];
    // The 32 CRAM entries as 0xRRGGBB.
    private final int[] colours = new int[32];
    // Sprite colour index (1 to 15) of each pixel of the line being drawn, 0 where there is none.
    private final int[] spriteLine = new int[256];
    // Colour indexes of the 8 pixels of the last decoded pattern row.
    private final int[] tileRow = new int[8];

    // Set after the first byte of a control write.
    private boolean latch;
    private int firstByte;
    private int address;
    /**
     * Top two bits of the second control byte: 0 prefetches for reading, 2 writes a register, 3
     * sends data writes to CRAM, and any other value sends them to VRAM.
     */
    private int code;
    /**
     * readData returns this byte before refilling it, so reads lag one byte behind the address.
     */
    private int readBuffer;
    private int status;
    /**
     * reset starts it at FFh; endLine reloads it from register 10.
     */
    private int lineCounter;
    private boolean linePending;
    // The even byte of a CRAM pair on the 160x144 machine, kept until the odd byte comes.
    private int cramLatch;

    public VideoDisplay(int[] pixels)
    {
        this.pixels = pixels;
        reset();
    }

    public void reset()
    {
        for (int i = 0; i < 16; i++)
        {
            regs[i] = 0;
        }

        for (int i = 0; i < 64; i++)
        {
            cram[i] = 0;
        }

        for (int i = 0; i < 32; i++)
        {
            colours[i] = 0;
        }

        for (int i = 0; i < vram.length; i++)
        {
            vram[i] = 0;
        }

        latch = false;
        firstByte = 0;
        address = 0;
        code = 0;
        readBuffer = 0;
        status = 0;
        lineCounter = 0xFF;
        linePending = false;
        cramLatch = 0;
    }

    /**
     * The registers, then latch, first byte, address, code, read buffer, status, line counter,
     * line interrupt pending, CRAM latch and the 64 CRAM bytes.
     */
    public int[] getState()
    {
        // 16 registers, 9 single values at 16 to 24, then 64 CRAM bytes from 25; VRAM and the
        // decoded colours are left out.
        int[] s = new int[89];
        System.arraycopy(regs, 0, s, 0, 16);
        s[16] = latch ? 1 : 0;
        s[17] = firstByte;
        s[18] = address;
        s[19] = code;
        s[20] = readBuffer;
        s[21] = status;
        s[22] = lineCounter;
        s[23] = linePending ? 1 : 0;
        s[24] = cramLatch;
        System.arraycopy(cram, 0, s, 25, 64);
        return s;
    }

    /**
     * Expects the 89-entry layout of getState.
     */
    public void setState(int[] s)
    {
        System.arraycopy(s, 0, regs, 0, 16);
        latch = s[16] != 0;
        firstByte = s[17];
        address = s[18];
        code = s[19];
        readBuffer = s[20];
        status = s[21];
        lineCounter = s[22];
        linePending = s[23] != 0;
        cramLatch = s[24];
        System.arraycopy(s, 25, cram, 0, 64);

        // The 0xRRGGBB colours are not saved, so all 32 are rebuilt from the restored CRAM.
        for (int i = 0; i < 32; i++)
        {
            updateColour(i);
        }
    }

    public int readData()
    {
        int value = readBuffer;
        // After a code 0 setup to 1000h the buffer already holds that byte, so the first read
        // returns it and buffers 1001h.
        readBuffer = vram[address] & 0xFF;
        address = (address + 1) & 0x3FFF;
        // Any data port access cancels a half-written control pair.
        latch = false;
        return value;
    }

    public void writeData(int v)
    {
        if (code != 3)
        {
            vram[address] = (byte) v;
        }
        else if (!Emulator.gameGear)
        {
            // Only the low 5 address bits count, so CRAM addresses wrap every 32.
            cram[address & 31] = v;
            updateColour(address & 31);
        }
        else if ((address & 1) == 0)
        {
            // The even byte only waits; the colour changes when the odd byte comes.
            cramLatch = v;
        }
        else
        {
            // The odd byte stores the pair.
            int a = address & 63;
            // a is odd, so a - 1 is its partner; address 3 stores bytes 2 and 3 and rebuilds
            // colour 1.
            cram[a - 1] = cramLatch;
            cram[a] = v;
            updateColour(a >> 1);
        }

        address = (address + 1) & 0x3FFF;
        // A write leaves its own byte in the read buffer, not the VRAM byte at the next address.
        readBuffer = v;
        latch = false;
    }

    public int readStatus()
    {
        int value = status;
        // Reading acknowledges both interrupts, so interruptLine drops until one is raised again.
        status = 0;
        linePending = false;
        latch = false;
        return value;
    }

    public void writeControl(int v)
    {
        if (!latch)
        {
            firstByte = v;
            // The first byte replaces the address's low byte at once, keeping the high 6 bits.
            address = (address & 0x3F00) | v;
            latch = true;
            return;
        }

        latch = false;
        code = v >> 6;
        address = ((v & 0x3F) << 8) | firstByte;

        if (code == 0)
        {
            // Code 0 reads ahead so the next readData returns the byte at the new address.
            readBuffer = vram[address] & 0xFF;
            address = (address + 1) & 0x3FFF;
        }
        else if (code == 2)
        {
            // The address is set as well; 20h then 81h gives code 2 (81h >> 6) and writes 20h to
            // register 1.
            regs[v & 15] = firstByte;
        }
    }

    public int getVCounter()
    {
        // The counter jumps back once in the bottom border so that it fits in one byte.
        if (mode == 0)
        {
            return line <= 0xDA ? line : line - 6;
        }

        return line <= 0xF2 ? line : line - 57;
    }

    public boolean interruptLine()
    {
        // Stays raised until readStatus clears the flags, or until the enable bits in registers 0
        // and 1 are cleared.
        return ((status & 0x80) != 0 && (regs[1] & 0x20) != 0) || (linePending && (regs[0] & 0x10) != 0);
    }

    public void endLine(int line)
    {
        if (line == 192)
        {
            status |= 0x80;
        }

        // The line counter counts down on the visible lines and the first line after them, and
        // is reloaded on every other line.
        if (line > 192)
        {
            lineCounter = regs[10];
        }
        else if (--lineCounter < 0)
        {
            // With 0 in register 10 this happens on every line; with FFh never, because the 193
            // decrements of a frame stop at 3Eh.
            lineCounter = regs[10];
            linePending = true;
        }
    }

    public void drawLine(int line)
    {
        // Columns are 8 pixels wide, so 0 to 32 draws all 256 pixels.
        int start = startColumn << 3;
        int end = endColumn << 3;
        int offset = line << 8;
        int backdrop = colours[16 + (regs[7] & 15)];

        if ((regs[1] & 0x40) == 0)
        {
            // With the display off, sprites are not evaluated, so their status flags stay as they
            // are.
            for (int x = start; x < end; x++)
            {
                pixels[offset + x] = backdrop;
            }

            return;
        }

        // Sprites go first because they share tileRow with the background, whose cached row would
        // be overwritten mid-line.
        drawSprites(line);

        // FFh in register 2 gives 3800h.
        int names = (regs[2] & 0x0E) << 10;
        // Register 0 bit 6 keeps the top 16 lines from scrolling horizontally.
        int hScroll = (regs[0] & 0x40) != 0 && line < 16 ? 0 : regs[8];
        int scrolledRow = (line + regs[9]) % 224;
        int key = -1;
        int palette = 0;
        int priority = 0;

        for (int x = start; x < end; x++)
        {
            // With a scroll of 8, x = 0 reads column 248.
            int column = (x - hScroll) & 255;
            // Register 0 bit 7 locks the last 8 columns, x from 192, against vertical scroll.
            int row = x >= 192 && (regs[0] & 0x80) != 0 ? line : scrolledRow;
            int entry = names + ((row >> 3) << 6) + ((column >> 3) << 1);

            // Decode the pattern row again only when the name table entry or the row changes.
            if (entry + ((row & 7) << 14) != key)
            {
                // The fine row sits above the 14-bit entry address, so one int tells both apart.
                key = entry + ((row & 7) << 14);
                // Entry bits: 0 to 8 pattern, 9 horizontal flip, 10 vertical flip, 11 palette, 12
                // priority; each pattern takes 32 bytes, 4 a row.
                int e = (vram[entry] & 0xFF) | (vram[entry + 1] & 0xFF) << 8;
                int tileLine = (e & 0x400) != 0 ? 7 - (row & 7) : row & 7;
                decode(((e & 0x1FF) << 5) + (tileLine << 2), (e & 0x200) != 0);
                // Bit 11 moved down to bit 4 gives 16, the start of the second palette.
                palette = (e >> 7) & 16;
                priority = e & 0x1000;
            }

            int index = tileRow[column & 7];
            int sprite = spriteLine[x];

            // Register 0 bit 5 blanks the first 8 pixels with the backdrop, over sprites too.
            if (x < 8 && (regs[0] & 0x20) != 0)
            {
                pixels[offset + x] = backdrop;
            }
            else if (sprite != 0 && (priority == 0 || index == 0))
            {
                pixels[offset + x] = colours[16 + sprite];
            }
            else
            {
                pixels[offset + x] = colours[palette + index];
            }
        }
    }

    /**
     * Fills spriteLine for the line and sets the overflow and collision flags. The first sprite
     * in the table wins where two overlap.
     */
    private void drawSprites(int line)
    {
        for (int x = 0; x < 256; x++)
        {
            spriteLine[x] = 0;
        }

        // FFh in register 5 gives 3F00h; Y values come first, then X and pattern pairs from offset
        // 128.
        int table = (regs[5] & 0x7E) << 7;
        int height = (regs[1] & 2) != 0 ? 16 : 8;
        int count = 0;

        for (int i = 0; i < 64; i++)
        {
            int y = vram[table + i] & 0xFF;

            // D0h in a Y slot ends the list.
            if (y == 0xD0)
            {
                break;
            }

            // Y is one less than the sprite's first line, and wraps past 255 to the top.
            int row = (line - y - 1) & 255;

            if (row >= height)
            {
                continue;
            }

            // At most 8 sprites are drawn on a line.
            if (++count > 8)
            {
                status |= 0x40;
                break;
            }

            // Register 0 bit 3 moves every sprite 8 pixels left.
            int x = (vram[table + 128 + (i << 1)] & 0xFF) - (regs[0] & 8);
            // Tall sprites use an even pattern; rows 8 to 15 give offsets 32 to 60, which run into
            // the odd pattern after it.
            int pattern = vram[table + 129 + (i << 1)] & (height == 16 ? 0xFE : 0xFF);
            // Register 6 bit 2 takes sprite patterns from 2000h instead of 0.
            decode(((regs[6] & 4) << 11) + (pattern << 5) + (row << 2), false);

            for (int j = 0; j < 8; j++, x++)
            {
                if (x >= 0 && x < 256 && tileRow[j] != 0)
                {
                    if (spriteLine[x] != 0)
                    {
                        status |= 0x20;
                    }
                    else
                    {
                        spriteLine[x] = tileRow[j];
                    }
                }
            }
        }
    }

    /**
     * Decodes the 4 bitplanes of the pattern row at the given VRAM address into tileRow, mirrored
     * when flip is set.
     */
    private void decode(int at, boolean flip)
    {
        for (int i = 0; i < 8; i++)
        {
            int bit = flip ? i : 7 - i;
            int c = 0;

            for (int plane = 3; plane >= 0; plane--)
            {
                // Plane 3 goes in first and ends as bit 3 of the index, plane 0 as bit 0.
                c = (c << 1) | ((vram[at + plane] >> bit) & 1);
            }

            tileRow[i] = c;
        }
    }

    private void updateColour(int i)
    {
        if (Emulator.gameGear)
        {
            // ----BBBBGGGGRRRR from a little-endian pair, each component times 17.
            int v = cram[i << 1] | (cram[(i << 1) + 1] << 8);
            // Bytes 0Ch, 05h give 050Ch: red 12 * 17 = CCh, green 0, blue 5 * 17 = 55h.
            colours[i] = ((v & 15) * 17 << 16) | (((v >> 4) & 15) * 17 << 8) | (((v >> 8) & 15) * 17);
        }
        else
        {
            // --BBGGRR, each component times 85.
            int v = cram[i];
            // 0Ch gives red 0, green 3 * 85 = FFh, blue 0, so 0x00FF00.
            colours[i] = ((v & 3) * 85 << 16) | (((v >> 2) & 3) * 85 << 8) | (((v >> 4) & 3) * 85);
        }
    }
}

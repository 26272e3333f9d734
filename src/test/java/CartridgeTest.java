/*
 * Checks the cartridge's memory map through a machine built around it. Paging registers at FFFDh
 * to FFFFh choose the banks, and the first 1 KB stays fixed. Bank numbers wrap past the ROM's end,
 * FFFCh switches battery RAM into slot 2, and 8 KB of RAM is mirrored up to FFFFh. Every ROM block
 * records where it came from, so one read shows which bank and block is mapped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CartridgeTest
{
    private Cartridge cartridge;

    /**
     * A 128 KB ROM of 8 banks, each 1 KB block holding its bank number and its block number.
     */
    @Before
    public void setUp()
    {
        byte[][] blocks = new byte[128][1024];

        for (int i = 0; i < blocks.length; i++)
        {
            // A 16 KB bank holds 16 blocks, so block 49 holds bank 3 and block 49.
            blocks[i][0] = (byte) (i >> 4);
            blocks[i][1] = (byte) i;
        }

        cartridge = new Cartridge(new Cpu(new VideoDisplay(new int[256 * 192]), null));
        cartridge.loadBanks(blocks);
        cartridge.powerOn();
        cartridge.loadBanks(null);
    }

    @Test
    public void pagesEachSlotAndWrapsPastTheRom()
    {
        // Slot 1 starts on bank 1 and slot 2 on bank 2.
        assertEquals(1, cartridge.read(0x4000));
        assertEquals(2, cartridge.read(0x8000));

        cartridge.write(0xFFFD, 3);
        cartridge.write(0xFFFE, 5);
        // Bank 14 of an 8-bank ROM wraps to 6.
        cartridge.write(0xFFFF, 8 + 6);
        // The first 1 KB stays on bank 0.
        assertEquals(0, cartridge.read(0x0000));
        assertEquals(3, cartridge.read(0x0400));
        // Byte 1 gives the block: 49 is the second block of bank 3.
        assertEquals(3 * 16 + 1, cartridge.read(0x0401));
        assertEquals(5, cartridge.read(0x4000));
        assertEquals(6, cartridge.read(0x8000));
        // BC01h is 3C01h into slot 2, the last block of bank 6.
        assertEquals(6 * 16 + 15, cartridge.read(0xBC01));

        // ROM ignores writes; the paging registers also land in RAM.
        cartridge.write(0x8000, 0x55);
        assertEquals(6, cartridge.read(0x8000));
        // The register reads back unwrapped from the RAM under it.
        assertEquals(8 + 6, cartridge.read(0xFFFF));
    }

    @Test
    public void batteryRamSwitchesInAndOut()
    {
        assertFalse(cartridge.hasSram());
        cartridge.write(0xFFFC, 8);
        cartridge.write(0xBFFF, 0x42);
        // BFFFh is 3FFFh into slot 2: block 15, byte 1023.
        assertEquals(0x42, cartridge.sram[15][1023]);
        assertTrue(cartridge.hasSram());

        cartridge.write(0xFFFC, 0);
        assertEquals(2, cartridge.read(0x8000));

        // Power on keeps it.
        cartridge.powerOn();
        cartridge.write(0xFFFC, 8);
        assertEquals(0x42, cartridge.read(0xBFFF));
    }

    @Test
    public void ramIsMirroredAndClearedAtPowerOn()
    {
        cartridge.write(0xC123, 7);
        // E000h to FFFFh mirrors C000h to DFFFh, 2000h lower.
        assertEquals(7, cartridge.read(0xE123));
        cartridge.write(0xFDFF, 9);
        assertEquals(9, cartridge.read(0xDDFF));

        cartridge.powerOn();
        assertEquals(0, cartridge.read(0xC123));
    }
}

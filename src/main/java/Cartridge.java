/**
 * Cartridge: the memory map, the paging registers, the battery backed RAM and the line timing.
 */
public final class Cartridge
{
    // 8 KB of work RAM and 16 KB of battery backed RAM, in 1 KB banks.
    public byte[][] ram = new byte[8][1024];
    /**
     * Sixteen banks, one per page of slot 2, which loadBanks maps here when bit 3 of bankRegs[0]
     * is set; loadSram fills them and powerOn leaves them alone.
     */
    public byte[][] sram = new byte[16][1024];

    // The paging registers written at FFFC, FFFD, FFFE and FFFF.
    public int[] bankRegs = new int[4];

    private Cpu cpu;
    /**
     * ROM in 1 KB blocks, so a 16 KB bank number b starts at block b * 16; loadBanks must have
     * been given blocks before it is ever called with null.
     */
    private byte[][] rom;

    // One entry per 1 KB page of the 64 KB address space. ROM pages have no write entry.
    private byte[][] readMap = new byte[64][];
    /**
     * A null entry makes write drop the byte, which is what keeps ROM pages read-only.
     */
    private byte[][] writeMap = new byte[64][];

    // Cycles run past the end of the last line, taken off the next one.
    private int overshoot;
    /**
     * Set once a paging write selects battery RAM or loadSram runs, and never cleared here, not
     * even by powerOn; hasSram reports it.
     */
    private boolean sramUsed;

    public Cartridge(Cpu cpu)
    {
        this.cpu = cpu;
        // Links the CPU back to this cartridge, so every CPU read and write comes through the maps
        // below.
        cpu.cartridge = this;
    }

    /**
     * Takes the ROM as 1 KB blocks, or maps the pages again from the paging registers when blocks
     * is null.
     */
    public void loadBanks(byte[][] blocks)
    {
        if (blocks != null)
        {
            rom = blocks;
        }

        // The first 1 KB always shows the start of the ROM, so the interrupt vectors stay put.
        readMap[0] = rom[0];
        writeMap[0] = null;

        for (int page=1; page<48; page++)
        {
            // Pages 1 to 15 fall in slot 0, 16 to 31 in slot 1 and 32 to 47 in slot 2, each
            // following bankRegs[slot + 1]. Example: bankRegs[3] = 5 makes page 33 read block 5 *
            // 16 + 1 = 81, reduced modulo the block count.
            int slot = page >> 4;

            if (slot == 2 && (bankRegs[0] & 8) != 0)
            {
                // Battery RAM replaces slot 2 for reading and writing alike; page 37 maps to
                // sram[5].
                readMap[page] = writeMap[page] = sram[page & 15];
            }
            else
            {
                // Bank numbers past the end of the ROM wrap around to its start.
                readMap[page] = rom[((bankRegs[slot + 1] << 4) + (page & 15)) % rom.length];
                // Needed when slot 2 goes back from battery RAM to ROM, or writes would still land
                // in the old SRAM page.
                writeMap[page] = null;
            }
        }

        // 8 KB of RAM at C000, mirrored at E000.
        for (int page=48; page<64; page++)
        {
            // page & 7 folds pages 56 to 63 onto the same eight arrays as 48 to 55, so a byte
            // written at E000 reads back at C000.
            readMap[page] = writeMap[page] = ram[page & 7];
        }
    }

    /**
     * Clears the RAM and sets the paging registers to their power-on values. The battery backed
     * RAM keeps its contents.
     */
    public void powerOn()
    {
        for (int i=0; i<ram.length; i++)
        {
            // The maps are not rebuilt here, so loadBanks has to run afterwards for the register
            // values below to take effect.
            for (int j=0; j<1024; j++) ram[i][j] = 0;
        }

        bankRegs[0] = 0;
        bankRegs[1] = 0;
        bankRegs[2] = 1;
        bankRegs[3] = 2;
        overshoot = 0;
    }

    public int read(int address)
    {
        // address must be 0 to FFFF: the top 6 bits pick the page, the low 10 the byte, and & 0xFF
        // turns the signed byte into 0 to 255.
        return readMap[address >> 10][address & 0x3FF] & 0xFF;
    }

    public void write(int address, int value)
    {
        byte[] page = writeMap[address >> 10];

        if (page != null)
        {
            page[address & 0x3FF] = (byte)value;
        }

        // The paging registers sit on top of the last four bytes of RAM.
        if (address >= 0xFFFC)
        {
            // The RAM byte underneath was written just above too, so a read of FFFC to FFFF
            // returns the last value written. Every register write remaps all pages.
            bankRegs[address - 0xFFFC] = value;

            if ((bankRegs[0] & 8) != 0)
            {
                sramUsed = true;
            }

            loadBanks(null);
        }
    }

    public void setBankRegs(int[] regs)
    {
        // regs needs at least four entries; unlike a paging write, this leaves sramUsed as it is.
        System.arraycopy(regs, 0, bankRegs, 0, 4);
        loadBanks(null);
    }

    /**
     * The state that the RAM and the paging registers don't hold: the cycle overshoot and the
     * battery RAM flag. Save states keep exactly 8 ints, so the rest are spare.
     */
    public int[] getState()
    {
        return new int[] { overshoot, sramUsed ? 1 : 0, 0, 0, 0, 0, 0, 0 };
    }

    public void setState(int[] state)
    {
        overshoot = state[0];
        // state needs at least two entries.
        sramUsed = state[1] != 0;
    }

    public boolean hasSram()
    {
        return sramUsed;
    }

    public void loadSram(byte[] data)
    {
        // Copies whole 1 KB banks and a shorter last one; 1500 bytes fill sram[0] and 476 bytes of
        // sram[1], and anything past 16 KB is ignored.
        for (int i=0; i<sram.length && (i << 10) < data.length; i++)
        {
            System.arraycopy(data, i << 10, sram[i], 0, Math.min(1024, data.length - (i << 10)));
        }

        sramUsed = true;
    }

    /**
     * Runs the CPU for one line's clock cycles.
     */
    public void tick(int cycles, int extraCycles)
    {
        // execute returns zero or less, so the overshoot takes cycles off the next line. Example:
        // asking for 228, running to 231 stores -3, and the next call asks for 225 plus
        // extraCycles.
        overshoot = cpu.execute(cycles + extraCycles + overshoot);
    }

    /**
     * Delivers the pause button's non-maskable interrupt.
     */
    public void applyPending()
    {
        cpu.nmi();
    }
}

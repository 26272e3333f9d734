/*
 * Runs short Z80 programs from the first ROM bank on a real Cpu, Cartridge and VideoDisplay, one
 * instruction at a time. Each test checks registers, flags, memory and T-state counts. boot must
 * come before any step, because it builds the machine and points r at the CPU's own register
 * array. Asserts then read each step's effect straight from that array.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CpuTest
{
    private VideoDisplay display;
    private Cartridge cartridge;
    private Cpu cpu;
    private int[] r;

    /**
     * Boots a machine whose ROM holds the given hex bytes; "@38" moves on to address 0038h.
     */
    private void boot(String code)
    {
        // Bank 0 only; every byte not given stays zero.
        byte[][] blocks = new byte[16][1024];
        int at = 0;

        for (String b : code.split(" "))
        {
            if (b.startsWith("@"))
            {
                // The address is hex, so @38 carries on at 38h.
                at = Integer.parseInt(b.substring(1), 16);
            }
            else
            {
                blocks[0][at++] = (byte) Integer.parseInt(b, 16);
            }
        }

        display = new VideoDisplay(new int[256 * 192]);
        cpu = new Cpu(display, null);
        cartridge = new Cartridge(cpu);
        cartridge.loadBanks(blocks);
        cartridge.powerOn();
        cartridge.loadBanks(null);
        cpu.reset();
        r = cpu.registers;
    }

    /**
     * Runs one instruction and returns its T-states.
     */
    private int step()
    {
        // With a budget of 1, a return of -3 counts as 4 T-states.
        return 1 - cpu.execute(1);
    }

    /**
     * Runs one instruction and checks A and the flags, bits 5 and 3 left out.
     */
    private void expect(int a, int f)
    {
        step();
        assertEquals(a, r[Cpu.A]);
        // D7h drops bits 5 and 3; the rest are S 80h, Z 40h, H 10h, P/V 04h, N 02h, C 01h.
        assertEquals(f, r[Cpu.F] & 0xD7);
    }

    @Test
    public void arithmeticFlags()
    {
        boot("3E 7F C6 01 CE 80 D6 01 DE 7F FE 80 3C 3D 3E 99 C6 01 27 3E 42 D6 15 27"
            + " 21 FF 7F 01 01 00 ED 4A ED 42");
        step();
        // ADD: half carry and overflow; ADC: carry out; SUB: borrow; SBC with carry in: overflow.
        expect(0x80, 0x94);
        expect(0x00, 0x45);
        // 93h: sign, half carry, subtract and the borrow in carry.
        expect(0xFF, 0x93);
        expect(0x7F, 0x16);
        // CP leaves A and sets borrow and overflow.
        expect(0x7F, 0x87);
        // INC and DEC across 7Fh/80h keep the carry.
        expect(0x80, 0x95);
        expect(0x7F, 0x17);
        // DAA after 99h + 1 corrects both digits; after 42h - 15h it subtracts 6.
        step();
        step();
        // 55h: zero, half carry, even parity and the carry out of the correction.
        expect(0x00, 0x55);
        step();
        step();
        // 06h: even parity and subtract, with no carry.
        expect(0x27, 0x06);
        // ADC HL,BC: 7FFFh + 1 overflows; SBC HL,BC goes back with a borrow from bit 12.
        step();
        step();
        // ADC HL takes 15 T-states.
        assertEquals(15, step());
        assertEquals(0x80, r[Cpu.H]);
        // 94h: sign, half carry out of bit 11 and overflow.
        assertEquals(0x94, r[Cpu.F] & 0xD7);
        step();
        assertEquals(0x7F, r[Cpu.H]);
        assertEquals(0xFF, r[Cpu.L]);
        // 16h: half borrow, overflow and subtract, with no carry.
        assertEquals(0x16, r[Cpu.F] & 0xD7);
    }

    @Test
    public void indexedAndBlocks()
    {
        // LD IX,C010; LD (IX-2),5A; LD A,(IX-2); LD IY,C000; SET 7,(IY+0E),B; BIT 0,(IY+0E);
        // LD HL,0040; LD DE,C100; LD BC,3; LDIR; LD HL,0040; LD BC,3; LD A,2; CPIR.
        boot("DD 21 10 C0 DD 36 FE 5A DD 7E FE FD 21 00 C0 FD CB 0E F8 FD CB 0E 46"
            + " 21 40 00 11 00 C1 01 03 00 ED B0 21 40 00 01 03 00 3E 02 ED B1 @40 01 02 03");
        step();
        // Indexed stores and loads with a displacement take 19 T-states; IX - 2 is C00Eh.
        assertEquals(19, step());
        assertEquals(19, step());
        assertEquals(0x5A, r[Cpu.A]);
        step();
        // SET on (IY+0Eh) takes 23 T-states. It sets bit 7 of 5Ah to give DAh and copies that into
        // B as well.
        assertEquals(23, step());
        assertEquals(0xDA, cartridge.read(0xC00E));
        assertEquals(0xDA, r[Cpu.B]);
        assertEquals(20, step());
        // Bit 0 of DAh is clear: zero and half carry, with P/V copying zero, give 54h; the D6h
        // mask also drops the carry.
        assertEquals(0x54, r[Cpu.F] & 0xD6);
        step();
        step();
        step();
        // 21 T-states for each repeat, 16 for the last byte, when BC reaches 0.
        assertEquals(21 + 21 + 16, step() + step() + step());
        assertEquals(3, cartridge.read(0xC102));
        assertEquals(0xC103, r[Cpu.D] << 8 | r[Cpu.E]);
        // P/V is clear once BC is 0.
        assertEquals(0, r[Cpu.F] & 0x04);
        step();
        step();
        step();
        // CPIR stops on the match at the second byte with BC still non-zero.
        assertEquals(21 + 16, step() + step());
        assertEquals(1, r[Cpu.C]);
        assertEquals(0x42, r[Cpu.L]);
        // 46h: zero for the match, P/V as BC is non-zero, and subtract.
        assertEquals(0x46, r[Cpu.F] & 0x46);
    }

    @Test
    public void interrupts()
    {
        // LD SP,DFF0; IM 1; frame interrupt on (video register 1 = 20h); EI; HALT; HALT.
        // At 0038h: EI; RETI. At 0066h: RETN.
        boot("31 F0 DF ED 56 3E 20 D3 BF 3E 81 D3 BF FB 76 76 @38 FB ED 4D @66 ED 45");

        // Eight instructions up to the first HALT. The video writes send 20h, then 81h, whose code
        // 2 stores 20h in register 1.
        for (int i = 0; i < 8; i++)
        {
            step();
        }

        assertEquals(1, r[Cpu.HALTED]);
        // A halted CPU spends 4 T-states a step and stays on the HALT.
        assertEquals(4, step());
        assertEquals(0x0F, r[Cpu.PC]);

        // NMI leaves HALT and keeps IFF1 in IFF2; RETN brings it back.
        cpu.nmi();
        assertEquals(0x66, r[Cpu.PC]);
        assertEquals(0, r[Cpu.IFF1]);
        assertEquals(1, r[Cpu.IFF2]);
        step();
        assertEquals(0x0F, r[Cpu.PC]);
        assertEquals(1, r[Cpu.IFF1]);

        // The second HALT waits; the frame interrupt restarts at 0038h with the return after it.
        step();
        // Register 1 bit 5 lets the frame flag raise interruptLine.
        display.endLine(192);
        // Taking the interrupt out of HALT costs 13 T-states.
        assertEquals(13, step());
        assertEquals(0x38, r[Cpu.PC]);
        // The return address 0010h is pushed below DFF0h, its low byte at DFEEh.
        assertEquals(0x10, cartridge.read(0xDFEE));
        assertEquals(0, r[Cpu.HALTED]);
        assertEquals(0, r[Cpu.IFF1]);

        // The line is still raised: RETI runs after EI before the interrupt is taken again.
        step();
        step();
        assertEquals(0x10, r[Cpu.PC]);
        // No status read cleared the frame flag, so the interrupt is taken again once RETI has
        // run.
        assertEquals(13, step());
        assertEquals(0x38, r[Cpu.PC]);
    }
}

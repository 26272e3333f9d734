/**
 * The Z80 processor. Its whole state lives in registers[], so writing the array back resumes
 * exactly where it was saved.
 */
public final class Cpu
{
    // Slots in registers[]. The 8-bit registers follow the opcode's register field, so F sits in
    // slot 6, the field's value for (HL).
    static final int B = 0;
    static final int C = 1;
    static final int D = 2;
    static final int E = 3;
    static final int H = 4;
    static final int L = 5;
    static final int F = 6;
    static final int A = 7;
    // B' to A' follow the main set at this offset.
    static final int ALTERNATE = 8;
    /**
     * IXH and IXL sit side by side like H and L, so pair, setPair and the field 4 and 5 mapping in
     * get and set work the same whether index is H, IXH or IYH.
     */
    static final int IXH = 16;
    static final int IXL = 17;
    static final int IYH = 18;
    static final int IYL = 19;
    static final int SP = 20;
    static final int PC = 21;
    static final int I = 22;
    static final int R = 23;
    /**
     * IFF1 gates the maskable interrupt in execute; IFF2 holds what nmi saves and RETN restores.
     * Both are 0 or 1.
     */
    static final int IFF1 = 24;
    static final int IFF2 = 25;
    static final int IM = 26;
    /**
     * HALTED and EI_DELAY are 0 or 1, and living in registers they go with the rest of the state
     * when the array is copied.
     */
    static final int HALTED = 27;
    static final int EI_DELAY = 28;

    // Flag bits in F. Bits 5 and 3 carry no meaning here and are left as they fall.
    private static final int CF = 0x01;
    private static final int NF = 0x02;
    private static final int PF = 0x04;
    private static final int HF = 0x10;
    private static final int ZF = 0x40;
    private static final int SF = 0x80;

    // T-states of each unprefixed opcode as '0' plus the count. Conditional jumps, calls and
    // returns are counted as not taken, and JR as well; taking one adds the difference. CB and ED
    // count their own pages.
    private static final String TIMES =
        "4:7644744;7644748:7644747;764474"
        + "7:@644747;@644747:=6;;:47;=64474"
        + "44444474444444744444447444444474"
        + "44444474444444747777774744444474"
        + "44444474444444744444447444444474"
        + "44444474444444744444447444444474"
        + "5::::;7;5::0:A7;5::;:;7;54:;:47;"
        + "5::C:;7;54:4:07;5::4:;7;56:4:47;";

    // The S, Z and parity flags, with bits 5 and 3, of each byte value.
    private static final int[] SZP = new int[256];

    static
    {
        for (int i = 0; i < 256; i++)
        {
            // Folds the byte onto its low bit: for i = 3, p = 3, then 3, then 2, so the low bit is
            // 0, an even count of ones.
            int p = i ^ i >> 4;
            p ^= p >> 2;
            p ^= p >> 1;
            // i & 0xA8 keeps S and bits 5 and 3; PF marks even parity, so SZP[3] has PF and SZP[1]
            // does not.
            SZP[i] = i & 0xA8 | (i == 0 ? ZF : 0) | ((p & 1) == 0 ? PF : 0);
        }
    }

    /**
     * One slot per constant above; slots 8 to 15 hold the alternate set, with F' and A' in 14 and
     * 15.
     */
    public int[] registers = new int[29];
    VideoDisplay display;
    Cartridge cartridge;

    // T-states used so far in the current call of execute.
    private int used;
    // The pair that plays HL in the current instruction: H, IXH or IYH.
    private int index;
    // The address of the memory operand, register field 6.
    private int address;

    public Cpu(VideoDisplay display, Cartridge cartridge)
    {
        this.display = display;
        this.cartridge = cartridge;
    }

    public void reset()
    {
        // PC, SP, R, the interrupt mode and both flip-flops all start at 0.
        for (int i = 0; i < registers.length; i++)
        {
            registers[i] = 0;
        }
    }

    /**
     * Runs whole instructions until at least the given number of T-states is used, and returns
     * the given number minus those used.
     */
    public int execute(int cycles)
    {
        int[] g = registers;
        // Counts from zero on every call, which the H counter in the in method relies on.
        used = 0;

        // Instructions are never split, so used can pass cycles by up to one instruction's cost,
        // and the result is then negative.
        while (used < cycles)
        {
            // The line is sampled before each instruction; clearing IFF1 on acceptance keeps a
            // line that stays asserted from being taken again before EI.
            if (g[IFF1] != 0 && g[EI_DELAY] == 0 && display.interruptLine())
            {
                // Modes 0 and 1 both restart at 0038h; mode 2 reads its vector at I * 256 + FFh.
                g[HALTED] = 0;
                g[IFF1] = 0;
                g[IFF2] = 0;
                // The acknowledge counts as an opcode fetch for R.
                refresh();
                // PC already points past the current instruction, HALT included, so the return
                // lands on the next one.
                push(g[PC]);

                if (g[IM] == 2)
                {
                    // Example: I = 3Fh reads the vector from 3FFFh and 4000h, low byte first.
                    g[PC] = read16(g[I] << 8 | 0xFF);
                    used += 19;
                }
                else
                {
                    g[PC] = 0x38;
                    used += 13;
                }
            }
            else
            {
                // Cleared on the instruction after EI, so the check above can succeed only once
                // that instruction has run.
                g[EI_DELAY] = 0;

                if (g[HALTED] != 0)
                {
                    // A halted CPU spends 4 T-states and one refresh a turn until an interrupt
                    // clears HALTED; with IFF1 clear only nmi ends it.
                    refresh();
                    used += 4;
                }
                else
                {
                    step();
                }
            }
        }

        // Example: cycles = 228 with the last instruction ending at used = 231 returns -3.
        return cycles - used;
    }

    /**
     * Takes the non-maskable interrupt. Its 11 T-states are not counted.
     */
    public void nmi()
    {
        int[] g = registers;
        g[HALTED] = 0;
        // IFF2 keeps the old IFF1 for RETN; EI_DELAY is not checked, so this can come straight
        // after EI.
        g[IFF2] = g[IFF1];
        g[IFF1] = 0;
        push(g[PC]);
        g[PC] = 0x66;
    }

    private void step()
    {
        int[] g = registers;
        // Reset per instruction, so a DD or FD prefix lasts for one instruction only.
        index = H;
        int op = fetchOp();

        // Each prefix in a run costs 4 T-states and one refresh, and only the last one decides
        // between IX and IY.
        while (op == 0xDD || op == 0xFD)
        {
            index = op == 0xDD ? IXH : IYH;
            used += 4;
            op = fetchOp();
        }

        // Base cost from TIMES by opcode; the branches below add the extra for a taken jump, call
        // or return.
        used += TIMES.charAt(op) - '0';
        // Example: 7Eh splits into x = 1, y = 7, z = 6, which is LD A,(HL).
        int x = op >> 6;
        int y = op >> 3 & 7;
        int z = op & 7;
        int p = y >> 1;
        int q = y & 1;

        // INC (HL), DEC (HL), LD (HL),n, and the loads and ALU operations that name (HL).
        if (op >= 0x34 && op <= 0x36 || x == 1 && (y == 6 || z == 6) && op != 0x76
            || x == 2 && z == 6)
        {
            // Done before the switch so the displacement is fetched ahead of the immediate byte of
            // LD (IX+d),n; without a prefix it only copies HL into address.
            memoryOperand(op == 0x36 ? 5 : 8);
        }

        switch (x)
        {
            case 0:
                switch (z)
                {
                    case 0:
                        if (y == 1)
                        {
                            // F and A are adjacent, so two slots swap them with F' and A'.
                            swap(F, F + ALTERNATE, 2);
                        }
                        else if (y >= 2)
                        {
                            int d = (byte) fetch();

                            // y = 2 is DJNZ, taken while B, decremented with wrap, is nonzero; y =
                            // 3 is JR, always taken; y = 4 to 7 test NZ, Z, NC and C. The
                            // displacement is fetched either way, so PC passes it.
                            if (y == 2 ? (g[B] = g[B] - 1 & 0xFF) != 0 : y == 3 || condition(y - 4))
                            {
                                // PC already points past the displacement, so d counts from the
                                // next instruction.
                                g[PC] = g[PC] + d & 0xFFFF;
                                used += 5;
                            }
                        }
                        break;

                    case 1:
                        if (q == 0)
                        {
                            setPair16(p, fetch16());
                        }
                        else
                        {
                            int hl = pair16(2);
                            int v = pair16(p);
                            int r = hl + v;
                            // S, Z and P/V stay; H is the carry out of bit 11 and C the carry out
                            // of bit 15, which r >> 16 yields as 0 or 1 since r is at most 1FFFEh.
                            // Example: 0FFFh + 0001h gives 1000h with H set.
                            g[F] = g[F] & (SF | ZF | PF) | (hl ^ v ^ r) >> 8 & HF | r >> 16
                                | r >> 8 & 0x28;
                            // setPair keeps only the low 16 bits.
                            setPair16(2, r);
                        }
                        break;

                    case 2:
                    {
                        // A goes through (BC), (DE) or (nn); HL through (nn).
                        int a = p < 2 ? pair(p << 1) : fetch16();

                        if (p == 2)
                        {
                            if (q == 0)
                            {
                                write16(a, pair(index));
                            }
                            else
                            {
                                setPair(index, read16(a));
                            }
                        }
                        else if (q == 0)
                        {
                            write(a, g[A]);
                        }
                        else
                        {
                            g[A] = read(a);
                        }
                        break;
                    }

                    case 3:
                        // 1 - (q << 1) is +1 for INC and -1 for DEC; no flags change and setPair16
                        // wraps the value.
                        setPair16(p, pair16(p) + 1 - (q << 1));
                        break;

                    case 4:
                    case 5:
                    {
                        // INC adds 1 and DEC adds -1; only DEC sets N.
                        int v = get(y);
                        // z = 4 gives v + 1 and z = 5 gives v - 1. Example: INC of 0Fh gives 10h,
                        // and v ^ r = 1Fh sets H.
                        int r = v + 9 - 2 * z & 0xFF;
                        // P/V marks overflow, the result 80h after INC or 7Fh after DEC; z - 4 <<
                        // 1 is NF for DEC and 0 for INC, and C is kept.
                        g[F] = g[F] & CF | SZP[r] & ~PF | (v ^ r) & HF
                            | (r == (z == 4 ? 0x80 : 0x7F) ? PF : 0) | z - 4 << 1;
                        set(y, r);
                        break;
                    }

                    case 6:
                        set(y, fetch());
                        break;

                    default:
                        accumulator(y);
                }
                break;

            case 1:
                if (op == 0x76)
                {
                    // PC is not stepped back, so the interrupt that ends the halt returns past
                    // HALT.
                    g[HALTED] = 1;
                }
                else
                {
                    set(y, get(z));
                }
                break;

            case 2:
                alu(y, get(z));
                break;

            default:
                switch (z)
                {
                    case 0:
                        if (condition(y))
                        {
                            // A taken RET cc costs 6 more.
                            g[PC] = pop();
                            used += 6;
                        }
                        break;

                    case 1:
                        if (q == 0)
                        {
                            int v = pop();

                            if (p == 3)
                            {
                                // POP AF puts the high byte in A and the low one in F; here p = 3
                                // means AF, not SP.
                                g[A] = v >> 8;
                                g[F] = v & 0xFF;
                            }
                            else
                            {
                                setPair16(p, v);
                            }
                        }
                        else if (p == 0)
                        {
                            g[PC] = pop();
                        }
                        else if (p == 1)
                        {
                            // EXX swaps BC, DE and HL, slots 0 to 5, with 8 to 13, leaving AF and
                            // the index registers alone.
                            swap(B, B + ALTERNATE, 6);
                        }
                        else
                        {
                            // JP (HL) and LD SP,HL take the pair that plays HL.
                            g[p == 2 ? PC : SP] = pair(index);
                        }
                        break;

                    case 2:
                    {
                        // The address is fetched even when the jump is not taken, so PC passes it.
                        int a = fetch16();

                        if (condition(y))
                        {
                            g[PC] = a;
                        }
                        break;
                    }

                    case 3:
                        switch (y)
                        {
                            case 0:
                                g[PC] = fetch16();
                                break;

                            case 1:
                                bitOps();
                                break;

                            case 2:
                                // Only the immediate byte is passed as the port.
                                out(fetch(), g[A]);
                                break;

                            case 3:
                                g[A] = in(fetch());
                                break;

                            case 4:
                            {
                                // Uses the pair that plays HL, so after DD this swaps IX with the
                                // top of the stack.
                                int v = read16(g[SP]);
                                write16(g[SP], pair(index));
                                setPair(index, v);
                                break;
                            }

                            case 5:
                                // Swaps D and E with the real H and L, even after a prefix.
                                swap(D, H, 2);
                                break;

                            default:
                                // DI clears both flip-flops, EI sets them and holds off
                                // interrupts for one more instruction.
                                g[IFF1] = y - 6;
                                g[IFF2] = y - 6;
                                g[EI_DELAY] = y - 6;
                        }
                        break;

                    case 4:
                    {
                        int a = fetch16();

                        if (condition(y))
                        {
                            call(a);
                            // A taken CALL cc costs 7 more.
                            used += 7;
                        }
                        break;
                    }

                    case 5:
                        if (q == 0)
                        {
                            push(p == 3 ? g[A] << 8 | g[F] : pair16(p));
                        }
                        else if (p == 0)
                        {
                            call(fetch16());
                        }
                        else
                        {
                            // ED ignores an earlier DD or FD, so HL means HL throughout the ED
                            // page.
                            index = H;
                            extended(fetchOp());
                        }
                        break;

                    case 6:
                        alu(y, fetch());
                        break;

                    default:
                        // RST jumps to y * 8, that is 00h to 38h.
                        call(y << 3);
                }
        }
    }

    /**
     * The CB page: rotates and shifts, BIT, RES and SET. After DD or FD the displacement comes
     * before the opcode, and a result is also copied into the register the opcode names.
     */
    private void bitOps()
    {
        int[] g = registers;
        boolean indexed = index != H;
        // Called before the opcode because DD CB and FD CB put the displacement first; for a plain
        // CB it only loads HL, and the 4 extra T-states come only with a displacement.
        memoryOperand(4);
        // After a displacement the opcode is read without a refresh, unlike a plain CB opcode.
        int op = indexed ? fetch() : fetchOp();
        int x = op >> 6;
        int y = op >> 3 & 7;
        int z = op & 7;
        // After a prefix the operand is always memory, whatever z says.
        int r = indexed ? 6 : z;
        int v = get(r);
        // Register forms add 8, BIT on memory 12 and the others on memory 15, on top of what was
        // counted earlier.
        used += r != 6 ? 8 : x == 1 ? 12 : 15;

        if (x == 1)
        {
            // SZP of the masked bit gives Z and P/V when the bit is clear and S only for bit 7
            // set; H is set, C kept, bits 5 and 3 come from v. Example: BIT 7 of 80h sets S and
            // clears Z.
            g[F] = g[F] & CF | HF | SZP[v & 1 << y] & (SF | ZF | PF) | v & 0x28;
        }
        else
        {
            // x = 0 rotates by y, x = 2 is RES and x = 3 is SET.
            v = x == 0 ? rotate(y, v) : x == 2 ? v & ~(1 << y) : v | 1 << y;
            set(r, v);

            // z names the real registers here, since memoryOperand reset index to H.
            if (r != z)
            {
                set(z, v);
            }
        }
    }

    /**
     * The ED page. Opcodes it does not define run as 8 T-state no-ops.
     */
    private void extended(int op)
    {
        int[] g = registers;
        int x = op >> 6;
        int y = op >> 3 & 7;
        int z = op & 7;
        int p = y >> 1;

        // x = 2 with y 4 to 7 and z 0 to 3 are the sixteen block opcodes, which count their own
        // T-states.
        if (x == 2 && y >= 4 && z < 4)
        {
            block(y, z);
            return;
        }

        if (x != 1)
        {
            // Added to what TIMES already charged for ED.
            used += 8;
            return;
        }

        // A short table gives the cost by z, except z = 7, whose cost depends on y.
        used += z == 7 ? (y < 4 ? 9 : y < 6 ? 18 : 8) : "<<?D8>8".charAt(z) - '0';

        switch (z)
        {
            case 0:
            {
                // IN r,(C); with field 6 it only sets the flags.
                int v = in(g[C]);

                if (y != 6)
                {
                    // y is 0 to 5 or 7 here and indexes B to A directly; index is H on this page.
                    g[y] = v;
                }

                // C is kept; S, Z, P/V and bits 5 and 3 follow the byte read, and H and N end
                // clear.
                g[F] = g[F] & CF | SZP[v];
                break;
            }

            case 1:
                // Field 6 sends 0.
                out(g[C], y == 6 ? 0 : g[y]);
                break;

            case 2:
            {
                // Even y is SBC HL,rr and odd y is ADC HL,rr; H comes from bit 11.
                boolean sub = (y & 1) == 0;
                int hl = pair(H);
                int v = pair16(p);
                // Both take the carry from F. A negative r has bit 16 set, which r >> 16 & CF
                // turns into the borrow. Example: SBC HL,DE with HL = 0, DE = 1 and no carry gives
                // HL = FFFFh with C set.
                int r = sub ? hl - v - (g[F] & CF) : hl + v + (g[F] & CF);
                // Z tests all 16 bits; overflow follows the sign rule of alu moved to bit 15, then
                // shifted down onto P/V.
                g[F] = r >> 8 & (SF | 0x28) | ((r & 0xFFFF) == 0 ? ZF : 0) | (hl ^ v ^ r) >> 8 & HF
                    | ((sub ? hl ^ v : ~(hl ^ v)) & (hl ^ r) & 0x8000) >> 13 | r >> 16 & CF
                    | (sub ? NF : 0);
                setPair(H, r);
                break;
            }

            case 3:
            {
                int a = fetch16();

                if ((y & 1) == 0)
                {
                    // p = 2 means HL here, since index is H.
                    write16(a, pair16(p));
                }
                else
                {
                    setPair16(p, read16(a));
                }
                break;
            }

            case 4:
            {
                // NEG is 0 - A.
                int v = g[A];
                // Clearing A first makes alu's SUB compute 0 - v with its flags; A = 01h becomes
                // FFh with C set.
                g[A] = 0;
                alu(2, v);
                break;
            }

            case 5:
                // RETN and RETI both copy IFF2 back into IFF1.
                g[PC] = pop();
                g[IFF1] = g[IFF2];
                break;

            case 6:
                // (y & 3) of 0 or 1 gives mode 0, 2 gives 1 and 3 gives 2; ED 5E has y = 3, so
                // mode 2.
                g[IM] = (y & 3) < 2 ? 0 : (y & 3) - 1;
                break;

            default:
                // y of 6 or 7 matches none of the branches below and only costs time.
                if (y < 2)
                {
                    // LD R,A is the only place bit 7 of R changes.
                    g[y == 0 ? I : R] = g[A];
                }
                else if (y < 4)
                {
                    int v = g[y == 2 ? I : R];
                    g[A] = v;
                    // P/V takes IFF2, which must be 0 or 1 for the shift to land on PF.
                    g[F] = g[F] & CF | SZP[v] & ~PF | g[IFF2] << 2;
                }
                else if (y < 6)
                {
                    // RRD and RLD turn the nibbles of A's low half and (HL) right or left.
                    int a = g[A];
                    int hl = pair(H);
                    int m = read(hl);

                    if (y == 4)
                    {
                        // Example: A = 12h and (HL) = 34h give (HL) = 23h and A = 14h.
                        write(hl, (a << 4 | m >> 4) & 0xFF);
                        g[A] = a & 0xF0 | m & 0x0F;
                    }
                    else
                    {
                        write(hl, (m << 4 | a & 0x0F) & 0xFF);
                        g[A] = a & 0xF0 | m >> 4;
                    }

                    // C is kept; the other flags follow the new A.
                    g[F] = g[F] & CF | SZP[g[A]];
                }
        }
    }

    /**
     * LDI, CPI, INI and OUTI with their decrementing and repeating forms. A repeating form that
     * goes on steps PC back onto itself and takes 21 T-states instead of 16.
     */
    private void block(int y, int z)
    {
        int[] g = registers;
        int hl = pair(H);
        // BC drops before the test with 16-bit wrap, so a repeat started with BC = 0 runs 65536
        // times.
        int bc = pair(B) - 1 & 0xFFFF;
        boolean again;
        used += 16;

        if (z == 0)
        {
            int de = pair(D);
            write(de, read(hl));
            // Odd y (LDD, LDDR) steps DE down and even y steps it up; HL follows the same rule
            // below.
            setPair(D, de + 1 - (y & 1) * 2);
            setPair(B, bc);
            // H and N end clear, and P/V tells whether BC is still nonzero.
            g[F] = g[F] & (SF | ZF | CF) | (bc != 0 ? PF : 0);
            again = bc != 0;
        }
        else if (z == 1)
        {
            int v = read(hl);
            int r = g[A] - v & 0xFF;
            setPair(B, bc);
            g[F] = g[F] & CF | SZP[r] & (SF | ZF) | (g[A] ^ v ^ r) & HF | (bc != 0 ? PF : 0) | NF;
            // CPIR and CPDR stop when A matches or BC runs out; C is kept.
            again = bc != 0 && r != 0;
        }
        else
        {
            // INI, OUTI and their forms count in B only, 8-bit.
            int b = g[B] - 1 & 0xFF;
            g[B] = b;

            if (z == 2)
            {
                write(hl, in(g[C]));
            }
            else
            {
                out(g[C], read(hl));
            }

            g[F] = g[F] & CF | SZP[b] & (SF | ZF) | NF;
            again = b != 0;
        }

        setPair(H, hl + 1 - (y & 1) * 2);

        if (y >= 6 && again)
        {
            // Stepping back two bytes makes the next step fetch ED and the opcode again, so each
            // pass is a full instruction and interrupts can be taken between passes.
            g[PC] = g[PC] - 2 & 0xFFFF;
            used += 5;
        }
    }

    /**
     * The eight operations of the ALU on A: ADD, ADC, SUB, SBC, AND, XOR, OR and CP.
     */
    private void alu(int op, int v)
    {
        int[] g = registers;
        int a = g[A];
        int r;

        if (op >= 4 && op < 7)
        {
            r = op == 4 ? a & v : op == 5 ? a ^ v : a | v;
            // AND, XOR and OR replace F whole: C and N clear, P/V is parity, and H is set only for
            // AND.
            g[F] = SZP[r] | (op == 4 ? HF : 0);
        }
        else
        {
            boolean sub = op >= 2;
            // Only ADC (1) and SBC (3) bring the carry in.
            int c = op == 1 || op == 3 ? g[F] & CF : 0;
            r = sub ? a - v - c : a + v + c;
            // Overflow: for addition both operands share a sign the result lacks, for subtraction
            // they differ and the result's sign differs from A; >> 5 moves bit 7 onto P/V. C is
            // bit 8, a carry or, through the negative result, a borrow. Example: 7Fh + 01h gives
            // 80h with H and P/V set, C clear.
            g[F] = SZP[r & 0xFF] & ~PF | (a ^ v ^ r) & HF
                | ((sub ? a ^ v : ~(a ^ v)) & (a ^ r) & 0x80) >> 5 | r >> 8 & CF | (sub ? NF : 0);
            r &= 0xFF;
        }

        // CP sets the flags of SUB but keeps A.
        if (op != 7)
        {
            g[A] = r;
        }
    }

    /**
     * RLCA, RRCA, RLA, RRA, DAA, CPL, SCF and CCF.
     */
    private void accumulator(int y)
    {
        int[] g = registers;
        int a = g[A];
        int f = g[F];

        if (y < 4)
        {
            // Like the CB rotates, but S, Z and P/V stay.
            g[A] = rotate(y, a);
            // S, Z and P/V come back from the old f, C and bits 5 and 3 from rotate; H and N end
            // clear.
            g[F] = f & (SF | ZF | PF) | g[F] & (CF | 0x28);
        }
        else if (y == 4)
        {
            // DAA corrects each digit that went past 9 or carried, adding after an addition and
            // subtracting after a subtraction.
            int fix = (f & HF) != 0 || (a & 0x0F) > 9 ? 0x06 : 0;
            int c = f & CF;

            // Example: 45h + 55h leaves A = 9Ah with no flags; the low digit asks for 06h, A above
            // 99h adds 60h and sets C, so A becomes 00h with carry.
            if (c != 0 || a > 0x99)
            {
                fix |= 0x60;
                c = CF;
            }

            int r = ((f & NF) != 0 ? a - fix : a + fix) & 0xFF;
            g[A] = r;
            // N is kept so a later DAA still knows the direction; H is the change in bit 4.
            g[F] = SZP[r] | (a ^ r) & HF | f & NF | c;
        }
        else if (y == 5)
        {
            g[A] = a ^ 0xFF;
            // Sets H and N, keeps the other flags and takes bits 5 and 3 from the new A.
            g[F] = f & (SF | ZF | PF | CF) | HF | NF | g[A] & 0x28;
        }
        else
        {
            // SCF sets C; CCF moves C into H and inverts it.
            g[F] = f & (SF | ZF | PF) | a & 0x28 | (y == 6 ? CF : (f & CF) << 4 | ~f & CF);
        }
    }

    /**
     * RLC, RRC, RL, RR, SLA, SRA, SLL and SRL; sets the flags and returns the result.
     */
    private int rotate(int y, int v)
    {
        int c = registers[F] & CF;
        int out;
        int r;

        // Even y shifts left: RLC feeds bit 7 back in, RL the old carry, SLA a 0 and SLL a 1. Odd
        // y shifts right: RRC feeds bit 0 in at the top, RR the carry, SRA copies bit 7 and SRL a
        // 0.
        if ((y & 1) == 0)
        {
            out = v >> 7;
            r = (v << 1 | (y == 0 ? out : y == 2 ? c : y == 6 ? 1 : 0)) & 0xFF;
        }
        else
        {
            out = v & 1;
            r = v >> 1 | (y == 1 ? out : y == 3 ? c : y == 5 ? v >> 7 : 0) << 7;
        }

        // The bit shifted out becomes C; H and N clear. Example: RL of 80h with C set gives 01h
        // and keeps C set.
        registers[F] = SZP[r] | out;
        return r;
    }

    /**
     * Tests a condition: NZ, Z, NC, C, PO, PE, P, M.
     */
    private boolean condition(int y)
    {
        // The flag each pair tests, one byte each from the lowest: Z, C, P/V, S.
        int flag = 0x80040140 >> (y >> 1 << 3) & 0xFF;
        // Odd y asks for the flag set and even y for it clear.
        return ((registers[F] & flag) != 0) == ((y & 1) != 0);
    }

    /**
     * Sets the address of register field 6: HL, or IX or IY plus the displacement that follows,
     * which costs the given extra T-states. Other register fields then mean the real H and L.
     */
    private void memoryOperand(int t)
    {
        if (index == H)
        {
            address = pair(H);
        }
        else
        {
            // The displacement is signed: IX = 1000h with d = FEh gives 0FFEh.
            address = pair(index) + (byte) fetch() & 0xFFFF;
            used += t;
            // Setting index back to H makes the other register field of the same instruction mean
            // the real H or L.
            index = H;
        }
    }

    private int get(int r)
    {
        // Fields 4 and 5 map to index and index + 1, so H and L, IXH and IXL or IYH and IYL; field
        // 6 uses address, which memoryOperand must have set in this instruction.
        return r == 6 ? read(address) : registers[(r & 6) == 4 ? index + r - 4 : r];
    }

    private void set(int r, int v)
    {
        if (r == 6)
        {
            write(address, v);
        }
        else
        {
            registers[(r & 6) == 4 ? index + r - 4 : r] = v;
        }
    }

    private int pair(int i)
    {
        // High byte in slot i, low in i + 1; both must already be bytes.
        return registers[i] << 8 | registers[i + 1];
    }

    private void setPair(int i, int v)
    {
        // The masks also give every pair its 16-bit wrap.
        registers[i] = v >> 8 & 0xFF;
        registers[i + 1] = v & 0xFF;
    }

    /**
     * The pair in the opcode's 2-bit field: BC, DE, HL (or IX, IY), SP.
     */
    private int pair16(int p)
    {
        // p = 3 is SP here; PUSH and POP handle AF themselves.
        return p == 3 ? registers[SP] : pair(p == 2 ? index : p << 1);
    }

    private void setPair16(int p, int v)
    {
        if (p == 3)
        {
            registers[SP] = v & 0xFFFF;
        }
        else
        {
            setPair(p == 2 ? index : p << 1, v);
        }
    }

    private void swap(int i, int j, int n)
    {
        int[] g = registers;

        // Swaps slot by slot from the top down.
        while (n-- > 0)
        {
            int v = g[i + n];
            g[i + n] = g[j + n];
            g[j + n] = v;
        }
    }

    /**
     * Adds 1 to the low 7 bits of R, as each opcode fetch does.
     */
    private void refresh()
    {
        int r = registers[R];
        // Bit 7 stays, so the low 7 bits wrap: 7Fh becomes 00h and FFh becomes 80h.
        registers[R] = r & 0x80 | r + 1 & 0x7F;
    }

    private int fetchOp()
    {
        refresh();
        return fetch();
    }

    private int fetch()
    {
        int pc = registers[PC];
        // PC wraps from FFFFh to 0.
        registers[PC] = pc + 1 & 0xFFFF;
        return cartridge.read(pc);
    }

    private int fetch16()
    {
        // Low byte first, and the order of the two fetches matters because each advances PC.
        int low = fetch();
        return fetch() << 8 | low;
    }

    private int read(int a)
    {
        return cartridge.read(a & 0xFFFF);
    }

    private void write(int a, int v)
    {
        cartridge.write(a & 0xFFFF, v);
    }

    private int read16(int a)
    {
        // read and write mask the address, so a word at FFFFh takes its high byte from 0000h.
        return read(a) | read(a + 1) << 8;
    }

    private void write16(int a, int v)
    {
        write(a, v & 0xFF);
        write(a + 1, v >> 8);
    }

    private void push(int v)
    {
        // SP drops by 2 before the write, low byte at the new SP and high byte above it; pop reads
        // them back the same way.
        int sp = registers[SP] - 2 & 0xFFFF;
        registers[SP] = sp;
        write16(sp, v);
    }

    private int pop()
    {
        int sp = registers[SP];
        registers[SP] = sp + 2 & 0xFFFF;
        return read16(sp);
    }

    private void call(int a)
    {
        // PC already points past the call's operand, so a RET comes back to the next instruction.
        push(registers[PC]);
        registers[PC] = a;
    }

    /**
     * Reads a port. Only the low byte of the port address counts, decoded by its top two bits
     * and bit 0.
     */
    private int in(int port)
    {
        // port is 0 to 255 on every path here, so port >> 6 is 0 to 3.
        int odd = port & 1;

        switch (port >> 6)
        {
            case 0:
                // Port 00h returns Emulator.joypadC only while Emulator.gameGear is set; the rest
                // of 00h to 3Fh reads FFh.
                return port == 0 && Emulator.gameGear ? Emulator.joypadC : 0xFF;

            case 1:
                if (odd == 0)
                {
                    return display.getVCounter();
                }

                // The H counter: 171 steps a line, running 00h to 93h and then E9h to FFh.
                int h = used * 171 / 228 % 171;
                // Maps the T-states of this execute call onto 171 steps of a 228 T-state line.
                // Example: used = 200 gives 150, above 93h, so 150 + 55h = EBh.
                return h > 0x93 ? h + 0x55 : h;

            case 2:
                return odd == 0 ? display.readData() : display.readStatus();

            default:
                // Ports C0h to FFh: even reads joypadA, odd reads joypadB.
                return odd == 0 ? Emulator.joypadA : Emulator.joypadB;
        }
    }

    /**
     * Writes a port. Only the video chip listens; the sound chip and the memory control are not
     * emulated.
     */
    private void out(int port, int v)
    {
        // Only ports 80h to BFh reach the display: even takes data, odd takes control.
        if ((port & 0xC0) == 0x80)
        {
            if ((port & 1) == 0)
            {
                display.writeData(v);
            }
            else
            {
                display.writeControl(v);
            }
        }
    }
}

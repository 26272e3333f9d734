/*
 * Runs each user job end to end through the JavaGear MIDlet under MicroEmulator's headless runner.
 * A ROM built by rom() and a JAD naming it are written where the runner looks, and keys go to the
 * live Emulator.instance. Results come back by reflection from Emulator's private fields and from
 * the test game's RAM, where its code leaves counters. The emulator runs its own loop, so every
 * check polls through waitFor. All tests share one JVM, so static settings and stored records are
 * reset before each test and a running emulator is quit after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job through the MIDlet as a user starts it: MicroEmulator headless on a ROM made here,
 * driven with key codes.
 */
public class JobsTest
{
    /**
     * Roms go under filesystem/roms here, and the suite-* folders hold the record stores that
     * freshStart empties.
     */
    private static final File HOME = new File(System.getProperty("user.home"), ".microemulator");
    /**
     * What updateColour makes of the 6-bit colour 0Ch.
     */
    private static final int GREEN = 0x00FF00;

    /**
     * An 80 KB test ROM. It reads two colour bytes from bank 4 through slot 2 into CRAM 0 and 1,
     * counts its starts in battery RAM at 8000h, then counts loop passes in HL. Each frame
     * interrupt stores HL at C006h, the joypad at C001h, port 00h at C004h, counts frames at
     * C003h and frames with FIRE 1 held at C000h, and shows the frame count as the backdrop of the
     * blanked left column. The NMI counts at C002h.
     */
    private static byte[] rom(int header)
    {
        int[] code = {
            0xF3, 0x31, 0xF0, 0xDF, 0xED, 0x56, 0x21, 0x00, 0x01, 0x06, 0x10, 0x0E, 0xBF, 0xED, 0xB3,
            0x3E, 0x04, 0x32, 0xFF, 0xFF, 0x3E, 0x00, 0xD3, 0xBF, 0x3E, 0xC0, 0xD3, 0xBF,
            0x3A, 0x00, 0x80, 0xD3, 0xBE, 0x3A, 0x01, 0x80, 0xD3, 0xBE,
            0x3E, 0x08, 0x32, 0xFC, 0xFF, 0x21, 0x00, 0x80, 0x34, 0xFB, 0x21, 0x00, 0x00, 0x23, 0x18, 0xFD,
            0, 0,
            // 0038h: the frame interrupt.
            0xF5, 0xDB, 0xBF, 0x22, 0x06, 0xC0, 0x21, 0x00, 0x00, 0xDB, 0xDC, 0x32, 0x01, 0xC0,
            0xCB, 0x67, 0x20, 0x07, 0x3A, 0x00, 0xC0, 0x3C, 0x32, 0x00, 0xC0,
            0xDB, 0x00, 0x32, 0x04, 0xC0, 0x3A, 0x03, 0xC0, 0x3C, 0x32, 0x03, 0xC0, 0x18, 0x12,
            0, 0, 0, 0, 0, 0, 0,
            // 0066h: the NMI.
            0xF5, 0x3A, 0x02, 0xC0, 0x3C, 0x32, 0x02, 0xC0, 0xF1, 0xED, 0x45,
            // 0071h: the rest of the frame interrupt.
            0xE6, 0x0F, 0xF6, 0x30, 0xF5, 0x3E, 0x10, 0xD3, 0xBF, 0x3E, 0xC0, 0xD3, 0xBF, 0xF1, 0xD3, 0xBE,
            0xF1, 0xFB, 0xED, 0x4D
        };
        // Video chip registers 0, 1, 2, 5, 6, 7, 8 and 10: the left column blanked, the display
        // and the frame interrupt on, tables at 3800h and 3F00h.
        int[] registers = { 0x20, 0x80, 0x60, 0x81, 0xFF, 0x82, 0xFF, 0x85, 0xFB, 0x86, 0x00, 0x87, 0x00, 0x88, 0xFF, 0x8A };
        // The header bytes stay zero and come before the ROM. 80 KB is five 16 KB banks, so bank 4
        // at 10000h exists.
        byte[] data = new byte[header + 80 * 1024];

        for (int i = 0; i < code.length; i++) data[header + i] = (byte) code[i];
        // The register table starts at 0100h, past the end of the code.
        for (int i = 0; i < registers.length; i++) data[header + 0x100 + i] = (byte) registers[i];

        // Green as a 6-bit colour; 0xCC0055 as a 12-bit pair.
        data[header + 0x10000] = 0x0C;
        data[header + 0x10001] = 0x05;
        return data;
    }

    /**
     * Lets a polled check throw, so lambdas can read fields by reflection.
     */
    private interface Condition
    {
        boolean holds() throws Exception;
    }

    private static void waitFor(String what, Condition condition) throws Exception
    {
        // A condition that already holds returns at once; otherwise it is retried every 10 ms for
        // up to 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; !condition.holds(); Thread.sleep(10))
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    private static Field declared(String name) throws Exception
    {
        // Static fields are then read with a null owner.
        Field f = Emulator.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object field(Object owner, String name) throws Exception
    {
        return declared(name).get(owner);
    }

    private static Cartridge cartridge() throws Exception
    {
        return (Cartridge) field(Emulator.instance, "cartridge");
    }

    private static int ram(int address) throws Exception
    {
        // Bits 10 to 12 pick one of eight 1 KB blocks, so C003h and E003h both read ram[0][3]; &
        // FFh gives 0 to 255.
        return cartridge().ram[(address >> 10) & 7][address & 0x3FF] & 0xFF;
    }

    private static int screenMode() throws Exception
    {
        // 5 is the splash, 6 an error message and 0 the menu, as the tests expect.
        return (Integer) field(null, "screenMode");
    }

    private static String messages() throws Exception
    {
        String[] lines = (String[]) field(null, "messageLines");
        // Only the first messageCount lines are current.
        return Arrays.asList(lines).subList(0, (Integer) field(null, "messageCount")).toString();
    }

    @Before
    public void freshStart() throws Exception
    {
        // A new JVM starts with these class defaults; the tests share one.
        declared("frameskip").set(null, 4);
        declared("throttle").set(null, false);
        declared("rotation").set(null, 0);
        // The PAL test leaves mode 1 behind.
        VideoDisplay.mode = 0;

        // Emptying the stores keeps saved states, settings and battery RAM from leaking between
        // tests.
        for (File suite : HOME.exists() ? HOME.listFiles() : new File[0])
        {
            if (suite.getName().startsWith("suite-"))
            {
                for (File store : suite.listFiles()) store.delete();
            }
        }
    }

    @After
    public void stop() throws Exception
    {
        if (Emulator.running)
        {
            // The sleep gives the loop time to stop before the next test starts another.
            Emulator.instance.quit();
            Thread.sleep(200);
        }
    }

    /**
     * Starts the MIDlet on roms/name, written first unless rom is null.
     */
    private static void start(String name, byte[] rom) throws Exception
    {
        File roms = new File(HOME, "filesystem/roms");
        roms.mkdirs();
        FileOutputStream out;

        // A null ROM writes no file, for the missing ROM case.
        if (rom != null)
        {
            out = new FileOutputStream(new File(roms, name));
            out.write(rom);
            out.close();
        }

        File jad = new File(HOME.getParentFile(), "test.jad");
        out = new FileOutputStream(jad);
        // MIDlet-1 names the JavaGear class, and ROM is the path JavaGear hands to startEmulation.
        out.write(("MIDlet-1: Emulator, , JavaGear\nROM: roms/" + name + "\n").getBytes("UTF-8"));
        out.close();

        // Kept to tell the new instance from one left by an earlier start.
        Emulator previous = Emulator.instance;
        // The system class loader makes the MIDlet's classes the ones whose statics this test
        // reads; the file RMS keeps records under HOME.
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--impl",
            "org.microemu.cldc.file.FileSystem", "JavaGear", "--propertiesjad", jad.getPath() });
        // The loop runs once the constructor has left the loading screen.
        waitFor("boot", () -> Emulator.instance != previous && Emulator.running && (screenMode() == 5 || screenMode() == 6));
    }

    /**
     * Starts the game on the splash screen and waits for its first frames.
     */
    private static void play(String name, byte[] rom) throws Exception
    {
        start(name, rom);
        menuKey(EmulatorCanvas.menuFire);
        // More than two frames counted at C003h means the game's frame interrupt is running.
        waitFor("frames", () -> ram(0xC003) > 2);
    }

    /**
     * A menu key, pressed and released, then taken by the loop, which ends that pass or stops.
     */
    private static void menuKey(int code) throws Exception
    {
        Emulator.instance.keyPressed(code);
        Emulator.instance.keyReleased(code);
        // pressedKeys back at 0 means the loop has taken the key.
        waitFor("key taken", () -> (Integer) field(null, "pressedKeys") == 0);
        // A change in frameCounter shows that the pass which handled the key has ended, unless the
        // key stopped the emulator.
        int pass = (Integer) field(Emulator.instance, "frameCounter");
        waitFor("the pass to end", () -> (Integer) field(Emulator.instance, "frameCounter") != pass || !Emulator.running);
    }

    private static void select(String item) throws Exception
    {
        for (int i = 0; i < 16; i++)
        {
            String[] items = (String[]) field(Emulator.instance, "menuItems");

            // A prefix match finds items that show a value after their name, such as SLOT: 0.
            if (items[(Integer) field(Emulator.instance, "menuCursor")].startsWith(item))
            {
                menuKey(EmulatorCanvas.menuFire);
                return;
            }

            menuKey(EmulatorCanvas.menuDown);
        }

        throw new AssertionError("no menu item " + item);
    }

    private static void openMenu() throws Exception
    {
        menuKey(EmulatorCanvas.menu);
        assertEquals(0, screenMode());
    }

    private static void waitForTheEnd() throws Exception
    {
        // The loop and the MIDlet must both be gone before the next start.
        waitFor("the end", () -> !Emulator.running && !(MIDletBridge.getCurrentMIDlet() instanceof JavaGear));
    }

    private static void exit() throws Exception
    {
        openMenu();
        select("EXIT");
        waitForTheEnd();
    }

    private static void hold(int code, int address, int mask, int value) throws Exception
    {
        // Joypad bits read 1 when released. LEFT leaves 0Bh in the low four bits, and the second
        // wait needs every masked bit back at 1.
        Emulator.instance.keyPressed(code);
        waitFor("the game to see the key", () -> (ram(address) & mask) == value);
        Emulator.instance.keyReleased(code);
        waitFor("the game to see the key released", () -> (ram(address) & mask) == mask);
    }

    /**
     * Frames a second, from the game's frame count sampled often enough to follow its wrap.
     */
    private static int framesPerSecond() throws Exception
    {
        int frames = 0;

        // 50 samples 20 ms apart cover about a second.
        for (int i = 0, last = ram(0xC003); i < 50; i++)
        {
            Thread.sleep(20);
            int now = ram(0xC003);
            // Going from 250 to 4 counts (4 - 250) & 255 = 10 frames.
            frames += (now - last) & 0xFF;
            last = now;
        }

        return frames;
    }

    @Test
    public void startsOnTheSplashAndPlaysAPagedRomCentred() throws Exception
    {
        start("game.sms", rom(0));
        assertEquals(5, screenMode());
        assertTrue(messages().contains("PRESS FIRE TO START"));

        menuKey(EmulatorCanvas.menuFire);
        waitFor("the picture", () -> Emulator.frameBuffer[100 * 256 + 128] == GREEN);
        assertEquals(40, Emulator.scaleBase);
        assertEquals(14, Emulator.offsetY);
        assertEquals(192, Emulator.visibleHeight);
    }

    @Test
    public void playsTheGameGearWindowAndReadsStartOnPort0() throws Exception
    {
        play("game.gg", rom(0));
        // Pixel 80, 72 of the window is its centre.
        waitFor("the 12-bit colour", () -> Emulator.frameBuffer[Emulator.scaleBase + 72 * 256 + 80] == 0xCC0055);
        // The 160x144 window is centred: (256 - 160) / 2 = 48 columns and (192 - 144) / 2 = 24
        // lines in.
        assertEquals(48 + 24 * 256, Emulator.scaleBase);
        assertEquals(160, Emulator.visibleWidth);
        assertEquals(144, Emulator.visibleHeight);

        // START here clears bit 7 of port 00h and raises no NMI, so C002h stays 0.
        hold(EmulatorCanvas.start, 0xC004, 0x80, 0);
        assertEquals(0, ram(0xC002));
    }

    @Test
    public void joypadKeysAndPause() throws Exception
    {
        play("game.sms", rom(0));
        hold(EmulatorCanvas.left, 0xC001, 0x0F, 0x0B);
        // DOWN-RIGHT clears two bits at once, leaving 05h.
        hold(EmulatorCanvas.downRight, 0xC001, 0x0F, 0x05);

        Emulator.instance.keyPressed(EmulatorCanvas.start);
        Emulator.instance.keyReleased(EmulatorCanvas.start);
        // START on the 256x192 machine raises the NMI, which the game counts at C002h.
        waitFor("the pause interrupt", () -> ram(0xC002) == 1);
    }

    @Test
    public void menuPausesAndReturnsToTheGame() throws Exception
    {
        play("game.sms", rom(0));
        openMenu();
        // The frame count stays still while the menu is open.
        int frames = ram(0xC003);
        Thread.sleep(100);
        assertEquals(frames, ram(0xC003));

        select("RETURN TO GAME");
        waitFor("the game to go on", () -> ram(0xC003) != frames);
        assertEquals(Emulator.MODE_RUNNING, Emulator.state);
    }

    @Test
    public void loadStateBringsTheGameBack() throws Exception
    {
        play("game.sms", rom(0));
        openMenu();
        select("SAVE STATE");
        // After the load, the FIRE 1 count must return to this value.
        int saved = ram(0xC000);

        // Holding FIRE 1 raises C000h every frame.
        Emulator.instance.keyPressed(EmulatorCanvas.fire1);
        waitFor("play on", () -> ram(0xC000) != saved);
        Emulator.instance.keyReleased(EmulatorCanvas.fire1);
        openMenu();
        select("LOAD STATE");
        Thread.sleep(100);
        assertEquals(saved, ram(0xC000));
        assertEquals(Emulator.MODE_RUNNING, Emulator.state);
    }

    @Test
    public void slotsAreSeparateRecords() throws Exception
    {
        play("game.sms", rom(0));
        openMenu();
        select("SAVE STATE");
        openMenu();
        // Fire on this item moves on to slot 1, which holds no state yet.
        select("SLOT: 0");
        select("LOAD STATE");
        assertEquals(6, screenMode());
        assertTrue(messages().contains("ERROR LOADING STATE 1"));

        // Fire leaves the error message for the menu.
        menuKey(EmulatorCanvas.menuFire);
        select("SAVE STATE");
        // The saving in slot 1 wrote JavaGear.jg1; nothing was ever saved in slot 2.
        assertTrue(Emulator.instance.readFile("JavaGear.jg1") != null);
        assertTrue(Emulator.instance.readFile("JavaGear.jg2") == null);
    }

    @Test
    public void palModeGivesTheGameLongerFrames() throws Exception
    {
        play("game.sms", rom(0));
        // HL at C006h is the count of loop passes in one frame.
        int ntsc = ram(0xC006) | ram(0xC007) << 8;
        openMenu();
        select("SETTINGS");
        select("VIDEO");
        select("RETURN TO MAIN MENU");
        select("RETURN TO GAME");
        Thread.sleep(100);

        int pal = ram(0xC006) | ram(0xC007) << 8;
        assertEquals(1, VideoDisplay.mode);
        // 313 lines against 262 give about 19% more passes; more than 10% is required.
        assertTrue(ntsc + " loops a frame at 262 lines, " + pal + " at 313", pal > ntsc * 11 / 10);
    }

    @Test
    public void scaleAndRotateTheFrame() throws Exception
    {
        play("game.sms", rom(0));
        openMenu();
        select("SETTINGS");
        select("SCALE");
        select("RETURN TO MAIN MENU");
        select("RETURN TO GAME");
        // The scaled frame is 176x132; its centre, 88 across and 66 down, is green.
        waitFor("the scaled frame", () -> Emulator.frameBuffer.length == 176 * 132);
        assertEquals(176, Emulator.scaledWidth);
        assertEquals(GREEN, Emulator.frameBuffer[66 * 176 + 88]);

        openMenu();
        select("SETTINGS");
        select("SCALE");
        select("ROTATE");
        select("RETURN TO MAIN MENU");
        select("RETURN TO GAME");
        // Turned, the buffer holds 192 pixels a row, so 2 * 192 + 96 is on row 2.
        waitFor("the turned frame", () -> Emulator.frameBuffer.length == 256 * 192 && Emulator.scaledWidth == 192);
        // The blanked left column is the top after a quarter turn clockwise.
        Thread.sleep(50);
        assertNotEquals(GREEN, Emulator.frameBuffer[2 * 192 + 96]);
        assertEquals(GREEN, Emulator.frameBuffer[100 * 192 + 96]);
    }

    @Test
    public void frameskipThrottleAndMinSleep() throws Exception
    {
        play("game.sms", rom(0));
        openMenu();
        select("SETTINGS");
        select("FRAMESKIP");
        menuKey(EmulatorCanvas.menuFire);
        select("THROTTLE");
        select("RETURN TO MAIN MENU");
        select("RETURN TO GAME");

        int fps = framesPerSecond();
        assertTrue(fps + " frames a second", fps > 40 && fps < 80);

        // Only every other frame is drawn, so the frame count shown in the left column keeps its
        // parity.
        int parity = (Emulator.frameBuffer[256 * 100] >> 16) / 85 & 1;
        for (int i = 0; i < 10; i++, Thread.sleep(25))
        {
            assertEquals(parity, (Emulator.frameBuffer[256 * 100] >> 16) / 85 & 1);
        }

        openMenu();
        select("SETTINGS");
        select("THROTTLE");
        select("MIN SLEEP");
        menuKey(EmulatorCanvas.menuFire);
        menuKey(EmulatorCanvas.menuFire);
        select("RETURN TO MAIN MENU");
        select("RETURN TO GAME");
        fps = framesPerSecond();
        // With 10 ms asleep every frame there can be no more than 100 frames a second.
        assertTrue(fps + " frames a second with 10 ms sleeps", fps > 20 && fps <= 100);
    }

    @Test
    public void definedKeyAndSettingsAreKept() throws Exception
    {
        play("game.sms", rom(0));
        openMenu();
        select("SETTINGS");
        select("SCALE");
        select("DEFINE KEYS");
        select("FIRE 1");
        Emulator.instance.keyPressed(Canvas.KEY_NUM5);
        Emulator.instance.keyReleased(Canvas.KEY_NUM5);
        // The key pressed after choosing FIRE 1 becomes its binding.
        waitFor("the binding", () -> EmulatorCanvas.fire1 == Canvas.KEY_NUM5);
        select("RETURN TO SETTINGS");
        select("RETURN TO MAIN MENU");
        select("RETURN TO GAME");
        // FIRE 1 clears bit 4 of the joypad byte.
        hold(Canvas.KEY_NUM5, 0xC001, 0x10, 0);

        exit();
        // The restart reads the binding and the scale back from the stores, which freshStart
        // clears only between tests.
        start("game.sms", rom(0));
        assertEquals(Canvas.KEY_NUM5, EmulatorCanvas.fire1);
        assertEquals(176, Emulator.scaledWidth);
    }

    @Test
    public void batteryRamIsWrittenOnExitAndComesBack() throws Exception
    {
        play("game.sms", rom(0));
        // The game counts its starts in battery RAM: 1 now, 2 after exit and a new start.
        assertEquals(1, cartridge().sram[0][0]);
        exit();

        play("game.sms", rom(0));
        assertEquals(2, cartridge().sram[0][0]);
    }

    @Test
    public void hardResetStartsTheGameOver() throws Exception
    {
        play("game.sms", rom(0));
        waitFor("frames", () -> ram(0xC003) > 100);
        openMenu();
        select("HARD RESET");
        // HARD RESET reruns the start code with battery RAM kept, so the start count reaches 2.
        waitFor("the game to start again", () -> cartridge().sram[0][0] == 2);
        assertTrue(ram(0xC003) < 100);
    }

    @Test
    public void missingRomShowsTheErrorAndFireEnds() throws Exception
    {
        start("none.sms", null);
        assertEquals(6, screenMode());
        assertTrue(messages().contains("ERROR INITIALIZING ROM"));

        // Fire on the error screen ends the MIDlet.
        menuKey(EmulatorCanvas.menuFire);
        waitForTheEnd();
    }

    @Test
    public void romWithAHeaderRuns() throws Exception
    {
        // The 512 header bytes come before the ROM, and the picture must still turn green.
        play("header.sms", rom(512));
        waitFor("the picture", () -> Emulator.frameBuffer[100 * 256 + 128] == GREEN);
    }
}

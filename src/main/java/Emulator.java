/*
 * Runs a console emulation loop on its own thread and drives a font-drawn menu system, persisting
 * settings, save states and battery RAM as byte files. The constructor leaves the object in
 * MODE_MENU with SCREEN_LOADING, so the first menu pass of run calls boot. Boot reads the
 * settings, loads the ROM (which picks the Master System or Game Gear screen size), sizes the
 * scale buffers and resets the machine. While running, each loop pass emulates one frame scanline
 * by scanline; on frames that are not skipped, blitFrame rotates and scales the pixels into
 * frameBuffer. Key callbacks write the static joypad registers and pressedKeys, which the loop
 * thread reads through consumeKey, so those static fields are shared between both threads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Emulator canvas: runs the emulation loop and draws the menus.
 */
public final class Emulator extends EmulatorCanvas implements Runnable
{
    // Emulator states.
    static final int MODE_RUNNING = 0;
    private static final int MODE_MENU = 1;
    /**
     * MODE_RESUMING is only held for the single repaint inside resumeGame; state is restored
     * before the switch to MODE_RUNNING.
     */
    static final int MODE_RESUMING = 2;

    // Menu screens.
    private static final int SCREEN_MAIN_MENU = 0;
    /**
     * Values of screenMode, which selects both the input handling in run and the drawing in
     * drawScreen while state is MODE_MENU.
     */
    private static final int SCREEN_KEYS = 1;
    private static final int SCREEN_KEYS_EDIT = 2;
    private static final int SCREEN_SETTINGS = 3;
    private static final int SCREEN_LOADING = 4;
    private static final int SCREEN_SPLASH = 5;
    private static final int SCREEN_MESSAGES = 6;

    // Button bits.
    private static final int GAME_UP = 1;
    private static final int GAME_DOWN = 2;
    private static final int GAME_LEFT = 4;
    private static final int GAME_RIGHT = 8;
    /**
     * Diagonals are the OR of two direction bits, e.g. GAME_UP_LEFT is 1 | 4 = 5, so pressKey and
     * releaseKey act on both directions at once, while consumeKey, which tests for equality, never
     * treats a diagonal as GAME_UP.
     */
    private static final int GAME_UP_LEFT = 5;
    private static final int GAME_UP_RIGHT = 9;
    private static final int GAME_DOWN_LEFT = 6;
    private static final int GAME_DOWN_RIGHT = 10;
    private static final int GAME_FIRE_1 = 16;
    private static final int GAME_FIRE_2 = 32;
    private static final int GAME_START = 64;
    private static final int GAME_MENU = 128;

    /**
     * Set by the constructor; the only reference to the owning application held here.
     */
    public static JavaGear app;
    /**
     * pixelBuffer holds one int per pixel of the full 256x192 frame (49152 entries), the size that
     * drawLine, blitFrame and the rotation loops all index into.
     */
    static
    {
        instance = null;
        romPending = true;
        random = new Random();
        unusedText = null;
        pixelBuffer = new int[256 * 192];
        frameskip = 4;
        throttle = false;
        pausePending = false;
        messageLines = null;
        messageCount = 0;
        scaleBuffer = null;
    }
    /**
     * Points at the most recently constructed Emulator.
     */
    public static Emulator instance;
    /**
     * Holds the button value from the last releaseKey call; consumeKey matches it exactly and
     * clears it to zero, so each release is acted on at most once.
     */
    private static int pressedKeys;
    /**
     * The key-edit screen waits until this is non-zero and then stores it as the new key code;
     * this class itself only resets it to zero.
     */
    public static int pendingValue;
    private Thread thread;
    /**
     * The run loop keeps going only while this is true; run sets it on entry.
     */
    public static boolean running;
    
    /**
     * When true, boot loads romName; both the static initializer and startEmulation set it.
     */
    private static boolean romPending;
    private static String romName;
    
    private static Random random;
    
    /**
     * One of the MODE_ constants; mapKeyToButton reads it to pick the menu or the game key map.
     */
    public static int state;
    /**
     * Incremented once per loop pass; bit 1 drives the flashing highlight on the key-edit screen.
     */
    private int frameCounter;

    private String appName = "JavaGear";
    private static String unusedText;
    /**
     * Cycles run per scanline, derived in setSpeed and passed to cartridge.tick for every line.
     */
    private static int clockDivider;

    private Cartridge cartridge;
    private VideoDisplay display;
    private Cpu cpu;
    
    /**
     * 262 lines at 60 Hz or 313 at 50 Hz, as set by setSpeed.
     */
    private static int scanlinesPerFrame;
    
    private static int[] pixelBuffer;
    /**
     * Whichever buffer the last blitFrame finished with: pixelBuffer, rotateBuffer or scaleBuffer.
     */
    public static int[] frameBuffer;
    
    /**
     * Frames skipped between drawn frames, cycled from 0 to 4 in the settings menu;
     * frameskipCounter counts down from it.
     */
    private static int frameskip;
    private static boolean throttle;
    /**
     * Milliseconds slept per loop pass, cycled through 0, 3, 5 and 10 in the settings menu.
     */
    private int minSleep;
    private int framesPerSecond;
    private int frameskipCounter;
    private static boolean pausePending;
    /**
     * Target frame time in whole milliseconds: 1000 / 60 = 16 or 1000 / 50 = 20.
     */
    private int sleepPeriod;
    
    public static boolean masterSystem = true;
    public static boolean gameGear = false;
    private static boolean soundOn = false;
    /**
     * Cycles 0, 1, 2 and forms the save-state file suffix, e.g. ".jg1".
     */
    private int saveSlot;
    /**
     * Battery RAM is handled as 16 banks of 1024 bytes, 16384 bytes in all, by saveSram, saveState
     * and loadState.
     */
    private int sramBanks;
    
    /**
     * Native screen size of the loaded ROM's system, set by setMasterSystemMode or setGameGearMode
     * and read by applyScale.
     */
    private static int maxScreenWidth;
    private static int maxScreenHeight;
    
    /**
     * Port values start at 0xFF (see clearJoypad); pressKey sets and releaseKey clears single bits
     * in them.
     */
    public static int joypadA, joypadB, joypadC;
    
    /**
     * Rows of the current menu; null entries are blank spacer rows that the cursor steps over.
     */
    private String[] menuItems;
    private int menuCursor;
    private static int screenMode;
    private boolean settingsDirty;
    /**
     * Screen to go back to when a message screen is dismissed; SCREEN_LOADING here means boot
     * failed, so dismissing quits.
     */
    private int returnMode;
    /**
     * Created on the first logMessage call, with a length taken from screenHeight.
     */
    private static String[] messageLines;
    private static int messageCount;

    /**
     * Glyph index is the character code minus 33, so '!' is glyph 0 and 'Z' is glyph 57.
     */
    private SpriteImage[] fontGlyphs;
    
    /**
     * User scaling setting, saved in the settings file and applied through applyScale.
     */
    private boolean scaled;
    /**
     * scaleSrcWidth, scaleSrcHeight and scaleOffset describe the source region that blitFrame
     * passes to scaleFrame; applyScale sets them.
     */
    private int scaleSrcWidth;
    private int scaleSrcHeight;
    private int scaleOffset;
    /**
     * Destination size of the frame produced by blitFrame when scaling is on; applyScale sets it.
     */
    public static int scaledWidth;
    private static int scaledHeight;
    /**
     * offsetX, offsetY, visibleWidth, visibleHeight and scaleBase are computed by applyScale to
     * centre and crop the image on the canvas.
     */
    public static int offsetX;
    public static int offsetY;
    public static int visibleWidth;
    public static int visibleHeight;
    public static int scaleBase;
    private static int[] scaleBuffer;
    /**
     * Set by applyScale to 0 for no scaling, 1 for growing, or 2 for shrinking; blitFrame only
     * checks whether it is non-zero.
     */
    private static int scaleMode;
    
    /**
     * Clockwise step of 0, 90, 180 or 270 degrees, cycled in the settings menu and applied in
     * blitFrame.
     */
    private static int rotation;
    private int[] rotateBuffer;

    /**
     * Cuts the font sheet into 8x8 glyphs and parks the emulator on the loading screen, so the
     * first menu pass of run performs boot on the emulation thread.
     */
    public Emulator(JavaGear app) 
    {
        Emulator.app = app;
        scaled = false;
        sramBanks = 16;
        instance = this;
        
        // Load the font image and split it into 8x8 glyphs.
        SpriteImage img = new SpriteImage(readResource("font.png"));
        
        // The glyph count is columns times rows; a 128x32 sheet, for example, gives 16 * 4 = 64
        // glyphs.
        SpriteImage[] f = new SpriteImage[(img.width / 8) * (img.height / 8)];
        int c = img.width / 8;
        int r = img.height / 8;

        // Glyphs are taken row by row, left to right, so their order follows the sheet's reading
        // order, which drawText relies on when it indexes by character code.
        for (int i=0, y=0; y<r; y++)
            for (int x=0; x<c; x++)
                f[i++] = new SpriteImage(img, x << 3, y << 3, 8, 8);
        
        fontGlyphs = f;
        state = MODE_MENU;
        screenMode = SCREEN_LOADING;
        
    }
    
    /**
     * Runs once from the loading screen: it logs progress, builds the display, CPU and cartridge,
     * reads settings, loads the ROM and battery RAM, sizes the output buffers, resets, and then
     * shows the splash prompt.
     */
    private void boot()
    {
        messageCount = 0;
        logMessage("INITIALIZING...", true);
        
        display = new VideoDisplay(pixelBuffer);
        cpu = new Cpu(display, null);
        cartridge = new Cartridge(cpu);
        
        try
        {
            // The read order must match the write order in saveSettings exactly. A missing or
            // short file throws and leaves the defaults in place, except for fields already read
            // before the failure.
            byte[] prefs = readFile("javagear.settings");
            
            ByteArrayInputStream bais = new ByteArrayInputStream(prefs);
            DataInputStream dis = new DataInputStream(bais);

            // 0 = NTSC, 1 = PAL
            VideoDisplay.mode = dis.readBoolean() ? 0 : 1;
            scaled = dis.readBoolean();
            throttle = dis.readBoolean();
            minSleep = dis.readInt();
            frameskip = dis.readInt();
            rotation = dis.readInt();
            soundOn = dis.readBoolean();
            up = dis.readInt();
            down = dis.readInt();
            left = dis.readInt();
            right = dis.readInt();
            fire1 = dis.readInt();
            fire2 = dis.readInt();
            start = dis.readInt();
            upLeft = dis.readInt();
            upRight = dis.readInt();
            downLeft = dis.readInt();
            downRight = dis.readInt();
            menu = dis.readInt();
            
            dis.close();
            bais.close();
            
        }
        catch(Exception e)
        {
            // Use the default settings.
        }
        
        // Stepping the count back makes the next message overwrite the last logged line, so
        // "INITIALIZING..." becomes "INITIALIZING...DONE" in place.
        messageCount--;
        logMessage("INITIALIZING...DONE", true);
        logMessage("LOAD ROM...", true);

        if (romPending)
        {
            // On failure loadRom has already switched to the message screen with returnMode set to
            // SCREEN_LOADING, so pressing fire there quits.
            if (!loadRom(romName))
            {
                return;
            }
        }
        
        messageCount--;
        logMessage("LOAD ROM...    DONE", true);
        
        // Try loading the battery backed RAM.
        try
        {   
            // A missing file or a load error simply leaves the battery RAM as the cartridge set it
            // up.
            byte[] data = readFile(appName + ".sram");
            
            if (data != null)
            {
                cartridge.loadSram(data);
            }
        }
        catch(Exception e) { }
        
        // This must follow loadRom, because applyScale reads maxScreenWidth, maxScreenHeight and
        // the masterSystem and gameGear flags that the ROM load sets.
        applyScale(scaled);
        
        reset();
        
        // Wait for the player to press FIRE.
        addSeparator();
        // Only the last of these lines repaints, so the prompt appears in one refresh.
        logMessage("", false);
        logMessage("PRESS FIRE TO START", false);
        logMessage("PRESS MENU TO SETUP", true);
        screenMode = SCREEN_SPLASH;
        
    }
    
    /**
     * Puts the machine into its power-on state. It is used by boot and by the HARD RESET menu
     * item.
     */
    private void reset()
    {
        // Initialize the frame skipping counter.
        setSpeed(VideoDisplay.mode);
        // setSpeed comes first so clockDivider and scanlinesPerFrame are valid before the next
        // frame. With frameskip at 4, frames one to four are skipped and the fifth is drawn.
        frameskipCounter = frameskip;
        
        // Power on the cartridge.
        cartridge.powerOn();
        cartridge.loadBanks(null);
        cpu.reset();
        display.reset();
        
        // Clear the display.
        for (int i=pixelBuffer.length; i-- != 0;) pixelBuffer[i] = 0;
        
        // Clear the joypads.
        clearJoypad();
        
    }
    
    /**
     * Read, into a byte array, all the data in a resource.
     */
    private byte[] readResource(String filename) 
    {
        // Copies the stream one byte at a time into memory. Any failure returns null instead of
        // throwing.
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream in = openResource(filename);
            int i;
            
            while((i = in.read()) != -1)
            {
                baos.write(i);
            }
            
            in.close();
            byte[] data = baos.toByteArray();
            baos.close();
            
            return data;
        }
        catch(Exception e)
        {
            return null;
        }

    }
    
    /**
     * Load a ROM from a file.
     */
    private boolean loadRom(String romName)
    {
        InputStream in = null;
        FileConnection fc = null;
        
        try
        {
            fc = (FileConnection)Connector.open("file:///" + romName, Connector.READ_WRITE);
            in = fc.openInputStream();
            
            // The stream's available count is taken as the full ROM size, and readRomBlocks uses
            // it to decide on the header and the block count.
            int available = in.available();
            
            // A name ending in "s" (.sms) selects the Master System's 256x192 screen. Any other
            // name (.gg) selects the Game Gear's 160x144 window.
            if (romName.endsWith("s"))
            {
                setMasterSystemMode();
            }
            else
            {
                setGameGearMode();
            }
            
            // The mode is chosen before the blocks are read, so setSpeed and applyScale later see
            // the matching system.
            byte[][] blocks = readRomBlocks(in, available);
            in.close();
            fc.close();
            cartridge.loadBanks(blocks);
            
        }
        catch(Exception e)
        {
            // Close what was opened before the failure.
            try
            {
                fc.close();
                in.close();
            }
            catch(Exception closing) { }
            
            // Switches to the message screen; because boot is still on SCREEN_LOADING, returnMode
            // records that the start-up failed.
            showMessages(new String[] { "ERROR INITIALIZING ROM", "", "HAVE YOU RUN ROMTOOL?" });
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads a ROM image into 1 KB blocks, skipping a 512 byte header when the size
     * is not a multiple of 1 KB.
     */
    private static byte[][] readRomBlocks(InputStream in, int size) 
    {
        // For example, 262656 bytes is 256 KB plus 512, so 512 bytes are skipped and 256 blocks
        // are read. A size of exactly 262144 is read with no skip.
        try
        {
            DataInputStream data = new DataInputStream(in);
            
            if ((size % 1024) != 0)
            {
                data.readFully(new byte[512]);
                size -= 512;
            }
            
            // One 1024-byte array per block; any remainder smaller than a block after the header
            // skip is not read.
            byte[][] blocks = new byte[size / (1 << 10)][1 << 10];
            
            for(int i=0; i<size; i+=1024)
            {
                // readFully throws EOFException, an IOException, if the stream ends early, and the
                // method then returns null.
                data.readFully(blocks[i / 1024], 0, 1024);
            }
            
            in.close();
            return blocks;
        }
        catch(IOException e)
        {
            return null;
        }

    }
    
    /**
     * Restores a snapshot in exactly the order saveState writes it. Any exception, including a
     * missing file, returns false and the menu shows an error.
     */
    private boolean loadState()
    {
        try
        {
            byte[] data = readFile(appName + ".jg" + saveSlot);

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // The name and version strings are read and discarded without being checked.
            dis.readUTF();
            dis.readUTF();
            // saveState always writes false. When the flag is true, the stored registers are
            // skipped and the CPU keeps its current registers.
            boolean oldFormat = dis.readBoolean();

            // Load cartridge state.
            int[] cartridgeState = new int[8];
            
            for(int i=0; i<cartridgeState.length; i++)
            {
                cartridgeState[i] = dis.readInt();
            }
            
            cartridge.setState(cartridgeState);
            
            for(int i=0; i<cartridge.ram.length; i++)
            {
                dis.read(cartridge.ram[i]);
            }
            
            // The SRAM banks are present only when the saving cartridge reported SRAM.
            boolean hasSram = dis.readBoolean();
            
            if (hasSram)
            {
                for(int i=0; i<sramBanks; i++)
                {
                    dis.read(cartridge.sram[i]);
                }
            }
            
            // Four bank registers are read, so the length of cartridge.bankRegs at save time must
            // be 4.
            int[] bankRegs = new int[4];
            
            for(int i=0; i<bankRegs.length; i++)
            {
                bankRegs[i] = dis.readInt();
            }
            
            cartridge.setBankRegs(bankRegs);
            
            // Load CPU state.
            int length = dis.readByte();

            // In the current format, cpu.registers.length values are read and the stored count is
            // ignored, so the register count must not change between saving and loading.
            if (!oldFormat)
            {
                // Read the CPU registers from the save state.
                for(int i=0; i<cpu.registers.length; i++)
                {
                    cpu.registers[i] = dis.readInt();
                }
            }
            else
            {
                // Skip the old CPU registers.
                for(int i=0; i<length; i++)
                {
                    dis.readInt();
                }
            }

            // Load display state.
            dis.read(display.vram);
            
            // Unlike the cartridge state, the display state is stored with its own count.
            int[] displayState = new int[dis.readInt()];
            
            for(int i=0; i<displayState.length; i++)
            {
                displayState[i] = dis.readInt();
            }
            
            display.setState(displayState);
            
            dis.close();
            bais.close();
            
             // Reset the frame skipping counter and clear the screen.
            frameskipCounter = frameskip;
            
            for(int i=pixelBuffer.length; i-- != 0;) 
            {
                pixelBuffer[i] = 0;
            }
            
            // Clear the joypads.
            clearJoypad();
            setSpeed(VideoDisplay.mode);
        }
        catch(Exception e)
        {
            return false;
        }

        return true;
    }
    
    /**
     * Serializes the cartridge, RAM, optional SRAM, bank registers, CPU registers and display into
     * one byte file per slot. It returns false on any exception.
     */
    private boolean saveState()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Save version and details.
            dos.writeUTF("JavaGear");
            dos.writeUTF("1.0");
            // Marks the current format, so loadState reads the registers back instead of skipping
            // them.
            dos.writeBoolean(false);
            
            // Save cartridge state.
            int[] cartridgeState = cartridge.getState();
            
            for(int i=0; i<cartridgeState.length; i++)
            {
                dos.writeInt(cartridgeState[i]);
            }

            for(int i=0; i<cartridge.ram.length; i++)
            {
                dos.write(cartridge.ram[i]);
            }
            
            dos.writeBoolean(cartridge.hasSram());
            
            // Writes sramBanks banks of 1024 bytes, matching the loop in loadState.
            if (cartridge.hasSram())
            {
                for(int i=0; i<sramBanks; i++)
                {
                    dos.write(cartridge.sram[i]);
                }
            }
            
            for(int i=0; i<cartridge.bankRegs.length; i++)
            {
                dos.writeInt(cartridge.bankRegs[i]);
            }
            
            // Save CPU state.
            dos.writeByte(cpu.registers.length); // Number of CPU registers to save.
            
            // Save the CPU registers.
            for(int i=0; i<cpu.registers.length; i++)
            {
                dos.writeInt(cpu.registers[i]);
            }
            
            // Save display state.
            dos.write(display.vram);
            
            int[] displayState = display.getState();
            dos.writeInt(displayState.length);
            
            for(int i=0; i<displayState.length; i++)
            {
                dos.writeInt(displayState[i]);
            }
            
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            
            // The file name is the app name plus ".jg" plus the slot, e.g. "JavaGear.jg2" for slot
            // 2.
            writeFile(appName + ".jg" + saveSlot, data);
        }
        catch(Exception e)
        {
            return false;
        }

        return true;
    }
    
    /**
     * Writes the fields in exactly the order boot reads them. Any change to one side must be
     * mirrored on the other, and failures are ignored.
     */
    public final void saveSettings()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // true stands for mode 0 (NTSC), matching the inverse mapping in boot.
            dos.writeBoolean(VideoDisplay.mode == 0);
            dos.writeBoolean(scaled);
            dos.writeBoolean(throttle);
            dos.writeInt(minSleep);
            dos.writeInt(frameskip);
            dos.writeInt(rotation);
            dos.writeBoolean(soundOn);
            dos.writeInt(up);
            dos.writeInt(down);
            dos.writeInt(left);
            dos.writeInt(right);
            dos.writeInt(fire1);
            dos.writeInt(fire2);
            dos.writeInt(start);
            dos.writeInt(upLeft);
            dos.writeInt(upRight);
            dos.writeInt(downLeft);
            dos.writeInt(downRight);
            dos.writeInt(menu);
            
            byte[] data = baos.toByteArray();
            
            dos.close();
            baos.close();
            
            writeFile("javagear.settings", data);
        }
        catch(Exception e)
        {
            
        }
    }

    /**
     * Packs the SRAM banks into one contiguous array and writes it to a file. It does nothing
     * before boot has created the cartridge, or when the cartridge has no SRAM.
     */
    public final void saveSram()
    {
        if (cartridge == null) return;
        
        if (cartridge.hasSram())
        {
            try
            { 
                // 16 banks shifted by 10 gives 16384 bytes; bank i is copied to offset i * 1024.
                byte[] data = new byte[sramBanks << 10];
                
                for(int i=0; i<sramBanks; i++)
                {
                    System.arraycopy(cartridge.sram[i], 0, data, i << 10, 1024);
                }
                
                writeFile(appName + ".sram", data);
            }
            catch(Exception e)
            {
                
            }
        }
    }
    
    /**
     * Records the ROM name and starts a new thread for run; every call starts another thread.
     */
    public final synchronized void startEmulation(String filename, boolean statePending)
    {
        romName = filename;
        romPending = true;

        thread = new Thread(this);
        // MAX_PRIORITY is 10, so this sets priority 5.
        thread.setPriority(Thread.MAX_PRIORITY - 5);
        thread.start();
    }
    
    /**
     * Main emulation loop. Run's in a separate thread.
     */
    public void run()
    {
        long frameStart;
        long elapsed;
        
        // Any exception leaves the loop and falls into the catch at the end, which shows the
        // error.
        running = true;
        
        try
        {
            while(running)
            {
                if (state == MODE_RUNNING)
                {
                    // Check if the menu has been pressed.
                    if (consumeKey(GAME_MENU))
                    {
                        showMainMenu();
                    }
                    else if (throttle)
                    {
                        // Execute a single frame and throttle the speed to match the real hardware.
                        frameStart = System.currentTimeMillis();

                        // runFrame returns true only on frames it actually blitted, so skipped
                        // frames cost no repaint.
                        if (runFrame())
                        {
                            refreshScreen();
                        }
                        
                        // Sleep for the rest of the frame period, or at least the minimum sleep time.
                        if ((elapsed = System.currentTimeMillis() - frameStart) < sleepPeriod - minSleep)
                        {
                            Thread.sleep(sleepPeriod - elapsed);
                        }
                        else if (minSleep != 0)
                        {
                            Thread.sleep(minSleep);
                        }

                    }
                    else
                    {
                        // Execute a single frame for each iteration of the loop.
                        if (runFrame())
                        {
                            refreshScreen();
                        }
                        
                        // Unthrottled, frames run back to back, apart from the optional fixed
                        // sleep.
                        if (minSleep != 0) Thread.sleep(minSleep);
                    }

                }
                else if (state == MODE_MENU)
                {
                    // Menu passes are timed separately and paced to roughly 60 ms each at the end
                    // of this branch.
                    frameStart = System.currentTimeMillis();

                    // Process input for the menu.
                    switch(screenMode)
                    {
                        case SCREEN_LOADING:
                            // boot switches screenMode to the splash screen or to an error
                            // message, so it runs only once.
                            boot();
                            break;

                        case SCREEN_MAIN_MENU:
                        case SCREEN_SETTINGS:
                        case SCREEN_KEYS:

                            if (consumeKey(GAME_DOWN))
                            {
                                // Down skips one null spacer and wraps to the top; in the main
                                // menu, moving from item 0 lands on item 2 because item 1 is null.
                                menuCursor++;

                                if (menuCursor < menuItems.length && menuItems[menuCursor] == null)
                                {
                                    menuCursor++;
                                }

                                if (menuCursor >= menuItems.length)
                                {
                                    menuCursor = 0;
                                }
                            }
                            else if (consumeKey(GAME_UP))
                            {
                                menuCursor--;

                                // Up skips one spacer above the cursor. Item 0 is never null in
                                // these menus, so that check is not needed, and going past the top
                                // wraps to the last item.
                                if (menuCursor > 0 && menuItems[menuCursor] == null)
                                {
                                    menuCursor--;
                                }

                                if (menuCursor < 0)
                                {
                                    menuCursor = menuItems.length - 1;
                                }
                            }
                            else if (consumeKey(GAME_FIRE_1))
                            {
                                if (screenMode == SCREEN_MAIN_MENU)
                                {
                                    // The == comparisons match only because buildMenu uses these
                                    // same string literals, which Java interns; items built by
                                    // concatenation are matched with startsWith.
                                    String cmd = menuItems[menuCursor];

                                    if (cmd == "RETURN TO GAME")
                                    {
                                        // Recomputes sleepPeriod in case the video mode changed in
                                        // the settings.
                                        setFrameskip(Emulator.frameskip);
                                        resumeGame();
                                    }
                                    else if (cmd == "LOAD STATE")
                                    {
                                        if (loadState())
                                        {
                                            resumeGame();
                                        }
                                        else
                                        {
                                            showError("ERROR LOADING STATE " + saveSlot);
                                        }
                                    }
                                    else if (cmd == "SAVE STATE")
                                    {
                                        if (saveState())
                                        {
                                            resumeGame();
                                        }
                                        else
                                        {
                                            showError("ERROR SAVING STATE " + saveSlot);
                                        }
                                    }
                                    else if (cmd.startsWith("SLOT: "))
                                    {
                                        // Cycles 0, 1, 2, 0 and rebuilds the menu so the "SLOT: "
                                        // label shows the new value.
                                        saveSlot++;

                                        if (saveSlot >= 3)
                                        {
                                            saveSlot = 0;
                                        }
                                        
                                        buildMenu();
                                    }
                                    else if (cmd.startsWith("SOUND: "))
                                    {
                                        soundOn = !soundOn;
                                        buildMenu();
                                    }
                                    else if (cmd == "SETTINGS")
                                    {
                                        openSettings();
                                    }
                                    else if (cmd == "HARD RESET")
                                    {
                                        reset();
                                        resumeGame();
                                    }
                                    else if (cmd == "EXIT")
                                    {
                                        quit();
                                    }
                                }
                                else if (screenMode == SCREEN_SETTINGS)
                                {
                                    // Cases are indices into buildSettingsMenu's array; indices 1
                                    // and 8 are spacers and have no case.
                                    switch(menuCursor)
                                    {
                                        case 0: // Return to menu
                                            
                                            // Scale and rotation changes are applied only on
                                            // leaving the settings, where applyScale rebuilds the
                                            // buffers once.
                                            if (settingsDirty)
                                            {
                                                applyScale(scaled);
                                                settingsDirty = false;
                                            }
                                            
                                            showMainMenu();
                                            break;
                                            
                                        case 2: // Display mode
                                            // XOR with 1 flips between 0 (NTSC) and 1 (PAL);
                                            // setSpeed stores the new mode and recomputes the
                                            // timing.
                                            setSpeed(VideoDisplay.mode ^ 1);
                                            buildSettingsMenu();
                                            break;

                                        case 3: // Scaling
                                            scaled = !scaled;
                                            settingsDirty = true;
                                            buildSettingsMenu();
                                            break;

                                        case 4: // Screen rotation
                                            // Cycles 0, 90, 180, 270, then back to 0.
                                            rotation += 90;
                                            
                                            if (rotation > 270) rotation = 0;
                                            
                                            settingsDirty = true;
                                            buildSettingsMenu();
                                            break;

                                        case 5: // Frameskip
                                            frameskip++;
                                            
                                            if (frameskip > 4)
                                            {
                                                frameskip = 0;
                                            }
                                            
                                            buildSettingsMenu();
                                            break;

                                        case 6: // Throttle
                                            throttle = !throttle;
                                            buildSettingsMenu();
                                            break;

                                        case 7: // Minimum sleep time
                                            // Cycles 0, 3, 5, 10, then back to 0; any other value
                                            // goes to 0.
                                            if (minSleep == 0)
                                            {
                                                minSleep = 3;
                                            }
                                            else if (minSleep == 3)
                                            {
                                                minSleep = 5;
                                            }
                                            else if (minSleep == 5)
                                            {
                                                minSleep = 10;
                                            }
                                            else
                                            {
                                                minSleep = 0;
                                            }

                                            buildSettingsMenu();
                                            break;

                                        case 9: // Define keys

                                            buildKeysMenu();
                                            menuCursor = 0;
                                            screenMode = SCREEN_KEYS;
                                            break;
                                    }
                                }
                                else if (screenMode == SCREEN_KEYS)
                                {
                                    // Row 0 returns to the settings; any other row enters edit
                                    // mode, with pendingValue cleared so that only a newly
                                    // captured key is accepted.
                                    if (menuCursor == 0)
                                    {
                                        openSettings();
                                    }
                                    else
                                    {
                                        screenMode = SCREEN_KEYS_EDIT;
                                        pendingValue = 0;
                                    }
                                }

                            }

                            break;

                        case SCREEN_KEYS_EDIT:

                            // Case numbers are indices into buildKeysMenu's array: 2 to 12 for the
                            // game keys and 14 for the menu key, with spacers at 1 and 13.
                            if (pendingValue != 0)
                            {
                                switch(menuCursor)
                                {
                                    case 2: up = pendingValue;
                                        break;

                                    case 3: down = pendingValue;
                                        break;

                                    case 4: left = pendingValue;
                                        break;

                                    case 5: right = pendingValue;
                                        break;

                                    case 6: fire1 = pendingValue;
                                        break;

                                    case 7: fire2 = pendingValue;
                                        break;

                                    case 8: start = pendingValue;
                                        break;

                                    case 9: upLeft = pendingValue;
                                        break;

                                    case 10: upRight = pendingValue;
                                        break;

                                    case 11: downLeft = pendingValue;
                                        break;

                                    case 12: downRight = pendingValue;
                                        break;

                                    case 14: menu = pendingValue;
                                        break;
                                }

                                buildKeysMenu();
                                // Any pending button is dropped so the key just captured is not
                                // also handled as menu navigation.
                                Emulator.pressedKeys = 0;
                                screenMode = SCREEN_KEYS;
                            }

                            break;

                        case SCREEN_SPLASH:
                            
                            // On the splash screen, either fire button starts the game and the
                            // menu key opens the main menu.
                            if (consumeKey(GAME_FIRE_1) || consumeKey(GAME_FIRE_2))
                            {
                                resumeGame();
                            }
                            else if (consumeKey(GAME_MENU))
                            {
                                showMainMenu();
                            }
                            
                            break;

                        case SCREEN_MESSAGES:
                            
                            if (consumeKey(GAME_FIRE_1) || consumeKey(GAME_FIRE_2))
                            {
                                // Dismissing a start-up failure quits, because there is no game to
                                // return to.
                                if (returnMode == SCREEN_LOADING)
                                {
                                    quit();
                                }
                                else
                                {
                                    screenMode = returnMode;
                                }
                            }
                            
                            break;
                    }

                    refreshScreen();
                    
                    // Pads each menu pass to about 60 ms; a 20 ms pass with minSleep 0 sleeps 40
                    // ms.
                    if ((elapsed = System.currentTimeMillis() - frameStart) < (60 - minSleep))
                    {
                        Thread.sleep(60 - elapsed);
                    }
                }
                
                frameCounter++;
            }
        }
        catch(Exception e)
        {
            // The loop has ended, so the error stays on screen until the MIDlet is closed.
            showError("ERROR: " + e);
            // The message screen is forced into view with a final repaint.
            state = MODE_MENU;
            refreshScreen();
        }
    }
    
    /**
     * Returns a value from 0 to 255: the remainder of a negative int is between -255 and 0, and
     * Math.abs makes it positive.
     */
    public static final int randomByte(int a)
    {
        return Math.abs(random.nextInt() % 0x100);
    }
    
    
    /**
     * Sets the full 256x192 frame with tile columns 0 to 32.
     */
    private static void setMasterSystemMode()
    {
        masterSystem = true;
        gameGear = false;
        VideoDisplay.startColumn = 0;
        VideoDisplay.endColumn = 32;
        maxScreenWidth = 256;
        maxScreenHeight = 192;
    }
    
    /**
     * Sets the 160x144 window with tile columns 5 to 27.
     */
    private static void setGameGearMode()
    {
        gameGear = true;
        masterSystem = false;
        VideoDisplay.startColumn = 5;
        VideoDisplay.endColumn = 27;
        maxScreenWidth = 160;
        maxScreenHeight = 144;
    }
    
    /**
     * Also recomputes sleepPeriod by integer division, so framesPerSecond must already have been
     * set by setSpeed.
     */
    private final void setFrameskip(int frameskip)
    {
        Emulator.frameskip = frameskip;
        sleepPeriod = 1000 / framesPerSecond;
    }
    
    /**
     * Derives the frame rate, scanline count and cycles per line from the video mode. Mode 0, and
     * any mode on the Game Gear, gives 60 Hz and 262 lines; mode 1 on the Master System gives 50
     * Hz and 313 lines.
     */
    private void setSpeed(int mode)   
    {
        final int f50hz = 3546893;
        final int f60hz = 3579545;
        int frequency = 0;
        
        // 160x144 images always run at 60 Hz.
        if (mode != 0 && !gameGear)
        {
            if (mode == 1)
            {
                framesPerSecond = 50;
                scanlinesPerFrame = 313;
                frequency = f50hz;
            }
        }
        else
        {
            framesPerSecond = 60;
            scanlinesPerFrame = 262;
            frequency = f60hz;
        }

        // At 60 Hz: 3579545 / 60 = 59659, then / 262 = 227, plus 1 gives 228. At 50 Hz: 3546893 /
        // 50 = 70937, then / 313 = 226, plus 1 gives 227.
        clockDivider = (frequency / framesPerSecond) / scanlinesPerFrame + 1;
        // The requested mode is stored even on the Game Gear, where the timing stays at 60 Hz.
        VideoDisplay.mode = mode;
        setFrameskip(frameskip);
    }
    
    /**
     * Runs one frame's worth of scanlines and returns true when the frame was drawn and blitted.
     */
    private final boolean runFrame()
    {
        for(int line=0; line<scanlinesPerFrame; line++)
        {
            // The cartridge runs its cycles for each line before the display processes that line.
            cartridge.tick(clockDivider, 0);

            display.line = line;

            // Pixels are drawn only on frames that are not skipped and only for the 192 visible
            // lines, while endLine runs for every line of every frame.
            if (frameskipCounter == 0 && line < 192)
            {
                display.drawLine(line);
            }

            display.endLine(line);
        }

        // A pause requested by releaseKey is applied only between frames.
        if (pausePending)
        {
            cartridge.applyPending();
            pausePending = false;
        }

        // The post-decrement draws one frame in frameskip + 1. With frameskip at 2 the counter
        // goes 2, 1, 0, so the third frame is drawn and the counter is reset to 2.
        if (frameskipCounter-- == 0)
        {
            // Reset the frame skipping counter and blit the display.
            frameskipCounter = frameskip;
            blitFrame();
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Produces frameBuffer from pixelBuffer by rotating into rotateBuffer when needed and then
     * scaling into scaleBuffer when scaleMode is set. applyScale must have sized both buffers for
     * the current rotation.
     */
    private final void blitFrame()
    {
        int srcPCounter;
        int col;
        
        if (rotation == 0)
        {
            if (scaleMode != 0)
            {
                scaleFrame(pixelBuffer, 256, scaleOffset, scaleSrcWidth, scaleSrcHeight, scaleBuffer, Emulator.scaledWidth, scaledHeight);
                frameBuffer = scaleBuffer;
            }
            else
            {
                frameBuffer = pixelBuffer;
            }
        }
        else if (rotation == 180)
        {
            int[] src = pixelBuffer;
            int[] dst = rotateBuffer;
            int row;
            int dstPCounter = 0;
            // For 180 degrees, the source starts at the last row (256 * 191) with columns running
            // from 255 down to 0, while the destination is filled forward, which reverses both
            // axes.
            srcPCounter = 256 * 191;
        
            for(row=192; row-- != 0; srcPCounter -= 256)
            {
                for(col=256; col-- != 0; )
                {
                    dst[dstPCounter++] = src[col + srcPCounter];
                }
            }
            
            if (scaleMode != 0)
            {
                scaleFrame(rotateBuffer, 256, scaleOffset, scaleSrcWidth, scaleSrcHeight, scaleBuffer, scaledWidth, scaledHeight);
                frameBuffer = scaleBuffer;
            }
            else
            {
                frameBuffer = rotateBuffer;
            }
        }
        else
        {
            if (rotation == 90)
            {
                int[] src = pixelBuffer;
                int[] dst = rotateBuffer;
                int dstPCounter = 0;
                // Each source column becomes a destination row 192 pixels wide, read from bottom
                // to top, so pixel (col, row) lands at col * 192 + (191 - row).
                for(col=0, srcPCounter = 256 * 191; col<256; col++)
                {
                    int srcCounter2 = col + srcPCounter;
                    for(int row=192; row-- != 0; srcCounter2 -= 256)
                    {
                        dst[dstPCounter++] = src[srcCounter2];
                    }
                }
            }
            else if (rotation == 270)
            {
                int[] src = pixelBuffer;
                int[] dst = rotateBuffer;
                // Uses the same walk as 90 degrees but fills from the end backwards, which places
                // pixel (col, row) at (255 - col) * 192 + row.
                int dstPCounter = dst.length;
                for(col=0, srcPCounter = 256 * 191; col<256; col++)
                {
                    int srcCounter2 = col + srcPCounter;
                    for(int row=192; row-- != 0; srcCounter2 -= 256)
                    {
                        dst[--dstPCounter] = src[srcCounter2];
                    }
                }
            }

            if (scaleMode != 0)
            {
                // The rotated image has rows 192 pixels wide, so that is the stride, and the
                // source width and height are swapped to match the turned window.
                scaleFrame(rotateBuffer, 192, scaleOffset, scaleSrcHeight, scaleSrcWidth, scaleBuffer, scaledWidth, scaledHeight);
                frameBuffer = scaleBuffer;
            }
            else
            {
                frameBuffer = rotateBuffer;
            }
        }
        
    }
    
    /**
     * Sets every joypad bit to 1, the idle value that pressKey and releaseKey start from, and
     * drops any pending pause.
     */
    private static void clearJoypad()
    {
        joypadC = 0xFF;
        joypadB = 0xFF;
        joypadA = 0xFF;
        pausePending = false;
    }
    
    /**
     * Matches only an exact value, so a stored diagonal such as 5 never matches GAME_UP. A match
     * is consumed by clearing pressedKeys.
     */
    private static final boolean consumeKey(final int key)
    {
        if (key == Emulator.pressedKeys)
        {
            Emulator.pressedKeys = 0;
            return true;
        }
        
        return false;
    }
    
    /**
     * Converts a device key code into a button bit, returning 0 when the code is not mapped. In
     * the menu only the navigation keys are mapped, plus the menu key on the splash screen;
     * otherwise the first matching check wins, so the menu key takes priority.
     */
    public static final int mapKeyToButton(final int keyCode)
    {
        if (state == MODE_MENU)
        {
            if (keyCode == menu && screenMode == SCREEN_SPLASH)
                return GAME_MENU;
            else if (keyCode == menuUp)
                return GAME_UP;
            else if (keyCode == menuDown)
                return GAME_DOWN;
            else if (keyCode == menuFire)
                return GAME_FIRE_1;
        }
        else
        {
            if (keyCode == menu)
                return GAME_MENU; 
            else if (keyCode == up)
                return GAME_UP; 
            else if (keyCode == down)
                return GAME_DOWN; 
            else if (keyCode == left)
                return GAME_LEFT; 
            else if (keyCode == right)
                return GAME_RIGHT;
            else if (keyCode == upLeft)
                return GAME_UP_LEFT;
            else if (keyCode == upRight)
                return GAME_UP_RIGHT;
            else if (keyCode == downLeft)
                return GAME_DOWN_LEFT;
            else if (keyCode == downRight)
                return GAME_DOWN_RIGHT;
            else if (keyCode == fire1)
                return GAME_FIRE_1; 
            else if (keyCode == fire2)
                return GAME_FIRE_2; 
            else if (keyCode == start)
                return GAME_START; 
        }

        return 0;
    }
    
    public static final void releaseKey(final int key)
    {
        // The released button is recorded for consumeKey, so the menus react on key release.
        pressedKeys = key;
        
        // Bits 0 to 5 of joypadA are up, down, left, right, fire 1 and fire 2. Up wins over down
        // and left over right when both bits are set, and masking with 0xFF keeps the value within
        // one byte.
        if ((key & GAME_UP) != 0)
            joypadA &= (~(1 << 0)) & 0xFF;
        else if ((key & GAME_DOWN) != 0)
            joypadA &= (~(1 << 1)) & 0xFF;
        
        if ((key & GAME_LEFT) != 0)
            joypadA &= (~(1 << 2)) & 0xFF;
        else if ((key & GAME_RIGHT) != 0)
            joypadA &= (~(1 << 3)) & 0xFF;
        
        if ((key & GAME_FIRE_1) != 0)
            joypadA &= (~(1 << 4)) & 0xFF;
        
        // Start is handled only when the value is exactly GAME_START: on the Master System it
        // requests a pause, otherwise it clears bit 7 of joypadC.
        if ((key & GAME_FIRE_2) != 0)
            joypadA &= (~(1 << 5)) & 0xFF;
        else if (key == GAME_START)
        {
            if (masterSystem)
            {
                // Flag a pause request, handled at the end of the frame.
                pausePending = true;
            }
            else
            {
                joypadC &= (~(1 << 7)) & 0xFF;
            }
        }
    }

    /**
     * Sets the same bits that releaseKey clears. Start only touches joypadC here when not on the
     * Master System.
     */
    public static final void pressKey(final int key)
    {
        if ((key & GAME_UP) != 0)
            joypadA |= (1 << 0);
        else if ((key & GAME_DOWN) != 0)
            joypadA |= (1 << 1);
        
        if ((key & GAME_LEFT) != 0)
            joypadA |= (1 << 2);
        else if ((key & GAME_RIGHT) != 0)
            joypadA |= (1 << 3);
        
        if ((key & GAME_FIRE_1) != 0)
            joypadA |= (1 << 4);
        
        if ((key & GAME_FIRE_2) != 0)
            joypadA |= (1 << 5);
        else if (key == GAME_START && !masterSystem)
        {
            joypadC |= (1 << 7);
        }
    }
    
    /**
     * Paints the current menu screen with the bitmap font. Menu rows are 9 pixels apart and
     * centred vertically, so 10 items on a 320-pixel-high screen start at y = (320 - 90) / 2 =
     * 115.
     */
    public final void drawScreen(ScreenGraphics g)
    {
        int y;
        
        switch(screenMode)
        {
            case SCREEN_MAIN_MENU:
            case SCREEN_SETTINGS:
            case SCREEN_KEYS:
            case SCREEN_KEYS_EDIT:
                
                clearScreen(g, 0);
                
                // Paint the title bar at the top of the screen.
                drawTitle(g);
                
                // Draw the menu items.
                y = (screenHeight - menuItems.length * 9) >> 1;
                
                // Display a flashing highlight bar for the selected menu item.
                boolean flash = ((frameCounter & 2) == 0 && screenMode == SCREEN_KEYS_EDIT);
                
                for(int item=0; item<menuItems.length; item++, y+=9)
                {
                    String s = menuItems[item];
                    
                    if (!flash && item == menuCursor)
                    {
                        // 170 is 0x0000AA, a dark blue bar behind the selected row.
                        g.setColor(170);
                        g.fillRect(0, y, screenWidth, 8);
                    }
                    
                    if (s != null)
                    {
                        // Anchor 17 is HCENTER | TOP, and drawText centres the text itself by
                        // testing bit 0.
                        drawText(g, menuItems[item], screenWidth >> 1, y, 17);
                    }
                }
            
                break;

            case SCREEN_LOADING:
            case SCREEN_SPLASH:
                
                clearScreen(g, 0);
                drawTitle(g);
                
                g.setColor(1 << 22);
                g.fillRect(0, 8, screenWidth, 48);
                
                // Get total and free memory
                System.gc();
                
                long total = Runtime.getRuntime().totalMemory() >> 10;
                long free = Runtime.getRuntime().freeMemory() >> 10;
                
                drawText(g, "TOTAL MEMORY: " + total + "K", screenWidth >> 1, 16, 17);
                drawText(g, "FREE MEMORY : " + free + "K", screenWidth >> 1, 24, 17);
                
                // Display a copyright notice and any initialization messages that may have
                // been sent to the log.
                drawText(g, "@ JOHN DOE 2008", screenWidth >> 1, 40, 17);
                drawText(g, "WWW.EMULATOR.EXAMPLE", screenWidth >> 1, 48, 17);
                drawMessages(g, 64, 20);
                break;
            
            case SCREEN_MESSAGES:
                
                clearScreen(g, 0);
                drawTitle(g);
                
                // Center the messages vertically.
                y = (screenHeight - (messageCount << 3)) >> 1;
                
                drawMessages(g, y, 17);
                break;
        }
        
    }
    
    /**
     * Draws an 8-pixel-high dark red bar with the upper-cased name and version centred on it.
     */
    private final void drawTitle(ScreenGraphics g)
    {
        // Paint the title bar at the top of the screen.
        g.setColor(0x800000);
        g.fillRect(0, 0, screenWidth, 8);
        drawText(g, (appName + " " + "0.97.2").toUpperCase(), screenWidth >> 1, 0, 17);
    }
    
    
    /**
     * Fills the whole canvas with 0, which is black.
     */
    public static final void clearScreen(ScreenGraphics g, int colour)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Spacers sit at indices 1, 5 and 7; run matches the other items by their text.
     */
    private void buildMenu()
    {
        menuItems = new String[] 
        {
            "RETURN TO GAME", null, "LOAD STATE", "SAVE STATE", "SLOT: " + saveSlot, null,
            "SETTINGS", null, "HARD RESET", "EXIT" 
        };
    }
    
    /**
     * Clearing settingsDirty here drops any unapplied scale change, so the settings screen applies
     * its changes before calling this.
     */
    private final void showMainMenu()
    {
        buildMenu();
        
        menuCursor = 0;
        settingsDirty = false;
        screenMode = SCREEN_MAIN_MENU;
        state = MODE_MENU;
    }
    
    /**
     * Repaints once in the resuming state, then rebuilds frameBuffer for the current scale and
     * rotation and saves the settings before the loop resumes running frames. Joypads and
     * pressedKeys are cleared so the button that resumed the game does not reach it.
     */
    private final void resumeGame()
    {
        // Repaint once in the resuming state before the game takes over.
        int previousState = state;
        state = MODE_RESUMING;
        refreshScreen();
        state = previousState;
        
        blitFrame();
        saveSettings();
        state = MODE_RUNNING;
        clearJoypad();
        pressedKeys = 0;
    }
    
    private final void openSettings()
    {
        buildSettingsMenu();
        
        menuCursor = 0;
        screenMode = SCREEN_SETTINGS;
    }
    
    /**
     * Index order must match the settings switch in run: 0 return, 2 video, 3 scale, 4 rotate, 5
     * frameskip, 6 throttle, 7 minimum sleep and 9 keys.
     */
    private final void buildSettingsMenu()
    {
        menuItems = new String[] 
        {
            "RETURN TO MAIN MENU", null, "VIDEO: " + (VideoDisplay.mode == 0 ? "NTSC" : "PAL"),
            ("SCALE: " + scaled).toUpperCase(), "ROTATE: " + rotation, "FRAMESKIP: " + frameskip,
            ("THROTTLE: " + throttle).toUpperCase(), "MIN SLEEP: " + minSleep, null, "DEFINE KEYS"
        };
    }

    /**
     * Index order must match the key-edit switch in run, with spacers at 1 and 13.
     */
    private final void buildKeysMenu()
    {
        menuItems = new String[] 
        {
            "RETURN TO SETTINGS", null, "UP: " + keyName(up), "DOWN: " + keyName(down), "LEFT: " + keyName(left), 
            "RIGHT: " + keyName(right), "FIRE 1: " + keyName(fire1), "FIRE 2: " + keyName(fire2),
            "START/PAUSE: " + keyName(start), "UP-LEFT: " + keyName(upLeft), "UP-RIGHT: " + keyName(upRight),
            "DN-LEFT: " + keyName(downLeft), "DN-RIGHT: " + keyName(downRight), null, "MENU KEY: " + keyName(menu)
        };
    }
    
    private void showError(String errorMessage)
    {
        showMessages(new String[] { errorMessage });
    }
    
    /**
     * Replaces the log with the given lines and shows them, remembering the current screen as
     * returnMode. Lines are upper-cased because the font has glyphs only for '!' to 'Z'.
     */
    private final void showMessages(String[] messages)
    {
        messageCount = 0;
        
        for(int i=0; i<messages.length; i++)
        {
            logMessage(messages[i].toUpperCase(), false);
        }

        returnMode = screenMode;
        screenMode = SCREEN_MESSAGES;
    }

    /**
     * Appends a line to the shared log, optionally repainting at once so progress shows during
     * boot.
     */
    private void logMessage(String message, boolean draw)
    {
        if (messageLines == null)
        {
            // Create a buffer for storing the error/debug messages.
            messageLines = new String[(screenHeight - 16) / 8];
        }
        
        // Once messageCount reaches length - 1 it stops growing, and each new line first shifts
        // the array up by one, dropping the oldest line.
        if (messageCount == (messageLines.length - 1))
        {
            // Shuffle the messages up the screen
            System.arraycopy(messageLines, 1, messageLines, 0, (messageLines.length - 1));
        }
        
        messageLines[messageCount] = message;
        
        if (messageCount < (messageLines.length - 1))
        {
            messageCount++;
        }
        
        if (draw)
        {
            refreshScreen();
        }

    }
    
    private void addSeparator()
    {
        StringBuffer builder = new StringBuffer();
        // Writes one dash per 8-pixel glyph cell, so a 240-pixel-wide screen gets 30 dashes.
        int count = screenWidth / 8;
        
        while(count-- != 0)
        {
            builder.append('-');
        }
        
        logMessage(builder.toString(), false);
    }
    
    private final void drawMessages(ScreenGraphics g, int y, int align)
    {
        // Bit 0 of align centres each line on the screen; otherwise lines start 2 pixels from the
        // left edge.
        int x = (align & 1) != 0 ? screenWidth >> 1 : 2;
        
        for(int i=0; i<messageCount; i++, y+=8)
        {
            drawText(g, messageLines[i], x, y, align);
        }
        
    }
    
    /**
     * Draws text one 8x8 glyph at a time. When bit 0 of align is set, x is moved left by half the
     * text width, so 10 characters (80 pixels) move it left by 40.
     */
    private final void drawText(ScreenGraphics g, String text, int x, int y, int align)
    {
        char[] chars = text.toCharArray();
        int ch;
        
        if ((align & 1) != 0)
            x -= (chars.length << 3) >> 1;

        for(int i=0; i<chars.length; i++, x+=8)
        {
            // Characters outside this range, including space and lower case, draw nothing but
            // still advance 8 pixels, which is how spaces appear.
            if ((ch = chars[i]) < 0x21 || ch > 0x5A) // The font only has glyphs for '!' to 'Z'
            {
                continue;
            }
            
            SpriteImage glyph = fontGlyphs[ch - 33];
            // Each glyph is drawn with anchor 20, TOP | LEFT, at the computed cell.
            g.graphics.drawRegion(glyph.image, glyph.x, glyph.y, glyph.width, glyph.height, 0, x, y, 20);
        }
        
    }
    
    /**
     * Works out the output size, the buffers and the on-screen placement for the current system,
     * rotation and canvas. It must run after the ROM is loaded and again after any scale or
     * rotation change.
     */
    private void applyScale(boolean hardwareScaling)
    {
        int scaleX;
        int scaleY;
        int displayWidth;
        int displayHeight;
        int emulatorWidth;
        int emulatorHeight;
        int scale;
        boolean shrink;
        boolean grow;
        boolean rotate = (rotation == 90) || (rotation == 270);

        // 49152 is 256 * 192; any non-zero rotation, including 180, renders through this buffer.
        rotateBuffer = rotation == 0 ? null : new int[49152];
        scale = 25600;
        scaleMode = 0;
        // The full-frame size and the 160x144 window size start unscaled and swap their axes for
        // 90 and 270 degrees.
        scaledWidth = rotate == false ? 256 : 192;
        Emulator.scaledHeight = rotate == false ? 192 : 256;
        
        emulatorWidth = rotate == false ? 160 : 144;
        emulatorHeight = rotate == false ? 144 : 160;

        if (hardwareScaling)
        {
            // Scale factors are fixed point, with 100 << 8 meaning a scale of 1.
            scaleX = 25600;
            scaleY = 25600;
            
            // maxScreenWidth and maxScreenHeight are set by setMasterSystemMode or setGameGearMode,
            // so the ROM has to be loaded before this runs; boot keeps that order.
            displayWidth = rotate == false ? maxScreenWidth : maxScreenHeight;
            displayHeight = rotate == false ? maxScreenHeight : maxScreenWidth;

            // Shrink when the image does not fit, otherwise grow when the screen is larger.
            shrink = screenWidth < displayWidth || screenHeight < displayHeight;
            grow = !shrink && (screenWidth > displayWidth || screenHeight > displayHeight);

            if (shrink)
            {
                if (screenWidth < displayWidth)
                {
                    // Example: a 240-pixel-wide canvas and a 256-pixel image give ((240 << 8) /
                    // 256) * 100 = 24000, about 0.94 of 25600.
                    scaleX = ((screenWidth << 8) / displayWidth) * 100;
                }
                
                if (screenHeight < displayHeight)
                {
                    scaleY = ((screenHeight << 8) / displayHeight) * 100;
                }
                
                scaleMode = 2;
            }
            else if (grow)
            {
                if (screenWidth > displayWidth)
                {
                    scaleX = ((screenWidth << 8) / displayWidth) * 100;
                }
                
                if (screenHeight > displayHeight)
                {
                    scaleY = ((screenHeight << 8) / displayHeight) * 100;
                }
                
                scaleMode = 1;
            }

            // Any factor from 25600 to 25855 counts as 1 after the shift, so near-equal sizes are
            // not scaled.
            if ((scaleX >> 8) == 100 && (scaleY >> 8) == 100)
            {
                scaleMode = 0; // Scale is 1
            }
            else
            {
                // The smaller factor is applied to both axes to keep the aspect ratio. At 24000,
                // the 256x192 frame becomes (256 * 24000 / 100) >> 8 = 240 by 180.
                scale = Math.min(scaleX, scaleY);
                scaledWidth = ((scaledWidth * scale / 100) >> 8);
                Emulator.scaledHeight = ((scaledHeight * scale / 100) >> 8);
                emulatorWidth = ((emulatorWidth * scale / 100) >> 8);
                emulatorHeight = ((emulatorHeight * scale / 100) >> 8);
                
                // On the Master System the buffer holds the whole scaled frame. Otherwise it holds
                // only the scaled 160x144 window, and the scaled size is narrowed to match so
                // scaleFrame writes just that window.
                if (masterSystem)
                {
                    Emulator.scaleBuffer = new int[scaledWidth * scaledHeight];
                }
                else
                {
                    Emulator.scaleBuffer = new int[emulatorWidth * emulatorHeight];
                    scaledWidth = emulatorWidth;
                    scaledHeight = emulatorHeight;
                }
                
            }
        }

        // When the Game Gear is not scaled, scaleBase is the offset of the 160x144 window inside
        // the full frame: 48 + 24 * 256 = 6192 unrotated, or 24 + 48 * 192 = 9240 when turned.
        if (gameGear && scaleMode == 0)
        {
            Emulator.scaleBase = (((rotate == false ? 48 : 24) * scale / 100) >> 8) + (((rotate == false ? 24 : 48) * scale / 100) >> 8) * scaledWidth;
            Emulator.visibleWidth = Math.min(emulatorWidth, screenWidth);
            Emulator.visibleHeight = Math.min(emulatorHeight, screenHeight);
            scaleSrcWidth = 256;
            scaleSrcHeight = 192;
            scaleOffset = 0;
        }
        else if (gameGear)
        {
            Emulator.scaleBase = Math.max(0, (scaledWidth - screenWidth) >> 1);
            Emulator.visibleWidth = Math.min(scaledWidth, screenWidth);
            Emulator.visibleHeight = Math.min(scaledHeight, screenHeight);
            scaleSrcWidth = 160;
            scaleSrcHeight = 144;
            // Points scaleFrame at the top-left of the window in the source buffer. The 180-degree
            // case can use the unrotated offset because the window is centred: 256 - 48 - 160 = 48
            // and 192 - 24 - 144 = 24.
            scaleOffset = rotation == 90 ? (48 * 192) + 24 : rotation == 270 ? (48 * 192) + 24 : (24 * 256) + 48;
        }
        else if (masterSystem)
        {
            // When the scaled image is wider than the canvas, scaleBase is half the excess, so the
            // middle of the image is kept.
            Emulator.scaleBase = Math.max(0, (scaledWidth - screenWidth) >> 1);
            Emulator.visibleWidth = Math.min(scaledWidth, screenWidth);
            Emulator.visibleHeight = Math.min(scaledHeight, screenHeight);
            scaleSrcWidth = 256;
            scaleSrcHeight = 192;
            scaleOffset = 0;
        }
        
        // Centres the visible area; a 240x180 image on a 240x320 canvas gets offsetX 0 and offsetY
        // 70.
        offsetX = Math.max(0, (screenWidth - visibleWidth) >> 1);
        offsetY = Math.max(0, (screenHeight - visibleHeight) >> 1);
        
    }
    
    /**
     * Nearest-neighbour resize using 16.16 fixed point. srcWidth is the source row stride,
     * srcScaleWidth by srcScaleHeight is the region starting at offset, and dst is filled densely
     * at dstScaleWidth per row, so it needs at least dstScaleWidth * dstScaleHeight entries.
     */
    private static void scaleFrame(int[] src, int srcWidth, int offset, int srcScaleWidth, int srcScaleHeight, int[] dst, int dstScaleWidth, int dstScaleHeight)
    {
        int srcCounter;
        int dstCounter;
        
        int ydiff = ((srcScaleHeight << 16) / dstScaleHeight);
        // For 256 to 240, xdiff = (256 << 16) / 240 = 69905, about 1.067 source pixels per output
        // pixel.
        int xdiff = ((srcScaleWidth << 16) / dstScaleWidth);
        int col, row;
        int ypos, xpos;

        for(row=0, dstCounter = 0, srcCounter = offset, ypos=0; row<dstScaleHeight; row++)
        {
            for(col=0, xpos=0; col<dstScaleWidth; col++)
            {
                // Each row samples column xpos >> 16 of the current source row, dropping the
                // fraction.
                dst[dstCounter++] = src[(xpos >> 16) + srcCounter];
                xpos += xdiff;
            }

            ypos += ydiff;
            // The whole part of ypos moves down that many source rows and the fraction carries
            // over. When shrinking, a source row is sometimes skipped; when growing, the whole
            // part is sometimes 0, so a row repeats.
            srcCounter += (ypos >> 16) * srcWidth;
            ypos &= 0xFFFF;
        }
        
    }

}

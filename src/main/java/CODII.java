import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it starts the menus and runs the frame loop, and holds the settings, texts, sprites
 * and sound that the menus and the level share.
 */
public final class CODII extends MIDlet implements Runnable
{

    static int keysPressed;
    static int keysHeld;
    // [0] sound 1 on / 0 off, [1] language (-1 none chosen), [2] completed-level bits, [3 + level]
    // best time in ms (0 none)
    static int settings[] = new int[20];
    // Each language's own name, its "select" label and its "exit" label.
    static final String languageStrings[][] = {
        {"English", "Fran\u00e7ais"},
        {"Select", "Choisir"},
        {"Exit", "Quitter"}
    };
    static String texts[];
    static int state;
    static boolean gameInProgress;
    static Sound sound = new Sound();
    static int musicDelay;
    static Sprite sprites[] = new Sprite[112];
    static int tintR = 256;
    static int tintG = 256;
    static int tintB = 256;
    static int debugFlags;
    static String versionText;
    static Font splashFont;
    static String splashTop;
    static String splashBottom;
    private Display display;
    static Thread thread;

    protected void startApp()
    {
        // startApp runs again after a pause. A running thread means everything is already built,
        // so it returns.
        if(thread != null)
            return;
        display = new Display();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
        new GameMenu(this);
        // This is set to -1 before resetSettings, which keeps the language, so a first start with
        // no stored record still reads as no language chosen.
        settings[1] = -1;
        resetSettings();
        // A stored record replaces all twenty values, the language too.
        loadSettings();
        // English until a language is chosen; the language screen shows languageStrings only.
        setLanguage(settings[1] == -1 ? 0 : settings[1]);
        // Set before anything plays, so sound off is obeyed from the first track.
        sound.enabled = settings[0] == 1;
        loadSprite(5);
        loadSprite(6);
        String flags = getAppProperty("Debug-Flags");
        // A missing property gives 0. Text that is not a number throws NumberFormatException.
        debugFlags = flags == null ? 0 : Integer.parseInt(flags.trim());
        versionText = new StringBuffer().append("v").append(getAppProperty("MIDlet-Version")).toString();
        splashFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // The exit splash shows the suite's name and vendor.
        splashTop = getAppProperty("MIDlet-Name");
        splashBottom = getAppProperty("MIDlet-Vendor");
        // Screen 0, the language choice, opens until a language is saved. Later starts open screen
        // 12.
        GameMenu.enterScreen(settings[1] == -1 ? 0 : 12, 0);
        thread = new Thread(this);
        thread.start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // The frame loop ends after its current frame.
        thread = null;
        sound.stop();
    }

    /**
     * About 15 frames a second: keys, update, the music delay, render, soft keys, flush.
     */
    public void run()
    {
        while(thread != null)
        {
            long start = System.currentTimeMillis();
            display.readKeys();
            if(state == 6)
                Game.update();
            else
                GameMenu.update();
            // The menu theme starts looping once the delay has counted down.
            if(musicDelay > 0 && --musicDelay == 0)
                sound.play(Game.music[0], true);
            if(state == 6)
                Game.render();
            else
                GameMenu.render();
            display.drawSoftKeys();
            display.flushGraphics();
            // Frames aim at 66 ms, so a 20 ms frame sleeps 46 ms. A frame that ran over still
            // sleeps 1 ms, so other threads get to run.
            long wait = 66L - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 0L ? wait : 1L);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    /**
     * The exit splash is over, so the MIDlet ends.
     */
    void splashDone()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Reads the texts of language i, one a line, the line number being the text id.
     */
    static void setLanguage(int i)
    {
        // Each language gets a fresh table. Ids past the file's last line stay null.
        texts = new String[247];
        try
        {
            Reader reader = new InputStreamReader(CODII.class.getResourceAsStream(new StringBuffer().append("/lang").append(i).append(".txt").toString()), "UTF-8");
            StringBuffer line = new StringBuffer();
            int id = 0;
            // Reading stops after 247 lines. A line is stored only at its '\n', so a last line
            // needs one. '\r' is dropped, so CRLF files read the same.
            for(int c = reader.read(); c != -1 && id < texts.length; c = reader.read())
                if(c == '\n')
                {
                    texts[id++] = line.toString();
                    line.setLength(0);
                } else
                if(c != '\r')
                    line.append((char)c);

            reader.close();
        }
        catch(IOException e)
        {
        }
    }

    static String getText(int id)
    {
        // This is null for an id the language file does not reach.
        return texts[id];
    }

    /**
     * The defaults, sound on and nothing completed, keeping the chosen language.
     */
    static void resetSettings()
    {
        int language = settings[1];
        for(int i = 0; i < settings.length; i++)
            settings[i] = 0;

        settings[0] = 1;
        settings[1] = language;
    }

    private static void loadSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // Record ids start at 1, so the one record saveSettings writes is record 1.
            if(store.getNumRecords() > 0)
            {
                // The record holds twenty ints, 80 bytes. A shorter record throws at its end, and
                // the values read so far stay.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for(int i = 0; i < settings.length; i++)
                    settings[i] = in.readInt();

            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    static void saveSettings()
    {
        try
        {
            // Written in the order loadSettings reads: 20 big-endian ints.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < settings.length; i++)
                out.writeInt(settings[i]);

            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The first save adds record 1 and later ones overwrite it, so the store holds one
            // record.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Sets the tint of the next sprites loaded: each channel is multiplied by value/256, so 256
     * leaves it.
     */
    static void setTint(int r, int g, int b)
    {
        // Only sprites loaded afterwards take the tint. Set it back to 256 before loading untinted
        // ones.
        tintR = r;
        tintG = g;
        tintB = b;
    }

    static void loadSprite(int id)
    {
        try
        {
            Image image = Image.createImage(new StringBuffer().append("/").append(id).append(".png").toString());
            // With all three at 256 the PNG is kept as loaded, with no pixel copy.
            if(tintR != 256 || tintG != 256 || tintB != 256)
            {
                int w = image.getWidth();
                int h = image.getHeight();
                int rgb[] = new int[w * h];
                image.getRGB(rgb, 0, w, 0, 0, w, h);
                // Alpha is kept, and tint masks each channel to 8 bits. For example, red 0x30 at
                // 306 gives 48 * 306 / 256 = 57 = 0x39.
                for(int i = 0; i < rgb.length; i++)
                    rgb[i] = rgb[i] & 0xff000000 | tint(rgb[i] >> 16, tintR) << 16 | tint(rgb[i] >> 8, tintG) << 8 | tint(rgb[i], tintB);

                // true keeps the source alpha.
                image = Image.createRGBImage(rgb, w, h, true);
            }
            sprites[id] = new Sprite(image);
        }
        catch(IOException e)
        {
            // A missing image leaves the slot null. For the map, drawBackground then falls back to
            // a fill.
            sprites[id] = null;
        }
    }

    private static int tint(int channel, int value)
    {
        // Integer division rounds down. At 512, a channel of 0xc0 gives 384, which is capped to
        // 255.
        int c = ((channel & 0xff) * value) / 256;
        return c > 255 ? 255 : c;
    }

    static void unloadSprite(int id)
    {
        sprites[id] = null;
    }

    /**
     * The loading bar across the screen; p runs from 0 to 256.
     */
    static void drawProgressBar(Graphics g, int p)
    {
        int w = Display.width - 40;
        int y = Display.centerY;
        g.setColor(0xffffff);
        g.drawRect(20, y, w, 8);
        // The fill sits 2 px inside the frame. With w 200 and p 128 it is 197 * 128 / 256 = 98 px
        // wide.
        g.fillRect(22, y + 2, ((w - 3) * p) / 256, 5);
    }
}

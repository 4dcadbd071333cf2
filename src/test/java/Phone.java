import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** Runs the suite's MIDlet in MicroEmulator's headless phone and plays it with key presses. */
final class Phone
{
    /**
     * Raw key codes passed straight to keyPressed; arrow keys come from arrow() instead.
     */
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** Starts CODII on a 240x320 phone with the given suite properties (lines of a jad). */
    static void start(String properties) throws Exception
    {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Missions 1942\nMIDlet-Vendor: publisher.example\nMIDlet-Version: 1.0.0\n" + properties);
        // Closed before Headless reads the jad, so the written lines are there when it loads.
        out.close();
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "CODII"});
        started();
    }

    /** Starts the MIDlet again in the same phone, with the record stores it left. */
    static void restart()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
    }

    /** Waits until the MIDlet has ended and the phone shows its launcher again. */
    static void ended()
    {
        waitFor(() -> CODII.thread == null && MIDletBridge.getCurrentMIDlet() instanceof Launcher && display() != null && display().getCurrent() instanceof List);
    }

    private static void started()
    {
        // Requires the slide to have finished, so the first press is not dropped by press()
        // waiting.
        waitFor(() -> CODII.thread != null && display() != null && display().getCurrent() instanceof Display && GameMenu.fOffset == 0);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key once the screen has stopped sliding. */
    static void press(int key)
    {
        waitFor(() -> GameMenu.fOffset == 0);
        display().keyPressed(key);
        display().keyReleased(key);
    }

    /** Presses a key and waits for what it must do. */
    static void press(int key, BooleanSupplier done)
    {
        press(key);
        waitFor(done);
    }

    static int arrow(int gameAction)
    {
        // Only works while a Canvas is current; any other screen throws ClassCastException.
        return ((Canvas) display().getCurrent()).getKeyCode(gameAction);
    }

    /** Presses a key and waits until the given screen has slid in. */
    static void go(int key, int screen)
    {
        press(key);
        waitFor(() -> GameMenu.menu == screen && GameMenu.fOffset == 0);
    }

    static void waitFor(BooleanSupplier condition)
    {
        // Each wait gives up after 20 seconds and fails the test with the current screen and
        // state, so a hang reports where it stopped.
        long end = System.currentTimeMillis() + 20000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out on screen " + GameMenu.menu + ", state " + CODII.state);
            sleep(5);
        }
    }

    /** Lets a few frames pass, for what must not change. */
    static void frames(int n)
    {
        // Counts a frame as 70 ms, so frames(3) sleeps 210 ms.
        sleep(n * 70);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            // Turns an interruption into an unchecked failure, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}

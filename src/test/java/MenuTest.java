/*
 * Plays the menus from a first start through exit and restart, each test beginning on the screen
 * that the last one left, hence the fixed name order. Besides GameMenu's state, the tests check
 * what CODII keeps: settings, the saved record, the loaded texts and the sound switch.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, played in one run of the phone from the first start on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @BeforeClass
    public static void firstStart() throws Exception
    {
        Phone.start("");
    }

    static void row(char key, int index)
    {
        Phone.press(key, () -> GameMenu.selectedIndex == index);
    }

    @Test
    public void a_firstStartChoosesTheLanguage()
    {
        assertEquals(0, GameMenu.menu);
        assertEquals("English", GameMenu.menuItems[0]);
        assertEquals("Fran\u00e7ais", GameMenu.menuItems[1]);
        assertEquals("Exit", Display.softRight);
        // Row 1 is French, so both labels come from the second column of languageStrings, before
        // any French texts are loaded.
        Phone.press('8', () -> "Choisir".equals(Display.softLeft));
        assertEquals("Quitter", Display.softRight);
        Phone.go(Phone.SELECT, 2);
        assertEquals(1, CODII.settings[1]);
        assertEquals("Jouer", GameMenu.menuItems[0]);
    }

    @Test
    public void b_mainMenuWrapsAndStartsTheThemeAfterItsDelay()
    {
        // The theme starts once the frame loop has counted musicDelay down; from row 0, '2' then
        // wraps to the last of five rows, and DOWN wraps back.
        Phone.waitFor(() -> CODII.musicDelay == 0);
        row('2', 4);
        Phone.press(Phone.arrow(Canvas.DOWN), () -> GameMenu.selectedIndex == 0);
    }

    @Test
    public void c_soundOffIsSavedAndObeyed() throws Exception
    {
        row('8', 1);
        Phone.go(Phone.SELECT, 3);
        Phone.go(Phone.SELECT, 10);
        assertEquals("sound on is preselected", 0, GameMenu.selectedIndex);
        row('8', 1);
        Phone.go(Phone.SELECT, 3);
        assertEquals(0, CODII.settings[0]);
        assertFalse(CODII.sound.enabled);
        RecordStore store = RecordStore.openRecordStore("settings", false);
        // saveSettings writes the 20 settings in order as ints, so the record's first int is
        // settings[0], the sound switch.
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
    }

    @Test
    public void d_resetProgressAsksFirst()
    {
        // Sets up progress, level 0 done with a 5000 ms best, to see what the reset clears.
        CODII.settings[2] = 1;
        CODII.settings[3] = 5000;
        row('8', 1);
        Phone.go(Phone.SELECT, 25);
        Phone.go(Phone.SELECT, 3);
        assertEquals(1, CODII.settings[2]);
        assertEquals(5000, CODII.settings[3]);
        Phone.go(Phone.SELECT, 25);
        row('8', 1);
        Phone.go(Phone.SELECT, 3);
        assertEquals(0, CODII.settings[2]);
        assertEquals(0, CODII.settings[3]);
        // resetSettings puts sound back to 1 and keeps settings[1], undoing the sound-off of test
        // c.
        assertEquals(1, CODII.settings[0]);
        assertEquals("the language is kept", 1, CODII.settings[1]);
        assertTrue(CODII.sound.enabled);
        Phone.go(Phone.RIGHT_SOFT, 2);
        assertEquals(1, GameMenu.selectedIndex);
    }

    @Test
    public void e_helpTurnsPagesAndReturnsToItsTopic()
    {
        row('8', 2);
        Phone.go(Phone.SELECT, 4);
        row('8', 1);
        Phone.go(Phone.SELECT, 16);
        // Each select turns one page, up to page 3, where the left soft label is gone and a
        // further select stays on that page.
        for(int page = 1; page <= 3; page++)
        {
            int next = page;
            Phone.press(Phone.SELECT, () -> GameMenu.page == next);
        }
        assertEquals("", Display.softLeft);
        Phone.press(Phone.SELECT);
        Phone.frames(4);
        assertEquals(3, GameMenu.page);
        Phone.go(Phone.RIGHT_SOFT, 4);
        assertEquals(1, GameMenu.selectedIndex);
        Phone.go(Phone.RIGHT_SOFT, 2);
        assertEquals(2, GameMenu.selectedIndex);
    }

    @Test
    public void f_aboutScrollsTheCreditsThenReturns()
    {
        row('8', 3);
        Phone.go(Phone.SELECT, 6);
        Phone.go(Phone.RIGHT_SOFT, 2);
        assertEquals("back leaves at once", 3, GameMenu.selectedIndex);
        Phone.go(Phone.SELECT, 6);
        assertEquals("v1.0.0", CODII.versionText);
        Phone.waitFor(() -> GameMenu.scrollPos > 20);
        Phone.go(Phone.SELECT, 7);
        Phone.waitFor(() -> GameMenu.menu == 2);
        assertEquals(3, GameMenu.selectedIndex);
    }

    @Test
    public void g_exitEndsTheMidletAndALaterStartShowsTheIntro()
    {
        row('8', 4);
        Phone.go(Phone.SELECT, 17);
        Phone.go(Phone.SELECT, 2);
        assertEquals(4, GameMenu.selectedIndex);
        Phone.go(Phone.SELECT, 17);
        row('8', 1);
        // Timed from the confirming press, because the MIDlet ends only through splashDone, after
        // the exit splash.
        long pressed = System.currentTimeMillis();
        Phone.go(Phone.SELECT, 22);
        Phone.ended();
        assertTrue("the splash stays 4 s", System.currentTimeMillis() - pressed >= 4000);
        Phone.restart();
        // A saved language makes startApp open screen 12 instead of the language screen, and the
        // texts read are French.
        assertEquals(12, GameMenu.menu);
        assertEquals("Jouer", CODII.getText(29));
        int down = Phone.arrow(Canvas.DOWN);
        // The key is held down, which keeps its bit in keysHeld, until scrollPos reaches
        // scrollMax; only then is it released.
        Phone.display().keyPressed(down);
        Phone.waitFor(() -> GameMenu.scrollPos > 0 && GameMenu.scrollPos == GameMenu.scrollMax);
        Phone.display().keyReleased(down);
        Phone.go(Phone.SELECT, 2);
    }
}

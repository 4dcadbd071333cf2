/*
 * Starts the suite with Debug-Flags 8, which startApp parses into CODII.debugFlags, then checks
 * that leaving from the language screen keeps screen 0 for the next start and that the flags let
 * every campaign and level be chosen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A suite with Debug-Flags: 8, left at once from the language screen and started again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugTest
{
    @BeforeClass
    public static void firstStart() throws Exception
    {
        Phone.start("Debug-Flags: 8\n");
    }

    @Test
    public void a_exitOnTheLanguageScreenEndsTheMidlet()
    {
        assertEquals(0, GameMenu.menu);
        Phone.go(Phone.RIGHT_SOFT, 22);
        Phone.ended();
        Phone.restart();
        assertEquals("no language was saved", 0, GameMenu.menu);
    }

    @Test
    public void b_debugFlagsOpenEveryCampaignAndLevel()
    {
        Phone.go(Phone.SELECT, 2);
        Phone.go(Phone.SELECT, 19);
        // From row 0, '2' reaches campaign 3; missions[3] holds one soldier whose row has only
        // level 15, hence one item and level 15.
        Phone.press('2', () -> GameMenu.selectedIndex == 3);
        Phone.go(Phone.SELECT, 20);
        assertEquals(3, GameMenu.campaign);
        assertEquals(1, GameMenu.menuItemCount);
        Phone.go(Phone.SELECT, 13);
        assertEquals(15, GameMenu.level);
    }
}

/*
 * Plays one run from the campaign list through a won level, a failed one and the pause menu, so
 * each test begins where the last one left off and the name order matters. fireAt steers with the
 * digit keys that Game.update reads as held and fires with one that it reads as pressed. The tests
 * then check Game, GameMenu and CODII.settings.
 */
import static org.junit.Assert.*;

import java.util.function.IntSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Campaigns, missions, a level from loading to its result, and its pause menu, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
    /**
     * Indexed like want in fireAt: left, right, up, down. As key codes these chars equal KEY_NUM4,
     * 6, 2 and 8, whose bits 1<<16, 1<<18, 1<<14 and 1<<20 are the digit halves of Game.update's
     * masks 0x10001, 0x40002, 0x4004 and 0x100008.
     */
    static final char[] STEER = {'4', '6', '2', '8'};

    @BeforeClass
    public static void toCampaigns() throws Exception
    {
        Phone.start("");
        Phone.go(Phone.SELECT, 2);
        Phone.go(Phone.SELECT, 19);
    }

    static void pause()
    {
        Phone.press(Phone.RIGHT_SOFT, () -> CODII.state == 4 && GameMenu.menu == 8 && GameMenu.fOffset == 0);
    }

    /** Holds 4 6 2 8 as a player would until the crosshair is on the target, then fires with 5. */
    static void fireAt(IntSupplier x, IntSupplier y)
    {
        // A key is pressed or released only when its wanted state changes, so each held key sends
        // one press and one release, as a keypad would.
        boolean held[] = new boolean[4];
        while(true)
        {
            int dx = x.getAsInt() - Game.aimX;
            int dy = y.getAsInt() - Game.aimY;
            // The dead zone spans 13 values, more than the 8-pixel step per frame, so the
            // crosshair cannot jump over it: dx 7 holds right, and one step leaves dx at -1.
            boolean want[] = {dx < -6, dx > 6, dy < -6, dy > 6};
            boolean any = false;
            for(int i = 0; i < 4; i++)
            {
                if(want[i] != held[i])
                {
                    if(want[i])
                        Phone.display().keyPressed(STEER[i]);
                    else
                        Phone.display().keyReleased(STEER[i]);
                    held[i] = want[i];
                }
                any |= want[i];
            }
            // Also stops when the level has left state 6, so a level that ends mid-chase does not
            // keep the loop running.
            if(!any || CODII.state != 6)
                break;
            Phone.sleep(5);
        }
        // '5' is bit 1<<17, inside the 0x20800 fire mask; it hits only within half the enemy
        // sprite's height of the enemy's centre.
        Phone.press('5');
        Phone.frames(2);
    }

    @Test
    public void a_campaignsAndMissionsOpenOnlyWhatIsOpen()
    {
        assertEquals(1, GameMenu.unlocked);
        Phone.press('8', () -> GameMenu.selectedIndex == 1);
        Phone.press(Phone.SELECT);
        Phone.frames(5);
        assertEquals("1943 is locked", 19, GameMenu.menu);
        Phone.press('2', () -> GameMenu.selectedIndex == 0);
        Phone.go(Phone.SELECT, 20);
        assertEquals(2, GameMenu.menuItemCount);
        Phone.press('6', () -> GameMenu.levelCol == 1);
        Phone.press(Phone.SELECT);
        Phone.frames(5);
        assertEquals("level 1 is locked", 20, GameMenu.menu);
        Phone.press('6');
        Phone.frames(3);
        assertEquals("the row has two levels", 1, GameMenu.levelCol);
        Phone.press('8', () -> GameMenu.selectedIndex == 1 && GameMenu.levelCol == 0);
        Phone.press('2', () -> GameMenu.selectedIndex == 0);
        Phone.go(Phone.SELECT, 13);
        assertEquals(0, GameMenu.level);
        Phone.go(Phone.RIGHT_SOFT, 20);
        Phone.go(Phone.SELECT, 13);
    }

    @Test
    public void b_levelLoadsWithItsTintAndOpensOnItsOrders()
    {
        // Entering level 0 loads levelData[0]: enemy sprites 33 to 36 and, for each group in its
        // stepTable row, the first sprite of that group's spritePairs pair.
        Phone.press(Phone.SELECT, () -> CODII.state == 6);
        assertTrue(CODII.gameInProgress);
        for(int i = 0; i < 4; i++)
            assertNotNull(CODII.sprites[Game.levelData[0][2] + i]);
        for(int group : GameMenu.stepTable[0])
            assertNotNull(CODII.sprites[Game.spritePairs[group * 2]]);
        // Player sprites load with the level's tint plus 50: 0x3050a0 times 306/256.
        int pixel[] = new int[1];
        CODII.sprites[Game.playerSprites].image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Channel by channel with tint's integer division: 0x30 is 48, and 48*306/256 = 57.375
        // truncates to 57, 0x39; 80 gives 95, 0x5f; 160 gives 191, 0xbf.
        assertEquals(0x395fbf, pixel[0] & 0xffffff);
        assertEquals(2, Game.gameMode);
        assertEquals(CODII.getText(10), Display.softLeft);
        assertEquals("", Display.softRight);
        assertTrue(GameMenu.lineCount > 0);
    }

    @Test
    public void c_fightIsWonByDefeatingTheLevelsEnemies()
    {
        // Select, bit 0x800, is in the 0x20a00 mask that ends the orders; drawSoftKeys then counts
        // the fight's labels down from 40 frames.
        Phone.press(Phone.SELECT, () -> Game.gameMode == 0);
        assertEquals(CODII.getText(42), Display.softLeft);
        assertEquals(CODII.getText(28), Display.softRight);
        assertTrue(Display.softFrames > 0 && Display.softFrames <= 40);
        Phone.press(Phone.LEFT_SOFT, () -> Game.gameMode == 2);
        Phone.press(Phone.SELECT, () -> Game.gameMode == 0);
        // levelData[0][6] asks for 3 defeats; the 20 tries leave room for an enemy that moves
        // after 45 frames.
        for(int tries = 0; Game.result == 0 && tries < 20; tries++)
            fireAt(() -> Game.enemyX, () -> Game.enemyY);
        Phone.waitFor(() -> GameMenu.menu == 32 && GameMenu.fOffset == 0);
        assertEquals(2, Game.result);
        assertFalse(CODII.gameInProgress);
        assertTrue(Game.elapsedTime > 0);
        assertEquals(Game.elapsedTime, CODII.settings[3]);
        assertTrue(GameMenu.newBest);
        assertEquals(1, CODII.settings[2] & 1);
        assertEquals("the next level of the row opens", 2, GameMenu.playable & 2);
    }

    @Test
    public void d_missAndThreeHitsFailTheLevelAndRetryReloadsIt()
    {
        Phone.waitFor(() -> GameMenu.delay == 0);
        Phone.go(Phone.SELECT, 20);
        Phone.press('6', () -> GameMenu.levelCol == 1);
        Phone.go(Phone.SELECT, 13);
        Phone.press(Phone.SELECT, () -> CODII.state == 6);
        Phone.press(Phone.SELECT, () -> Game.gameMode == 0);
        int hits = Game.hits;
        // Aims at the horizontal edge on the side away from the enemy and keeps aimY, so the shot
        // misses and only hits can end the level.
        int far = Game.enemyX < GameMenu.midX ? GameMenu.width - 8 : 8;
        fireAt(() -> far, () -> Game.aimY);
        assertEquals(0, Game.defeated);
        // Each hit needs enemyTimer past 45, which is 46 frames of about 66 ms, so three hits take
        // close to 9 s.
        Phone.waitFor(() -> Game.hits > hits);
        Phone.waitFor(() -> GameMenu.menu == 31 && GameMenu.fOffset == 0);
        assertEquals(1, Game.result);
        assertEquals(0, CODII.settings[2] & 2);
        Phone.press(Phone.SELECT, () -> CODII.state == 6);
        assertEquals(1, GameMenu.level);
        assertEquals(0, Game.hits);
        assertEquals(2, Game.gameMode);
    }

    @Test
    public void e_pauseMenuResumesQuitsAndReachesHelpAndOptions()
    {
        // Kept so that the test can check that resuming lays the orders out again after help has
        // reused GameMenu's line buffers.
        int orderLines = GameMenu.lineCount;
        pause();
        Phone.press('8', () -> GameMenu.selectedIndex == 1);
        Phone.go(Phone.SELECT, 4);
        Phone.go(Phone.SELECT, 15);
        assertNotEquals(orderLines, GameMenu.lineCount);
        Phone.go(Phone.RIGHT_SOFT, 4);
        Phone.go(Phone.RIGHT_SOFT, 8);
        assertEquals(1, GameMenu.selectedIndex);
        Phone.press('8', () -> GameMenu.selectedIndex == 2);
        Phone.go(Phone.SELECT, 3);
        assertEquals("no reset during a level", 1, GameMenu.menuItemCount);
        Phone.go(Phone.RIGHT_SOFT, 8);
        assertEquals(2, GameMenu.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> CODII.state == 6);
        assertEquals(2, Game.gameMode);
        assertEquals("the orders are laid out again", orderLines, GameMenu.lineCount);
        assertEquals(CODII.getText(10), Display.softLeft);
        pause();
        Phone.press('2', () -> GameMenu.selectedIndex == 3);
        Phone.go(Phone.SELECT, 11);
        Phone.go(Phone.SELECT, 8);
        assertEquals(3, GameMenu.selectedIndex);
        Phone.go(Phone.SELECT, 11);
        Phone.press('8', () -> GameMenu.selectedIndex == 1);
        Phone.go(Phone.SELECT, 2);
        assertFalse(CODII.gameInProgress);
        assertNotNull("the menu art is back", CODII.sprites[3]);
    }

    @Test
    public void f_completedLevelsOpenTheNextLevelAndCampaign()
    {
        int saved = CODII.settings[2];
        // Marks levels 0 to 3, all of campaign 0, and level 5, the first of campaign 1: 0xf | 1<<5
        // is 0x2f.
        CODII.settings[2] = 0xf | 1 << 5;
        GameMenu.computeStats();
        // 3 means campaigns 0 and 1 are open; campaign 1 counts levels 5 to 9, and level 5 done
        // opens level 6, the next in its row.
        assertEquals(3, GameMenu.unlocked);
        assertEquals(4, GameMenu.completed[0]);
        assertEquals(4, GameMenu.totalLevels[0]);
        assertEquals(5, GameMenu.totalLevels[1]);
        assertEquals(1 << 6, GameMenu.playable & 1 << 6);
        assertEquals("campaign 3 waits for all of campaign 2", 0, GameMenu.unlocked & 4);
        CODII.settings[2] = saved;
        GameMenu.computeStats();
    }

    @Test
    public void g_tintScalesEachChannelAndCapsIt()
    {
        // Halves red, doubles green and keeps blue; only this load is tinted, since setTint acts
        // on the sprites loaded after it.
        CODII.setTint(128, 512, 256);
        CODII.loadSprite(7);
        CODII.setTint(256, 256, 256);
        int pixel[] = new int[1];
        CODII.sprites[7].image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        CODII.loadSprite(7);
        // With blue kept, the source pixel's blue is 0x40 and its red 0x40, which halves to 0x20;
        // green of 128 or more, times 512/256, passes 255, so tint caps it.
        assertEquals(0x20ff40, pixel[0] & 0xffffff);
    }
}

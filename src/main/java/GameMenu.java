/*
 * Runs the game's front-end screens, such as language choice, menus, help, credits, campaign and
 * level select, briefing, results and the level loader. Each frame, update() reads
 * CODII.keysPressed and acts on the screen id in menu, and render() draws that same screen into
 * the shared static graphics context. A screen change goes through startTransition, which starts a
 * slide-out by setting fOffset to 128. update raises fOffset by 128 per frame and calls
 * enterScreen at 640; enterScreen rebuilds items, title and soft keys and starts a slide-in from
 * -512. computeStats turns the completion bitmask in CODII.settings[2] into unlocked campaigns and
 * playable levels, and screen 23 calls advanceLoad once per frame until the chosen level's sprites
 * are loaded.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameMenu
{

    /**
     * Owner passed to the constructor; update calls its splashDone once the splash screen has
     * shown for four seconds.
     */
    static CODII midlet;
    /**
     * Drawing target for every draw routine here; it must be assigned before render is called.
     */
    static Graphics graphics;
    static int height;
    static int width;
    static int midX;
    static int midY;
    /**
     * Labels of the current screen's list, filled by addMenuItem; clearMenu allocates a fresh
     * array of six on each enterScreen.
     */
    static String menuItems[];
    /**
     * Pixel width of each label, summed per character in FONT_BOLD when the item is added.
     */
    static int menuItemWidth[] = new int[6];
    /**
     * Text id of the screen title; -1 means drawTitle draws no title text.
     */
    static int titleTextId;
    static int menuItemCount;
    /**
     * Current screen id; update and render both switch on it, and only enterScreen changes it.
     */
    static int menu;
    /**
     * Destination screen and its initial selection, held while the slide-out runs and passed to
     * enterScreen when fOffset reaches 640.
     */
    static int nextScreen;
    static int selectedIndex;
    static int nextSelection;
    /**
     * Slide offset in 512ths of the screen width. Negative values mean the screen is sliding in
     * and rise by 128 per update to 0. Positive values mean sliding out, from 128 up to 640. For
     * example, with width 240, fOffset -256 gives a pixel offset of -120.
     */
    static int fOffset;
    /**
     * Frames spent on the end-of-level fade screen 14; it runs from 0 to 31, and render scales the
     * closing curtains by fadeTimer/30.
     */
    static int fadeTimer;
    /**
     * True while sliding out; the draw code negates the offset so content leaves to the left
     * rather than coming in from it.
     */
    static boolean fOffsetInc;
    /**
     * State of the header sprite 11 animation: 0 normal, 1 sliding out, 2 held off screen, 3
     * sliding back in. It is set by startTransition and advanced by drawBackdrop.
     */
    static int sequence;
    static String subtitle;
    /**
     * On the results screen 32, the number of reveal steps still to play. drawTitle hides the
     * title until it is 0.
     */
    static int delay;
    static int idleCount;
    /**
     * scrollMax is the largest allowed scrollPos. It is set by layoutText and can be negative when
     * the text fits, in which case scrollBy clamps scrollPos to 0.
     */
    static int scrollPos;
    static int scrollMax;
    static long lastTime;
    /**
     * Frame counter; screen 20 resets it on every cursor move so the name/best-time alternation
     * restarts, and its low bits drive blinking.
     */
    static int timer;
    static boolean firstTimePlaying;
    static int level = 0;
    static final Font FONT_BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font FONT_MORE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font FONT_MED = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row height in pixels used for list and text spacing: the font height plus one pixel.
     */
    static final int LINE = FONT_BOLD.getHeight() + 1;
    /**
     * Start and end character index of each wrapped line, written by wrapLines; it has room for at
     * most 64 lines.
     */
    static short lineOffsets[][] = new short[64][2];
    static short lineCount;
    /**
     * Row of stepTable for the level being loaded; each entry is a sprite group whose pair of
     * sprite ids comes from Game.spritePairs.
     */
    static int levelSteps[];
    /**
     * loadSteps is the total number of loader steps, 10 fixed ones plus one per group; loadStep is
     * the next step to run.
     */
    static int loadSteps;
    static int loadStep;
    /**
     * Bitmask of campaigns that can be opened; bit k stands for campaign k in the list on screen
     * 19.
     */
    static int unlocked;
    /**
     * Per campaign, the number of non-empty level slots and the number of completed levels, both
     * shown on screen 19.
     */
    static int totalLevels[] = new int[4];
    static int completed[] = new int[4];
    /**
     * Bitmask of level ids that can be started even if not yet completed.
     */
    static int playable;
    /**
     * Chosen campaign, soldier row (0 or 1) and level column (0 to 2) on the level-select screen;
     * the level id is Game.missions[campaign][row * 5 + 2 + col].
     */
    static int campaign;
    static int levelRow;
    static int levelCol;
    /**
     * Set when the last completed run beat the stored time, so the results screen blinks its
     * message.
     */
    static boolean newBest;
    /**
     * Text box used by drawScrollableText: 15 px in from the left, from y 39, 40 px narrower and
     * 54 px shorter than the screen.
     */
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    /**
     * Page index on the two help screens, 0 to 3; it is added to the base text id of each help
     * screen.
     */
    static int page;
    /**
     * Redraw bookkeeping. lastRenderTime starts in the past so the first render counts as late.
     */
    static long lastRenderTime = -1000L;
    static boolean needsRedraw = false;
    static int oldXPos = -1;
    static int oldYPos = -1;
    static int oldSelIndex = -1;
    /**
     * MIDP anchors indexed by the align argument of drawLines and drawWrappedText: 0 is TOP|LEFT,
     * 1 is TOP|HCENTER, 2 is TOP|RIGHT.
     */
    static final int ALIGN[] = {
        20, 17, 24
    };
    // Extra sprite groups to load for each level
    static final int stepTable[][] = {
        {42, 45, 50, 56, 33, 34, 69, 70, 71, 53, 54, 55, 79, 5},
        {5, 50, 69, 70, 71, 72, 30, 31, 32, 33, 47},
        {5, 41, 82, 57, 13, 76, 77, 44, 85, 56, 69, 72, 15},
        {5, 82, 57, 35, 36, 37, 60, 20, 14, 85},
        {5},
        {5, 50, 69, 70, 71, 72, 30, 31, 32, 33, 47, 15},
        {5, 69, 70, 71, 72},
        {5, 69, 70, 71, 72},
        {5, 85, 37, 35, 36, 77, 76, 75, 38, 15},
        {5, 37, 36, 58, 59, 60, 82, 57, 85, 18},
        {5, 40, 41, 58, 59, 60, 85, 86, 61, 20, 80},
        {5, 59, 60, 69, 70, 71, 72, 80, 49, 67, 24, 25, 18, 14},
        {5},
        {5},
        {5},
        {5, 69, 70, 71, 72, 61, 29, 15, 20, 18, 14},
        {5}
    };

    /**
     * Copies the display metrics into the static fields and sets up the help text box; it must run
     * before any other method here.
     */
    GameMenu(CODII t)
    {
        midlet = t;
        firstTimePlaying = true;
        width = Display.width;
        height = Display.height;
        midX = Display.centerX;
        midY = Display.centerY;
        textX = 15;
        textWidth = width - 40;
        textY = 39;
        textHeight = height - 54;
    }

    /**
     * Runs one frame of menu logic. It first advances any slide, then applies up/down wrap-around
     * to selectedIndex, and then handles the per-screen keys. Most screen changes go through
     * startTransition, so they take effect some frames later.
     */
    static void update()
    {
        timer++;
        // While sliding in, input is ignored. From -512 it takes four updates to reach 0.
        if(fOffset < 0)
        {
            fOffset += 128;
            return;
        }
        // Sliding out takes four updates, 128, 256, 384, 512, before the fifth reaches 640 and
        // switches screens.
        if(fOffset > 0)
        {
            fOffset += 128;
            if(fOffset >= 640)
            {
                enterScreen(nextScreen, nextSelection);
                return;
            } else
            {
                return;
            }
        }
        if(fOffset == 0)
            idleCount++;
        // The masks include several key codes for each direction. Up from item 0 wraps to the last
        // item, and down from the last wraps to 0.
        if((CODII.keysPressed & 0x4004) != 0)
        {
            selectedIndex--;
            if(selectedIndex < 0)
                selectedIndex = menuItemCount - 1;
        }
        if((CODII.keysPressed & 0x100008) != 0)
        {
            selectedIndex++;
            if(selectedIndex == menuItemCount)
                selectedIndex = 0;
        }
        // 0x20a00: select keys, 0x400: back key
        switch(menu)
        {
        // Language choice. The index picks the language and is also stored in settings[1] before
        // moving on to screen 1, which forwards to the main menu.
        case 0:
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                CODII.setLanguage(selectedIndex);
                CODII.settings[1] = selectedIndex;
                CODII.saveSettings();
                startTransition(1, 0);
            }
            // Back on the language screen goes to the splash screen. lastTime starts the
            // four-second splash timer checked by case 22.
            if((CODII.keysPressed & 0x400) != 0)
            {
                lastTime = System.currentTimeMillis();
                startTransition(22, 0);
            }
            // Any key refresh redraws the soft-key labels in the language now highlighted, so the
            // labels follow the cursor.
            if(CODII.keysPressed != 0)
            {
                Display.setSoftKeys(CODII.languageStrings[1][selectedIndex], CODII.languageStrings[2][selectedIndex], -1, 0xeffbde);
                return;
            }
            break;
        case 1:
            return;
        // Main menu: items 0 to 4 lead to screens 19, 3, 4, 6 and 17, in the order enterScreen
        // case 2 adds them.
        case 2:
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                switch(selectedIndex)
                {
                case 0:
                    startTransition(19, 0);
                    break;
                case 1:
                    startTransition(3, 0);
                    break;
                case 2:
                    startTransition(4, 0);
                    break;
                case 3:
                    startTransition(6, 0);
                    break;
                case 4:
                    startTransition(17, 0);
                    break;
                }
                return;
            }
            break;
        case 3:
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                switch(selectedIndex)
                {
                case 0:
                    // Opens the sound screen with its cursor on the current state: settings[0] of
                    // 1 gives item 0, and 0 gives item 1.
                    startTransition(10, 1 - CODII.settings[0]);
                    break;
                // Item 1 exists only when no game is in progress (see enterScreen case 3), so this
                // reset path is reachable only from the front menu.
                case 1:
                    startTransition(25, 0);
                    break;
                }
            }
            if((CODII.keysPressed & 0x400) != 0)
            {
                // Back returns to the pause menu when a game is running, otherwise to the main
                // menu with this entry highlighted.
                if(CODII.gameInProgress)
                    startTransition(8, 2);
                else
                    startTransition(2, 1);
                return;
            }
            break;
        case 4:
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                // page is reset before the transition because enterScreen lays out text 37 + page
                // or 46 + page.
                page = 0;
                // Item 0 opens help screen 15 and item 1 opens screen 16.
                startTransition(15 + selectedIndex, 0);
            }
            if((CODII.keysPressed & 0x400) != 0)
            {
                if(CODII.gameInProgress)
                    startTransition(8, 1);
                else
                    startTransition(2, 2);
                return;
            }
            break;
        case 5:
            if((CODII.keysPressed & 0x20a00) != 0)
                enterScreen(6, 0);
            if((CODII.keysPressed & 0x400) != 0)
            {
                startTransition(2, 3);
                return;
            }
            break;
        case 6:
            if((CODII.keysPressed & 0x20a00) != 0)
                enterScreen(7, 0);
            // Back from the credits returns to the main menu with item 3 highlighted.
            if((CODII.keysPressed & 0x400) != 0)
                startTransition(2, 3);
            // Credits scroll 2 px per frame. Auto-advance happens once the text plus the three
            // trailing lines has passed the clip area. For example, with 10 lines, a font height
            // of 13 and a height of 320, that is 18 * 14 + 226 = 478 px, or 239 frames.
            scrollPos += 2;
            if(scrollPos >= (lineCount + 8) * (1 + FONT_MORE.getHeight()) + height - 54 - 40)
            {
                enterScreen(7, 0);
                return;
            }
            break;
        case 7:
            if((CODII.keysPressed & 0x400) != 0)
                startTransition(2, 3);
            scrollPos += 2;
            // This screen has no trailing lines, so its limit uses lineCount + 2, and when it ends
            // it returns to the main menu.
            if(scrollPos >= (lineCount + 2) * (1 + FONT_MORE.getHeight()) + height - 54 - 40)
            {
                enterScreen(2, 3);
                return;
            }
            break;
        case 8:
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                switch(selectedIndex)
                {
                case 0:
                    // Resume sets the game state back to play and restores the in-game soft keys,
                    // which differ in game mode 2.
                    CODII.state = 6;
                    if(Game.gameMode == 2)
                        Game.resetMode();
                    MenuController.reset();
                    Display.clear();
                    if(Game.gameMode == 2)
                        Display.setSoftKeys(CODII.getText(10), "", -1, Game.softKeyColor);
                    else
                        Display.setSoftKeys(CODII.getText(42), CODII.getText(28), 40, Game.softKeyColor);
                    break;
                case 1:
                    startTransition(4, 0);
                    break;
                case 2:
                    startTransition(3, 0);
                    break;
                case 3:
                    startTransition(11, 0);
                    break;
                }
            }
            // Back on the pause menu resumes the same way as item 0.
            if((CODII.keysPressed & 0x400) != 0)
            {
                CODII.state = 6;
                if(Game.gameMode == 2)
                    Game.resetMode();
                MenuController.reset();
                Display.clear();
                if(Game.gameMode == 2)
                {
                    Display.setSoftKeys(CODII.getText(10), "", -1, Game.softKeyColor);
                    return;
                }
                Display.setSoftKeys(CODII.getText(42), CODII.getText(28), 40, Game.softKeyColor);
                return;
            }
            break;
        case 10:
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                // Item 0 turns sound on (1) and item 1 turns it off (0).
                CODII.settings[0] = 1 - selectedIndex;
                CODII.saveSettings();
                if(CODII.settings[0] == 0)
                {
                    CODII.sound.enabled = false;
                    MenuController.reset();
                    CODII.sound.stop();
                } else
                {
                    // When sound is turned on outside a game, music starts after a delay rather
                    // than at once.
                    if(!CODII.gameInProgress)
                        CODII.musicDelay = 15;
                    CODII.sound.enabled = true;
                }
                startTransition(3, 0);
            }
            if((CODII.keysPressed & 0x400) != 0)
            {
                startTransition(3, 0);
                return;
            }
            break;
        case 11:
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                // Quit confirmation: item 0 cancels back to the pause menu; item 1 ends the game
                // and returns to the main menu.
                if(selectedIndex == 0)
                {
                    startTransition(8, 3);
                } else
                {
                    CODII.gameInProgress = false;
                    startTransition(2, 0);
                }
            }
            if((CODII.keysPressed & 0x400) != 0)
            {
                startTransition(8, 3);
                return;
            }
            break;
        case 12:
            // Screen 12 scrolls its text while the keys are held; select leaves at once without a
            // slide.
            scrollBy(4, false);
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                enterScreen(2, 0);
                return;
            }
            break;
        case 13:
            // Select on the briefing starts loading the level; back returns to level select with
            // the current soldier row highlighted.
            if((CODII.keysPressed & 0x20a00) != 0)
                enterScreen(23, 0);
            if((CODII.keysPressed & 0x400) != 0)
            {
                startTransition(20, levelRow);
                return;
            }
            break;
        case 14:
            // After 31 frames of fade, the outcome is read from Game.result: 1 leads to the retry
            // menu, 2 to the results screen, anything else to the main menu.
            fadeTimer++;
            if(fadeTimer > 30)
            {
                newBest = false;
                // Menu art may have been freed by the loader, so it is reloaded before a menu
                // screen is shown.
                if(CODII.sprites[3] == null)
                    loadAssets();
                if(Game.result == 1)
                {
                    enterScreen(31, 0);
                    return;
                }
                if(Game.result == 2)
                {
                    enterScreen(32, 0);
                    // A stored time of 0 means no time has been recorded yet, so any finish counts
                    // as a new best. The slot is settings[3 + level].
                    if(Game.elapsedTime < CODII.settings[3 + level] || CODII.settings[3 + level] == 0)
                    {
                        newBest = true;
                        CODII.settings[3 + level] = Game.elapsedTime;
                    }
                    // Marks the level complete in the settings[2] bitmask. computeStats then
                    // refreshes the unlock and playable masks from it.
                    CODII.settings[2] |= 1 << level;
                    CODII.saveSettings();
                    computeStats();
                    return;
                }
                enterScreen(2, 0);
                return;
            }
            break;
        case 15:
        case 16:
            scrollBy(4, false);
            // Select turns the page up to page 3. The new text is laid out at once, and the next
            // soft key is blanked on the last page.
            if(page < 3 && (CODII.keysPressed & 0x20a00) != 0)
            {
                page++;
                if(menu == 15)
                    layoutText(37 + page);
                else
                    layoutText(46 + page);
                if(page == 3)
                    Display.setSoftKeys("", CODII.getText(11), -1, 0xeffbde);
                else
                    Display.setSoftKeys(CODII.getText(10), CODII.getText(11), -1, 0xeffbde);
            }
            if((CODII.keysPressed & 0x400) != 0)
            {
                // Back returns to the help menu with item 0 for screen 15 and item 1 for screen 16
                // highlighted.
                startTransition(4, menu - 15);
                return;
            }
            break;
        case 17:
            // Exit confirmation: item 0 returns to the main menu; item 1 shows the splash screen,
            // whose timer then calls splashDone.
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                if(selectedIndex == 0)
                {
                    startTransition(2, 4);
                } else
                {
                    lastTime = System.currentTimeMillis();
                    startTransition(22, 0);
                }
            }
            if((CODII.keysPressed & 0x400) != 0)
            {
                startTransition(2, 4);
                return;
            }
            break;
        case 19:
            // Select is ignored on campaigns whose bit in unlocked is clear.
            if((CODII.keysPressed & 0x20a00) != 0 && (unlocked & 1 << selectedIndex) != 0)
            {
                campaign = selectedIndex;
                levelCol = 0;
                startTransition(20, 0);
            }
            if((CODII.keysPressed & 0x400) != 0)
            {
                startTransition(2, 0);
                return;
            }
            break;
        case 20:
            // Up always selects soldier row 0. Down selects row 1 only when the campaign has a
            // second soldier, marked by a value other than -1 in slot 6. Both reset the column and
            // the blink timer.
            if((CODII.keysPressed & 0x4004) != 0)
            {
                selectedIndex = 0;
                levelCol = 0;
                timer = 0;
            }
            if(Game.missions[campaign][6] != -1 && (CODII.keysPressed & 0x100008) != 0)
            {
                selectedIndex = 1;
                levelCol = 0;
                timer = 0;
            }
            if((CODII.keysPressed & 0x10001) != 0 && levelCol > 0)
            {
                levelCol--;
                timer = 0;
            }
            // Right stops at column 2 or at an empty slot (-1). Each row is 5 entries: mission
            // text id, soldier, then three level ids.
            if((CODII.keysPressed & 0x40002) != 0 && levelCol < 2 && Game.missions[campaign][selectedIndex * 5 + 2 + levelCol + 1] != -1)
            {
                levelCol++;
                timer = 0;
            }
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                levelRow = selectedIndex;
                level = Game.missions[campaign][levelRow * 5 + 2 + levelCol];
                // A level can be started if it is already complete or its bit is in playable.
                if(((CODII.settings[2] | playable) & 1 << level) != 0)
                {
                    startTransition(13, 0);
                    CODII.state = 5;
                }
            }
            if((CODII.keysPressed & 0x400) != 0)
            {
                startTransition(19, campaign);
                return;
            }
            break;
        case 22:
            // Splash lasts 4000 ms from lastTime, which is set by whichever path entered screen
            // 22.
            if(System.currentTimeMillis() - lastTime > 4000L)
            {
                midlet.splashDone();
                return;
            }
            break;
        case 23:
            // One loader step runs per frame so the progress bar can redraw. When advanceLoad
            // reports no more work, the level starts and the game state takes over.
            if(!advanceLoad())
            {
                Game.startLevel();
                CODII.gameInProgress = true;
                CODII.state = 6;
                return;
            }
            break;
        case 24:
            return;
        case 25:
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                // Reset confirmation: item 0 cancels; item 1 restores default settings and turns
                // sound back on. Both return to the options screen with item 1 highlighted.
                if(selectedIndex == 0)
                {
                    startTransition(3, 1);
                } else
                {
                    CODII.resetSettings();
                    CODII.saveSettings();
                    if(!CODII.gameInProgress)
                        CODII.musicDelay = 15;
                    CODII.sound.enabled = true;
                    startTransition(3, 1);
                }
            }
            if((CODII.keysPressed & 0x400) != 0)
                startTransition(3, 1);
            break;
        case 31:
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                // Retry menu after a failed level: item 0 reloads the same level, item 1 returns
                // to level select, item 2 returns to the main menu.
                MenuController.reset();
                switch(selectedIndex)
                {
                case 0:
                    startTransition(23, 0);
                    break;
                case 1:
                    startTransition(20, levelRow);
                    break;
                case 2:
                    startTransition(2, 0);
                    break;
                }
                return;
            }
            break;
        case 32:
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                MenuController.reset();
                startTransition(20, levelRow);
                return;
            }
            break;
        }
    }

    /**
     * Draws the string at two diagonal offsets of one pixel in the given colour. The caller then
     * draws the main text over it. The -3 matches the baseline adjustment used by every text draw
     * in this file.
     */
    private static void drawShadowText(String s, int x, int y, int anchor, int colour)
    {
        graphics.setColor(colour);
        graphics.drawString(s, x - 1, y - 1 - 3, anchor);
        graphics.drawString(s, x + 1, y + 1 - 3, anchor);
    }

    /**
     * Formats milliseconds as minutes:seconds.hundredths with two-digit seconds and hundredths.
     * For example, 83456 gives 1, 23 and 45, so "1:23.45", and 61005 gives "1:01.00".
     */
    private static String formatTime(long l)
    {
        long l1 = l / 60000L;
        long l2 = l % 60000L / 1000L;
        long l3 = l % 1000L / 10L;
        String s = new StringBuffer().append(l1).append(":").toString();
        if(l2 < 10L)
            s = new StringBuffer().append(s).append("0").toString();
        s = new StringBuffer().append(s).append(l2).append(".").toString();
        if(l3 < 10L)
            s = new StringBuffer().append(s).append("0").toString();
        s = new StringBuffer().append(s).append(l3).toString();
        return s;
    }

    /**
     * Draws one soldier row on level select: the bar (highlighted if the row is selected), name,
     * second text line, mission name, portrait and three level icons. Everything shifts
     * horizontally with the slide offset.
     */
    private static void drawSoldierRow(int x, int y, int soldier, int row)
    {
        // Level icons sit two rows plus 19 px below the top of the row.
        int iconY = (LINE << 1) + 19;
        int xOff = (fOffset * width) / 512;
        if(fOffsetInc)
            xOff = -xOff;
        graphics.setFont(FONT_MED);
        if(row == selectedIndex)
        {
            SpriteDrawer.draw(graphics, CODII.sprites[6], xOff, y - 3, 0);
            drawShadowText(CODII.getText(Game.soldiers[soldier][1]), x + xOff, y, 20, 0xffffff);
            graphics.setColor(0);
        } else
        {
            SpriteDrawer.draw(graphics, CODII.sprites[5], xOff, y - 3, 0);
            graphics.setColor(0xced5da);
        }
        graphics.drawString(CODII.getText(Game.soldiers[soldier][1]), x + xOff, y - 3, 20);
        graphics.setColor(0xced5da);
        graphics.setFont(FONT_BOLD);
        graphics.drawString(CODII.getText(Game.soldiers[soldier][2]), x + 37 + xOff, y + 18 - 3, 20);
        graphics.drawString(CODII.getText(Game.missions[campaign][row * 5]), x + 37 + xOff, y + 18 + LINE - 3, 20);
        Game.drawSprite(10, x + xOff, y + 21, Game.soldiers[soldier][0], 0, 0);
        // Only the selected row passes its column numbers, so the selection frame in
        // drawLevelIcon appears on one row only.
        drawLevelIcon(Game.missions[campaign][row * 5 + 2], x + 37 + xOff, y + iconY, selectedIndex == row ? 0 : -1);
        drawLevelIcon(Game.missions[campaign][row * 5 + 3], x + 37 + xOff + 24, y + iconY, selectedIndex == row ? 1 : -1);
        drawLevelIcon(Game.missions[campaign][row * 5 + 4], x + 37 + xOff + 48, y + iconY, selectedIndex == row ? 2 : -1);
    }

    static void render()
    {
        // Decides needsRedraw from elapsed time and movement, then records the values for the next
        // frame. The drawing routines skip the backdrop when it is false.
        needsRedraw = false;
        if(System.currentTimeMillis() - lastRenderTime > 333L)
            needsRedraw = true;
        lastRenderTime = System.currentTimeMillis();
        if(oldXPos != fOffset)
            needsRedraw = true;
        if(oldYPos != scrollPos + delay)
            needsRedraw = true;
        needsRedraw = true;
        oldXPos = fOffset;
        oldYPos = delay + scrollPos;
        // Packs the page into the bits above the selection so a page change alters the stored
        // value.
        oldSelIndex = selectedIndex + (page << 8);
        switch(menu)
        {
        case 6:
        {
            // Credit text starts near the bottom (height - 20) and moves up by scrollPos. It is
            // clipped to the band between the header and the soft keys.
            int i = height - 20 - scrollPos;
            drawBackdrop();
            drawTitle();
            graphics.setClip(0, 34, width, height - 54 - 40);
            graphics.setColor(0xeffbde);
            graphics.setFont(FONT_MORE);
            drawLines(CODII.getText(41), midX, i, 1 + FONT_BOLD.getHeight(), 1);
            // Three extra centred lines follow the credits at two-row spacing; update's
            // auto-advance limit counts them through lineCount + 8.
            graphics.drawString("www.publisher.example", midX, -3 + i + (lineCount + 2) * (1 + FONT_MORE.getHeight()), 17);
            graphics.drawString("help@publisher.example", midX, -3 + i + (lineCount + 4) * (1 + FONT_MORE.getHeight()), 17);
            graphics.drawString(CODII.versionText, midX, -3 + i + (lineCount + 6) * (1 + FONT_MORE.getHeight()), 17);
            return;
        }

        case 7:
        {
            int j = height - 20 - scrollPos;
            drawBackdrop();
            drawTitle();
            graphics.setClip(0, 34, width, height - 54 - 40);
            graphics.setColor(0xeffbde);
            graphics.setFont(FONT_MORE);
            drawLines(CODII.getText(246), midX, j, 1 + FONT_BOLD.getHeight(), 1);
            // Clip is restored so later drawing in the frame is not confined to the text band.
            graphics.setClip(0, 0, width, height);
            return;
        }

        case 10:
            drawBackdrop();
            drawMenuList();
            return;

        case 12:
            drawScrollableText(27);
            return;

        case 13:
        {
            // Briefing slide. The extra 128 / (menuItemCount + 1) lead lets the content settle
            // before the slide ends. For example, with width 240 and fOffset -256, the offset is
            // -120 + 128 = 8, which is clamped to 0.
            int k = (fOffset * width) / 512;
            int xOff;
            if(fOffsetInc)
                xOff = -k - 128 / (menuItemCount + 1);
            else
                xOff = k + 128 / (menuItemCount + 1);
            if(xOff > 0)
                xOff = 0;
            drawBackdrop();
            drawTitle();
            graphics.setColor(0xeffbde);
            graphics.setFont(FONT_SMALL);
            int soldier = Game.missions[campaign][levelRow * 5 + 1];
            int mission = Game.missions[campaign][levelRow * 5];
            int lvl = Game.missions[campaign][levelRow * 5 + 2 + levelCol];
            // Level description text id is 67 + 2 * level.
            drawWrappedText(CODII.getText(67 + (lvl << 1)), FONT_SMALL, 15 + xOff, 37, width - 15, 0);
            Game.drawSprite(10, 15 + xOff, 65, Game.soldiers[soldier][0], 0, 0);
            graphics.setFont(FONT_BOLD);
            graphics.drawString(CODII.getText(Game.soldiers[soldier][1]), 52 + xOff, 62, 20);
            graphics.drawString(CODII.getText(Game.soldiers[soldier][2]), 52 + xOff, 76, 20);
            graphics.drawString(CODII.getText(mission), 52 + xOff, 90, 20);
            // A completed level shows its stored best time. Otherwise the placeholder text 243 is
            // drawn only if that string fits within the screen at the current slide offset.
            if((CODII.settings[2] & 1 << lvl) != 0)
            {
                graphics.drawString(new StringBuffer().append(CODII.getText(25)).append(": ").append(formatTime(CODII.settings[3 + lvl])).toString(), 52 + xOff, 108, 20);
                return;
            }
            if(FONT_BOLD.stringWidth(new StringBuffer().append(CODII.getText(25)).append(": ").append(CODII.getText(243)).toString()) + midX + xOff < width)
            {
                graphics.drawString(new StringBuffer().append(CODII.getText(25)).append(": ").append(CODII.getText(243)).toString(), 52 + xOff, 108, 20);
                return;
            }
            break;
        }

        case 14:
            graphics.setColor(0);
            graphics.setClip(0, 0, width, height);
            // Two black curtains close from the top and bottom; each is midY * fadeTimer / 30
            // tall. With a midY of 160 and a fadeTimer of 15, each is 80 px, and they meet at 30.
            graphics.fillRect(0, 0, width, (midY * fadeTimer) / 30);
            graphics.fillRect(0, height - (midY * fadeTimer) / 30, width, midY);
            graphics.setFont(FONT_LARGE);
            graphics.setColor(0);
            if(Game.result == 1)
            {
                // The result text is drawn in black, one pixel down and right, then in white on
                // top, as a drop shadow.
                graphics.drawString(CODII.getText(21), midX + 1, -3 + midY + 1 + (1 + FONT_LARGE.getHeight()) / 2, 33);
                graphics.setColor(0xffffff);
                graphics.drawString(CODII.getText(21), midX, -3 + midY + (1 + FONT_LARGE.getHeight()) / 2, 33);
                return;
            }
            if(Game.result == 2)
            {
                graphics.drawString(CODII.getText(22), midX + 1, -3 + midY + 1 + (1 + FONT_LARGE.getHeight()) / 2, 33);
                graphics.setColor(0xffffff);
                graphics.drawString(CODII.getText(22), midX, -3 + midY + (1 + FONT_LARGE.getHeight()) / 2, 33);
                return;
            }
            break;

        case 15:
            drawBackdrop();
            drawMenuList();
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, width, height);
            graphics.fillRect(0, 0, width, height);
            drawScrollableText(37 + page);
            return;

        case 16:
            drawBackdrop();
            drawMenuList();
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, width, height);
            graphics.fillRect(0, 0, width, height);
            drawScrollableText(46 + page);
            return;

        case 19:
            drawBackdrop();
            drawMenuList();
            return;

        case 20:
        {
            // Forces a redraw every 16 frames so the alternating line below updates even when
            // nothing moves.
            if((timer & 0xf) == 0)
                needsRedraw = true;
            int k = (fOffset * width) / 512;
            int xOff;
            if(fOffsetInc)
                xOff = -k - 128 / (menuItemCount + 1);
            else
                xOff = k + 128 / (menuItemCount + 1);
            if(xOff > 0)
                xOff = 0;
            drawBackdrop();
            drawTitle();
            int y = 34;
            graphics.setColor(0xeffbde);
            graphics.setFont(FONT_MED);
            int first = Game.missions[campaign][1];
            // A campaign with one soldier has its single row moved down 48 px; a second row goes
            // 97 px below the first.
            if(Game.missions[campaign][6] == -1)
                y += 48;
            drawSoldierRow(10, y, first, 0);
            int second;
            if((second = Game.missions[campaign][6]) != -1)
            {
                y += 97;
                drawSoldierRow(10, y, second, 1);
            }
            y += 93;
            int lvl = Game.missions[campaign][selectedIndex * 5 + 2 + levelCol];
            graphics.setFont(FONT_MED);
            graphics.setColor(0xced5da);
            // alternate between the level name and its best time
            if((timer & 0x10) == 0)
            {
                // During the first 16 of each 32 frames, the level name is shown instead of the
                // best-time line.
                graphics.drawString(CODII.getText(67 + (lvl << 1)), midX + xOff, y - 3, 17);
                return;
            }
            if((CODII.settings[2] & 1 << lvl) != 0)
            {
                graphics.drawString(new StringBuffer().append(CODII.getText(25)).append(": ").append(formatTime(CODII.settings[3 + lvl])).toString(), midX + xOff, y - 3, 17);
                return;
            }
            if(FONT_MED.stringWidth(new StringBuffer().append(CODII.getText(25)).append(": ").append(CODII.getText(243)).toString()) + midX + xOff < width)
            {
                graphics.drawString(new StringBuffer().append(CODII.getText(25)).append(": ").append(CODII.getText(243)).toString(), midX + xOff, y - 3, 17);
                return;
            }
            break;
        }

        case 22:
            drawSplash();
            return;

        case 23:
        {
            // drawMenuList runs first and is then covered by the black fill, so only the loading
            // text and the progress bar remain visible.
            drawMenuList();
            int lineHeight = 1 + FONT_LARGE.getHeight();
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            graphics.setFont(FONT_LARGE);
            graphics.setColor(0);
            graphics.drawString(CODII.getText(3), midX + 1, -3 + midY + 1 - (lineHeight * 3) / 2, 33);
            graphics.setColor(0xffffff);
            graphics.drawString(CODII.getText(3), midX, -3 + midY - (lineHeight * 3) / 2, 33);
            // Progress is scaled to 0..256. loadSteps is at least 10 once loadStepTable has run, so
            // the division is never by zero.
            CODII.drawProgressBar(graphics, (256 * loadStep) / loadSteps);
            return;
        }

        case 24:
            return;

        case 32:
        {
            drawBackdrop();
            drawTitle();
            // Results screen. Each time a slide-in finishes, delay drops by one and a new slide-in
            // starts, so parts arrive in turn. The subtitle comes while delay is 4, the
            // elapsed-time row at 3 and the best-time row at 1. The title appears when delay
            // reaches 0.
            int lvl = Game.missions[campaign][levelRow * 5 + 2 + levelCol];
            int xOff = (fOffset * width) / 512;
            int y;
            if(fOffsetInc)
            {
                xOff = -xOff;
                y = 34 + drawSubtitle(15 + xOff);
            } else
            {
                // reveal the result rows one after another
                if(fOffset == 0 && delay > 0)
                {
                    delay--;
                    fOffset = -512;
                    xOff = (fOffset * width) / 512;
                }
                if(delay >= 4)
                    y = 34 + drawSubtitle(15 + xOff);
                else
                    y = 34 + drawSubtitle(15);
            }
            if(xOff > 0)
                xOff = 0;
            graphics.setColor(0xeffbde);
            graphics.setFont(FONT_BOLD);
            int rowX;
            // A row is parked off screen at x = width until its turn, slides with xOff during its
            // turn, and then rests at 0.
            if(delay >= 4)
                rowX = width;
            else
            if(delay < 3 && !fOffsetInc)
                rowX = 0;
            else
                rowX = xOff;
            graphics.drawString(CODII.getText(24), 15 + rowX, y - 3, 20);
            // Times are right-aligned (anchor 24) at 75% of the screen width past the left margin.
            graphics.drawString(formatTime(Game.elapsedTime), 15 + rowX + (75 * width) / 100, y - 3, 24);
            if(delay >= 2)
                rowX = width;
            else
            if(delay < 1 && !fOffsetInc)
                rowX = 0;
            else
                rowX = xOff;
            graphics.drawString(CODII.getText(25), 15 + rowX, y + LINE - 3, 20);
            graphics.drawString(formatTime(CODII.settings[3 + lvl]), 15 + rowX + (75 * width) / 100, y + LINE - 3, 24);
            // The new-best message shows only once every row has arrived, blinking with bit 2 of
            // timer.
            if(newBest && fOffset == 0 && delay == 0)
            {
                graphics.setColor(0xe8b443);
                graphics.setFont(FONT_LARGE);
                if((timer & 4) == 4)
                {
                    graphics.drawString(CODII.getText(26), 15, y + (LINE * 5) / 2 - 3, 20);
                    return;
                }
            }
            break;
        }

        default:
            drawBackdrop();
            drawMenuList();
            break;
        }
    }

    /**
     * Starts a slide-out to screen i with initial selection j. The switch also advances the header
     * animation. Heading to 19 or 20 from state 0 starts hiding the header, and a second step to
     * 20 holds it hidden. Any other destination from the hidden state brings it back.
     */
    private static void startTransition(int i, int j)
    {
        fOffset = 128;
        nextScreen = i;
        nextSelection = j;
        fOffsetInc = true;
        switch(i)
        {
        case 19:
            if(sequence == 0)
            {
                sequence = 1;
                return;
            }
            break;

        case 20:
            if(sequence == 0)
            {
                sequence = 1;
                return;
            }
            if(sequence == 1)
            {
                sequence = 2;
                return;
            }
            break;

        default:
            if(sequence == 2)
                sequence = 3;
            break;
        }
    }

    /**
     * Makes state the current screen and sets dest as its selection. It resets titles, counters
     * and scroll, and starts the slide-in from -512. The per-screen setup then adds items, title
     * and soft keys. clearMenu must run first so addMenuItem has an empty array.
     */
    static void enterScreen(int state, int dest)
    {
        clearMenu();
        menu = state;
        selectedIndex = dest;
        titleTextId = -1;
        subtitle = null;
        fOffset = -512;
        fadeTimer = 0;
        fOffsetInc = false;
        idleCount = 0;
        menuItemCount = 0;
        delay = 0;
        Display.setSoftKeys("", "", 0, 0xeffbde);
        resetScroll();
        switch(menu)
        {
        case 0:
            // Each language's own name is listed. The soft keys start in language 0 and follow the
            // cursor through update case 0.
            for(int i = 0; i < CODII.languageStrings[0].length; i++)
                addMenuItem(CODII.languageStrings[0][i]);

            Display.setSoftKeys(CODII.languageStrings[1][0], CODII.languageStrings[2][0], -1, 0xeffbde);
            return;

        case 1:
            // Screen 1 only forwards to the main menu.
            enterScreen(2, 0);
            return;

        case 2:
            titleTextId = 14;
            addMenuItem(CODII.getText(29));
            addMenuItem(CODII.getText(6));
            addMenuItem(CODII.getText(8));
            addMenuItem(CODII.getText(9));
            addMenuItem(CODII.getText(12));
            Display.setSoftKeys(CODII.getText(1), "", -1, 0xeffbde);
            // Music is delayed only the first time the main menu appears.
            if(firstTimePlaying)
            {
                firstTimePlaying = false;
                CODII.musicDelay = 15;
            }
            if(CODII.sprites[3] == null)
                loadAssets();
            break;

        case 3:
            titleTextId = 6;
            addMenuItem(CODII.getText(13));
            // The reset-settings entry is offered only outside a game, which keeps update's item 1
            // mapping valid.
            if(!CODII.gameInProgress)
                addMenuItem(CODII.getText(50));
            Display.setSoftKeys(CODII.getText(1), CODII.getText(11), -1, 0xeffbde);
            return;

        case 4:
            titleTextId = 8;
            addMenuItem(CODII.getText(44));
            addMenuItem(CODII.getText(45));
            Display.setSoftKeys(CODII.getText(1), CODII.getText(11), -1, 0xeffbde);
            return;

        case 5:
            titleTextId = 9;
            Display.setSoftKeys(CODII.getText(1), CODII.getText(11), -1, 0xeffbde);
            return;

        case 6:
            titleTextId = 9;
            layoutText(41);
            Display.setSoftKeys(CODII.getText(10), CODII.getText(11), -1, 0xeffbde);
            return;

        case 7:
            titleTextId = 7;
            layoutText(246);
            Display.setSoftKeys("", CODII.getText(11), -1, 0xeffbde);
            return;

        case 8:
            titleTextId = 28;
            addMenuItem(CODII.getText(10));
            addMenuItem(CODII.getText(8));
            addMenuItem(CODII.getText(6));
            addMenuItem(CODII.getText(14));
            Display.setSoftKeys(CODII.getText(1), CODII.getText(11), -1, Game.softKeyColor);
            return;

        case 10:
            titleTextId = 13;
            addMenuItem(CODII.getText(16));
            addMenuItem(CODII.getText(17));
            Display.setSoftKeys(CODII.getText(1), CODII.getText(11), -1, 0xeffbde);
            return;

        case 11:
            titleTextId = 33;
            addMenuItem(CODII.getText(34));
            addMenuItem(CODII.getText(35));
            Display.setSoftKeys(CODII.getText(1), CODII.getText(11), -1, 0xeffbde);
            return;

        case 12:
            layoutText(27);
            Display.setSoftKeys(CODII.getText(1), "", -1, 0xeffbde);
            return;

        case 13:
            titleTextId = 245;
            Display.setSoftKeys(CODII.getText(10), CODII.getText(11), -1, 0xeffbde);
            return;

        case 14:
            return;

        case 15:
            titleTextId = 44;
            layoutText(37 + page);
            if(page == 3)
            {
                Display.setSoftKeys("", CODII.getText(11), -1, 0xeffbde);
                return;
            }
            Display.setSoftKeys(CODII.getText(10), CODII.getText(11), -1, 0xeffbde);
            return;

        case 16:
            titleTextId = 45;
            layoutText(46 + page);
            if(page == 3)
            {
                Display.setSoftKeys("", CODII.getText(11), -1, 0xeffbde);
                return;
            }
            Display.setSoftKeys(CODII.getText(10), CODII.getText(11), -1, 0xeffbde);
            return;

        case 17:
            titleTextId = 32;
            addMenuItem(CODII.getText(34));
            addMenuItem(CODII.getText(35));
            Display.setSoftKeys(CODII.getText(1), CODII.getText(11), -1, 0xeffbde);
            return;

        case 19:
            Display.setSoftKeys(CODII.getText(1), CODII.getText(11), -1, 0xeffbde);
            computeStats();
            // Campaign labels are the numbers 1942 to 1945. computeStats runs first so the status
            // column drawn for screen 19 is current.
            for(int j = 0; j < 4; j++)
                addMenuItem(Integer.toString(1942 + j));

            titleTextId = 238;
            return;

        case 20:
            Display.setSoftKeys(CODII.getText(1), CODII.getText(11), -1, 0xeffbde);
            titleTextId = 240;
            // This screen has no item strings; menuItemCount is the number of soldier rows, which
            // bounds the wrap-around in update.
            if(Game.missions[campaign][6] == -1)
                menuItemCount = 1;
            else
                menuItemCount = 2;
            timer = 0;
            return;

        case 22:
            // The splash screen frees every sprite and then loads only slots 0 and 1, which
            // drawSplash uses.
            for(int k = 0; k < CODII.sprites.length; k++)
                CODII.unloadSprite(k);

            MenuController.reset();
            CODII.sound.stop();
            CODII.loadSprite(0);
            CODII.loadSprite(1);
            return;

        case 23:
            // Frees the menu art before loading the level, then builds the loader step list for
            // level.
            unloadAssets();
            loadStepTable();
            Display.setSoftKeys("", "", -1, 0xeffbde);
            return;

        case 24:
            return;

        case 25:
            titleTextId = 50;
            addMenuItem(CODII.getText(34));
            addMenuItem(CODII.getText(35));
            Display.setSoftKeys(CODII.getText(1), CODII.getText(11), -1, 0xeffbde);
            break;

        case 31:
            titleTextId = 21;
            addMenuItem(CODII.getText(23));
            addMenuItem(CODII.getText(240));
            addMenuItem(CODII.getText(14));
            CODII.sound.play(Game.music[3], false);
            Display.setSoftKeys(CODII.getText(1), "", -1, 0xeffbde);
            return;

        case 32:
            titleTextId = 22;
            CODII.sound.play(Game.music[2], false);
            Display.setSoftKeys(CODII.getText(10), "", -1, 0xeffbde);
            // Four staged reveals; see render case 32.
            delay = 4;
            return;
        }
    }

    private static void drawSplash()
    {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        // The second sprite is clipped to stop 17 px below the centre. The two texts sit 80 px
        // above and below the centre.
        SpriteDrawer.draw(graphics, CODII.sprites[0], midX, midY, 768);
        graphics.setClip(0, 0, width, midY + 17);
        SpriteDrawer.draw(graphics, CODII.sprites[1], midX, midY - 17, 256);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, width, height);
        graphics.setFont(CODII.splashFont);
        graphics.drawString(CODII.splashTop, midX, -3 + midY - 80, 17);
        graphics.drawString(CODII.splashBottom, midX, -3 + midY + 80, 17);
    }

    /**
     * Draws an 18x15 level slot: its background, a black frame, and a status sprite, sprite 7 if
     * completed, 8 if playable and 9 otherwise. An id of -1 is an empty slot and draws nothing. A
     * column of -1 never equals levelCol, so unselected rows get no white highlight frame.
     */
    private static void drawLevelIcon(int id, int x, int y, int column)
    {
        if(id == -1)
            return;
        if(CODII.sprites[5] != null)
        {
            graphics.setClip(x, y, 18, 15);
            SpriteDrawer.draw(graphics, CODII.sprites[5], x + 9, y + 7, 768);
            graphics.setClip(0, 0, width, height);
        } else
        {
            graphics.setColor(0);
            graphics.fillRect(x, y, 18, 15);
        }
        graphics.setColor(0);
        graphics.drawRect(x, y, 18, 15);
        graphics.setColor(0xced5da);
        if((CODII.settings[2] & 1 << id) != 0)
            SpriteDrawer.draw(graphics, CODII.sprites[7], x + 9 + 1, y + 7, 768);
        else
        if((playable & 1 << id) != 0)
            SpriteDrawer.draw(graphics, CODII.sprites[8], x + 9 + 1, y + 7, 768);
        else
            SpriteDrawer.draw(graphics, CODII.sprites[9], x + 9, y + 7, 768);
        if(column == levelCol)
        {
            graphics.setColor(0xffffff);
            graphics.drawRect(x, y, 18, 15);
            graphics.drawRect(x + 1, y + 1, 16, 13);
        }
    }

    private static void clearMenu()
    {
        menuItems = new String[6];
        menuItemCount = 0;
    }

    private static void addMenuItem(String s)
    {
        // The list holds at most six items; further items are dropped with a console message.
        if(menuItemCount == 6)
        {
            System.out.println("Too many menu items");
            return;
        }
        menuItems[menuItemCount] = s;
        menuItemWidth[menuItemCount] = 0;
        for(int i = 0; i < s.length(); i++)
            menuItemWidth[menuItemCount] += FONT_BOLD.charWidth(s.charAt(i));

        menuItemCount++;
    }

    /**
     * Draws the background art, or Game.drawBackground when sprite 3 is not loaded, and then the
     * header sprite 11 at its animated offset. Screen black is filled first when the art is
     * shorter than the display. The whole step is skipped when needsRedraw is false.
     */
    private static void drawBackdrop()
    {
        if(!needsRedraw)
            return;
        if(CODII.sprites[3] != null)
        {
            if(CODII.sprites[3].height < Display.height)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
            }
            SpriteDrawer.draw(graphics, CODII.sprites[3], 0, 0, 0x4000);
        } else
        {
            Game.drawBackground();
        }
        if(CODII.sprites[11] != null)
        {
            int xOff = 0;
            // In state 1, the header slides left with the screen. Once the new screen is entering,
            // it snaps fully off and moves to state 2.
            if(sequence == 1)
            {
                if(fOffsetInc)
                {
                    xOff = -((fOffset * width) / 512);
                } else
                {
                    xOff = -width;
                    sequence = 2;
                }
            } else
            if(sequence == 2)
            {
                xOff = -width;
            } else
            if(sequence == 3)
            {
                // In state 3, the header stays off during the slide-out and rides in with the
                // slide-in. When the offset reaches 0, the state returns to 0.
                if(fOffsetInc)
                    xOff = -width;
                else
                if(fOffset != 0)
                    xOff = (fOffset * width) / 512;
                else
                    sequence = 0;
            }
            SpriteDrawer.draw(graphics, CODII.sprites[11], xOff + midX, Display.headerY - 4, 65792);
        }
    }

    /**
     * Draws the subtitle, the item bars with labels, and the title. Each item's slide offset is
     * staggered by index: lower items leave last and arrive last. For example, with width 240, 4
     * items and fOffset -256, item 0 is at 0 and item 3 at -88.
     */
    private static void drawMenuList()
    {
        // Height of the plain bar used when sprite 5 is missing: font height plus 4.
        int i = FONT_SMALL.getHeight() + 3 + 1;
        int j = (fOffset * width) / 512;
        if(fOffsetInc)
            j = -j;
        if(j > 0)
            j = 0;
        int y = 34 + drawSubtitle(15 + j);
        graphics.setFont(FONT_SMALL);
        for(int k = 0; k < menuItemCount; k++)
        {
            int l;
            if(fOffsetInc)
                l = j + (k * 128) / menuItemCount;
            else
                l = j + ((menuItemCount - k) * 128) / menuItemCount;
            if(l > 0)
                l = 0;
            int barWidth;
            if(CODII.sprites[5] != null)
            {
                barWidth = CODII.sprites[5].width;
                if(k == selectedIndex)
                {
                    SpriteDrawer.draw(graphics, CODII.sprites[6], l, y - 3, 0);
                    drawShadowText(menuItems[k], 15 + l, y, 20, 0xffffff);
                    graphics.setColor(0);
                } else
                {
                    SpriteDrawer.draw(graphics, CODII.sprites[5], l, y - 3, 0);
                    graphics.setColor(0xced5da);
                }
            } else
            {
                if(k == selectedIndex)
                {
                    graphics.setColor(0xd3d3d3);
                    graphics.fillRect(l, y - 2, width, i);
                    drawShadowText(menuItems[k], 15 + l, y, 20, 0xffffff);
                    graphics.setColor(0);
                } else
                {
                    graphics.setColor(0);
                    graphics.fillRect(l, y - 2, width, i);
                    graphics.setColor(0xced5da);
                }
                barWidth = width;
            }
            graphics.drawString(menuItems[k], 15 + l, -3 + y, 20);
            if(menu == 19)
            {
                // On the campaign list, the right end of each bar shows a lock for campaigns not
                // yet unlocked, sprite 7 when every level is done, or a "done/total" count
                // otherwise.
                int statusX = (barWidth - 20) + l;
                if((unlocked & 1 << k) == 0)
                    SpriteDrawer.draw(graphics, CODII.sprites[9], statusX, y - 2, 256);
                else
                if(completed[k] == totalLevels[k])
                    SpriteDrawer.draw(graphics, CODII.sprites[7], statusX, y - 3, 256);
                else
                    graphics.drawString(new StringBuffer().append(completed[k]).append("/").append(totalLevels[k]).toString(), statusX, -3 + y, 17);
            }
            // Items are spaced 20 px apart, starting below the subtitle if there is one.
            y += 20;
        }

        drawTitle();
    }

    /**
     * Draws the wrapped subtitle at y 34 and returns the vertical space it takes, (LINE + 3) * 3 /
     * 2, or 0 without a subtitle. For example, a LINE of 15 gives 27.
     */
    private static int drawSubtitle(int x)
    {
        if(subtitle != null)
        {
            graphics.setColor(0xced5da);
            graphics.setFont(FONT_LARGE);
            drawWrappedText(subtitle, FONT_MORE, x, 34, width - 15, 0);
            return ((LINE + 3) * 3) / 2;
        } else
        {
            return 0;
        }
    }

    /**
     * Draws the header sprite and the uppercase title. The title slides with the screen and lags
     * by one item's share of 128 px. The same offset lifts it above the top edge: for example,
     * with width 240, an offset of -120 and a LINE of 15, it rises 15 px.
     */
    private static void drawTitle()
    {
        if(CODII.sprites[4] != null)
            SpriteDrawer.draw(graphics, CODII.sprites[4], 0, 0, 0);
        if(titleTextId != -1 && delay == 0)
        {
            int i = (fOffset * width) / 512;
            if(fOffsetInc)
                i = -i;
            if(i > 0)
                i = 0;
            if(menuItemCount != 0)
            {
                if(fOffsetInc)
                    i += 128 / menuItemCount;
                else
                    i += ((menuItemCount - 1) * 128) / menuItemCount;
                if(i > 0)
                    i = 0;
            }
            int j = (i * LINE * 2) / width;
            if(CODII.sprites[4] == null)
            {
                graphics.setColor(0xe6e2d5);
                graphics.fillRect(0, j, width, 25);
            }
            graphics.setFont(FONT_LARGE);
            graphics.setColor(0x484848);
            graphics.drawString(CODII.getText(titleTextId).toUpperCase(), midX, 1 + j, 17);
        }
    }

    private static void resetScroll()
    {
        scrollPos = 0;
        scrollMax = 0;
    }

    /**
     * Moves scrollPos by delta. When raw is true it reads keysPressed, giving one step per press;
     * otherwise it reads keysHeld, giving continuous movement. It then clamps to 0..scrollMax,
     * with 0 winning when scrollMax is negative.
     */
    static void scrollBy(int delta, boolean raw)
    {
        if(raw)
        {
            if((CODII.keysPressed & 4) != 0)
                scrollPos -= delta;
            if((CODII.keysPressed & 8) != 0)
                scrollPos += delta;
        } else
        {
            if((CODII.keysHeld & 4) != 0)
                scrollPos -= delta;
            if((CODII.keysHeld & 8) != 0)
                scrollPos += delta;
        }
        if(scrollPos >= scrollMax)
            scrollPos = scrollMax;
        if(scrollPos < 0)
            scrollPos = 0;
    }

    /**
     * Wraps text id i into lineOffsets and sets scrollMax to the text height minus the box height
     * plus 10. It adds 40 when background art is loaded, because drawScrollableText then shows 40
     * px less.
     */
    private static void layoutText(int i)
    {
        wrapLines(CODII.getText(i), FONT_BOLD, textWidth - 15);
        scrollMax = lineCount * (1 + FONT_BOLD.getHeight()) - textHeight + 10;
        if(CODII.sprites[3] != null)
            scrollMax += 40;
    }

    /**
     * Draws text id i in the clipped text box using the lineOffsets from the last layoutText call,
     * which must have used the same id. It also draws the scrollbar. Without background art, the
     * box is filled black first.
     */
    private static void drawScrollableText(int i)
    {
        int j = (fOffset * width) / 512;
        if(fOffsetInc)
            j = -j;
        int k = textHeight;
        drawBackdrop();
        drawTitle();
        graphics.setFont(FONT_BOLD);
        if(CODII.sprites[3] == null)
        {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0);
            graphics.fillRect(textX - 2, textY, textWidth + 4, textHeight);
        } else
        {
            k -= 40;
        }
        graphics.setClip(textX - 2, textY, textWidth + 4, k);
        graphics.setColor(0xeffbde);
        drawLines(CODII.getText(i), textX + j, textY - scrollPos, 1 + FONT_BOLD.getHeight(), 0);
        drawScrollbar(width - 8, textY, k);
    }

    /**
     * Draws a vertical scrollbar of track height k at (i, j). The thumb length is k*k/(scrollMax +
     * k), capped at k. For example, with k = 200, scrollMax = 600 and scrollPos = 300, the thumb
     * is 50 px long and starts 75 px down.
     */
    static void drawScrollbar(int i, int j, int k)
    {
        int l = (k * k) / (scrollMax + k);
        if(l > k)
            l = k;
        int i1;
        if(scrollMax == 0)
            i1 = j;
        else
            i1 = j + ((k - l) * scrollPos) / scrollMax;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0xffe0ba);
        graphics.drawRect(i, j - 1, 6, k + 3);
        graphics.fillRect(i + 2, i1 + 1, 3, l);
    }

    /**
     * Splits s into lines no wider than width and stores [start, end) pairs. It also resets
     * scrollPos. A backslash forces a break. An over-wide line is cut back to its last space or
     * backslash, and the loop's j++ then skips that separator. At most 64 lines are kept. A
     * backslash at the start of a line gives an empty line.
     */
    static void wrapLines(String s, Font f, int width)
    {
        int i = s.length();
        int j = 0;
        lineCount = 0;
        scrollPos = 0;
        if(i == 0)
            return;
        for(; j < i && lineCount < 64; j++)
        {
            int l = 0;
            int j1 = j;
            lineOffsets[lineCount][0] = (short)j;
            while(l < width && s.charAt(j) != '\\')
            {
                l += f.charWidth(s.charAt(j));
                if(++j == i)
                {
                    lineOffsets[lineCount][1] = (short)j;
                    lineCount++;
                    return;
                }
            }

            // step back to the last space or line break
            for(; j > j1; j--)
            {
                char c = s.charAt(j);
                if(c == ' ' || c == '\\')
                    break;
            }

            lineOffsets[lineCount][1] = (short)j;
            if(lineOffsets[lineCount][1] < lineOffsets[lineCount][0])
                lineOffsets[lineCount][1] = lineOffsets[lineCount][0];
            lineCount++;
        }
    }

    /**
     * Draws every wrapped line from lineOffsets, moving down by step pixels per line. The align
     * argument indexes ALIGN.
     */
    static void drawLines(String s, int x, int y, int step, int align)
    {
        for(int i = 0; i < lineCount; i++)
        {
            graphics.drawString(s.substring(lineOffsets[i][0], lineOffsets[i][1]), x, -3 + y, ALIGN[align]);
            y += step;
        }
    }

    /**
     * Draws text wrapped to width w directly, without using lineOffsets. It breaks at a backslash
     * or at the last space before the width is reached, and drops the separator. It returns the
     * number of line breaks made, so single-line text returns 0.
     */
    static int drawWrappedText(String text, Font font, int x, int y, int w, int alignment)
    {
        int ls = 0;
        graphics.setFont(font);
        do
        {
            if(text.length() <= 0)
                break;
            int textWidth = 0;
            int letterIndex = 0;
            int textLen = text.length();
            while(textWidth < w && letterIndex < textLen && text.charAt(letterIndex) != '\\')
            {
                textWidth += font.charWidth(text.charAt(letterIndex));
                letterIndex++;
            }
            // When the width is reached, it steps back to the last space or backslash. If none is
            // found, letterIndex reaches 0 and that line draws nothing.
            if(textWidth >= w)
            {
                if(letterIndex >= textLen)
                    letterIndex--;
                for(; letterIndex > 0; letterIndex--)
                {
                    char c = text.charAt(letterIndex);
                    if(c != ' ' && c != '\\')
                        continue;
                    break;
                }

            }
            if(letterIndex != 0)
                graphics.drawString(text.substring(0, letterIndex), x, -3 + y, ALIGN[alignment]);
            if(letterIndex >= textLen)
                break;
            y += font.getHeight() + 1;
            text = text.substring(letterIndex + 1);
            ls++;
        } while(true);
        return ls;
    }

    static void computeStats()
    {
        // Campaign 0 is always open. Campaign 1 needs level bits 0 to 3, campaign 2 needs bits 5
        // to 9, and campaign 3 needs bits 10 and 11.
        unlocked = 1;
        if((CODII.settings[2] & 0xf) == 15)
            unlocked |= 2;
        if((CODII.settings[2] & 0x3e0) == 992)
            unlocked |= 4;
        if((CODII.settings[2] & 0xc00) == 3072)
            unlocked |= 8;
        // Counts non-empty level slots per campaign: the three slots of each soldier row, at 2 to
        // 4 and 7 to 9.
        for(int i = 0; i < 4; i++)
        {
            totalLevels[i] = 0;
            if(Game.missions[i][2] != -1)
                totalLevels[i]++;
            if(Game.missions[i][3] != -1)
                totalLevels[i]++;
            if(Game.missions[i][4] != -1)
                totalLevels[i]++;
            if(Game.missions[i][7] != -1)
                totalLevels[i]++;
            if(Game.missions[i][8] != -1)
                totalLevels[i]++;
            if(Game.missions[i][9] != -1)
                totalLevels[i]++;
        }

        // Completed counts use the same bit ranges per campaign: 0 to 3, 5 to 9, 10 to 11 and 15.
        int j = 0;
        for(int k = 0; k < 4; k++)
            if((CODII.settings[2] & 1 << k) != 0)
                j++;

        completed[0] = j;
        j = 0;
        for(int l = 5; l < 10; l++)
            if((CODII.settings[2] & 1 << l) != 0)
                j++;

        completed[1] = j;
        j = 0;
        for(int i1 = 10; i1 < 12; i1++)
            if((CODII.settings[2] & 1 << i1) != 0)
                j++;

        completed[2] = j;
        j = 0;
        for(int j1 = 15; j1 < 16; j1++)
            if((CODII.settings[2] & 1 << j1) != 0)
                j++;

        completed[3] = j;
        playable = 0xa525;
        // the level after each completed one becomes playable
        for(int k1 = 0; k1 < 16; k1++)
            if((CODII.settings[2] & 1 << k1) != 0 && (CODII.settings[2] & 1 << k1 + 1) == 0)
                playable |= 1 << k1 + 1;

        // Debug flag 8 opens every campaign and level.
        if((CODII.debugFlags & 8) != 0)
        {
            unlocked = 15;
            playable = 0x1ffff;
        }
    }

    /**
     * Sprite slots from 26 up are the level-specific ones; lower slots are left loaded.
     */
    private static void unloadLevelSprites()
    {
        for(int i = 26; i < CODII.sprites.length; i++)
            CODII.unloadSprite(i);

    }

    private static void loadStepTable()
    {
        // Picks the extra groups for the level and frees the previous level's sprites, so the
        // loader starts with empty slots. stepTable must have a row for every level id.
        levelSteps = stepTable[level];
        unloadLevelSprites();
        loadSteps = levelSteps.length + 10;
        loadStep = 0;
    }

    /**
     * Runs one loader step and returns true while there is more to do. Steps 0 to 9 load the map,
     * four player sprites, four enemy sprites and the effect sprite. Each later step loads the
     * sprite pair of one stepTable group, skipping -1 and slots already loaded.
     */
    private static boolean advanceLoad()
    {
        // Level tint percentages are scaled to a base of 256, so 50% becomes 128. Steps 1 to 8
        // load 50 brighter and step 9 is untinted.
        int red = (Game.levelData[level][3] * 256) / 100;
        int green = (Game.levelData[level][4] * 256) / 100;
        int blue = (Game.levelData[level][5] * 256) / 100;
        if(loadStep >= loadSteps)
            return false;
        if(loadStep >= 1 && loadStep <= 8)
            CODII.setTint(red + 50, green + 50, blue + 50);
        else
            CODII.setTint(red, green, blue);
        switch(loadStep)
        {
        case 0:
            // Step 0 also publishes the sprite ids to Game, which the later steps and the game
            // itself read.
            Game.mapSprite = Game.levelData[level][0];
            Game.playerSprites = Game.levelData[level][1];
            Game.enemySprites = Game.levelData[level][2];
            Game.effectSprite = Game.levelData[level][7];
            CODII.loadSprite(Game.mapSprite);
            break;

        case 1:
            CODII.loadSprite(Game.playerSprites);
            break;

        case 2:
            CODII.loadSprite(Game.playerSprites + 1);
            break;

        case 3:
            CODII.loadSprite(Game.playerSprites + 2);
            break;

        case 4:
            CODII.loadSprite(Game.playerSprites + 3);
            break;

        case 5:
            CODII.loadSprite(Game.enemySprites);
            break;

        case 6:
            CODII.loadSprite(Game.enemySprites + 1);
            break;

        case 7:
            CODII.loadSprite(Game.enemySprites + 2);
            break;

        case 8:
            CODII.loadSprite(Game.enemySprites + 3);
            break;

        case 9:
            CODII.setTint(256, 256, 256);
            CODII.loadSprite(Game.effectSprite);
            break;
        }
        if(loadStep < 10)
        {
            loadStep++;
            return true;
        }
        if(levelSteps == null)
        {
            return false;
        }
        // Group g's two sprite ids are at spritePairs[2g] and spritePairs[2g + 1].
        short i = Game.spritePairs[levelSteps[loadStep - 10] << 1];
        if(i != -1 && CODII.sprites[i] == null)
            CODII.loadSprite(i);
        short j = Game.spritePairs[(levelSteps[loadStep - 10] << 1) + 1];
        if(j != -1 && CODII.sprites[j] == null)
            CODII.loadSprite(j);
        // The tint is reset after each group so later loads start neutral.
        CODII.setTint(256, 256, 256);
        loadStep++;
        return true;
    }

    /**
     * Frees any level sprites and then loads the menu art slots 3, 4 and 7 to 11 that the draw
     * routines here use.
     */
    static void loadAssets()
    {
        unloadLevelSprites();
        CODII.loadSprite(3);
        CODII.loadSprite(4);
        CODII.loadSprite(7);
        CODII.loadSprite(8);
        CODII.loadSprite(9);
        CODII.loadSprite(10);
        CODII.loadSprite(11);
    }

    /**
     * Frees the same menu art slots that loadAssets loads, making room for the level's sprites.
     */
    private static void unloadAssets()
    {
        CODII.unloadSprite(3);
        CODII.unloadSprite(4);
        CODII.unloadSprite(7);
        CODII.unloadSprite(8);
        CODII.unloadSprite(9);
        CODII.unloadSprite(10);
        CODII.unloadSprite(11);
    }

}

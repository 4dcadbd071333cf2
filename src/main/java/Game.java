import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * The campaign tables and the level: the orders (mode 2) and the fight (mode 0).
 */
public final class Game
{

    // Per campaign two rows of five: mission name text, soldier, and three level ids (-1 none).
    // A campaign with one soldier has -1 in the second row.
    static final int missions[][] = {
        {101, 0, 0, 1, -1, 102, 1, 2, 3, -1},
        {103, 2, 5, 6, 7, 104, 3, 8, 9, -1},
        {105, 4, 10, 11, -1, -1, -1, -1, -1, -1},
        {106, 5, 15, -1, -1, -1, -1, -1, -1, -1}
    };
    // Portrait cell in sprite 10, name text, rank text.
    static final int soldiers[][] = {
        {0, 107, 113}, {1, 108, 114}, {2, 109, 113}, {3, 110, 115}, {4, 111, 114}, {5, 112, 115}
    };
    // Map sprite, first of four player sprites, first of four enemy sprites, red, green and blue
    // tint in percent, enemies to defeat, effect sprite.
    static final int levelData[][] = {
        {26, 29, 33, 100, 100, 100, 3, 41},
        {26, 29, 33, 110, 100, 90, 4, 41},
        {27, 29, 33, 90, 100, 110, 4, 41},
        {27, 29, 37, 100, 90, 80, 5, 41},
        {28, 29, 37, 100, 100, 100, 5, 41},
        {28, 29, 37, 120, 110, 90, 5, 41},
        {26, 29, 37, 80, 90, 100, 6, 41},
        {27, 29, 33, 70, 80, 100, 6, 41},
        {28, 29, 33, 100, 80, 70, 6, 41},
        {26, 29, 37, 60, 70, 90, 7, 41},
        {27, 29, 37, 110, 110, 120, 7, 41},
        {28, 29, 33, 120, 100, 80, 7, 41},
        {26, 29, 33, 100, 100, 100, 8, 41},
        {27, 29, 37, 100, 100, 100, 8, 41},
        {28, 29, 33, 100, 100, 100, 8, 41},
        {28, 29, 37, 130, 90, 70, 8, 41},
        {26, 29, 33, 100, 100, 100, 8, 41}
    };
    // Two sprite ids (-1 none) for each sprite group of GameMenu.stepTable; a row holds eight
    // groups.
    static final short spritePairs[] = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 42, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 43, -1, 44, -1, 45, -1,
        -1, -1, -1, -1, 46, -1, -1, -1, 47, -1, -1, -1, -1, -1, -1, -1,
        48, -1, 49, -1, -1, -1, -1, -1, -1, -1, 50, -1, 51, -1, 52, -1,
        53, -1, 54, -1, 55, -1, 56, -1, 57, -1, 58, -1, 59, -1, -1, -1,
        60, -1, 61, -1, 62, -1, -1, -1, 63, -1, 64, -1, -1, -1, 65, -1,
        -1, -1, 66, -1, 67, -1, -1, -1, -1, -1, 68, -1, 69, -1, 70, -1,
        71, -1, 72, -1, 73, -1, 74, -1, 75, -1, 76, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, 77, -1, -1, -1, 78, -1, 79, -1, 80, -1,
        81, -1, -1, -1, -1, -1, 82, -1, 83, -1, 84, -1, -1, -1, 85, -1,
        86, -1, -1, -1, 87, -1, -1, -1, -1, -1, 88, -1, 89, -1
    };
    // Menu theme, level theme, mission complete, mission failed.
    static final int music[] = {
        0, 1, 2, 3
    };
    static int softKeyColor = 0xffffff;
    static int mapSprite;
    static int playerSprites;
    static int enemySprites;
    static int effectSprite;
    static int gameMode;
    // 0 none, 1 failed, 2 complete
    static int result;
    static int elapsedTime;
    static long lastTime;
    static int aimX;
    static int aimY;
    static int enemyX;
    static int enemyY;
    static int enemyTimer;
    static int effectTimer;
    static int hits;
    static int defeated;
    static final Random random = new Random();

    static void startLevel()
    {
        result = 0;
        elapsedTime = 0;
        hits = 0;
        defeated = 0;
        effectTimer = 0;
        // The crosshair starts at the map's centre.
        aimX = GameMenu.midX;
        aimY = GameMenu.midY;
        // The enemy is placed before the orders so its timer starts fresh. The timer only runs
        // during the fight.
        nextEnemy();
        showOrders();
        CODII.sound.play(music[1], true);
    }

    private static void showOrders()
    {
        gameMode = 2;
        resetMode();
        Display.setSoftKeys(CODII.getText(10), "", -1, softKeyColor);
    }

    /**
     * Lays the orders out again in GameMenu's line buffers, which the pause screens reuse.
     */
    static void resetMode()
    {
        // Orders are every second text, so level 3 reads text 74.
        GameMenu.wrapLines(CODII.getText(68 + (GameMenu.level << 1)), GameMenu.FONT_BOLD, GameMenu.textWidth - 15);
    }

    static void update()
    {
        long now = System.currentTimeMillis();
        // Only the fight counts time; a frame after the orders or a pause adds nothing.
        if(gameMode == 0 && lastTime != 0L)
            elapsedTime += now - lastTime;
        // lastTime 0 marks that the last frame was not a fight frame, so the next fight frame only
        // sets it.
        lastTime = gameMode == 0 ? now : 0L;
        if((CODII.keysPressed & 0x400) != 0)
        {
            // Cleared so the time spent paused is not added when the fight resumes.
            lastTime = 0L;
            CODII.state = 4;
            GameMenu.enterScreen(8, 0);
            return;
        }
        if(gameMode == 2)
        {
            // 0x20a00 is 5, the left soft key or select.
            if((CODII.keysPressed & 0x20a00) != 0)
            {
                gameMode = 0;
                // 40 frames is about 2.6 s at 66 ms a frame.
                Display.setSoftKeys(CODII.getText(42), CODII.getText(28), 40, softKeyColor);
            }
            return;
        }
        // The left soft key brings the orders back. Time stops while they show.
        if((CODII.keysPressed & 0x200) != 0)
        {
            showOrders();
            return;
        }
        // Held arrows or 2 4 6 8 move the crosshair over the map.
        if((CODII.keysHeld & 0x10001) != 0 && aimX > 0)
            aimX -= 8;
        // 0x40002 is right or 6 (bit 12 + 6). Likewise 0x10001 is left or 4, 0x4004 is up or 2,
        // and 0x100008 is down or 8. Each bound is checked before the 8 px step, so the crosshair
        // can end up to 7 px past an edge.
        if((CODII.keysHeld & 0x40002) != 0 && aimX < GameMenu.width)
            aimX += 8;
        if((CODII.keysHeld & 0x4004) != 0 && aimY > 0)
            aimY -= 8;
        if((CODII.keysHeld & 0x100008) != 0 && aimY < Display.headerY)
            aimY += 8;
        if(effectTimer > 0)
            effectTimer--;
        // The hit box is a square of the enemy sheet's height around its centre. An enemy 32 px
        // tall allows 16 px each way.
        int half = CODII.sprites[enemySprites].height / 2;
        // Select or 5 with the crosshair on the enemy defeats it; a miss does nothing.
        if((CODII.keysPressed & 0x20800) != 0 && Math.abs(aimX - enemyX) <= half && Math.abs(aimY - enemyY) <= half)
        {
            effectTimer = 5;
            // Column 6 of levelData is how many enemies the level needs.
            if(++defeated == levelData[GameMenu.level][6])
            {
                end(2);
                return;
            }
            nextEnemy();
            return;
        }
        // An enemy left about 3 s hits the soldier; the third hit fails the level.
        if(++enemyTimer > 45)
        {
            // hits picks the soldier sprite, so it stays 0 to 2 while drawn.
            if(++hits == 3)
            {
                end(1);
                return;
            }
            nextEnemy();
        }
    }

    private static void nextEnemy()
    {
        int side = CODII.sprites[enemySprites].height;
        // This keeps the enemy whole on screen: width 240 and side 32 give x from 16 to 223.
        // nextInt throws unless width is above side and headerY is above twice side.
        enemyX = side / 2 + random.nextInt(GameMenu.width - side);
        enemyY = side / 2 + random.nextInt(Display.headerY - side * 2);
        enemyTimer = 0;
    }

    private static void end(int r)
    {
        result = r;
        // Cleared before screen 14, so no level counts as running.
        CODII.gameInProgress = false;
        CODII.sound.stop();
        CODII.state = 4;
        GameMenu.enterScreen(14, 0);
    }

    static void render()
    {
        Graphics g = GameMenu.graphics;
        g.setClip(0, 0, GameMenu.width, GameMenu.height);
        drawBackground();
        if(gameMode == 2)
        {
            int step = 1 + GameMenu.FONT_BOLD.getHeight();
            g.setColor(0);
            // A black panel behind the orders, one step per wrapped line.
            g.fillRect(GameMenu.textX - 2, GameMenu.textY, GameMenu.textWidth + 4, GameMenu.lineCount * step);
            g.setColor(0xeffbde);
            g.setFont(GameMenu.FONT_BOLD);
            GameMenu.drawLines(CODII.getText(68 + (GameMenu.level << 1)), GameMenu.textX, GameMenu.textY, step, 0);
            return;
        }
        // defeated & 3 cycles through the four enemy sprites.
        drawSprite(enemySprites + (defeated & 3), enemyX, enemyY, 0, 0x300, 0);
        if(effectTimer > 0)
            drawSprite(effectSprite, aimX, aimY, 0, 0x300, 0);
        // The soldier stands at the bottom, facing the crosshair; his sprite shows the hits taken.
        drawSprite(playerSprites + hits, GameMenu.midX, Display.headerY, 0, 0x10100, aimX < GameMenu.midX ? 1 : 0);
        g.setColor(0xff0000);
        g.drawLine(aimX - 8, aimY, aimX + 8, aimY);
        g.drawLine(aimX, aimY - 8, aimX, aimY + 8);
    }

    /**
     * Draws cell frame of a sheet of square cells along x, the side being the sheet's height.
     * flags as SpriteDrawer.draw; mirror 1 flips it.
     */
    static void drawSprite(int id, int x, int y, int frame, int flags, int mirror)
    {
        Sprite s = CODII.sprites[id];
        // Cell frame starts at column frame * height.
        SpriteDrawer.drawRegion(GameMenu.graphics, s.image, frame * s.height, s.height, s.height, x, y, flags, mirror == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0);
    }

    /**
     * The map when it is loaded, else a plain fill.
     */
    static void drawBackground()
    {
        // The slot is null when the map image failed to load.
        if(CODII.sprites[mapSprite] != null)
        {
            SpriteDrawer.draw(GameMenu.graphics, CODII.sprites[mapSprite], 0, 0, 0);
        } else
        {
            GameMenu.graphics.setColor(0x303828);
            GameMenu.graphics.fillRect(0, 0, GameMenu.width, GameMenu.height);
        }
    }
}

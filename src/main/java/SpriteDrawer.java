import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer
{

    /**
     * Draws the whole sprite. Flag 0x100 centres it on x, 0x200 centres it on y and 0x10000 puts
     * its bottom on y. Other bits change nothing.
     */
    static void draw(Graphics g, Sprite s, int x, int y, int flags)
    {
        drawRegion(g, s.image, 0, s.width, s.height, x, y, flags, 0);
    }

    /**
     * Draws the w by h pixels of the image that start at column sx, placed by the same flags as
     * draw, with a MIDP transform such as a mirror.
     */
    static void drawRegion(Graphics g, Image image, int sx, int w, int h, int x, int y, int flags, int transform)
    {
        if((flags & 0x100) != 0)
            x -= w / 2;
        if((flags & 0x200) != 0)
            y -= h / 2;
        // Used with 0x100 as 0x10100. An h of 40 at y 300 draws from 260 to 300.
        if((flags & 0x10000) != 0)
            y -= h;
        // Anchor 20 is TOP | LEFT. The flags are applied by moving x and y above.
        g.drawRegion(image, sx, 0, w, h, transform, x, y, 20);
    }
}

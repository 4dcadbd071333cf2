import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas: its size, the soft-key labels in the bottom corners and the key bits.
 * Bits: 0 left, 1 right, 2 up, 3 down, 9 left soft key, 10 right soft key, 11 select, 12 + n
 * digit n.
 */
public final class Display extends GameCanvas
{

    static int width;
    static int height;
    static int centerX;
    static int centerY;
    static int headerY;
    static final Font FONT_SOFT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static String softLeft = "";
    static String softRight = "";
    static int softFrames;
    static int softColor;
    private int pressed;

    Display()
    {
        // false keeps key events coming to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;
        // The bottom of the play area, 2 px above the soft-key labels.
        headerY = height - FONT_SOFT.getHeight() - 2;
        // Everything is drawn into the off-screen buffer, and each frame ends with a flush.
        GameMenu.graphics = getGraphics();
    }

    /**
     * Shows the labels for the given number of frames, or until they are replaced when frames is
     * -1.
     */
    static void setSoftKeys(String left, String right, int frames, int colour)
    {
        softLeft = left;
        softRight = right;
        softFrames = frames;
        softColor = colour;
    }

    static void clear()
    {
        GameMenu.graphics.setClip(0, 0, width, height);
        GameMenu.graphics.setColor(0);
        GameMenu.graphics.fillRect(0, 0, width, height);
    }

    void drawSoftKeys()
    {
        // 0 hides the labels. A negative count never runs down.
        if(softFrames == 0)
            return;
        if(softFrames > 0)
            softFrames--;
        GameMenu.graphics.setClip(0, 0, width, height);
        GameMenu.graphics.setFont(FONT_SOFT);
        GameMenu.graphics.setColor(softColor);
        // 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT.
        GameMenu.graphics.drawString(softLeft, 2, height - 1, 36);
        GameMenu.graphics.drawString(softRight, width - 2, height - 1, 40);
    }

    /**
     * Hands the presses since the last frame to CODII.keysPressed. A press is kept until a frame
     * reads it.
     */
    synchronized void readKeys()
    {
        // pressed is set on the event thread, so it is swapped under the lock. A press arriving
        // after this lands in the next frame.
        CODII.keysPressed = pressed;
        pressed = 0;
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        synchronized(this)
        {
            pressed |= bit;
        }
        CODII.keysHeld |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        CODII.keysHeld &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode)
    {
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 1 << 12 + keyCode - KEY_NUM0;
        // Raw soft and centre key codes are checked before getGameAction, so their game action
        // cannot claim them.
        if(keyCode == -6)
            return 0x200;
        if(keyCode == -7)
            return 0x400;
        if(keyCode == -5)
            return 0x800;
        switch(getGameAction(keyCode))
        {
        case LEFT:
            return 1;
        case RIGHT:
            return 2;
        case UP:
            return 4;
        case DOWN:
            return 8;
        case FIRE:
            return 0x800;
        }
        // Other keys give no bit and change nothing.
        return 0;
    }
}

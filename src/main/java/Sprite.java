import javax.microedition.lcdui.Image;

/**
 * One loaded image and its size in pixels.
 */
public final class Sprite
{

    Image image;
    int width;
    int height;

    Sprite(Image img)
    {
        image = img;
        // The size is read once. Cells of a sheet are as wide as it is high.
        width = img.getWidth();
        height = img.getHeight();
    }
}

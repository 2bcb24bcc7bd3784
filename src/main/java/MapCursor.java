import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pointer drawn on map and menu screens; its top-left corner is the point it selects.
 */
public final class MapCursor {
    private Image image;
    private int x;
    private int y;

    public final void load(String name) {
        try {
            // Resource names are taken from the root of the class path.
            image = Image.createImage("/" + name);
        } catch (Exception e) {
            System.err.println("cursor: " + e);
        }
    }

    public final void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public final void draw(Graphics g) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}

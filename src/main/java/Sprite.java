/**
 * Plain data holder; width and height are fixed at 17 and speed defaults to 15.
 */
public class Sprite {

    public int width;
    public int height;
    public int form;
    public int facing;
    
    public int x;       
    public int y;
    public int frame;
    public int visible;
    public int speed = 15;

    public boolean active;
    public boolean dead;
    public boolean acting;
    public boolean pushing;

    public Sprite (int x, int y) {
        width = 17;
        height = 17;
        this.x = x;
        this.y = y;
        frame = 0;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}

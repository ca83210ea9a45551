/**
 * Mutable position, size and status record for a ball: the constructor sets size 12 and frame 0,
 * speed defaults to 3, visible to true and active to false, and the setters only assign
 * coordinates.
 */
public class Ball {

    public int x;
    public int y;
    public int width;
    public int velocityX;    
    public int frame;
    public int speed = 3;
    public int height;    
    public int state;
    public int resumeState;
    public int lives;

    public boolean alive;
    public boolean invincible;

    public boolean visible = true;
    public boolean active = false;

    public int size;

    public Ball(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        frame = 0;
        size = 12;
        this.width = width;
        this.height = height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}

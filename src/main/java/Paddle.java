public class Paddle {
    public int x;       
    public int y;       
    public int height;
    public int width;
    public int leftReach;
    public int direction;
    public int frame = 0;
    public int range;
    
    public boolean moving;

    public Paddle (int x, int y, int leftReach, int height, int width, int range) {
        this.x = x;
        this.y = y;
        this.leftReach = leftReach;
        this.height = height;
        this.width = width;
        this.range = range;
    }
    
    /**
     * True when this paddle's x lies within [x - leftReach, x + w] and its y within [y - height/2,
     * y + h].
     */
    public boolean collides(int x, int y, int w, int h) {

        if (this.x >= x - leftReach && this.x <= x + w
                && this.y <= y + h && this.y >= y - height/2) {
            return true;
        } else {
            return false;
        }

    }
    
    /**
     * A 29-frame cycle: 15 steps of +3 then 14 steps of -3, so x ends 3 px right per full cycle.
     */
    public void moveRight() {
        if (frame < 15) {
            x += 3;
            frame++;
            direction = 1;
        } else if (frame >= 15 && frame < 29) {
            x -= 3;
            frame++;
            direction = 0;
        }  
        if (frame == 29) {
            frame = 0;
        }
    }

    /**
     * Mirror of moveRight with step 2: 15 steps left, 14 back, net 2 px left per cycle.
     */
    public void moveLeft() {       
        if (frame < 15) {
            x -= 2;            
            frame++;
            direction = 0;            
        } else if  (frame >= 15 && frame < 29) {
            x += 2;              
            frame++;
            direction = 1;            
        }
        if (frame == 29) {
            frame = 0;            
        }      
    }
}

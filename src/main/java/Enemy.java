public class Enemy {
    public int x;       
    public int y;       
    public int height;
    public int mode;
    public int leftReach;
    public int direction;
    public int frame = 0;
    public int kind;
    
    public boolean moving;
    public boolean hit;

    /**
     * Argument order is x, y, leftReach, height, mode, kind. frame starts at 0, so patrol begins
     * with its rightward half.
     */
    public Enemy (int x, int y, int leftReach, int height, int mode, int kind) {
        this.x = x;
        this.y = y;
        this.leftReach = leftReach;
        this.height = height;
        this.mode = mode;
        this.kind = kind;
    }
    
    /**
     * True when this enemy's x lies within [x - leftReach, x + w] and its y within [y - height/2,
     * y + h].
     */
    public boolean intersects(int x, int y, int w, int h) {

        // height/2 rounds down: with a height of 13, this enemy's y may be up to 6 less than the
        // box's y.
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
    public void patrol() {
        if (frame < 15) {
            x += 3;
            frame++;
            direction = 1;
        } else if (frame >= 15 && frame < 29) {
            x -= 3;
            frame++;
            direction = 0;
        }  
        // Wrapping at 29 keeps frame in 0..28, so the next call starts the first half again.
        // direction is 1 on rightward steps and 0 on leftward ones.
        if (frame == 29) {
            frame = 0;
        }
    }

    /**
     * Mirror of patrol with step 2: 15 steps left, 14 back, net 2 px left per cycle.
     */
    public void patrolReverse() {       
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

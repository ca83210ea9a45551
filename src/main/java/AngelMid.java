/*
 * MIDlet entry point: each start builds a new AngelDefenseCanvas tied to this MIDlet and makes it
 * the current screen; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AngelMid extends MIDlet {
    AngelDefenseCanvas gameCanvas;    
    Display display;
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException{}
    protected void pauseApp() {}
    
    protected void startApp() throws MIDletStateChangeException {
        gameCanvas = new AngelDefenseCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }    
}

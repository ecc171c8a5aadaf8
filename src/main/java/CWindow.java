import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

/**
 * A window without borders that can put itself in the middle
 * of the screen.
 *
 */

public class CWindow extends Window {

    CWindow(Frame owner) {
        super(owner);
    }

    void center() {
        Dimension screen = getToolkit().getScreenSize();
        setLocation((screen.width-getWidth())/2,(screen.height-getHeight())/2);
    }

} // end class

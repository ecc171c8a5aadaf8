import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Panel;

/**
 * Splash Window.
 *
 * Implements Runnable to display the image
 * and quietly disappear in about 5 seconds.
 *
 */

public class Splash implements Runnable
{
    private Image image;
    private CWindow window;
    private ImageComponent screen;
    private int splashTime = 5000;

    /**
     * Show image, hide after about 5 seconds.
     */

    public void run()
    {
        try {
            for (int I=0;I<100;I++) {
                window.requestFocus();
                screen.repaint();
                Thread.sleep(splashTime/100);
            }
        } catch (InterruptedException staticscrunch) {}
        window.setVisible(false);
    }

    /**
     * Shows the splash window; kicks off run()
     */

    Splash() {

        CFrame myFrame = new CFrame();
        Container container = new Panel();
        window = new CWindow(myFrame);
        container.setLayout(new BorderLayout());
        image = window.getToolkit().getImage("start.gif");
        container.add(screen = new ImageComponent(image));
        screen.setVisible(true);
        screen.repaint();
        window.add(container);
        window.pack();
        window.center();
        window.show();
        new Thread(this).start();
    }

} // end class

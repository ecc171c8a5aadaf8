import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * Paints an image at the image's size.
 *
 */

public class ImageComponent extends Component {
    Image image;

    ImageComponent(Image newImage) {
        image = newImage;
        // wait for the image, so that its size is known
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image,0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException notloaded) {}
    }

    public Dimension getPreferredSize() {
        return new Dimension(image.getWidth(this),image.getHeight(this));
    }

    public void paint(Graphics g) {
        g.drawImage(image,0,0,this);
    }

} // end class

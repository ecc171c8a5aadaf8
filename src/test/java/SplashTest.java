/*
 * Checks that a Splash shows a window and that no window is visible six seconds later.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.Test;

public class SplashTest {

    boolean shown() {
        for (Window window : Window.getWindows())
            if (window.isVisible())
                return true;
        return false;
    }

    @Test
    public void showsThenHides() throws Exception {
        // Copies start.gif from the run directory into the working directory before the splash is
        // made.
        Files.copy(Paths.get("../../run/start.gif"),Paths.get("start.gif"),StandardCopyOption.REPLACE_EXISTING);
        new Splash();
        assertTrue(shown());
        Thread.sleep(6000);
        assertFalse(shown());
    }
}

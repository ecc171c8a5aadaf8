import java.awt.Frame;

/**
 * The frame that owns the splash window; never shown itself.
 *
 */

public class CFrame extends Frame {
}

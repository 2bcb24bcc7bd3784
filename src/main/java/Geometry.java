/**
 * Distance helper for the navigation graph and the field's wanderer.
 */
public final class Geometry {
    /**
     * The length of (dx, dy) in whole pixels, rounded down: (3, 4) gives 5.
     */
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }
}

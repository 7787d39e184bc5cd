/**
 * Small integer geometry used by movement.
 */
public final class MathUtil {

    /**
     * The length of the hypotenuse for two non-negative legs, rounded down.
     */
    public static int distance(int dx, int dy) {
        // Squares in double so large legs cannot overflow int; (3, 4) gives 5.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

}

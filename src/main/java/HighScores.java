/**
 * Ten-slot name and score arrays shared through static interface fields.
 */
public interface HighScores {
    public static String names[] = new String[10];
    public static int scores[] = new int[10];
}

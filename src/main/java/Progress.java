/**
 * Level progress: a row per level; column 0 Checkers' campaign, column 2 Solitaire's quest.
 * 10 marks a level done.
 */
public class Progress {
    public static int[][] levels = new int[15][3];
}

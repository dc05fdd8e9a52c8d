/*
 * Keeps the unrounded score for getScore while the text shows it rounded to two decimals in the
 * current locale.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * The last cell of a rubric criterion's row: the criterion's score out of the rubric's maximum.
 */
public class ScoreView extends TextView {
    private double score;

    public ScoreView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(8, 8, 8, 8);
    }

    public void setScore(double score, int maxScore) {
        this.score = score;
        // A score of 7.5 with maxScore 10 shows as "7.50 / 10", or "7,50 / 10" under a locale that
        // uses a decimal comma.
        setText(String.format(Locale.getDefault(), "%.2f / %d", score, maxScore));
    }

    public double getScore() {
        return score;
    }
}

/*
 * Holds the parameters that shape text layout: a paint, a text direction, a break strategy and a
 * hyphenation frequency, plus on API 29 and above a matching platform PrecomputedText.Params.
 * Builder starts from API-dependent defaults and build2 creates a TextParams; a TextParams can
 * also be built from platform params. isSameTextMetrics compares the paint-based measurements and,
 * on API 23 and above, break strategy and hyphenation; equals adds the text direction on top of
 * it. hashCode and toString use locale methods that differ by API level.
 */
package unnamed;

import androidx.core.util.ObjectsCompat;

import android.graphics.Typeface;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

public abstract class PrecomputedTextWrapper implements Spannable {

    /**
     * Immutable set of layout parameters; every field is final and set in a constructor.
     */
    public static final class TextParams {
        public final int breakStrategy;
        public final int hyphenationFrequency;
        /**
         * Stays null below API 29, so callers must check it before use.
         */
        public final PrecomputedText.Params platformParams;
        public final TextDirectionHeuristic textDir;
        public final TextPaint textPaint;

        public TextParams(final TextPaint textPaint, final TextDirectionHeuristic textDir,
                          final int breakStrategy, final int hyphenationFrequency) {
            // On API 29 and above a platform Params is built from the same four values so both
            // views agree.
            if (Build.VERSION.SDK_INT >= 29) {
                this.platformParams = new PrecomputedText.Params.Builder(textPaint)
                        .setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDir)
                        .build();
            } else {
                this.platformParams = null;
            }
            this.textPaint = textPaint;
            this.textDir = textDir;
            this.breakStrategy = breakStrategy;
            this.hyphenationFrequency = hyphenationFrequency;
        }

        /**
         * Equal when all paint-based metrics match; text direction is left to equals. Float values
         * are compared exactly, so 14.0 and 14.000001 text sizes differ.
         */
        public boolean isSameTextMetrics(final TextParams other) {
            // Break strategy and hyphenation frequency count only on API 23 and above; below that
            // they never cause a mismatch.
            if (Build.VERSION.SDK_INT >= 23) {
                if (this.breakStrategy != other.getBreakStrategy()) {
                    return false;
                }
                if (this.hyphenationFrequency != other.getHyphenationFrequency()) {
                    return false;
                }
            }
            if (this.textPaint.getTextSize() != other.getTextPaint().getTextSize()) {
                return false;
            }
            if (this.textPaint.getTextScaleX() != other.getTextPaint().getTextScaleX()) {
                return false;
            }
            if (this.textPaint.getTextSkewX() != other.getTextPaint().getTextSkewX()) {
                return false;
            }
            if (this.textPaint.getLetterSpacing() != other.getTextPaint().getLetterSpacing()) {
                return false;
            }
            if (!TextUtils.equals(this.textPaint.getFontFeatureSettings(), other.getTextPaint().getFontFeatureSettings())) {
                return false;
            }
            if (this.textPaint.getFlags() != other.getTextPaint().getFlags()) {
                return false;
            }
            // API 24 and above compares the full locale list; older levels compare the single text
            // locale.
            if (Build.VERSION.SDK_INT >= 24) {
                if (!this.textPaint.getTextLocales().equals(other.getTextPaint().getTextLocales())) {
                    return false;
                }
            } else if (!this.textPaint.getTextLocale().equals(other.getTextPaint().getTextLocale())) {
                return false;
            }
            // A null typeface matches only another null typeface.
            Typeface typeface = this.textPaint.getTypeface();
            if (typeface == null) {
                if (other.getTextPaint().getTypeface() != null) {
                    return false;
                }
            } else if (!typeface.equals(other.getTextPaint().getTypeface())) {
                return false;
            }
            return true;
        }

        public int getBreakStrategy() {
            return this.breakStrategy;
        }

        public int getHyphenationFrequency() {
            return this.hyphenationFrequency;
        }

        public TextDirectionHeuristic getTextDirection() {
            return this.textDir;
        }

        public TextPaint getTextPaint() {
            return this.textPaint;
        }


        /**
         * Same metrics and the identical TextDirectionHeuristic instance are both required.
         */
        @Override
        public boolean equals(final Object otro) {
            if (otro == this) {
                return true;
            }
            if (!(otro instanceof TextParams)) {
                return false;
            }
            TextParams other = (TextParams) otro;
            if (!isSameTextMetrics(other)) {
                return false;
            }
            return this.textDir == other.getTextDirection();
        }


        @Override
        public int hashCode() {
            // API 24 and above hashes the locale list, older levels the single locale, mirroring
            // isSameTextMetrics.
            if (Build.VERSION.SDK_INT >= 24) {
                return ObjectsCompat.hash(
                        this.textPaint.getTextSize(),
                        this.textPaint.getTextScaleX(),
                        this.textPaint.getTextSkewX(),
                        this.textPaint.getLetterSpacing(),
                        this.textPaint.getFlags(),
                        this.textPaint.getTextLocales(),
                        this.textPaint.getTypeface(),
                        this.textPaint.isElegantTextHeight(),
                        this.textDir,
                        this.breakStrategy,
                        this.hyphenationFrequency
                );
            }
            return ObjectsCompat.hash(
                    this.textPaint.getTextSize(),
                    this.textPaint.getTextScaleX(),
                    this.textPaint.getTextSkewX(),
                    this.textPaint.getLetterSpacing(),
                    this.textPaint.getFlags(),
                    this.textPaint.getTextLocale(),
                    this.textPaint.getTypeface(),
                    this.textPaint.isElegantTextHeight(),
                    this.textDir,
                    this.breakStrategy,
                    this.hyphenationFrequency
            );
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            sb.append("textSize=").append(this.textPaint.getTextSize());
            sb.append(", textScaleX=").append(this.textPaint.getTextScaleX());
            sb.append(", textSkewX=").append(this.textPaint.getTextSkewX());
            sb.append(", letterSpacing=").append(this.textPaint.getLetterSpacing());
            sb.append(", elegantTextHeight=").append(this.textPaint.isElegantTextHeight());
            if (Build.VERSION.SDK_INT >= 24) {
                sb.append(", textLocale=").append(this.textPaint.getTextLocales());
            } else {
                sb.append(", textLocale=").append(this.textPaint.getTextLocale());
            }
            sb.append(", typeface=").append(this.textPaint.getTypeface());
            // Font variation settings are printed only on API 26 and above.
            if (Build.VERSION.SDK_INT >= 26) {
                sb.append(", variationSettings=").append(this.textPaint.getFontVariationSettings());
            }
            sb.append(", textDir=").append(this.textDir);
            sb.append(", breakStrategy=").append(this.breakStrategy);
            sb.append(", hyphenationFrequency=").append(this.hyphenationFrequency);
            sb.append("}");
            return sb.toString();
        }

        /**
         * Copies the values out of platform params, keeping the params object itself only on API
         * 29 and above.
         */
        public TextParams(final PrecomputedText.Params params) {
            this.textPaint = params.getTextPaint();
            this.textDir = params.getTextDirection();
            this.breakStrategy = params.getBreakStrategy();
            this.hyphenationFrequency = params.getHyphenationFrequency();
            this.platformParams = Build.VERSION.SDK_INT >= 29 ? params : null;
        }

        /**
         * Mutable builder; each setter returns the builder for chaining and build2 snapshots the
         * current values into a new TextParams.
         */
        public static class Builder {
            public final TextPaint textPaint;
            public int breakStrategy;
            public int hyphenationFrequency;
            public TextDirectionHeuristic textDir;

            public Builder(final TextPaint textPaint) {
                this.textPaint = textPaint;
                // API 23 and above starts break strategy and hyphenation frequency at 1; older
                // levels start both at 0.
                if (Build.VERSION.SDK_INT >= 23) {
                    this.breakStrategy = 1;
                    this.hyphenationFrequency = 1;
                } else {
                    this.hyphenationFrequency = 0;
                    this.breakStrategy = 0;
                }
                // Direction defaults to FIRSTSTRONG_LTR until setTextDirection2 changes it.
                this.textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            }

            public TextParams build2() {
                return new TextParams(this.textPaint, this.textDir,
                        this.breakStrategy, this.hyphenationFrequency
                );
            }

            public Builder setBreakStrategy2(int strategy) {
                this.breakStrategy = strategy;
                return this;
            }

            public Builder setHyphenationFrequency2(int value) {
                this.hyphenationFrequency = value;
                return this;
            }

            public Builder setTextDirection2(TextDirectionHeuristic value) {
                this.textDir = value;
                return this;
            }
        }
    }
}

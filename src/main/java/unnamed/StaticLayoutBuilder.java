/*
 * Collects text layout options through chained setters, then build() turns them into a
 * StaticLayout. On API 23 and above it uses the platform StaticLayout.Builder. Below that it calls
 * a hidden constructor, which ensureConstructorLoaded looks up once. That method stores the
 * constructor and text direction in static fields shared by every instance.
 */
package unnamed;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

public final class StaticLayoutBuilder {
    /**
     * build applies this only on API 23 and above, and only when maxLines exceeds 1.
     */
    public static final int defaultHyphenationFrequency = Build.VERSION.SDK_INT >= 23 ? 1 : 0;
    public Layout.Alignment alignment;
    public TextUtils.TruncateAt ellipsize;
    public int end;
    public int hyphenationFrequency;
    public boolean includePad;
    public float lineSpacingAdd;
    public float lineSpacingMultiplier;
    public int maxLines;
    public final TextPaint paint;
    public boolean rtl;
    public int start;
    public CharSequence text;
    public final int width;
    /**
     * This static cache is filled by the first successful ensureConstructorLoaded call, and all
     * later instances reuse it.
     */
    public static Constructor<StaticLayout> layoutConstructor;
    public static boolean initialized;
    /**
     * The value is chosen only once. build reaches the loader only below API 23, where the SDK
     * check forces LTR whatever rtl is.
     */
    public static Object textDirection;

    public static StaticLayoutBuilder obtain(CharSequence text, TextPaint paint, int width) {
        return new StaticLayoutBuilder(text, paint, width);
    }

    public StaticLayoutBuilder(CharSequence text, TextPaint paint, int width) {
        this.text = text;
        this.paint = paint;
        this.width = width;
        this.start = 0;
        // Defaults to the full text. build shrinks it if single-line ellipsizing shortens the
        // text.
        this.end = text.length();
        this.alignment = Layout.Alignment.ALIGN_NORMAL;
        this.maxLines = Integer.MAX_VALUE;
        this.lineSpacingAdd = 0.0f;
        this.lineSpacingMultiplier = 1.0f;
        this.hyphenationFrequency = defaultHyphenationFrequency;
        this.includePad = true;
        this.ellipsize = null;
    }

    public StaticLayoutBuilder setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    public StaticLayoutBuilder setHyphenationFrequency(int i) {
        this.hyphenationFrequency = i;
        return this;
    }

    /**
     * The configurer is ignored; the builder is returned unchanged.
     */
    public StaticLayoutBuilder setLayoutConfigurer(ye4 configurer) {
        return this;
    }

    public StaticLayoutBuilder setMaxLines(int i) {
        this.maxLines = i;
        return this;
    }

    public StaticLayoutBuilder setEllipsize(TextUtils.TruncateAt truncateAt) {
        this.ellipsize = truncateAt;
        return this;
    }

    public StaticLayoutBuilder setRtl(boolean z) {
        this.rtl = z;
        return this;
    }

    public StaticLayoutBuilder setIncludePad(boolean z) {
        this.includePad = z;
        return this;
    }

    public StaticLayoutBuilder setLineSpacing(float f, float f2) {
        this.lineSpacingAdd = f;
        this.lineSpacingMultiplier = f2;
        return this;
    }

    public StaticLayout build() throws LayoutInitException {
        if (this.text == null) {
            this.text = "";
        }
        // A negative width is clamped to 0 before it is used for both ellipsizing and layout.
        int iMax = Math.max(0, this.width);
        CharSequence charSequenceEllipsize = this.text;
        // Single-line text is ellipsized to the width up front, so the layout receives
        // already-shortened text.
        if (this.maxLines == 1) {
            CharSequence charSequence = this.text;
            charSequenceEllipsize = TextUtils.ellipsize(charSequence, this.paint, iMax, this.ellipsize);
        }
        CharSequence charSequence2 = charSequenceEllipsize;
        // For example, a 20-character text ellipsized to 12 characters lowers end from 20 to 12,
        // so end never runs past the shortened text.
        this.end = Math.min(charSequence2.length(), this.end);
        if (Build.VERSION.SDK_INT >= 23) {
            // This overwrites the stored alignment, so later build calls on the same builder keep
            // ALIGN_OPPOSITE even if rtl is cleared.
            if (this.rtl && this.maxLines == 1) {
                this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
            }
            StaticLayout.Builder builderObtain = StaticLayout.Builder.obtain(charSequence2, this.start, this.end, this.paint, iMax);
            builderObtain.setAlignment(this.alignment);
            builderObtain.setIncludePad(this.includePad);
            builderObtain.setTextDirection(this.rtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
            TextUtils.TruncateAt truncateAt = this.ellipsize;
            if (truncateAt != null) {
                builderObtain.setEllipsize(truncateAt);
            }
            builderObtain.setMaxLines(this.maxLines);
            // Spacing is set only when it differs from the defaults of 0 added and 1 as
            // multiplier.
            if (this.lineSpacingAdd != 0.0f || this.lineSpacingMultiplier != 1.0f) {
                builderObtain.setLineSpacing(this.lineSpacingAdd, this.lineSpacingMultiplier);
            }
            if (this.maxLines > 1) {
                builderObtain.setHyphenationFrequency(this.hyphenationFrequency);
            }
            return builderObtain.build();
        }
        // Older platforms only offer the hidden constructor, reached through reflection.
        StaticLayoutBuilder staticLayoutBuilder = this;
        staticLayoutBuilder.ensureConstructorLoaded();
        try {
            Constructor<StaticLayout> constructor = (Constructor<StaticLayout>) rf3.g(layoutConstructor);
            // The arguments follow the reflected signature. Line spacing is fixed at 1.0 and 0.0
            // whatever the setters stored, no ellipsize mode is passed, and iMax also serves as
            // the ellipsized width.
            Object objNewInstance = constructor.newInstance(charSequence2, Integer.valueOf(this.start), Integer.valueOf(this.end), this.paint, Integer.valueOf(iMax), this.alignment, rf3.g(textDirection), Float.valueOf(1.0f), Float.valueOf(0.0f), Boolean.valueOf(this.includePad), null, Integer.valueOf(iMax), Integer.valueOf(this.maxLines));
            return (StaticLayout) objNewInstance;
        } catch (Exception e) {
            throw new LayoutInitException(e);
        }
    }

    public final void ensureConstructorLoaded() throws LayoutInitException {
        // initialized becomes true only after the lookup succeeds, so a failed attempt is repeated
        // on the next call.
        if (!initialized) {
            try {
                Object obj;
                if (this.rtl && Build.VERSION.SDK_INT >= 23) {
                    obj = TextDirectionHeuristics.RTL;
                } else {
                    obj = TextDirectionHeuristics.LTR;
                }
                textDirection = obj;
                // Integer.TYPE is the primitive int class, which getDeclaredConstructor needs to
                // match int parameters.
                Class cls = Integer.TYPE;
                layoutConstructor = StaticLayout.class.getDeclaredConstructor(CharSequence.class, cls, cls, TextPaint.class, cls, Layout.Alignment.class, TextDirectionHeuristic.class, Float.TYPE, Float.TYPE, Boolean.TYPE, TextUtils.TruncateAt.class, cls, cls);
                Constructor<StaticLayout> constructor = layoutConstructor;
                // The constructor is not public, so access must be enabled before newInstance can
                // call it.
                constructor.setAccessible(true);
                initialized = true;
            } catch (Exception e) {
                throw new LayoutInitException(e);
            }
        }
    }

    public static class LayoutInitException extends Exception {
        /**
         * The message adds the cause's own message to a fixed prefix, and the cause is kept for
         * its stack trace.
         */
        public LayoutInitException(Throwable t) {
            super("Error thrown initializing StaticLayout " + t.getMessage(), t);
        }
    }
}

/*
 * Describes one text cell to be drawn on a PageCanvas: its text, fonts, colours, paddings, an
 * optional background image and icon, a link, and a packed int of flags. Setters only store
 * values. draw paints in a fixed order: highlight fill, background, border lines, text with
 * underline and strike-out, then icon. Border edges, horizontal alignment, underline and
 * strike-out are bits of flags, while the baseline rule comes from verticalMode. getHeight and
 * getLineCount derive layout sizes from font metrics, paddings and maxWidth.
 */
package unnamed;

import android.util.Log;

public class TextLayer {
    public BackgroundImage background;
    public TextFont fallbackFont;
    public SpanIcon icon;
    public boolean locked = false;
    public String linkUrl;
    /**
     * getLineCount wraps within this width less the left and right padding; with the defaults that
     * is 70 - (2 + 2) = 66.
     */
    public float maxWidth = 70.0f;
    public float offsetY = 2.0f;
    public float paddingBottom = 2.0f;
    public float paddingLeft = 2.0f;
    public float paddingRight = 2.0f;
    public float strokeWidth = 0.2f;
    /**
     * -1 means no highlight: draw calls drawHighlight only for other values.
     */
    public int fillColor = -1;
    public int strokeColor = 0;
    /**
     * drawText passes this to canvas.setFillColor before drawing the text.
     */
    public int textMode = 0;
    /**
     * Packed bits: 0x10000, 0x20000, 0x40000 and 0x80000 pick the four border edges drawStroke
     * draws, 0x300000 holds the alignment, 0x400000 is underline and 0x800000 is strike-out. The
     * default 983041 (0xF0001) sets all four edge bits and bit 0.
     */
    public int flags = 983041;
    /**
     * Picks the baseline rule in drawText; only 1048576, 4194304 and 5242880 are accepted, and any
     * other value makes drawText throw.
     */
    public int verticalMode = 4194304;
    public float lineLength = 0.0f;
    /**
     * In degrees: drawText hands it to the canvas, and drawStroke converts it to radians for the
     * rotated edge.
     */
    public int rotation = 0;
    public TextFont font;
    public String text;

    public TextLayer(TextFont font) {
        this.font = font;
    }

    public TextLayer(TextFont font, String str) {
        this.font = font;
        this.text = str;
    }

    public void setFillColor(int i) {
        this.fillColor = i;
    }

    public void setFlag(int i, boolean z) {
        if (z) {
            this.flags = i | this.flags;
        } else {
            // Clearing also masks to the low 24 bits, so any bit above bit 23 is dropped along
            // with i.
            this.flags = (~i) & 16777215 & this.flags;
        }
    }

    public void setPaddingBottom(float f) {
        this.paddingBottom = f;
    }

    public void setTextMode(int i) {
        this.textMode = i;
    }

    public void setPlaceholder(SpanPlaceholder placeholder) {
    }

    public void setFallbackFont(TextFont fallbackFont) {
        this.fallbackFont = fallbackFont;
    }

    public void setLocked(boolean z) {
        this.locked = z;
    }

    public void setBackground(BackgroundImage background) {
        this.background = background;
    }

    public void setPaddingLeft(float f) {
        this.paddingLeft = f;
    }

    public void setLineLength(float f) {
        this.lineLength = f;
    }

    public void setStrokeWidth(float f) {
        this.strokeWidth = f;
    }

    public void clearMode() {
        // Mask 0xF0FFFF clears the four edge bits 0x0F0000, and any bit above 24, so drawStroke
        // then draws no border.
        this.flags &= 15794175;
    }

    public void setStrokeColor(int i) {
        this.strokeColor = i;
    }

    public void setIcon(SpanIcon icon) {
        this.icon = icon;
    }

    public void setFlags(int i) {
        this.flags = i;
    }

    public void setPaddingRight(float f) {
        this.paddingRight = f;
    }

    public void setText(String str) {
        this.text = str;
    }

    public void setText(String str, int i) {
        this.text = str;
        this.rotation = i;
    }

    public void setVerticalAlignment(int i) {
        // Keeps every flag except the 0x300000 bits and replaces those with the matching bits of
        // i; getAlignment reads them for horizontal placement in drawText, while verticalMode is
        // untouched. Bits above 24 are dropped.
        this.flags = ((i & 3145728) | (this.flags & 13631487));
    }

    public void setOffsetY(float f) {
        this.offsetY = f;
    }

    public void setUnderlineFlag(boolean z) {
        if (z) {
            this.flags |= 4194304;
        } else {
            // 12582911 is 0xBFFFFF, which clears the underline bit and any bit above 24.
            this.flags &= 12582911;
        }
    }

    public void setVerticalMode(int i) {
        this.verticalMode = i;
    }

    public void setMaxWidth(float f) {
        this.maxWidth = f;
    }

    public final void drawStrikeOut(PageCanvas canvas, TextFont textFont, String str, float f, float f2) {
        canvas.beginMarkedContent("Span", "strike out", "strike out");
        canvas.setLineWidth(textFont.underlineThickness);
        // The strike line sits a third of the cap height from the baseline and spans the string's
        // width in this font.
        canvas.moveTo(f, f2 - (textFont.getCapHeight() / 3.0f));
        canvas.lineTo(f + textFont.getStringWidth(str), f2 - (textFont.getCapHeight() / 3.0f));
        canvas.stroke();
        canvas.endMarkedContent();
    }

    public final void drawUnderline(PageCanvas canvas, TextFont textFont, String str, float f, float f2) {
        canvas.beginMarkedContent("Span", "underline", "underline");
        // The underline y is the baseline plus the font's underline position.
        float fD = f2 + textFont.getUnderlinePosition();
        canvas.setLineWidth(textFont.underlineThickness);
        canvas.moveTo(f, fD);
        canvas.lineTo(f + textFont.getStringWidth(str), fD);
        canvas.stroke();
        canvas.endMarkedContent();
    }

    public final void drawHighlight(PageCanvas canvas, float f, float f2, float f3, float f4) {
        canvas.setFillColor(this.fillColor);
        float f5 = this.strokeWidth;
        // The filled area is shifted by half the stroke width and made one stroke width taller;
        // with the default 0.2, a cell at y 100 and 20 high fills from 100.1 over 20.2.
        canvas.fillRect(f, f2 + (f5 / 2.0f), f3, f4 + f5);
    }

    public final void drawStroke(PageCanvas canvas, float f, float f2, float f3, float f4) {
        canvas.setStrokeColor(this.strokeColor);
        canvas.setLineWidth(this.strokeWidth);
        // With all four edge bits set the border is a single rectangle, but on rotated text
        // nothing at all is drawn; otherwise each set edge is drawn on its own below.
        if (hasFlag(65536) && hasFlag(131072) && hasFlag(262144) && hasFlag(524288)) {
            if (this.rotation != 0) {
                return;
            }
            canvas.beginMarkedContent("Span", " ", " ");
            canvas.strokeRect(f, f2, f3, f4);
            canvas.endMarkedContent();
            return;
        }
        float f5 = this.strokeWidth;
        // Start points, and both ends of vertical edges, are pushed out by a quarter stroke width
        // (0.05 for the default 0.2), overlapping the joints where edges meet.
        float f6 = f5 / 4.0f;
        if (hasFlag(65536)) {
            canvas.beginMarkedContent("Span", " ", " ");
            canvas.moveTo(f - f6, f2);
            canvas.lineTo(f + f3, f2);
            canvas.stroke();
            canvas.endMarkedContent();
        }
        if (hasFlag(131072)) {
            canvas.beginMarkedContent("Span", " ", " ");
            canvas.moveTo(f - f6, f2 + f4);
            canvas.lineTo(f + f3, f2 + f4);
            canvas.stroke();
            canvas.endMarkedContent();
        }
        if (hasFlag(262144)) {
            canvas.beginMarkedContent("Span", " ", " ");
            canvas.moveTo(f, f2 - f6);
            canvas.lineTo(f, f2 + f4 + f6);
            canvas.stroke();
            canvas.endMarkedContent();
        }
        if (hasFlag(524288)) {
            // On rotated text this edge becomes a line from (f, f2 + f4) to the end of the run
            // rotated by rotation, shifted by one font size across it; the run length is
            // lineLength when positive, otherwise the text width. At rotation 0 it would end at (f
            // + length, f2 + size).
            if (this.rotation != 0) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("mLineLength=");
                sb2.append(this.lineLength);
                sb2.append(" TEXT=");
                sb2.append(this.text);
                Log.d("", sb2.toString());
                float mLineLength = this.lineLength;
                if (mLineLength > 0.0f) {
                    f3 = mLineLength;
                } else {
                    f3 = this.font.getStringWidth(getText());
                }
                double dRadians = (((double) this.rotation) * 3.141592653589793d) / 180.0d;
                double dSin = this.font.size * Math.sin(dRadians);
                double dCos = this.font.size * Math.cos(dRadians);
                double dCos2 = f + (Math.cos((((double) this.rotation) * 3.141592653589793d) / 180.0d) * ((double) f3));
                double dSin2 = f2 - (((double) f3) * Math.sin((((double) this.rotation) * 3.141592653589793d) / 180.0d));
                canvas.beginMarkedContent("Span", " ", " ");
                canvas.moveTo(f, f2 + f4);
                canvas.lineToExact(dCos2 + dSin, dSin2 + dCos);
                canvas.stroke();
                canvas.endMarkedContent();
                return;
            }
            canvas.beginMarkedContent("Span", " ", " ");
            float f7 = f + f3;
            canvas.moveTo(f7, f2 - f6);
            canvas.lineTo(f7, f2 + f4 + f6);
            canvas.stroke();
            canvas.endMarkedContent();
        }
    }

    public final void drawText(PageCanvas canvas, float f, float f2, float f3, float f4) throws Exception {
        float f5;
        float f6;
        int i = this.verticalMode;
        // Baseline y: 1048576 puts it at the cell's middle plus half the ascent (top 100, height
        // 20, ascent 8 gives 114); 4194304 at top plus ascent plus offsetY; 5242880 at bottom
        // minus paddingBottom.
        if (i != 1048576) {
            if (i != 4194304) {
                if (i == 5242880) {
                    f5 = (f2 + f4) - this.paddingBottom;
                } else {
                    throw new Exception("Invalid vertical text alignment option.");
                }
            } else {
                f5 = f2 + this.font.ascent + this.offsetY;
            }
        } else {
            f5 = (f4 / 2.0f) + f2 + (this.font.ascent / 2.0f);
        }
        canvas.setTextRotation(this.rotation);
        canvas.setStrokeColor(this.strokeColor);
        canvas.setFillColor(this.textMode);
        // Right alignment: unrotated text ends paddingRight before the right edge; rotated text
        // starts at that point, since its width is not subtracted.
        if (getAlignment() == 2097152) {
            if (this.rotation == 0) {
                f6 = (f + f3) - (this.paddingRight + this.font.getStringWidth(this.text));
            } else {
                f6 = (f + f3) - this.paddingRight;
            }
            canvas.beginMarkedContent("Span", this.text, this.text);
            canvas.drawText(this.font, this.fallbackFont, this.text, f6, f5);
            canvas.endMarkedContent();
            if (hasUnderline()) {
                drawUnderline(canvas, this.font, this.text, f6, f5);
            }
            if (hasStrikeOut()) {
                drawStrikeOut(canvas, this.font, this.text, f6, f5);
            }
        } else if (getAlignment() == 1048576) {
            if (this.rotation == 0) {
                // Centres within the padded width: x 10, width 100, paddings 2 and text width 40
                // give 10 + 2 + (96 - 40) / 2 = 40. Rotated text starts at the centre instead.
                f6 = (f + this.paddingLeft) + (((f3 - (this.paddingLeft + this.paddingRight)) - this.font.getStringWidth(this.text)) / 2.0f);
            } else {
                f6 = (f + this.paddingLeft) + ((f3 - (this.paddingLeft + this.paddingRight)) / 2.0f);
            }
            canvas.beginMarkedContent("Span", this.text, this.text);
            canvas.drawText(this.font, this.fallbackFont, this.text, f6, f5);
            canvas.endMarkedContent();
            if (hasUnderline()) {
                drawUnderline(canvas, this.font, this.text, f6, f5);
            }
            if (hasStrikeOut()) {
                drawStrikeOut(canvas, this.font, this.text, f6, f5);
            }
        } else if (getAlignment() == 0) {
            f6 = this.paddingLeft + f;
            canvas.beginMarkedContent("Span", this.text, this.text);
            canvas.drawText(this.font, this.fallbackFont, this.text, f6, f5);
            canvas.endMarkedContent();
            if (hasUnderline()) {
                drawUnderline(canvas, this.font, this.text, f6, f5);
            }
            if (hasStrikeOut()) {
                drawStrikeOut(canvas, this.font, this.text, f6, f5);
            }
        } else {
            // An alignment with both 0x300000 bits set lands here.
            throw new Exception("Invalid Text Alignment!");
        }
        if (this.linkUrl != null) {
            // The link rectangle spans the drawn text width, and vertically runs from descent to
            // ascent around the baseline, turned into page coordinates as pageHeight minus the
            // baseline.
            canvas.addAnnotation(new LinkAnnotation(this.linkUrl, null, f6, (canvas.pageHeight - f5) + this.font.descent, f6 + this.font.getStringWidth(this.text), (canvas.pageHeight - f5) + this.font.ascent, null, null, null));
        }
    }

    public int getFillColor() {
        return this.fillColor;
    }

    public boolean hasFlag(int i) {
        return (i & this.flags) != 0;
    }

    public int getTextMode() {
        return this.textMode;
    }

    public int getFlagsLow() {
        return this.flags & 65535;
    }

    public SpanPlaceholder getPlaceholder() {
        return null;
    }

    public TextFont getFallbackFont() {
        return this.fallbackFont;
    }

    public TextFont getFont() {
        return this.font;
    }

    public float getHeight() {
        float e;
        float f;
        // Locked layers and layers with no background are measured by the font's line height,
        // others by the background's height; both add offsetY and paddingBottom, so a line height
        // of 12 with the defaults gives 16.
        if (this.background == null || this.locked) {
            e = this.font.lineHeight + this.offsetY;
            f = this.paddingBottom;
        } else {
            e = this.background.getHeight() + this.offsetY;
            f = this.paddingBottom;
        }
        return e + f;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public BackgroundImage getBackground() {
        return this.background;
    }

    public float getLineLength() {
        return this.lineLength;
    }

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    public int getLineCount() {
        if (getText() == null) {
            return 1;
        }
        // Counts one line per paragraph plus one per word that overflows; null text, or text that
        // splits to nothing, such as only line breaks, counts as 1.
        String[] strArrSplit = getText().split("\\r?\\n");
        if (strArrSplit.length == 0) {
            return 1;
        }
        int i = 0;
        for (String str : strArrSplit) {
            String[] strArrSplit2 = str.split("\\s+");
            StringBuilder sb = new StringBuilder();
            // A paragraph of one word, including an empty one, adds exactly one line without any
            // measuring.
            if (strArrSplit2.length > 1) {
                for (int i2 = 0; i2 < strArrSplit2.length; i2++) {
                    String str2 = strArrSplit2[i2];
                    // Measures the line so far plus a space and the next word against maxWidth
                    // less both paddings; on overflow that word starts a new line and the count
                    // grows.
                    if (this.font.getStringWidth(sb.toString() + " " + str2) > getMaxWidth() - (this.paddingLeft + this.paddingRight)) {
                        sb = new StringBuilder(str2);
                        i++;
                    } else {
                        if (i2 > 0) {
                            sb.append(" ");
                        }
                        sb.append(str2);
                    }
                }
            }
            // Counts each paragraph's last or only line.
            i++;
        }
        return i;
    }

    public int getStrokeColor() {
        return this.strokeColor;
    }

    public SpanIcon getIcon() {
        return this.icon;
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean hasStrikeOut() {
        return (this.flags & 8388608) != 0;
    }

    public String getText() {
        return this.text;
    }

    public int getAlignment() {
        return this.flags & 3145728;
    }

    public boolean hasUnderline() {
        return (this.flags & 4194304) != 0;
    }

    public int getVerticalMode() {
        return this.verticalMode;
    }

    public float getMaxWidth() {
        return this.maxWidth;
    }

    public void draw(PageCanvas canvas, float f, float f2, float f3, float f4) throws Exception {
        int i = this.fillColor;
        if (i != -1) {
            drawHighlight(canvas, f, f2, f3, f4);
        }
        if (this.background != null) {
            // The background image is placed paddingLeft in from the cell's x and offsetY down
            // from its y.
            this.background.setPosition(f + this.paddingLeft, f2 + this.offsetY);
            this.background.draw(canvas);
        }
        drawStroke(canvas, f, f2, f3, f4);
        if (this.text != null) {
            drawText(canvas, f, f2, f3, f4);
        }
        if (this.icon != null) {
            // icon.width and icon.height are set as the icon's x and y: alignment 0 puts x at f
            // plus two radii, 2097152 at half the right padding in from the right edge, and other
            // alignments keep the previous x; y is the cell's vertical middle.
            if (this.icon.alignment == 0) {
                this.icon.width = f + (this.icon.radius * 2.0f);
            } else if (this.icon.alignment == 2097152) {
                this.icon.width = (f + f3) - (this.paddingRight / 2.0f);
            }
            this.icon.height = f2 + (f4 / 2.0f);
            canvas.setFillColor(this.icon.getMode());
            if (this.icon.getLabel() != null) {
                // The label becomes a link over the icon's square of side 2 x radius, with y
                // turned into page coordinates by subtracting from pageHeight.
                canvas.addAnnotation(new LinkAnnotation(this.icon.getLabel(), null, this.icon.width - this.icon.radius, canvas.pageHeight - (this.icon.height - this.icon.radius), this.icon.width + this.icon.radius, canvas.pageHeight - (this.icon.height + this.icon.radius), null, null, null));
            }
            canvas.drawIcon(this.icon);
        }
    }
}

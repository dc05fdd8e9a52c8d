/*
 * Holds editor settings. The constructor takes the width and height and fills every other field
 * except label with a fixed default.
 */
package unnamed;

public class EditorSettings {

    public int indent;
    public int mode;
    public int maxBytes;
    public float width;
    public float height;
    public float maxZoom;
    public float threshold;
    public boolean flagA;
    public boolean flagB;
    public boolean extraFlag;
    public String placeholder;
    /**
     * The constructor leaves label null, so getLabel returns null until label is assigned.
     */
    public String label;

    public EditorSettings(float width, float height) {
        this.width = width;
        this.height = height;

        maxZoom = 2.0F;
        indent = 0;
        mode = 0;
        // 2097152 bytes is 2 × 1024 × 1024, that is, 2 MiB.
        maxBytes = 2097152;
        threshold = 0.3F;
        placeholder = "[] 0";
        flagA = false;
        flagB = false;
        extraFlag = false;
    }

    public int getMode() {
        return this.mode;
    }

    public String getLabel() {
        return this.label;
    }
}

/*
 * Holds one formula column reference as fixed values. The four-argument constructor carries a
 * value for working out the formula and reuses the name as the description. The three-argument one
 * is for listing references: the name doubles as the key and the value is empty.
 */
package unnamed;

/**
 * One column reference in a formula, written in the formula as @[$$id$$key$$name]@: the referenced
 * activity's id, its short name and description, and the value it stands for when the formula is
 * worked out.
 */
public class FormulaItem {
    private final long id;
    private final String key;
    private final String name;
    private final String description;
    private final String value;

    public FormulaItem(long id, String key, String name, String value) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.description = name;
        this.value = value;
    }

    public FormulaItem(long id, String name, String description) {
        this.id = id;
        this.key = name;
        this.name = name;
        this.description = description;
        // Empty rather than null, so getValue always returns a string for items built this way.
        this.value = "";
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }
}

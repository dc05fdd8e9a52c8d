/*
 * Static shortcut that returns Options.defaultInstance() as the default Options.
 */
package unnamed;

public abstract class Defaults {
    public static Options getDefault() {
        return Options.defaultInstance();
    }

}

/*
 * Abstract base whose second constructor accepts a Kotlin DefaultConstructorMarker and delegates
 * to the no-argument one.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class BaseDefaults {
    public BaseDefaults() {}

    public BaseDefaults(DefaultConstructorMarker marcadorConstructorPorDefecto) {
        this();
    }
}

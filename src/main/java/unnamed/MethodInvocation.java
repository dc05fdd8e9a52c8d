/*
 * Pairs a reflective Method with its argument list, kept behind a read-only view. It prints them
 * as class.method() followed by the list, e.g. com.a.B.run() [1, x].
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public final class MethodInvocation {
    public final Method method;
    public final List parameters;

    public MethodInvocation(Method method, List list) {
        this.method = method;
        this.parameters = Collections.unmodifiableList(list);
    }

    public Method getMethod() {
        return this.method;
    }

    @Override
    public String toString() {
        return String.format("%s.%s() %s", new Object[]{this.method.getDeclaringClass().getName(), this.method.getName(), this.parameters});
    }
}

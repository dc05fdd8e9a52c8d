/*
 * One-method contract that takes a map, two operands and a continuation, and returns an object.
 */
package unnamed;

import java.util.Map;

public interface Evaluator {
    Object evaluate(Map map, Operand first, Operand second, Continuation2 continuation2);
}

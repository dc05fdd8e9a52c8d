/*
 * Abstract base type that implements Callback and adds no members of its own.
 */
package unnamed;

abstract public class AbstractCallback implements Callback {

}

/*
 * Base type whose reset does nothing unless a subclass overrides it.
 */
package unnamed;

public class ResettableBase {

    public void reset() {
    }
}

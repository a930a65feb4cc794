/*
 * Callback that receives a menu panel and the action code chosen in it.
 */
package unnamed;

public interface ItemCallback {
    void onAction(MenuPanel panel, short action);
}

/*
 * Callback that receives an event type byte and its value.
 */
package unnamed;

public interface ValueListener
{
	void onEvent(byte type, Object value);
}

/*
 * Callbacks a NetworkRequest uses to report completion, or an error code that is -1 when it
 * finishes without an error.
 */
package unnamed;

public interface NetworkListener
{
	void onComplete(NetworkRequest request);

	void onError(NetworkRequest request, int errorCode);
}

package unnamed;

public interface NetworkListener
{
	void onComplete(NetworkRequest c);

	void onError(NetworkRequest c, int errorCode);
}

/*
 * Lazily created singleton that holds up to ten NetworkRequest objects and, when first created,
 * starts a RequestPump given the pool and a period of 300. add ignores null and requests already
 * in the list, and throws ErrorCodeException(206) once ten are held. getConnections hands the live
 * list to same-package code.
 */
package unnamed;

public final class ConnectionPool {
	public static TextBuilder tag = TextBuilder.of("ConnectionPool");

	private ObjectList connections = null;
	private final static int period = 300;

	private static ConnectionPool instance = null;

	private RequestPump pump = null;

	private ConnectionPool() {
		connections = new ObjectList(10);
		pump = new RequestPump(this, period);
		pump.start();
	}

	public static synchronized ConnectionPool getInstance() {
		if (instance == null) {
			instance = new ConnectionPool();
		}
		return instance;
	}

	public final void add(NetworkRequest request) throws ErrorCodeException {
		if (request == null) {
			return;
		}
		if (connections.size() >= 10) {
			throw new ErrorCodeException(206);
		}
		if (connections.indexOf(request) == -1) {
			connections.add(request);
		}
	}

	public final boolean contains(NetworkRequest request) {
		return connections.contains(request);
	}

	static ObjectList getConnections(ConnectionPool pool) {
		return pool.connections;
	}
}

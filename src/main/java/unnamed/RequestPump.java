package unnamed;

/**
 * The thread of ConnectionPool: starts the queued requests, times out the ones that hang while
 * connecting (error 202), retries failed ones while they have tries left, else gives up on them
 * (the listener gets the error), and removes the answered, closed and finished ones.
 */
final class RequestPump extends Thread {
	private final ConnectionPool pool;
	private final int period;

	RequestPump(ConnectionPool pool, int period) {
		this.pool = pool;
		this.period = period;
	}

	public final void run() {
		while (true) {
			try {
				// An interrupt only cuts the wait short; the loop never ends.
				Thread.sleep(period);
			} catch (InterruptedException e) {
			}
			ObjectList connections = ConnectionPool.getConnections(pool);
			// Walks from the end so that removing the current request, here or inside pump, does
			// not shift the ones still to visit.
			for (int i = connections.size() - 1; i >= 0; i--) {
				NetworkRequest request = (NetworkRequest) connections.get(i);
				try {
					pump(connections, request);
				} catch (RuntimeException e) {
					// A request whose step throws is dropped from the pool without further
					// handling.
					connections.remove(request);
				}
			}
		}
	}

	private static void pump(ObjectList connections, NetworkRequest request) {
		switch (request.getState()) {
		case 0:
			request.start();
			break;
		case 1:
			if (request.isTimedOut()) {
				request.fail(new ErrorCodeException(202));
			}
			break;
		case 3:
			if (request.hasRetriesLeft()) {
				request.start();
			} else {
				connections.remove(request);
				request.finish();
			}
			break;
		default:
			connections.remove(request);
			break;
		}
	}
}

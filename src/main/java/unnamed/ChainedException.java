package unnamed;

import org.xmlpull.v1.XmlPullParser;

public final class ChainedException extends Exception { 
	
	
	private Throwable cause;
	
	public ChainedException(String message) {
		super(message);
	}

	public ChainedException(String description, XmlPullParser where, Throwable cause) {
		super((description != null ? description + " " : "")
				+ (where != null ? "(position:" + where.getPositionDescription() + ") " : "")
				+ (cause != null ? "caused by: " + cause : ""));

		this.cause = cause;
	}

	public final void printStackTrace() {
		if (cause == null) {
			super.printStackTrace();
		} else {
			synchronized (System.err) {
				System.err.println(super.getMessage() + "; nested exception is:");
				cause.printStackTrace();
			}
		}
	}

}

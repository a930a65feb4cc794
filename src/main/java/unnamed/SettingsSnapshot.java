/*
 * Writes two ints then a boolean through a DataOutputStream, giving 9 big-endian bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SettingsSnapshot
{
	int keyHash;
	int recordId;
	boolean hasData;
	public final byte[] toBytes()
	{
		byte bytes[] = null;
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesOut);
		try
		{
			out.writeInt(keyHash);
			out.writeInt(recordId);
			out.writeBoolean(hasData);
			bytes = bytesOut.toByteArray();
		}
		catch(IOException e)
		{
		}

		// Null if writing failed.
		return bytes;
	}

}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SettingsSnapshot
{
	int width;
	int height;
	boolean visible;
	public final byte[] toBytes()
	{
		byte bytes[] = null;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try
		{
			dataoutputstream.writeInt(width);
			dataoutputstream.writeInt(height);
			dataoutputstream.writeBoolean(visible);
			bytes = bytearrayoutputstream.toByteArray();
		}
		catch(IOException ioexception)
		{
		}
		catch(Throwable throwable)
		{
			throw throwable;
		}

		return bytes;
	}

}

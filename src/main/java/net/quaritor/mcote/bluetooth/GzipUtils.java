package net.quaritor.mcote.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils
{
	/**
	 * Bytes use the platform default charset; str.length() only sizes the initial buffer.
	 */
	public static byte[] compress(String str) throws IOException
	{
		ByteArrayOutputStream obj = new ByteArrayOutputStream(str.length());
		GZIPOutputStream gzip = new GZIPOutputStream(obj);
		gzip.write(str.getBytes());
		gzip.close();
		byte[] ret = obj.toByteArray();
		obj.close();
		return ret;
	}
}

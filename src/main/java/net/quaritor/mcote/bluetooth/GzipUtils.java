/*
 * Compresses a string into a gzip byte array held in memory.
 */
package net.quaritor.mcote.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils
{
	public static byte[] compress(String str) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(str.length());
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(str.getBytes());
		// Closing first writes the gzip trailer, so reading the bytes before this would give an
		// incomplete stream.
		gzip.close();
		byte[] ret = bytes.toByteArray();
		bytes.close();
		return ret;
	}
}

/*
 * Lets a chain of stream links switch encoding on and off, feed bytes in directly, bound an
 * encoded block's length, and bypass encoding through unencoded streams.
 */
package pexit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// A link in a chain of encoded streams.
public interface EncodedStream
{
	public void setEncoded(boolean encoded, Bytes data);

	public boolean getEncoded();

	public OutputStream getUnencodedOutputStream();

	public InputStream getUnencodedInputStream();

	public short setData(byte[] b, int off, int len) throws IOException;

	public void setEncodedLength(short len);

	public byte getEncoding();
}

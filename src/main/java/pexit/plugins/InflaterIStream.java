/*
 * Reads a zlib-compressed stream back while encoding is on, and plain bytes otherwise. With no
 * block length set, read inflates continuously and refills the inflater from the source through
 * fill. Once setEncodedLength gives a block size, the next read builds a fresh Inflater and reads
 * that many compressed bytes, or a single read from an encoded source. It inflates them and then
 * clears the length. Flags, lengths, data and unencoded views pass through to any inner
 * EncodedStream.
 */
package pexit.plugins;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

import pexit.EncodedInputStream;
import pexit.EncodedStream;

public class InflaterIStream extends EncodedInputStream
{
	int outSize = 16384;
	byte encoding;
	protected Inflater inf;
	protected byte[] buf;
	int encodedLength = -1;

	public InflaterIStream(InputStream in, int level)
	{
		super(in);
		this.encoding = (byte)level;
		this.buf = new byte[outSize];
		inf = new Inflater();
	}

	public boolean getEncoded()
	{
		if(in instanceof EncodedStream)
			return(((EncodedStream) in).getEncoded()&super.encoded);
		else
			return(super.encoded);
	}
	
	public OutputStream getUnencodedOutputStream()
	{
		return(null);
	}

	public InputStream getUnencodedInputStream()
	{
		if(in instanceof EncodedStream)
			return(((EncodedStream) in).getUnencodedInputStream());
		else
			return(in);
	}

	public int read() throws IOException
	{
		if(!super.encoded)
			return(super.read());
		byte[] one=new byte[1];
		// Masking maps the byte to 0..255, so only end of input returns -1.
		return(read(one, 0, 1)<=0?-1:one[0]&0xff);
	}
			
	public int read(byte[] b) throws IOException
	{
		return(read(b, 0, b.length));
	}

	public int read(byte b[], int off, int len) throws IOException
	{
		int n, m, left, remaining;
		boolean inIsEncoded=false;
		
		if(!super.encoded)
		{
			// plain data: fill the whole requested range, or as much as the source holds
			left = len;
			// E.g. len 10 with a source giving 6 bytes and then end returns 6; -1 comes back only
			// when nothing was read.
			while(left>0)
			{
				n = in.read(b, off+len-left, left);
				if(n==-1)
					return(left==len?-1:len-left);
				left-=n;
			}
			return(len);
		}
			
		if((off|len|(off+len)|(b.length-(off+len)))<0)
			throw new IndexOutOfBoundsException();
		else if(len==0)
			return 0;

		try {
			if (encodedLength <= 0)
			{
				// len becomes whatever processReadAhead returns before inflating.
				len = processReadAhead(b, off, len, 0);
				while ((n = inf.inflate(b, off, len)) == 0)
				{
					// A finished stream, or one that needs a preset dictionary, is reported as end
					// of input.
					if (inf.finished() || inf.needsDictionary())
						return -1;
					if (inf.needsInput())
						fill();
				}
				return n;
			}

			inIsEncoded=(in instanceof EncodedStream);
			m=0;
			inf.end();
			// Each block starts a new zlib stream, so the old inflater's state is discarded.
			inf = new Inflater();
			remaining = encodedLength;
			while(remaining>0)
			{
				// An encoded source reads the whole block itself and may hand back more than remaining.
				n = in.read(buf,0,inIsEncoded?buf.length:Math.min(remaining, buf.length));
				if(n==-1)
					throw new EOFException("Unexpected end of ZLIB input stream");
				remaining-=n;
				inf.setInput(buf,0,n);
				// Output is capped at the smaller of len and outSize, less what earlier passes
				// already produced.
				n = inf.inflate(b, off+m, Math.min(len, outSize)-m);
				m+=n;
				if(inIsEncoded)
					break;
			}
			// Reads go back to continuous inflating until setEncodedLength is called again.
			encodedLength = -1;
		} catch (DataFormatException e) {
			String s = e.getMessage();
			throw new ZipException(s != null ? s : "Invalid ZLIB data format");
		}
		return(m);
	}

	public int available() throws IOException
	{
		if(super.encoded && encodedLength!=-1)
		{
			if(super.available()==0)  // no bytes?
				return(0);
			// In block mode the whole block length is reported as available.
			return(encodedLength);
		}
		int n = inf.getRemaining();
		if(super.available()>0)
			return(super.available()+n);
		else if(n>0)
			return(outSize);
		else
			return(0);
	}

	public void setEncodedLength(short len)
	{
		if(in instanceof EncodedStream)
			((EncodedStream) in).setEncodedLength(len);
		encodedLength=len;
	}

	public void close() throws IOException
	{
		inf.end();
		in.close();
	}
	
	public short setData(byte b[], int off, int len) throws IOException
	{
		if(in instanceof EncodedStream)
			((EncodedStream) in).setData(b, off, len);
		inf.setInput(b,off, len);
		
		return(0);
	}
	
	protected void fill() throws IOException
	{
		int len = in.read(buf, 0, buf.length);
		if (len == -1)
			throw new EOFException("Unexpected end of ZLIB input stream");
		inf.setInput(buf, 0, len);
	}

	public byte getEncoding()
	{
		byte innerEncoding=0;
		if(in instanceof EncodedStream)
			innerEncoding = ((EncodedStream) in).getEncoding();
		return (byte)(encoding<<2 | innerEncoding);
	}
}

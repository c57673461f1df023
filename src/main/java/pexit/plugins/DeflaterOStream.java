/*
 * Compresses bytes written through it with a zlib Deflater while encoding is on, and passes them
 * straight to the wrapped stream otherwise. setEncoded switches the mode. Switching it off resets
 * the deflater, so the next encoded section starts a new zlib stream. setData deflates one whole
 * block into the shared buffer, records its size in outLen and hands it to an inner EncodedStream.
 * The next non-empty write then sends that pending block in place of its own bytes.
 */
package pexit.plugins;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;

import pexit.Bytes;
import pexit.EncodedStream;

public class DeflaterOStream extends FilterOutputStream
implements EncodedStream
{
	// deflater levels, indexed by the requested encoding level
	static final int[] LEVELS={0, 2, 4, 8};
	protected Deflater def;
	protected byte[] buf;
	boolean encoded=false;
	byte encoding;
	/**
	 * Size of a block deflated by setData and not yet written; -1 means none is pending, and 0 is
	 * a marker used only inside write.
	 */
	int outLen = -1;

	public DeflaterOStream(OutputStream out, int level)
	{
		super(out);
		this.encoding = (byte)level;
		this.buf = new byte[16384];
		try
		{
			// Any level outside 0 to 3, including a negative one, falls outside LEVELS and selects
			// no compression.
			this.def = new Deflater(LEVELS[level]);
		} catch(ArrayIndexOutOfBoundsException e)
		{
			this.def = new Deflater(Deflater.NO_COMPRESSION);
		}
	}

	public void setEncoded(boolean encoded, Bytes data)
	{
		if(out instanceof EncodedStream)
			((EncodedStream) out).setEncoded(encoded, data);
		this.encoded=encoded;
		try
		{
			if(!this.encoded)
				def.reset();
		} catch(Exception e)
		{
		}
	}

	public boolean getEncoded()
	{
		if(out instanceof EncodedStream)
			return(((EncodedStream) out).getEncoded()&encoded);
		else
			return(encoded);
	}

	public OutputStream getUnencodedOutputStream()
	{
		if(out instanceof EncodedStream)
			return(((EncodedStream) out).getUnencodedOutputStream());
		else
			return(out);
	}
	
	public InputStream getUnencodedInputStream()
	{
		return(null);
	}
	
	public void write(int b) throws IOException
	{
		if(!encoded)
			super.write(b);
		else
			write(new byte[]{(byte)b}, 0, 1);
	}
			
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}
	
	public void write(byte b[], int off, int len) throws IOException
	{
		if(!encoded)
		{
			System.out.println("    Encrypter.write: just a straight write: "+len);
			out.write(b, off, len);
			return;
		}

		if(!isNonEmptyRange(b,off,len))
			return;

		// With nothing pending, the given bytes are compressed and each buffer the deflater fills
		// is written out.
		if(outLen<0)
		{	
			def.setInput(b, off, len);
			// Loops until the deflater has taken all input, writing out each buffer it fills.
			while(!def.needsInput())
			{
				outLen=def.deflate(buf, 0, buf.length);
				out.write(buf, 0, outLen);
			}
			outLen=0;
		}
		if(outLen==0)
		{
			outLen=-1;
			return;
		}
		out.write(buf, 0, outLen);
		outLen=-1;
	}

	public short setData(byte b[], int off, int len) throws IOException
	{
		short encLen;
		// what happens if this is called twice??

		if(def.finished())
			throw new IOException("write beyond end of stream");
		
		if(!isNonEmptyRange(b,off,len))
		{
			// what happens if this is called twice??
			if(out instanceof EncodedStream)
				encLen = ((EncodedStream) out).setData(buf, 0, outLen);
			else
				encLen = 0;
			return(encLen);
		}
		
		def.setInput(b, off, len);
		if(!def.finished())
			def.finish();
		outLen = def.deflate(buf, 0, buf.length);
			
		if(out instanceof EncodedStream)
			encLen=((EncodedStream) out).setData(buf, 0, outLen);
		else
			encLen = (short)outLen;
		return(encLen);
	}

	private boolean isNonEmptyRange(byte b[], int off, int len)
	{
		// ORing the four values gives a negative result if any of them is negative, which also
		// catches int overflow of off+len; e.g. length 10, off 4, len 8 gives 10-12=-2 and throws.
		if((off|len|(off+len)|(b.length-(off+len)))<0)
			throw new IndexOutOfBoundsException();
		else if(len==0)
			return(false);
		else
			return(true);
	}

	public void setEncodedLength(short len){}
		
	public byte getEncoding()
	{
		byte innerEncoding=0;
		if(out instanceof EncodedStream)
			innerEncoding = ((EncodedStream) out).getEncoding();
		// The level is shifted left two bits and ORed with the inner encoding: level 2 over inner
		// 1 gives (2<<2)|1 = 9.
		return (byte)(encoding<<2 | innerEncoding);
	}

	public void close() throws IOException
	{
		// Remaining compressed bytes must be drained before end() frees the deflater, which cannot
		// be used afterwards.
		finish();
		def.end();
		out.flush();
		out.close();
	}
	
	public void finish() throws IOException {
		int len;
		if(!encoded)
			return;

		if(!def.finished())
		{
			def.finish();
			while (!def.finished())
			{
				len = def.deflate(buf, 0, buf.length);
				if (len > 0)
				{
					out.write(buf, 0, len);
				}
			}
		}
	}
}

package pexit;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class EncodedInputStream extends FilterInputStream
implements EncodedStream
{
	protected boolean encoded=false;
	// bytes of the encoded stream read from the source before encoding was switched on
	protected Bytes data;

	protected EncodedInputStream(InputStream in)
	{
		super(in);
	}

	public void setEncoded(boolean encoded, Bytes data)
	{
		if(in instanceof EncodedStream)
			((EncodedStream) in).setEncoded(encoded, data);
		this.encoded=encoded;
		this.data=data;
	}

	protected int processReadAhead(byte[] b, int off, int len, int n) throws IOException
	{
		// Pending read-ahead bytes go to setData once, before more is read from the source.
		if(data!=null)
		{
			setData(data.b, data.off, data.len);
			data=null;
		}
		return(len);
	}
}

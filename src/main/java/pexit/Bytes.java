package pexit;

// A range of a byte array.
public class Bytes
{
	public byte[] b;
	public int off;
	public int len;

	public Bytes(byte[] b, int off, int len)
	{
		this.b=b;
		this.off=off;
		this.len=len;
	}
}

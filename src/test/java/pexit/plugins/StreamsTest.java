/*
 * Runs text through DeflaterOStream and InflaterIStream and checks how they behave together.
 * Written output inflates with a plain Inflater, so it is a standard zlib stream. setData returns
 * a block's encoded length, which the reader passes to setEncodedLength so that it stops at the
 * block's end and plain bytes can be read through the unencoded stream. Chained links forward
 * setEncoded and combine their encodings, and bad ranges or cut-off input throw.
 */
package pexit.plugins;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.zip.Inflater;

import org.junit.Test;

import pexit.Bytes;

public class StreamsTest
{
	/**
	 * Builds exactly n ASCII bytes of numbered, repetitive lines, so the result compresses well
	 * and is the same on every run; substring trims the last line to length n.
	 */
	static byte[] text(int n)
	{
		StringBuilder s=new StringBuilder();
		for(int i=0; s.length()<n; i++)
			s.append("line ").append(i).append(" of the text\n");
		return(s.substring(0, n).getBytes());
	}

	/**
	 * Turns encoding on from the start with no read-ahead bytes, so every byte is taken from the
	 * source.
	 */
	static InflaterIStream encodedIn(byte[] b)
	{
		InflaterIStream in=new InflaterIStream(new ByteArrayInputStream(b), 0);
		in.setEncoded(true, null);
		return(in);
	}

	@Test
	public void streamsAndInflatesBack() throws Exception
	{
		byte[] a=text(40000);
		ByteArrayOutputStream raw=new ByteArrayOutputStream();
		DeflaterOStream out=new DeflaterOStream(raw, 0);
		out.setEncoded(true, null);
		// The 99-byte write, the single-byte write and the bulk write each use a different write
		// path, and the round trip checks that they join without a gap.
		out.write(a, 0, 99);
		out.write(a[99]);
		// more than one buffer's worth in one call
		out.write(a, 100, a.length-100);
		out.close();
		Inflater inf=new Inflater();
		inf.setInput(raw.toByteArray());
		byte[] back=new byte[a.length];
		// The default Inflater expects a zlib header, so this check passes only if the output is a
		// complete zlib stream that ends in a final block.
		assertEquals(a.length, inf.inflate(back));
		assertTrue(inf.finished());
		assertArrayEquals(a, back);
		InflaterIStream in=encodedIn(raw.toByteArray());
		// One byte from read() and the rest from readAllBytes must line up, so the two read paths
		// share position.
		assertEquals(a[0], in.read());
		assertArrayEquals(Arrays.copyOfRange(a, 1, a.length), in.readAllBytes());
	}

	@Test
	public void blocksRoundTripWithPlainHeaderBetween() throws Exception
	{
		byte[] a=text(3000), c=text(500);
		ByteArrayOutputStream raw=new ByteArrayOutputStream();
		DeflaterOStream out=new DeflaterOStream(raw, 2);
		out.setEncoded(true, null);
		// The returned length is later matched against raw.size(), which shows that it counts
		// exactly the encoded bytes the write of this same range produces.
		short lenA=out.setData(a, 0, a.length);
		out.write(a);
		assertEquals(lenA, raw.size());
		// The header reaches raw uncompressed: the final size counts it as exactly 3 bytes.
		out.getUnencodedOutputStream().write("HDR".getBytes());
		// Switching encoding off and on starts a separate block, so the second block's length lenC
		// adds to lenA without overlap.
		out.setEncoded(false, null);
		out.setEncoded(true, null);
		short lenC=out.setData(c, 0, c.length);
		out.write(c);
		out.close();
		assertEquals(lenA+3+lenC, raw.size());

		InflaterIStream in=encodedIn(raw.toByteArray());
		// Once bounded to lenA, available() reports that length, and reading stops at the block's
		// end so the header can follow.
		in.setEncodedLength(lenA);
		assertEquals(lenA, in.available());
		byte[] back=new byte[a.length];
		assertEquals(a.length, in.read(back));
		assertArrayEquals(a, back);
		assertEquals("HDR", new String(in.getUnencodedInputStream().readNBytes(3)));
		in.setEncodedLength(lenC);
		back=new byte[c.length];
		assertEquals(c.length, in.read(back));
		assertArrayEquals(c, back);
	}

	@Test
	public void encodingOffPassesBytesStraight() throws Exception
	{
		ByteArrayOutputStream raw=new ByteArrayOutputStream();
		// Without setEncoded, writes pass to raw unchanged.
		new DeflaterOStream(raw, 1).write("plain".getBytes());
		assertEquals("plain", raw.toString());
		// the source hands the range over in two reads and ends one byte short of it
		InflaterIStream in=new InflaterIStream(new SequenceInputStream(new ByteArrayInputStream("pl".getBytes()), new ByteArrayInputStream("ain".getBytes())), 1);
		byte[] b=new byte[7];
		// One read returns all 5 bytes from both pieces rather than stopping at the 2 bytes of the
		// first piece.
		assertEquals(5, in.read(b, 1, 6));
		assertEquals("plain", new String(b, 1, 5));
		assertEquals(-1, in.read(b, 1, 6));
	}

	@Test
	public void chainReachesInnerStream() throws Exception
	{
		ByteArrayOutputStream raw=new ByteArrayOutputStream();
		DeflaterOStream inner=new DeflaterOStream(raw, 1);
		DeflaterOStream out=new DeflaterOStream(inner, 2);
		out.setEncoded(true, null);
		// Switching the outer link on also switches on the inner link it wraps.
		assertTrue(out.getEncoded());
		// 2<<2 over the inner's 1<<2
		assertEquals(12, out.getEncoding());
		byte[] a=text(2000);
		short len=out.setData(a, 0, a.length);
		out.write(a);
		assertEquals(len, raw.size());
		out.getUnencodedOutputStream().write("HDR".getBytes());

		InflaterIStream innerIn=new InflaterIStream(new ByteArrayInputStream(raw.toByteArray()), 1);
		InflaterIStream in=new InflaterIStream(innerIn, 2);
		in.setEncoded(true, null);
		assertTrue(in.getEncoded());
		assertEquals(12, in.getEncoding());
		// Switching off only the inner link makes the outer one report false, so getEncoded
		// reflects the whole chain.
		innerIn.setEncoded(false, null);
		assertFalse(in.getEncoded());
		in.setEncoded(true, null);
		in.setEncodedLength(len);
		byte[] back=new byte[a.length];
		assertEquals(a.length, in.read(back));
		assertArrayEquals(a, back);
		assertEquals("HDR", new String(in.getUnencodedInputStream().readNBytes(3)));
	}

	@Test
	public void inflatesBytesNotFromSource() throws Exception
	{
		byte[] a=text(20000);
		ByteArrayOutputStream raw=new ByteArrayOutputStream();
		DeflaterOStream out=new DeflaterOStream(raw, 2);
		out.write("HDR".getBytes());
		out.setEncoded(true, null);
		out.write(a);
		out.close();
		byte[] z=raw.toByteArray();

		// The source is empty, so all input comes from setData, which skips the 3 plain header
		// bytes at the front of z.
		InflaterIStream in=encodedIn(new byte[0]);
		in.setData(z, 3, z.length-3);
		assertArrayEquals(a, in.readAllBytes());

		// the caller read the header and the front of the encoded stream in one go
		ByteArrayInputStream source=new ByteArrayInputStream(z);
		// 13 bytes are 3 header bytes plus 10 encoded ones; the Bytes range hands those 10 back to
		// be inflated before reading resumes from the source.
		byte[] head=source.readNBytes(13);
		in=new InflaterIStream(source, 2);
		in.setEncoded(true, new Bytes(head, 3, 10));
		assertArrayEquals(a, in.readAllBytes());
	}

	@Test
	public void errorPaths() throws Exception
	{
		byte[] a=text(5000);
		ByteArrayOutputStream raw=new ByteArrayOutputStream();
		DeflaterOStream out=new DeflaterOStream(raw, 7);
		// Level 7 gives 28, which is 7<<2, following the same shift as the chained levels.
		assertEquals(28, out.getEncoding());
		out.setEncoded(true, null);
		// A zero-length write at the very end of the array is allowed and writes nothing.
		out.write(a, 5000, 0);
		assertEquals(0, raw.size());
		// 4990+20 goes past the array's 5000 bytes, so the range is rejected.
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(a, 4990, 20));
		out.setData(a, 0, a.length);
		out.write(a);
		// stored with no compression
		assertTrue(raw.size()>a.length);
		// After a full block of this level has been written, another setData throws instead of
		// starting a block.
		IOException e=assertThrows(IOException.class, () -> out.setData(a, 0, 1));
		assertEquals("write beyond end of stream", e.getMessage());

		// Only the first half of the encoded bytes is kept, so the input ends before the stream is
		// complete and reading throws EOFException rather than returning -1.
		InflaterIStream in=encodedIn(Arrays.copyOf(raw.toByteArray(), raw.size()/2));
		assertThrows(IndexOutOfBoundsException.class, () -> in.read(a, 4990, 20));
		assertThrows(EOFException.class, () -> in.readAllBytes());
	}
}

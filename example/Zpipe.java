import pexit.plugins.DeflaterOStream;
import pexit.plugins.InflaterIStream;

// Compresses standard input to standard output at the level given (0..3); with -d inflates it back.
public class Zpipe
{
	public static void main(String[] args) throws Exception
	{
		if(args[0].equals("-d"))
		{
			InflaterIStream in=new InflaterIStream(System.in, 0);
			in.setEncoded(true, null);
			in.transferTo(System.out);
			System.out.flush();
			return;
		}
		DeflaterOStream out=new DeflaterOStream(System.out, Integer.parseInt(args[0]));
		out.setEncoded(true, null);
		System.in.transferTo(out);
		out.close();
	}
}

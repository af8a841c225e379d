import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * A reader over an input stream that decodes the named encoding.
 */
public class Utf8Reader extends InputStreamReader {
	public Utf8Reader(InputStream in, String encoding)
			throws UnsupportedEncodingException {
		super(in, encoding);
	}
}

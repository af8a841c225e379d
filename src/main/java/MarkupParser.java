import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML parser of the responses and pages, on kXML2. While keepTags is set
 * (or entities are not resolved), text and attribute values come back escaped,
 * so that markup re-serialized from the events parses again.
 */
public class MarkupParser extends KXmlParser {
	public boolean relaxed;

	public boolean resolveEntities = true;

	public boolean keepTags;

	private int position;

	public MarkupParser(final Reader reader) throws XmlPullParserException {
		setInput(new Reader() {
			public int read(char[] buffer, int offset, int length)
					throws IOException {
				int count = reader.read(buffer, offset, length);
				if (count > 0) {
					position += count;
				}
				return count;
			}

			public void close() throws IOException {
				reader.close();
			}
		});
	}

	public int next() throws XmlPullParserException, IOException {
		setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", relaxed);
		return super.next();
	}

	public String getText() {
		return escape(super.getText());
	}

	public String getAttributeValue(int index) {
		return escape(super.getAttributeValue(index));
	}

	public String getAttribute(String name) {
		return super.getAttributeValue(null, name);
	}

	/**
	 * Characters read from the input so far.
	 */
	public int getPosition() {
		return position;
	}

	private String escape(String value) {
		if (value == null || (!keepTags && resolveEntities)) {
			return value;
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '&') {
				result.append("&amp;");
			} else if (ch == '<') {
				result.append("&lt;");
			} else if (ch == '>') {
				result.append("&gt;");
			} else if (ch == '"') {
				result.append("&quot;");
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}
}

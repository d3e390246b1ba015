package app.xml;

/** Options of an XML reading. */
public class XmlOptions {

	private boolean ignoringElementContentWhitespace;

	public void setIgnoringElementContentWhitespace(boolean ignoring) {
		ignoringElementContentWhitespace = ignoring;
	}
}

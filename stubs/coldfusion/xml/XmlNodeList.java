package coldfusion.xml;

/**
 * Stand-in for the host's XML node list; its text is its string form.
 */
public class XmlNodeList {
    private final String text;

    public XmlNodeList(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

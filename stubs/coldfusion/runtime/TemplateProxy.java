package coldfusion.runtime;

import java.util.Map;

/**
 * Stand-in for the host's script component instance; its properties are what JSON serialises.
 */
public class TemplateProxy {
    private final Map properties = new Struct();

    public Map getProperties() {
        return properties;
    }
}

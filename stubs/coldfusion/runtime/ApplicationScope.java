package coldfusion.runtime;

/**
 * Stand-in for the host's application scope; only the data source reload hook is used.
 */
public class ApplicationScope {

    public void reloadDataSources() {
    }
}

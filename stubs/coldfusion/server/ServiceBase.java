package coldfusion.server;

/**
 * Stand-in for the host's base class of services.
 */
public class ServiceBase {

    public ServiceBase() {
    }
}

package coldfusion.monitor.event;

/**
 * Stand-in for the host's request monitor: function start events are ignored.
 */
public class RequestMonitorEventProcessor {

    public static void onFunctionStart(String functionName, boolean enabled) {
    }
}

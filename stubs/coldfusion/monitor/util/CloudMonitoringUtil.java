package coldfusion.monitor.util;

import coldfusion.monitor.beans.TagAttributeList;

/**
 * Stand-in for the host's cloud monitoring hooks: function end events are ignored.
 */
public class CloudMonitoringUtil {

    public static void onCloudFunctionEnd(String functionName, TagAttributeList tags) {
    }

    public static void onCloudFunctionEnd(String functionName, String opType, String status, TagAttributeList tags) {
    }

    public static void onCloudFunctionEnd(String functionName, String opType, String status, String name,
            String viewOn, TagAttributeList tags) {
    }
}

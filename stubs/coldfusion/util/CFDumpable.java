package coldfusion.util;

/**
 * Stand-in for the host's interface of values that can describe themselves in a dump.
 */
public interface CFDumpable {

    Object getMetadata();

    String getLabel();
}

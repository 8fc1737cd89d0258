package coldfusion.runtime;

/**
 * Stand-in for the host's compiled script page; only passed around by the module.
 */
public class CFPage {
}

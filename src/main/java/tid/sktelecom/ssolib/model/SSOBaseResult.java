/*
 * postProcess does nothing here; subclasses override it to adjust fields after parsing.
 */
package tid.sktelecom.ssolib.model;

/** An answer model; JsonUtil calls postProcess after filling it from JSON. */
public class SSOBaseResult {
	public void postProcess() {
	}
}

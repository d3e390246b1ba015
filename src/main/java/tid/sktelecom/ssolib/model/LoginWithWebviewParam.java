/*
 * Carries the caller's web login options; serviceType stays null until it is set.
 */
package tid.sktelecom.ssolib.model;

/** Options of a web login: the service type the login page is shown for. */
public class LoginWithWebviewParam {
	private String serviceType;

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
}

/*
 * Answer model filled from JSON, so its snake_case field names must match the server's keys
 * exactly. Each SSOTokenSet carries the values of one token, the kind of data that DBHandler keeps
 * per login id.
 */
package tid.sktelecom.ssolib.model;

import java.util.List;

/** Answer of clientvalidate.do: error code, validate flag and the caller's SSO tokens. */
public class SSOExtendedResponse extends SSOBaseResult {
	private String error_code;
	private String validate_yn;
	private List<SSOTokenSet> sso_token_set_list;

	/**
	 * The getters return the raw strings: the Y/N flags and both dates, sso_create_date and
	 * create_date, stay as text and are never merged into one.
	 */
	public static class SSOTokenSet {
		private String sso_token;
		private String sso_login_id;
		private String sso_session_id;
		private String sso_real_yn;
		private String sso_create_date;
		private String create_date;
		private String sso_mdn_id;
		private String email_verified_yn;
		private String mdn_verified_yn;

		public String getSSOToken() {
			return sso_token;
		}

		public String getSSOLoginID() {
			return sso_login_id;
		}

		public String getSSOSessionID() {
			return sso_session_id;
		}

		public String getSSORealYN() {
			return sso_real_yn;
		}

		public String getSSOCreateDate() {
			return sso_create_date;
		}

		public String getCreateDate() {
			return create_date;
		}

		public String getSsoMdnId() {
			return sso_mdn_id;
		}

		public String getEmailVerifiedYn() {
			return email_verified_yn;
		}

		public String getMdnVerifiedYn() {
			return mdn_verified_yn;
		}
	}

	public String getErrorCode() {
		return error_code;
	}

	public String getValidateYn() {
		return validate_yn;
	}

	public List<SSOTokenSet> getSsoTokenSetList() {
		return sso_token_set_list;
	}
}

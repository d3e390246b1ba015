/*
 * Plain holder of the server's reply; every field is a public String and stays null until it is
 * set.
 */
package app.auth;

/** The push-token server's reply: header code and reason, the consent flags and the result. */
public class TokenResult {

	public String h_code;
	public String h_reason;
	public String agree_yn;
	public String ad_agree_yn;
	public String app_push_token_date;
	public String result;
}

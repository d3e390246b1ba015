/*
 * A mutable request holder. toString lists only the posted field names, so the field values never
 * appear in its text.
 */
package app.request;

import java.net.URL;
import java.util.HashMap;

/** One request for RequestTask: its type, its URL and the form fields it posts. */
public class RequestData {

	public int type;

	public URL url;

	public HashMap<String, String> postData = new HashMap<String, String>();

	@Override
	public String toString() {
		return "RequestData{type=" + type + ", url=" + url + ", postData=" + postData.keySet() + "}";
	}
}

/* Stand-in for the argo library's argo.json.JSONException: hands on to org.json (unchecked). */
package argo.json;

public class JSONException extends org.json.JSONException {
	public JSONException(String message) {
		super(message);
	}
}

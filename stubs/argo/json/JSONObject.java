/* Stand-in for the argo library's argo.json.JSONObject: hands on to org.json. */
package argo.json;

public class JSONObject extends org.json.JSONObject {
}

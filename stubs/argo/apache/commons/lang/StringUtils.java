/* Stand-in for the argo library's argo.apache.commons.lang.StringUtils: hands on to Apache Commons Lang 3. */
package argo.apache.commons.lang;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}

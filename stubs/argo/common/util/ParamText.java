/* Stand-in for the argo library's argo.common.util.ParamText, written from Zodiac's callers. */
package argo.common.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** replaces each ${name} with the map's value; unknown names stay as they are */
public class ParamText {
	private static final Pattern PARAM = Pattern.compile("\\$\\{([^}]*)\\}");
	private final String text;

	public ParamText(String text) {
		this.text = text;
	}

	public String getText(Map args) {
		if (text == null)
			return null;
		Matcher m = PARAM.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object v = args.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}

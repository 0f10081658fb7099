/*
 * Message listing the sids held under one uid and context; sidList stays null until a caller sets
 * it.
 */
package zodiac.data;

import java.util.Set;

public class TmDuplicationInfo implements TmObject {
	@Override
	public int getType() {
		return TmObject.TM_DUPLICATION_INFO;
	}
	
	public String uid = null;
	public String context = null;
	//List 값
	public Set<String> sidList = null;

	@Override
	public String toString() {
		// Each sid is wrapped in spaces; a null or empty sidList prints an empty list.
		StringBuffer sidBf = new StringBuffer();
		if(sidList!=null) {
			for (String sid : sidList) {
				sidBf.append(" "+sid+" ");
			}
		}
		return "TmDuplicationInfo [uid=" + uid + ", List=" + sidBf.toString() + "]";
	}
}

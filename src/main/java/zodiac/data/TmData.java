/*
 * Carries one session record: its id, jvmid, mode, three timestamps, context, timeout, duplicate
 * status and a map from attribute name to raw bytes. The class defines three groups of byte codes,
 * and it offers helpers that list attribute names and print the record. size() returns _size as
 * stored by callers; nothing in this class computes it.
 */
package zodiac.data;

import argo.common.util.DateUtil;

import java.util.HashMap;
import java.util.Set;

import zodiac.net.IResponseSession;

public class TmData implements TmObject {
	public final static byte FULLDATA =0; 
	public final static byte NODATA =1; 
	public final static byte NOT_NEW =2; 
	public final static byte LOGOUT =3;
	
	public final static byte EMPTY = 0; 
	public final static byte NOT_DUP = 1;
	public final static byte BEFORE = 2;
	public final static byte AFTER = 3; 
	
	public final static byte SUCCESS = 0;
	public final static byte FAIL = 1;
	
	@Override
	public int getType() {
		return TmObject.TM_DATA;
	}
	
	public String id; // can be null
	public int jvmid; 
	public byte mode;
	public long createTime; // timestamp
	public long lastAccessTime; // timestamp
	public long lastUpdateTime;
	public String context;
	public int sessionTimeout;
	public byte dupStatus;
	public boolean essYn;
	public HashMap<String,byte[]> attr;
	public transient int _size;
	
	public IResponseSession responseSession;
	
	/**
	 * The map is created here, so put and toStringAttrNames can use attr right after construction.
	 */
	public TmData() {
		attr = new HashMap<String,byte[]>();
	}
	
	public void put(String key, byte[] value) {
		this.attr.put(key, value);
	}
	
	public String toStringAttrNames() { 
		return toStringAttrNames(null);
	}

	/**
	 * Joins the keys with commas in HashMap iteration order, which is not fixed, and skips the one
	 * key equal to removeAttr. For example, keys a, b and c with removeAttr "b" give "a,c". An
	 * empty map, or one whose only key is removeAttr, gives an empty string.
	 */
	public String toStringAttrNames(String removeAttr) {
		String keyString = "";
		Set<String> keys = attr.keySet();
		for(String key : keys) {
			if(removeAttr!= null && removeAttr.equals(key))
				continue;
			if(keyString.length()>0) {
				keyString += (","+key);
			}else {
				keyString = key;
			}
		}
		return keyString;
	}

	@Override
	public String toString() {
		// Timestamps go through DateUtil.timestamp; attr uses HashMap's own toString, so each
		// byte[] value shows as an array reference, not its contents.
		return "TmData [id=" + id + ", jvmid="+jvmid+", mode="+mode+"\n"
				+ ", createTime=" + DateUtil.timestamp(createTime) + "\n"
				+ ", lastAccessTime=" + DateUtil.timestamp(lastAccessTime) + "\n"
				+ ", lastUpdateTime=" + DateUtil.timestamp(lastUpdateTime) + "\n"
				+ ", context=" + context + "\n"
				+ ", sessionTimeout=" + sessionTimeout + "\n"
				+ ", attr=" + attr + "]";
	}

	public int size() {
		return _size;
	}
	
}

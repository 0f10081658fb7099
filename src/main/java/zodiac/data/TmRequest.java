/*
 * Request message: a uuid, a command code, an options map that every instance starts with empty,
 * an optional TmData payload and a response-session reference.
 */
package zodiac.data;

import argo.common.data.value.MapValue;

import zodiac.net.IResponseSession;

public class TmRequest implements TmObject {
	@Override
	public int getType() {
		return TmObject.TM_REQUEST;
	}

	public long uuid;
	public int cmd;
	public MapValue options = new MapValue();
	public TmData data = null;
	
	public IResponseSession responseSession;

	@Override
	public String toString() {
		// Only the payload's id is printed, or "null" when there is no payload.
		return "TmRequest [uuid=" + uuid + ", cmd=" + cmd + ", options=" + options + ", TmData="
				+ (data==null?"null":data.id) + "]";
	}
}

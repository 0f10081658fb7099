/*
 * Response message holding a uuid, an optional TmData, and a parameter map that the constructor
 * creates empty.
 */
package zodiac.data;

import argo.common.data.value.MapValue;

public class TmResponse implements TmObject {
	@Override
	public int getType() {
		return TmObject.TM_REPONSE;
	}

	public long uuid;
	public TmData data;
	public MapValue parameter;
	
	public TmResponse() {
		parameter = new MapValue();
	}

	@Override
	public String toString() {
		return "TbResponse [uuid=" + uuid + ", data=" + data + ", parameter=" + parameter + "]";
	}
}

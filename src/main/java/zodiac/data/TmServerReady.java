/*
 * A server-ready signal: its only content is the TM_SERVER_READY type code.
 */
package zodiac.data;

public class TmServerReady implements TmObject {
	@Override
	public int getType() {
		return TM_SERVER_READY;
	}
}

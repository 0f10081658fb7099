/*
 * A close message: a TmObject whose only content is its TM_CLOSE type code.
 */
package zodiac.data;

public class TmClose implements TmObject {
	@Override
	public int getType() {
		return TmObject.TM_CLOSE;
	}
}

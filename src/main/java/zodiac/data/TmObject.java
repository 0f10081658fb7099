/*
 * Common tag for every message class: getType returns one of these byte codes, and each class
 * shown returns a fixed one.
 */
package zodiac.data;

public interface TmObject {
	final static byte TM_NONE = 0;
	final static byte TM_CLOSE = 1;
	final static byte TM_DATA = 11;
	final static byte TM_REQUEST = 12;
	final static byte TM_REPONSE = 13;
	final static byte TM_SERVER_READY = 14;
	final static byte TM_DUPLICATION_INFO = 15;
	
	int getType();
}

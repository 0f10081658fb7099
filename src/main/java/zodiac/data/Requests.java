/*
 * Integer constants naming the kinds of request this code handles, each with a distinct value; the
 * codes run from 100 to 112 with 102 unused, and CONSOLE is set apart at 200.
 */
package zodiac.data;

public interface Requests {
	final public static int CONSOLE = 200;
	
	final public static int GET_SESSION=100;
	final public static int SESSION_INFO=101;
	final public static int SESSION_SYNC=103;
	final public static int STATUS=104;
	final public static int GET_CONF=105;
	final public static int GET_FRESH_SESSION=106;
	final public static int SEARCH=107;
	
	public final static int REQUEST_SESSION_INFO=108;
	public final static int UPD_ACC_TIME=109;	
	
	/**
	 * 동접에서 중복로그인 여부 확인
	 */
	public final static int DUP_CHECK_ID = 110;
	/**
	 * 동접에서 중복로그인 아이디 상태변경
	 */
	public final static int UPD_DUP_ID = 111;
	public final static int SAVE_SESSION = 112;
	

}

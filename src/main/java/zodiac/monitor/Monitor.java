/*
 * Publishes session-server counters through a JMX bean. The counters are static, so every Monitor
 * shares one set; getStatus copies them into a new MapValue and adds four session figures from the
 * subclass's abstract methods, plus the process id. getStatusString renders that map as text, and
 * createMBeanOperationInfo makes it the bean's one operation.
 */
package zodiac.monitor;

import argo.common.data.value.MapValue;
import argo.common.data.value.Value;
import argo.common.util.SysJMX;

import java.util.Set;

import javax.management.MBeanOperationInfo;

import zodiac.mbean.ZodiacMBean;

public abstract class Monitor extends ZodiacMBean  {
	/**
	 * None of these counters is changed in this class; getStatus only reads them and never resets
	 * them.
	 */
	public static long req_lost;
	public static long resp_lost;
	public static long session_recv_lost;
	public static long data_from_secondary;
	public static long logout_from_secondary;
	public static long request_getnew_secondary;
	public static long request_getfresh_secondary;
	
	public static long data_from_nodes;
	public static long logout_from_nodes;
	
	public static long request_getnew;
	public static long request_getnew_nodata;
	public static long request_getnew_logout;
	
	public static long request_getfresh;
	public static long request_getfresh_logout;
	public static long request_getfresh_nodata;
	public static long request_getfresh_not_new;
	public static long request_getfresh_data;
	
	public static long session_expired;
	
	public static long requestCnt;
	
	/**
	 * Nothing in this class assigns instance.
	 */
	public static Monitor instance = null;
	
	/**
	 * Each call builds a fresh map, so callers get a snapshot of the counters at that moment.
	 */
	public MapValue getStatus() {
		MapValue m = new MapValue();
		m.put("data_from_secondary", data_from_secondary);
		m.put("logout_from_secondary", logout_from_secondary);
		
		m.put("data_from_nodes", data_from_nodes);
		m.put("logout_from_nodes", logout_from_nodes);
		
		m.put("request_getnew", request_getnew);
		m.put("request_getnew_nodata", request_getnew_nodata);
		m.put("request_getnew_logout", request_getnew_logout);
		m.put("request_getnew_secondary", request_getnew_secondary);
		
		m.put("request_getfresh", request_getfresh);
		m.put("request_getfresh_logout", request_getfresh_logout);
		m.put("request_getfresh_nodata", request_getfresh_nodata);
		m.put("request_getfresh_not_new", request_getfresh_not_new);
		m.put("request_getfresh_data", request_getfresh_data);
		m.put("request_getfresh_secondary", request_getfresh_secondary);
		
		m.put("req_lost", req_lost);
		m.put("resp_lost", resp_lost);
		m.put("session_recv_lost",session_recv_lost);
		m.put("session_expired",session_expired);
		
		// These four values come from the concrete subclass, which must implement the abstract
		// getters below.
		m.put("session_count", getSessionCount());
		m.put("logout_count", getLogoutCount());	
		m.put("session_max_count", getSessionMaxCount());
		
		m.put("pid", SysJMX.getProcessPID());
		m.put("session_timeout", getSessionTimeout());
		return m;
	}
	
	protected abstract int getSessionCount();
	
	protected abstract int getLogoutCount();
	
	protected abstract int getSessionMaxCount();
	
	protected abstract long getSessionTimeout();
	
	public String getStatusString() { 
		return toString(getStatus());
	}
	
	/**
	 * Writes {key:value,...} in the map's keySet order. A value whose type code is 80 is cast to
	 * MapValue and rendered by a recursive call, so nested maps show as braces within braces; any
	 * other value prints its Java object's toString.
	 */
	public String toString(MapValue mapValue) {
		StringBuffer buf = new StringBuffer();
		Set<String> keySet = mapValue.keySet();
		
		buf.append("{");
		for(String key : keySet) {
			Value value = mapValue.get(key);
			
			String valueTxt;
			// 80: 중첩된 MapValue 타입
			if(value.getValueType() == 80) {
				valueTxt = toString((MapValue)value);
			}else {
				valueTxt = value.toJavaObject().toString();
			}
			
			// Before the first pair the buffer holds only "{", so a length above 1 means a pair is
			// already written and needs a comma, as in {a:1,b:2}.
			if(buf.length() > 1)
				buf.append(",");
			
			buf.append(key).append(":").append(valueTxt);
		}
		buf.append("}");
			return buf.toString();	
	}
	
	
	@Override
	protected MBeanOperationInfo[] createMBeanOperationInfo() {
		MBeanOperationInfo[] mbeanOpInfo = null;
		mbeanOpInfo = new MBeanOperationInfo[1];
		// A single operation with no parameters, returning the String from getStatusString.
		mbeanOpInfo[0] = new MBeanOperationInfo("getStatusString","getStatusString",null, String.class.getName(),
				MBeanOperationInfo.ACTION);
		return mbeanOpInfo;
	}
}

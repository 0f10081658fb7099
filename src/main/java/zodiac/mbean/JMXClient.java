/*
 * Command-line JMX client that attaches to a local JVM by process id through ZodiacJMXConnector,
 * then either prints every attribute of one MBean or invokes one of its operations. main picks the
 * mode from the argument count. The public methods build an option map, and mbean does the remote
 * work, closing the connector afterwards. All output is collected in the static buffer sb, which
 * main prints once at the end.
 */
package zodiac.mbean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

/**
 * 사용법: JMXClient pid mbeanName [operation [param ...]]
 * 인자가 2개면 속성을 출력하고, 3개 이상이면 operation을 실행한다.
 */
public class JMXClient {
	/**
	 * Shared by all calls and never cleared, so text from every call in this JVM accumulates until
	 * main prints it.
	 */
	static StringBuffer sb = new StringBuffer();

	/**
	 * Type 0 lists attributes and ignores option; any other type reads operationName, param and
	 * signature from option, and a missing param or signature passes null to invoke.
	 */
	public void mbean(long pid,final int type,String mbeanName,Map option) throws Exception {
		ZodiacJMXConnector zjc = new ZodiacJMXConnector(pid);
		try {
			JMXConnector jmxConn = zjc.getJMXConnector();
			MBeanServerConnection mbeanConn = jmxConn.getMBeanServerConnection();
			ObjectName name = new ObjectName(mbeanName);
			if(type==0) {
				sb.append("PRINT ATTRIBUTE");
				MBeanInfo mBeanInfo = mbeanConn.getMBeanInfo(name);
				MBeanAttributeInfo[] attrInfos = mBeanInfo.getAttributes();
				for (MBeanAttributeInfo a : attrInfos) {
					String key = a.getName();
					Object val = mbeanConn.getAttribute(name, key);
					sb.append(key).append(": ").append(val);
				}
			}else {
				String operationName = (String) option.get("operationName");
				sb.append("RUN OPERATION: " ).append(operationName);
				Object[] params=null;
				if(option.get("param")!=null)
					params = (Object[])option.get("param");
				String[] signature=null;
				if(option.get("signature")!=null)
					signature = (String[])option.get("signature");
			
				// A String[] result is appended element by element with no separator; other
				// results use their string form.
				Object result = mbeanConn.invoke(name, operationName, params, signature);
				sb.append("\nRESULT: ");
				if(result instanceof String) {
					String text = (String)result;
					sb.append(text);
				}else if(result instanceof String[]){
					String[] texts = (String[])result;	
				
					for(String text : texts)
						sb.append(text);
				}else {
					sb.append(result);
				}
			}
		} finally {
			// Runs even when the ObjectName is malformed or a remote call fails, so the connection
			// is released.
			zjc.closeConn();
		}
	}
	
	public void printAttribute(long pid,String mbeanName) throws Exception {
		mbean(pid,0,mbeanName,null);
	}
	//대상 MBean의 Method를 실행한다. [값] MBeanServer.invoke()호출의 반환값을 출력한다.
	public void runOperation(long pid,String mbeanName,String operator,String[] param) throws Exception {
		// Every argument is declared as java.lang.String, e.g. two params give a signature of two
		// "java.lang.String" entries; with null param, params and signature are both null, which
		// selects a no-argument operation.
		Map options = new HashMap();
		options.put("operationName",operator);
		options.put("param",param);
		String[] signature = null;
		if (param != null) {
			signature = new String[param.length];
			Arrays.fill(signature, String.class.getName());
		}
		options.put("signature",signature);
		mbean(pid,1,mbeanName,options);
	}
	
	public static void main(String[] args) throws Exception {
		try {
			if(args.length==2) {
				long pid = Long.parseLong(args[0]);
				JMXClient jmxClient = new JMXClient();
				jmxClient.printAttribute(pid,args[1]);
				
			}else if (args.length == 3) {
				long pid = Long.parseLong(args[0]);
				JMXClient jmxClient = new JMXClient();
				jmxClient.runOperation(pid,args[1], args[2], null);
				
			}else if(args.length > 3) {
				// Arguments after the third become parameters, e.g. five arguments give paramCnt
				// 2, copied from args[3] and args[4].
				int paramCnt = args.length -3;
				String[] param = new String[paramCnt];
				System.arraycopy(args, 3, param, 0, args.length-3);
				
				long pid = Long.parseLong(args[0]);
				JMXClient jmxClient = new JMXClient();
				jmxClient.runOperation(pid,args[1], args[2], param);
			}else {
				sb.append("please input arguments");
			}
			
		}catch(Exception e) {
			// The return still runs finally, which prints whatever sb collected before the
			// failure.
			e.printStackTrace();
			return;
		}finally {
			System.out.print(sb.toString());
		}
		
		
		
	}
}

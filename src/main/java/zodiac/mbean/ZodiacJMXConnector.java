/*
 * Attaches to a running JVM by process id, starts its local management agent and opens a JMX
 * connection to the address it returns. closeConn closes that connection, then detaches even if
 * closing threw.
 */
package zodiac.mbean;

import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * pid 의 JVM 에 attach 하여 local management agent 를 띄우고 JMX 로 연결한다.
 */
public class ZodiacJMXConnector {
	private VirtualMachine vm;
	private JMXConnector jmxConnector;

	public ZodiacJMXConnector(long pid) throws Exception {
		vm = VirtualMachine.attach(String.valueOf(pid));
		try {
			String address = vm.startLocalManagementAgent();
			jmxConnector = JMXConnectorFactory.connect(new JMXServiceURL(address));
		} catch (Exception e) {
			vm.detach();
			throw e;
		}
	}

	public JMXConnector getJMXConnector() {
		return jmxConnector;
	}

	public void closeConn() throws IOException {
		try {
			jmxConnector.close();
		} finally {
			vm.detach();
		}
	}
}

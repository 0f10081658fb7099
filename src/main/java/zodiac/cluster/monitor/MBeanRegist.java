/*
 * Registers the monitor, performance monitor, configuration monitor and any existing server-queue
 * objects with the JVM's platform MBean server under fixed "Zodiac" object names, doing so once
 * when the lazily created singleton is first built.
 */
package zodiac.cluster.monitor;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import zodiac.ConfigMonitor;
import zodiac.Logger;
import zodiac.cluster.Configure;
import zodiac.monitor.PerfMonitor;
import zodiac.net.TcpServerManager;

public class MBeanRegist {
	
	public static MBeanRegist instance ;
	/**
	 * Synchronized so concurrent first callers build only one instance, since a second
	 * construction would register the same names again.
	 */
	public static final synchronized MBeanRegist getInstance() {
		if (instance == null) {
			instance = new MBeanRegist();
		}
		return instance;
	}
	public MBeanRegist() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Any exception skips the remaining registrations, leaves earlier ones registered, and is
		// only logged, not rethrown.
		try {
			ObjectName monitor = new ObjectName("Zodiac:type=Monitor,name=monitor") ;
			server.registerMBean(Monitor.getInstance(), monitor);
			ObjectName perfMonitor = new ObjectName("Zodiac:type=Monitor,name=perfMonitor") ;
			server.registerMBean(PerfMonitor.getInstance(), perfMonitor);
			ObjectName config = new ObjectName("Zodiac:type=Config,name=config") ;
			server.registerMBean(ConfigMonitor.getInstance(Configure.getInstance()), config);
			// Server-queue beans are registered only for servers that TcpServerManager currently
			// reports as present.
			if (TcpServerManager.getInstance().getWasInstance() != null) {
				ObjectName tomReqQ = new ObjectName("Zodiac:type=ServerQ,name=tomcat") ;
				server.registerMBean(TcpServerManager.getInstance().getWasInstance(), tomReqQ);
			}
			if (TcpServerManager.getInstance().getSecondaryServer() != null) {
				ObjectName secReqQ = new ObjectName("Zodiac:type=ServerQ,name=secondary") ;
				server.registerMBean(TcpServerManager.getInstance().getSecondaryServer(), secReqQ);
			}
		} catch (Exception e) {
			Logger.printFile("MBeanRegist ERR:" + e.getMessage(),e) ;
		} 
	}
}

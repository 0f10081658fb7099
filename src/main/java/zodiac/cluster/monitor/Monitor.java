/*
 * Reports cluster session statistics through a lazily created singleton that extends the base
 * monitor. Aggregate counts are summed over every manager that ManagerControl returns, and
 * getStatus adds the static connection and bulk-sync counters. The connect time and count fields
 * are written by ClientNet's open handler. getStatusString and getSessionInfo build
 * brace-delimited text, and createMBeanOperationInfo exposes getSessionInfo as an extra JMX
 * operation.
 */
package zodiac.cluster.monitor;

import argo.common.data.value.MapValue;
import argo.common.util.DateUtil;

import java.util.Set;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import zodiac.Logger;
import zodiac.cluster.Configure;
import zodiac.cluster.ZodiacBaseManager;
import zodiac.cluster.ZodiacManager;
import zodiac.cluster.core.ManagerControl;
import zodiac.data.TmData;

public class Monitor extends zodiac.monitor.Monitor {
	public static Monitor instance = null;

	public static final synchronized Monitor getInstance() {
		if (instance == null) {
			instance = new Monitor();
		}
		return instance;
	}

	/**
	 * Shared mutable counters that getStatus reads; the connect times are milliseconds from
	 * System.currentTimeMillis.
	 */
	public static long primary_connect_time;
	public static int primary_connect_count;
	public static long secondary_connect_time;
	public static int secondary_connect_count;
	public static int bulk_sync_count;
	public static int bulk_sync_sessions;

	@Override
	protected int getSessionCount() {
		int sessionCnt = 0;
		Set<ZodiacBaseManager> managers = ManagerControl.getManagers();
		for (ZodiacBaseManager manager : managers) {
			sessionCnt += manager.getActiveSessions();
		}
		return sessionCnt;
	}

	/**
	 * Returns -1 when the manager is not a ZodiacManager or has no logout set, so per-context
	 * output can show the count as unavailable instead of zero.
	 */
	int getLogoutCount(ZodiacBaseManager manager) {
		int logoutCnt = -1;
		if (manager instanceof ZodiacManager) {
			ZodiacManager zm = (ZodiacManager) manager;
			if (zm.logOutSet != null) {
				logoutCnt = zm.logOutSet.size();
			}
		}
		return logoutCnt;
	}

	@Override
	protected int getLogoutCount() {
		int logoutCnt = 0;
		Set<ZodiacBaseManager> managers = ManagerControl.getManagers();
		for (ZodiacBaseManager manager : managers) {
			// Clamping to 0 keeps the -1 marker out of the total, so managers reporting -1 and 5
			// sum to 5.
			logoutCnt += Math.max(0, getLogoutCount(manager));
		}
		return logoutCnt;
	}

	@Override
	protected int getSessionMaxCount() {
		// The aggregate reports -1; per-context limits appear only in getStatusString.
		return -1;
	}

	@Override
	protected long getSessionTimeout() {
		return -1;
	}

	public MapValue getStatus() {
		MapValue m = super.getStatus();
		m.put("primary_connect_time", Monitor.primary_connect_time);
		m.put("primary_connect_count", Monitor.primary_connect_count);
		m.put("secondary_connect_time", Monitor.secondary_connect_time);
		m.put("secondary_connect_count", Monitor.secondary_connect_count);
		m.put("bulk_sync_count", Monitor.bulk_sync_count);
		m.put("bulk_sync_sessions", Monitor.bulk_sync_sessions);
		return m;
	}

	public String getStatusString() {
		String status = "";
		StringBuffer contextInfo = new StringBuffer();
		try {
			status = this.toString(this.getStatus());
			// Dropping the parent's closing brace lets the context array be appended inside the
			// same object, and the brace is restored on return.
			status = status.substring(0, status.length() - 1); // delete last
			// "}"
			Set<ZodiacBaseManager> managers = ManagerControl.getManagers();
			int idx = 0;
			// Each entry is preceded by a comma and the first also opens the array, so two
			// managers give ",context: [{...},{...}"; with no managers nothing is appended and no
			// bracket is added.
			for (ZodiacBaseManager manager : managers) {
				contextInfo.append(",");
				if (idx == 0)
					contextInfo.append("context: [");
				contextInfo.append("{name:'" + manager.context + "'");
				contextInfo.append(",session_count:").append(manager.getActiveSessions());
				contextInfo.append(",logout_count:" + getLogoutCount(manager));
				contextInfo.append(",session_max_count:").append(manager.getMaxActive());
				// The context timeout is multiplied by 60, so a value of 30 is shown as 1800.
				contextInfo.append(",session_timeout:" + manager.getContext().getSessionTimeout() * 60 + "}");
				idx++;
			}
			if (contextInfo.length() > 0)
				contextInfo.append("]");
		} catch (Exception e) {
			Logger.getInstance().println(e.getMessage());
		}
		return status + contextInfo.toString() + "}";
	}

	/**
	 * get session information for specified id
	 * 
	 * @param id
	 *            session id
	 */
	public String getSessionInfo(String id) {
		TmData session = null;
		String sessionInfo = "";
		Set<ZodiacBaseManager> zms = ManagerControl.getManagers();
		// Every manager is searched and a later match overwrites an earlier one; a manager without
		// the session leaves an earlier result untouched, and an empty string means no manager
		// knew the id.
		for (ZodiacBaseManager tm : zms) {
			try {
				session = tm.find(id);
				if (session != null) {
					sessionInfo = "session={id:" + id + ",logout:false,lastAccessTime:'"
							+ DateUtil.timestamp(session.lastAccessTime) + "',lastUpdateTime:'"
							+ DateUtil.timestamp(session.lastUpdateTime) + "',createTime:'"
							+ DateUtil.timestamp(session.createTime) + "',context:'"
							+ session.context + "',attributeNames:["
							+ session.toStringAttrNames(Configure.getInstance().dup_status) + "],size:" + session.size() + "}";
				}else{
					// A missing session is reported as logged out only when a ZodiacManager still
					// holds its id; exceptions from any manager are discarded and the search
					// continues.
					if(tm instanceof ZodiacManager)
						if(((ZodiacManager)tm).logOutSet.contains(id))
							sessionInfo = "session={id:" + id + ",logout:true}";
				}
			} catch (Exception e) {
			}
		}
		return sessionInfo;
	}

	protected MBeanOperationInfo[] createMBeanOperationInfo() {
		MBeanOperationInfo[] parent = super.createMBeanOperationInfo();
		// One extra slot is reserved for getSessionInfo, which is appended after the inherited
		// operations in their original order.
		MBeanOperationInfo[] mbeanOpInfo = new MBeanOperationInfo[1 + parent.length];
		MBeanParameterInfo[] signature1 = { // operation getSessionInfo
				new MBeanParameterInfo("id", String.class.getName(), "session id") };
		int idx = 0;
		for (MBeanOperationInfo p : parent) {
			mbeanOpInfo[idx++] = p;
		}
		mbeanOpInfo[idx] = // operation getSessionInfo
				new MBeanOperationInfo("getSessionInfo", "getSessionInfo", signature1, String.class.getName(),
						MBeanOperationInfo.ACTION);
		return mbeanOpInfo;
	}
}

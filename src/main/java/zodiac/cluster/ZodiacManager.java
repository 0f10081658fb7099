/*
 * Keeps Tomcat sessions in the local session map and reconciles them with a session server over
 * the transmission network. On start it registers the context and, for an embedded server, builds
 * and starts the TCP server threads before opening transmission. Each findSession asks the server
 * about the session and then applies, keeps or expires the local copy according to the reply mode.
 * Application logouts are sent out and remembered in logOutSet. The send methods stream all
 * sessions, logged-out ids or user-to-session sets onto a bulk output stream, and checkDuplication
 * keeps one session per user in dupInfo.
 */
package zodiac.cluster;

import argo.common.data.value.MapValue;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Session;

import zodiac.Logger;
import zodiac.cluster.core.ClusterDataHandlerThread;
import zodiac.cluster.core.ClusterRequestHandlerThread;
import zodiac.cluster.monitor.MBeanRegist;
import zodiac.cluster.net.BulkClusterServer;
import zodiac.data.Requests;
import zodiac.data.TmData;
import zodiac.data.TmDuplicationInfo;
import zodiac.data.TmObject;
import zodiac.monitor.PerfMonitor;
import zodiac.net.TcpServerManager;
import zodiac.net.TcpUtil;

/**
 * embedded 및 standalone node 의 manager. session 은 local(ManagerBase.sessions)에 두고 session server 와 동기화한다.
 */
public class ZodiacManager extends ZodiacBaseManager {
	/** 로그아웃된 session id. max.logoutset 을 넘으면 오래된 것부터 지운다. */
	public Set<String> logOutSet = Collections.synchronizedSet(Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
		private static final long serialVersionUID = 1L;

		// Runs after each insertion, so the set holds at most max_logoutset ids. The map keeps
		// insertion order: with a limit of 3, adding a, b, c and then d drops a. Adding an id that
		// is already present does not move it, so it is not refreshed.
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
			return size() > conf.max_logoutset;
		}
	}));
	/** user id => 그 사용자의 session id */
	private Map<String, Set<String>> dupInfo = new ConcurrentHashMap<String, Set<String>>();

	protected synchronized void startInternal() throws LifecycleException {
		super.startInternal();

		transmissionNet.addApplicationList(context);

		// The embedded server and transmission are set up only while transmission is not marked
		// started. The context is registered with the network above on every start.
		if (clusteringEnable && !transmissionNet.startTransmission) {
			if (conf.server_embedded) {
				TcpServerManager server = TcpServerManager.getInstance();
				server.setConf(conf);
				BulkClusterServer bulkServer = new BulkClusterServer();
				bulkServer.setConf(conf);
				server.setBulkServer(bulkServer);
				// Of the two data handler threads, only the first has forwarding turned on.
				ClusterDataHandlerThread fromNodes = new ClusterDataHandlerThread();
				fromNodes.setForwardYn(true);
				server.setDataHandleThread(fromNodes, new ClusterDataHandlerThread());
				server.setRequestHandleThread(new ClusterRequestHandlerThread(), new ClusterRequestHandlerThread());
				server.startThread();
			}
			openTransmission();
		}
		MBeanRegist.getInstance();
	}

	public Session findSession(String id) throws IOException {
		if (!conf.enable_clustering) {
			return super.findSession(id);
		}
		ZodiacSession local = getZodiacSession(id);
		MapValue m = new MapValue();
		m.put("id", id);
		m.put("context", context);
		m.put("jvmid", jvmid);
		// The local copy's last update time is sent, or 0 when there is no local copy.
		m.put("uptime", local == null ? 0 : local.lastUpdateTime);
		long start = System.currentTimeMillis();
		TmData data = transmissionNet.request(Requests.GET_FRESH_SESSION, m, conf.find_timeout);
		PerfMonitor.getInstance().setData(1, (int) (System.currentTimeMillis() - start));
		// With no reply within find_timeout, the local session is returned, which may be null.
		if (data == null) {
			find_local_noserver++;
			return local;
		}
		switch (data.mode) {
		case TmData.FULLDATA:
			if (local == null) find_server_ok++;
			else find_local_updated++;
			// The map is read again because, when no local session existed, the update goes
			// through toSession rather than an existing object.
			udateSession(data);
			return getZodiacSession(id);
		case TmData.NODATA:
			if (local == null) find_local_none++;
			else find_server_no++;
			return local;
		case TmData.NOT_NEW:
			find_local_oldserver++;
			return local;
		case TmData.LOGOUT:
			find_local_logout++;
			// A server-side logout expires any local copy and always returns null.
			if (local != null) local.expire();
			logOutSet.add(id);
			return null;
		default:
			find_local_unknown++;
			return local;
		}
	}

	public void remove(Session session, boolean update) {
		super.remove(session, update);
		ZodiacSession ts = (ZodiacSession) session;
		// Only application logouts (invalidate sets logout) with update true are propagated;
		// timeout expiry is not. The id is recorded in logOutSet even when the send fails.
		if (update && conf.enable_clustering && ts.logout) {
			TmData data = new TmData();
			data.id = ts.getIdInternal();
			data.jvmid = jvmid;
			data.context = context;
			data.mode = TmData.LOGOUT;
			server_logout++;
			boolean ok = transmissionNet.send(data);
			if (!ok) server_logout_fail++;
			logOutSet.add(data.id);
			Logger.getInstance().printDebug("REMOVE " + data.id + "  LOGOUT ok=" + ok);
		}
	}

	public ZodiacSession getZodiacSession(String id) {
		return (ZodiacSession) sessions.get(id);
	}

	public TmData find(String id) {
		ZodiacSession session = getZodiacSession(id);
		if (session == null) {
			return null;
		}
		// access followed by endAccess refreshes the access timestamps before the session is
		// packed.
		session.access();
		session.endAccess();
		TmData data = session.toPack(getSerializer());
		data.jvmid = jvmid;
		return data;
	}

	public boolean isLogoutSession(String id) {
		return logOutSet.contains(id);
	}

	public void udateSession(TmData newData) {
		ZodiacSession session = getZodiacSession(newData.id);
		try {
			if (session == null) {
				toSession(newData);
			} else {
				session.toObject(newData, getSerializer());
			}
		} catch (Exception e) {
			Logger.getInstance().printDebug("UPDATE SESSION ERR [" + context + "] " + newData.id, e);
		}
	}

	/**
	 * The id is recorded as logged out whether or not a local session existed.
	 */
	public void remove(TmData data) {
		ZodiacSession session = getZodiacSession(data.id);
		if (session != null) {
			session.expire();
		}
		logOutSet.add(data.id);
	}

	public int sendSync(BufferedOutputStream out) {
		List<TmObject> list = new ArrayList<TmObject>();
		for (Session session : findSessions()) {
			TmData data = ((ZodiacSession) session).toPack(getSerializer());
			data.jvmid = jvmid;
			list.add(data);
		}
		return send(out, list);
	}

	public int sendLogoutSync(BufferedOutputStream out) {
		List<TmObject> list = new ArrayList<TmObject>();
		// Iterating a synchronizedSet needs a lock on the set itself. Without it, concurrent adds
		// can throw ConcurrentModificationException.
		synchronized (logOutSet) {
			for (String id : logOutSet) {
				TmData data = new TmData();
				data.id = id;
				data.jvmid = jvmid;
				data.context = context;
				data.mode = TmData.LOGOUT;
				list.add(data);
			}
		}
		return send(out, list);
	}

	public int sendDuplicationInfo(BufferedOutputStream out) {
		List<TmObject> list = new ArrayList<TmObject>();
		for (Map.Entry<String, Set<String>> e : dupInfo.entrySet()) {
			TmDuplicationInfo info = new TmDuplicationInfo();
			info.uid = e.getKey();
			info.context = context;
			// The live set held in dupInfo is passed, not a copy.
			info.sidList = e.getValue();
			list.add(info);
		}
		return send(out, list);
	}

	/**
	 * Returns how many objects were written before any IOException. Bytes may still sit in the
	 * buffer, and a failed flush still returns the full count.
	 */
	private int send(BufferedOutputStream out, List<TmObject> list) {
		int count = 0;
		try {
			for (TmObject obj : list) {
				out.write(TcpUtil.sendNet(obj));
				count++;
			}
			out.flush();
		} catch (IOException e) {
			Logger.getInstance().printDebug("BULK SEND ERR [" + context + "]", e);
		}
		return count;
	}

	public void putDuplicationInfo(TmDuplicationInfo info) {
		// ConcurrentHashMap rejects null values, so a missing list is stored as an empty set.
		dupInfo.put(info.uid, info.sidList == null ? new HashSet<String>() : info.sidList);
	}

	/** 같은 사용자의 이전 session 에 dup_status = BEFORE 를 표시하고, 이 session 만 남긴다. */
	public TmData checkDuplication(String userId, String sessionId) {
		// Replaces the user's set with this session alone. Example: with u mapped to {s1},
		// checkDuplication(u, s2) leaves u mapped to {s2} and sets BEFORE on s1 if s1 is in the
		// local map.
		Set<String> before = dupInfo.put(userId, new HashSet<String>(Collections.singleton(sessionId)));
		if (before != null) {
			for (String sid : before) {
				// If this same session appears in the old set, it is not marked.
				ZodiacSession old = sid.equals(sessionId) ? null : getZodiacSession(sid);
				if (old != null) {
					old.setAttribute(conf.dup_status, TmData.BEFORE);
				}
			}
		}
		ZodiacSession session = getZodiacSession(sessionId);
		// Returns null when the session is not in this node's map.
		return session == null ? null : session.toPackNDupStatus(getSerializer());
	}
}

/*
 * A client-side singleton that holds up to two TcpNetClient connections, primary and secondary.
 * Received TmData and TmRequest objects land in two bounded GuardedList queues, which a
 * DataHandleThread and a RequestHandleThread drain. The required call order is setConfig (which
 * creates the queues), then both handler setters, then open. When server_yn is false, the node
 * connects as an instance with the TOMA tag to both primary and secondary; when true, it connects
 * only to the secondary, tagged SLAV. Sends and requests prefer a ready primary and fall back to
 * the secondary. Config observers reconnect on host or port changes, and shutdown tears down once
 * the last registered application context is gone.
 */
package zodiac.net;

import argo.common.data.value.MapValue;
import argo.common.util.CompareUtil;
import argo.common.util.SysJMX;
import argo.common.util.ThreadUtil;

import java.util.ArrayList;

import zodiac.Logger;
import zodiac.core.DataHandleThread;
import zodiac.core.RequestHandleThread;
import zodiac.core.ServerReadyThread;
import zodiac.data.Requests;
import zodiac.data.TmData;
import zodiac.data.TmRequest;
import zodiac.data.TmResponse;
import zodiac.util.Configure;
import zodiac.util.GuardedList;

public class TransmissionNet {
	private static TransmissionNet instance = null;
	private TcpNetClient primaryNet, secondaryNet;
	private GuardedList<TmData> recvQueue;
	private GuardedList<TmRequest> reqQueue;
	private Configure conf;
	public boolean startTransmission = false;
	/**
	 * Stays SLAV in server mode; open switches it to TOMA before any connection otherwise, and
	 * info reports the node type from it.
	 */
	byte[] connType = TcpUtil.SLAV;

	private DataHandleThread dataHandle;
	private RequestHandleThread requestHandle;
	/**
	 * Records which links the last request tried: 0 none, 1 primary only, 2 secondary only, 3
	 * both. For example, a ready primary that returns null sets 1, and a ready secondary then adds
	 * 2, giving 3.
	 */
	public byte targetServer = 0;
	/**
	 * Cleared by shutdown; after that, open returns at once and reopen returns null without
	 * connecting.
	 */
	private boolean ALIVE = true;
	private ArrayList<String> applicationList = new ArrayList<String>();

	public static final synchronized TransmissionNet getInstance() {
		if (instance == null) {
			instance = new TransmissionNet();
		}
		return instance;

	}

	public void setDataHandleThread(DataHandleThread dataHandle) {
		this.dataHandle = dataHandle;
		this.dataHandle.setConf(conf);
		this.dataHandle.setDataQ(recvQueue);
	}

	public void setRequestHandleThread(RequestHandleThread requestHandle) {
		this.requestHandle = requestHandle;
		this.requestHandle.setConf(conf);
		this.requestHandle.setDataQ(reqQueue);
	}

	/**
	 * Must precede both handler setters, because they hand these queues to their threads; the
	 * capacities come from the config.
	 */
	public void setConfig(Configure conf) {
		this.conf = conf;
		recvQueue = new GuardedList<TmData>(this.conf.recv_queue_size);
		reqQueue = new GuardedList<TmRequest>(this.conf.req_queue_size);
	}

	public void open() {
		if (!ALIVE)
			return;
		if (!conf.server_yn) {
			connType = TcpUtil.TOMA;
			primaryNet = reopen(primaryNet, conf.primary_host, conf.primary_port);
			// Reconnects only when no client exists or the configured host or port differs from
			// the client's current one.
			conf.addObserver(TransmissionNet.class, new Runnable() {
				public void run() {
					if (primaryNet == null || !CompareUtil.equals(conf.primary_host, primaryNet.host)
							|| conf.primary_port != primaryNet.port) {
						primaryNet = reopen(primaryNet, conf.primary_host, conf.primary_port);
					}
				}
			});
		}
		secondaryNet = reopen(secondaryNet, conf.secondary_host, conf.secondary_port);
		conf.addObserver(TransmissionNet.class, new Runnable() {
			public void run() {
				if (secondaryNet == null || !CompareUtil.equals(conf.secondary_host, secondaryNet.host)
						|| conf.secondary_port != secondaryNet.port) {
					secondaryNet = reopen(secondaryNet, conf.secondary_host, conf.secondary_port);
				}

			}
		});

		// In server mode, with enable_ready_after_sync off, the server is marked ready at once.
		// Otherwise it polls every 100 ms for up to server_ready_time ms (3000 gives at most 30
		// sleeps) and marks itself ready only if no secondary peer connected in that time.
		if (conf.server_yn) {
			if (!conf.enable_ready_after_sync) {
				ServerReadyThread.getInstance(conf).SERVER_READY = true;
				Logger.getInstance().println("SERVER_READY. NO WAIT");
			} else {
				for (int i = 0; i < conf.server_ready_time && secondaryNet.isClosed(); i += 100) {
					ThreadUtil.sleep(100);
				}
				if (secondaryNet.isClosed()) {
					ServerReadyThread.getInstance(conf).SERVER_READY = true;
					Logger.getInstance().println("SERVER_READY. NO PEER. time=" + conf.server_ready_time);
				}
			}
		}

		// Both handler threads must already be set, or this throws.
		dataHandle.startThread();
		requestHandle.startThread();
		startTransmission = true;

	}

	/**
	 * Closes the old client first. The open handler sends SESSION_INFO with info() and a 500 ms
	 * timeout; on a reply it stores server_name and updates the static conn_time and conn_cnt
	 * shared by all clients. It logs the connection whether or not a reply came.
	 */
	public TcpNetClient reopen(final TcpNetClient old, String host, int port) {
		if (old != null)
			old.close();
		if (!ALIVE)
			return null;
		final TcpNetClient tcpNet = new TcpNetClient(conf);
		tcpNet.setOpenHandler(new Runnable() {
			public void run() {
				TmResponse res = tcpNet.request(Requests.SESSION_INFO, info(), 500);
				if (res != null && res.parameter != null) {
					tcpNet.server_name = res.parameter.get("server_name") + "";
					TcpNetClient.conn_time = System.currentTimeMillis();
					TcpNetClient.conn_cnt++;
				}
				Logger.getInstance()
						.println("Http Session Server. Connected [" + tcpNet.server_name + "/"
								+ tcpNet.socket.getRemoteSocketAddress() + "] ");
			}
		});
		tcpNet.setRecvQueue(recvQueue);
		tcpNet.setRequestQueue(reqQueue);
		tcpNet.connStart(host, port, connType);
		return tcpNet;

	}

	public MapValue info() {
		MapValue m = new MapValue();
		m.put("pid", SysJMX.getProcessPID());
		// == compares references, which works here because connType is only ever assigned TcpUtil
		// constants.
		m.put("type", connType == TcpUtil.SLAV ? TcpUtil.NODE_TYPE_SERVER : TcpUtil.NODE_TYPE_INSTANCE);
		m.put("hostname", SysJMX.getHostName());
		m.put("server_name", conf.server_name);
		// The jvmRoute system property, when set, takes precedence over the configured server
		// name.
		String jvmRoute = System.getProperty("jvmRoute");
		if (jvmRoute != null)
			m.put("jvmName", jvmRoute);
		else
			m.put("jvmName", conf.server_name);
		return m;
	}

	/**
	 * Returns false without queuing anything when neither link is ready.
	 */
	public boolean send(TmData data) {
		if (isPrimaryReady())
			return primaryNet.send(data);
		else if (isSecondaryReady())
			return secondaryNet.send(data);
		return false;
	}

	public boolean send(TmRequest data) {
		if (isPrimaryReady())
			return primaryNet.send(data);
		else if (isSecondaryReady())
			return secondaryNet.send(data);
		return false;
	}

	/**
	 * A null reply from the primary, such as a timeout, closes the primary session and logs it
	 * before the secondary is tried with the same timeout.
	 */
	public TmData request(TmRequest data, int timeout) {
		targetServer = 0;
		if (isPrimaryReady()) {
			targetServer = 1;
			TmResponse res = primaryNet.request(data, timeout);
			if (res != null)
				return res.data;
			primaryNet.closeSession();
			Logger.getInstance().println("REQUEST RETURN NULL => PRIMARY NET CLOSE");
		}
		if (isSecondaryReady()) {
			targetServer += 2;
			TmResponse res = secondaryNet.request(data, timeout);
			if (res != null)
				return res.data;
			return null;
		}
		return null;
	}

	/**
	 * Mirrors request(TmRequest, int), with the same primary-then-secondary order and targetServer
	 * values.
	 */
	public TmData request(int requestCmd, MapValue data, int timeout) {
		targetServer = 0;
		if (isPrimaryReady()) {
			targetServer = 1;
			TmResponse res = primaryNet.request(requestCmd, data, timeout);
			if (res != null)
				return res.data;
			primaryNet.closeSession();
			Logger.getInstance().println("REQUEST RETURN NULL => PRIMARY NET CLOSE");
		}
		if (isSecondaryReady()) {
			targetServer += 2;
			TmResponse res = secondaryNet.request(requestCmd, data, timeout);
			if (res != null)
				return res.data;
			return null;
		}
		return null;
	}

	public TmRequest fetchRequest() {
		return reqQueue.get();
	}

	public TmData fetchData() {
		return recvQueue.get();
	}


	public boolean isMasterOpen() {
		return primaryNet != null && !primaryNet.isClosed();
	}

	public boolean isSlaveOpen() {
		return secondaryNet != null && !secondaryNet.isClosed();
	}

	/**
	 * Open means a client exists and its socket is not closed; ready additionally requires the
	 * client's own ready flag.
	 */
	public boolean isPrimaryReady() {
		return isMasterOpen() && primaryNet.ready;
	}

	public boolean isSecondaryReady() {
		return isSlaveOpen() && secondaryNet.ready;
	}

	public TcpNetClient getPrimaryNet() {
		return primaryNet;
	}

	public TcpNetClient getSecondaryNet() {
		return secondaryNet;
	}

	/**
	 * Removes one occurrence of the context. Once the list is empty, even if this context was
	 * never added, it stops both handlers, closes both clients and interrupts their threads.
	 */
	public void shutdown(String context) {
		if (applicationList.contains(context))
			applicationList.remove(context);
		if (applicationList.size() == 0) {
			ALIVE = false;
			dataHandle.shutdown();
			requestHandle.shutdown();
			startTransmission = false;
			if (primaryNet != null) {
				primaryNet.close();
				primaryNet.interruptThread();
			}
			if (secondaryNet != null) {
				secondaryNet.close();
				secondaryNet.interruptThread();
			}

		}

	}

	/**
	 * Duplicates are kept, so a context added twice needs two shutdown calls before teardown.
	 */
	public void addApplicationList(String context) {
		applicationList.add(context);
	}

}

/*
 * Keeps up to two TCP client connections to session servers and routes outgoing data and requests
 * to the primary when it is ready, otherwise to the secondary. The primary is opened only when
 * this node is not configured as a server. A configuration observer reopens either connection when
 * it is null or its host or port has changed. Both connections feed one shared receive queue and
 * one shared request queue, which fetchData and fetchRequest drain.
 */
package zodiac.cluster.net;

import argo.common.data.value.MapValue;
import argo.common.util.CompareUtil;
import argo.common.util.SysJMX;

import zodiac.Logger;
import zodiac.cluster.Configure;
import zodiac.cluster.monitor.Monitor;
import zodiac.data.Requests;
import zodiac.data.TmData;
import zodiac.data.TmRequest;
import zodiac.data.TmResponse;
import zodiac.util.GuardedList;

public class ClientNet {
	private static ClientNet instance = null;
	public static final synchronized ClientNet getInstance() {
		if (instance == null) {
			instance = new ClientNet();
		}
		return instance;
	}

	private volatile TcpNetClient primaryNet;
	private volatile TcpNetClient secondaryNet;
	
	public ClientNet(){
		
		// Although conf and the queues are declared below, their initializers run before this
		// body, so they are ready here.
		if(!conf.server_yn)
			primaryNet = reopen(primaryNet, Configure.getInstance().primary_host, Configure.getInstance().primary_port, true);
		secondaryNet = reopen(secondaryNet, Configure.getInstance().secondary_host, Configure.getInstance().secondary_port, false);
		conf.addObserver(ClientNet.class, new Runnable() {
			@Override
			public void run() {
				if(!conf.server_yn && (primaryNet == null || !CompareUtil.equals(Configure.getInstance().primary_host, primaryNet.host) || (Configure.getInstance().primary_port != primaryNet.port)))
				primaryNet = reopen(primaryNet, Configure.getInstance().primary_host, Configure.getInstance().primary_port, true);
				if(secondaryNet == null || !CompareUtil.equals(Configure.getInstance().secondary_host, secondaryNet.host) || (Configure.getInstance().secondary_port != secondaryNet.port))
				secondaryNet = reopen(secondaryNet, Configure.getInstance().secondary_host, Configure.getInstance().secondary_port, false);
			}
		});
	}
	/**
	 * Must stay above recvQueue and reqQueue, because instance initializers run in textual order
	 * and those read their sizes from conf.
	 */
	Configure conf = Configure.getInstance();
	
	public TcpNetClient reopen(TcpNetClient old, String host, int port, final boolean primary){
		if(old != null)
			old.close();

		TcpNetClient tcpNet = new TcpNetClient() ;		
		tcpNet.isPrimary = primary;
		
		tcpNet.setOpenHandler(new Runnable() {
			@Override
			public void run() {
				// On each open the client announces itself with info() and waits up to 500 ms;
				// server_name is set only when parameters come back, and a missing key yields the
				// text "null".
				TmResponse res = tcpNet.request(Requests.SESSION_INFO, info(), 500);
				if (res != null && res.parameter != null){
					tcpNet.server_name = "" + res.parameter.get("server_name");
				}
				
				if(primary){
					Monitor.primary_connect_time = System.currentTimeMillis();
					Monitor.primary_connect_count++;
				}else{
					Monitor.secondary_connect_time = System.currentTimeMillis();
					Monitor.secondary_connect_count++;
				}
				
				Logger.getInstance().println("Http Session Server [" + tcpNet.server_name + "] " +tcpNet.socket.getRemoteSocketAddress());
			}
		});
		// Sharing the queues means items from either connection arrive in the same place, and a
		// reopen keeps anything already queued.
		tcpNet.setRecvQueue(recvQueue);
		tcpNet.setRequestQueue(reqQueue);
		tcpNet.start(host, port);
		return tcpNet;
	}

	
	private GuardedList<TmData> recvQueue = new GuardedList<TmData>(conf.recv_queue_size);
	private GuardedList<TmRequest> reqQueue = new GuardedList<TmRequest>(conf.req_queue_size);
	
	public MapValue info(){
		MapValue m = new MapValue() ;
		m.put("pid", SysJMX.getProcessPID());
		m.put("type", "instance");
		m.put("hostname", SysJMX.getHostName());
		String serverName = System.getProperty("lena.name");
		if( serverName != null )
			m.put("server_name", serverName);
		String jvmRoute = System.getProperty("jvmRoute");
		if( jvmRoute != null )
			m.put("jvmName", jvmRoute);
		return m ;
	}
	
	
	public boolean send(TmData data){
		// Returns false without queuing when neither connection is ready; a connection that is
		// open but not ready is skipped.
		if(isPrimaryReady()){
			return primaryNet.send(data);
		}else if(isSecondaryReady()){
			return secondaryNet.send(data);
		}else{
			return false;
		}
		
	}
	
	public TmData request(int requestCmd,MapValue param,int timeout){
		TcpNetClient tcp;
		if(isPrimaryReady()){
			tcp = primaryNet; 
		}else if(isSecondaryReady()){
			tcp = secondaryNet;
		}else{
			return null;
		}
		// The result is null when neither connection is ready or no response is returned.
		TmResponse res = tcp.request(requestCmd, param, timeout);
		if( res != null )
			return res.data;
		else
			return null;
	}

	public TmRequest fetchRequest(){
		return reqQueue.get();
	}
	public TmData fetchData(){
		return recvQueue.get();
	}

	
	/**
	 * Open only means created and not closed, whereas send and request require isReady.
	 */
	public boolean isMasterOpen(){
		return (primaryNet != null && !primaryNet.isClosed());
	}
	public boolean isSlaveOpen(){
		return (secondaryNet != null && !secondaryNet.isClosed());
	}
	public boolean isPrimaryReady() {
		return (primaryNet != null && primaryNet.isReady());
	}
	public boolean isSecondaryReady() {
		return (secondaryNet != null && secondaryNet.isReady());
	}
	
	public TcpNetClient getPrimaryNet(){
		return primaryNet;
	}
	
	public TcpNetClient getSecondaryNet(){
		return secondaryNet;
	}

}

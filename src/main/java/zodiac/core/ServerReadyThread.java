/*
 * Singleton daemon thread that holds TcpNet servers until the node is ready, then sends each of
 * them a TmServerReady. Readiness comes either from another caller setting SERVER_READY or from
 * wait_server_ready_timeout running out. add sends at once when ready and otherwise queues the
 * server for run to drain.
 */
package zodiac.core;

import argo.common.util.Queue;
import argo.common.util.ThreadUtil;

import zodiac.Logger;
import zodiac.data.TmServerReady;
import zodiac.net.TcpNet;
import zodiac.util.Configure;

public class ServerReadyThread extends Thread{
	private static ServerReadyThread instance = null;
	/**
	 * The config is stored only on the first call, before the thread starts, because run reads it;
	 * later arguments are ignored.
	 */
	public static final synchronized ServerReadyThread getInstance(Configure config) {
		if(instance == null) {
			conf = config;
			instance = new ServerReadyThread();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}
	
	Queue<TcpNet> servers = new Queue<TcpNet>(1024);
	/**
	 * Volatile so the run loop sees a value set from another thread.
	 */
	public volatile boolean SERVER_READY = false;
	private static Configure conf;
	
	/**
	 * Shares the monitor with the drain block in run, so every queued server is drained, and a
	 * server added after readiness is sent to directly.
	 */
	public synchronized void add(TcpNet server) {
		if(SERVER_READY) {
			server.send(new TmServerReady());
		}else{
			servers.enqueue(server);
		}
	}
	
	public void run() {
		// The timeout is in milliseconds: with a value of 30000, readiness is forced about 30
		// seconds after the thread starts.
		long timeout = System.currentTimeMillis() + conf.wait_server_ready_timeout;
		while (!SERVER_READY) {
			ThreadUtil.sleep(100);
			if (timeout < System.currentTimeMillis()) {
				SERVER_READY = true;
				Logger.getInstance().println("SERVER_READY timeout. So auto ready ");
			}
		}
		// Servers added during this one-second pause see SERVER_READY already set and are sent to
		// directly by add.
		ThreadUtil.sleep(1000);
		// 서버가 모여 있으면 다 깨운다.
		synchronized (this) {
			while (servers.size() > 0) {
				TcpNet sv = servers.dequeue();
				sv.send(new TmServerReady());
			}
		}
	}
}

/*
 * A singleton listener thread binds the configured primary port, reads a 4-byte tag from each
 * accepted socket and routes the connection by that tag. TOMA sockets become TcpNet sessions
 * registered in the tomcat ServerQ, and SLAV sockets go to the secondary ServerQ; both are also
 * added to ServerReadyThread. BULK sockets are passed to the BulkServer, and any other tag closes
 * the socket. The required call order is setConf (which creates both ServerQ objects), then the
 * two handler setters and setBulkServer, then startThread. A daemon cleaner prunes closed sessions
 * every second until close clears running and tears everything down.
 */
package zodiac.net;

import argo.common.util.CompareUtil;
import argo.common.util.FileUtil;
import argo.common.util.ThreadUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import zodiac.Logger;
import zodiac.core.DataHandleThread;
import zodiac.core.RequestHandleThread;
import zodiac.core.ServerReadyThread;
import zodiac.util.Configure;

public class TcpServerManager extends Thread {
	private Configure conf;
	/**
	 * Created lazily by getInstance; startThread names and starts this shared instance, not
	 * whatever this refers to.
	 */
	private static TcpServerManager manager = null;
	private ServerQ tomcatInstance;
	private ServerQ secondaryServer;
	private BulkServer bulkServer;

	private DataHandleThread tomcatDataHandle;
	private DataHandleThread secondaryDataHandle;

	private RequestHandleThread tomcatReqHandle;
	private RequestHandleThread secondaryReqHandle;

	/**
	 * Synchronized so that concurrent first calls still create just one manager.
	 */
	public static final synchronized TcpServerManager getInstance() {
		if (manager == null) {
			manager = new TcpServerManager();
		}
		return manager;

	}

	public void setBulkServer(BulkServer bulkServer) {
		this.bulkServer = bulkServer;
	}

	public boolean isCleanerAlive() {
		return cleaner.isAlive();
	}

	/**
	 * Requires setConf first, because it reads requestQ from both ServerQ objects created there;
	 * before that those fields are null.
	 */
	public void setRequestHandleThread(RequestHandleThread tomcatReqHandleThread,
			RequestHandleThread secondaryReqHandleThread) {
		this.tomcatReqHandle = tomcatReqHandleThread;
		tomcatReqHandle.setConf(conf);
		tomcatReqHandle.setDataQ(tomcatInstance.requestQ);

		this.secondaryReqHandle = secondaryReqHandleThread;
		secondaryReqHandle.setConf(conf);
		secondaryReqHandle.setDataQ(secondaryServer.requestQ);
	}

	/**
	 * Like setRequestHandleThread, this needs setConf first so that tomcatInstance and
	 * secondaryServer exist to supply their dataQ.
	 */
	public void setDataHandleThread(DataHandleThread tomcatDataHandleThread,
			DataHandleThread secondaryDataHandleThread) {
		this.tomcatDataHandle = tomcatDataHandleThread;
		tomcatDataHandle.setConf(conf);
		tomcatDataHandle.setDataQ(tomcatInstance.dataQ);

		this.secondaryDataHandle = secondaryDataHandleThread;
		secondaryDataHandle.setConf(conf);
		secondaryDataHandle.setDataQ(secondaryServer.dataQ);
	}

	/**
	 * Creates a fresh pair of ServerQ objects sharing this conf; the handler setters and the
	 * accept loop all depend on them.
	 */
	public void setConf(Configure configure) {
		this.conf = configure;

		tomcatInstance = new ServerQ();
		tomcatInstance.setConf(conf);
		secondaryServer = new ServerQ();
		secondaryServer.setConf(conf);

	}

	/**
	 * Starts the cleaner, then the listener, then both data handlers and both request handlers;
	 * every handler must already be set, or this throws. The cleaner and listener are daemons, so
	 * they do not keep the JVM alive on their own.
	 */
	public void startThread() {
		cleaner.setName("Cleaner");
		cleaner.setDaemon(true);
		cleaner.start();

		manager.setName(ThreadUtil.getName(TcpServerManager.class));
		manager.setDaemon(true);
		manager.start();

		tomcatDataHandle.startThread();
		secondaryDataHandle.startThread();

		tomcatReqHandle.startThread();
		secondaryReqHandle.startThread();
	}

	/**
	 * Built when the manager is constructed; it sweeps both queues roughly once per second while
	 * running stays true.
	 */
	private Thread cleaner = new Thread() {
		public void run() {
			while (running) {
				tomcatInstance.removeClosedSessions();
				secondaryServer.removeClosedSessions();
				ThreadUtil.sleep(1000);
			}
		}
	};

	/**
	 * Tries to bind up to 5 times, 2000 ms apart, and exits the process with status 2 if every
	 * attempt fails. A failure on one connection closes only that socket, but an exception from
	 * accept itself ends the loop and the finally block closes the listening socket.
	 */
	public void run() {
		ServerSocket server = null;
		for (int i = 0; i < 5 && server == null; i++)
			try {
				server = new ServerSocket(conf.primary_port);
			} catch (IOException e1) {
				Logger.getInstance().printDebug("SERVERSOCKET OPEN ERR", e1);
				ThreadUtil.sleep(2000);
			}
		if (server == null) {
			Logger.getInstance().println("Zodiac can't use ServerSocke");
			System.exit(2);
		}
		Socket socket;
		try {
			Logger.getInstance().println("TCP listen [port:" + conf.primary_port + "]");
			while (running) {
				socket = server.accept();
				try {
					// With a non-zero so_timeout, a client that never sends its tag makes readType
					// fail after that delay instead of stalling the accept loop.
					socket.setSoTimeout(conf.so_timeout);
					byte[] type = readType(socket);
					if (CompareUtil.equals(TcpUtil.TOMA, type)) {
						TcpNet svr = new TcpNet(conf);
						svr.setSocket(socket);
						tomcatInstance.regist(svr);
						ServerReadyThread.getInstance(conf).add(svr);
						Logger.getInstance().println("ACCEPT NODE(Tomcat) :" + svr.getName());
					} else if (CompareUtil.equals(TcpUtil.BULK, type)) {
						// No null check here, so setBulkServer must be called before a BULK client
						// connects.
						bulkServer.setSocket(socket);
						bulkServer.start();
					} else if (CompareUtil.equals(TcpUtil.SLAV, type)) {
						TcpNet svr = new TcpNet(conf);
						svr.setSocket(socket);
						secondaryServer.regist(svr);
						ServerReadyThread.getInstance(conf).add(svr);
						Logger.getInstance().println("ACCEPT SLAVE SERVER :" + svr.getName());
					} else {
						// Decodes the 4 tag bytes with the platform charset, for the log only.
						Logger.getInstance().println("UNKNOWN TCP: " + new String(type), 10);
						FileUtil.close(socket);
					}
				} catch (Exception e) {
					Logger.getInstance().printDebug("TcpServerManager ACCEPT ERR", e);
					FileUtil.close(socket);
				}
			}
		} catch (Exception e) {
			Logger.getInstance().printDebug("TcpServerManager ERR", e);
		} finally {
			FileUtil.close(server);
		}

	}

	/**
	 * readFully blocks until exactly 4 bytes arrive; a peer that closes early causes an
	 * EOFException, which run catches and then closes the socket. The wrapper stream is not
	 * closed, so the socket stays usable afterward.
	 */
	private byte[] readType(Socket agent) throws IOException {
		byte[] b = new byte[4];
		new DataInputStream(agent.getInputStream()).readFully(b);
		return b;
	}

	public ServerQ getWasInstance() {
		return tomcatInstance;
	}

	public ServerQ getSecondaryServer() {
		return secondaryServer;
	}

	protected void finalize() throws Throwable {
		close();
	}

	/**
	 * Synchronized, and it returns early once cleaner is null, so only the first call does the
	 * teardown. The null checks let close run even if setup never finished.
	 */
	public synchronized void close() {
		if (cleaner == null)
			return;
		running = false;
		try {
			cleaner.stop();
		} catch (Throwable e) {
			Logger.getInstance().printDebug("CLEANER THREAD STOP ERROR", e);
		}
		cleaner = null;
		if (tomcatInstance != null)
			tomcatInstance.close();
		if (secondaryServer != null)
			secondaryServer.close();

		if (tomcatDataHandle != null)
			tomcatDataHandle.shutdown();
		if (secondaryDataHandle != null)
			secondaryDataHandle.shutdown();
		if (tomcatReqHandle != null)
			tomcatReqHandle.shutdown();
		if (secondaryReqHandle != null)
			secondaryReqHandle.shutdown();

		try {

			stop();
		} catch (Throwable t) {
			Logger.getInstance().printDebug("TCPSERVERMANAGER THREAD STOP ERROR", t);
		}
	}

	/**
	 * Cleared only by close; the accept loop tests it only after accept returns, so the listener
	 * notices the change once the next connection arrives.
	 */
	private boolean running = true;
}

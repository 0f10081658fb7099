/*
 * Adds automatic reconnection to TcpNet. connStart records the target and starts a daemon thread
 * that opens a socket, retries once a second up to five times and then every five seconds, and
 * sleeps while connected until the connection drops. Each successful open writes connType to the
 * socket before passing it to setSocket, then runs the open handler.
 */
package zodiac.net;

import argo.common.util.ThreadUtil;

import java.net.InetSocketAddress;
import java.net.Socket;

import zodiac.Logger;
import zodiac.util.Configure;

public class TcpNetClient extends TcpNet {
	public String host;
	public int port;
	private Thread connThread;
	private Runnable handler;
	private byte[] connType;

	public static long conn_cnt = 0L;

	public static long conn_time = 0L;

	public TcpNetClient(Configure conf) {
		super(conf);
	}

	public void connStart(String host, int port, byte[] connType) {
		this.host = host;
		this.port = port;
		this.connType = connType;

		connThread = new Thread(connRunnable, "zodiac-tcp-conn");
		connThread.setDaemon(true);
		connThread.start();
	}
	
	public void interruptThread() {
		connThread.interrupt();
	}

	public void setOpenHandler(Runnable openHandler) {
		handler = openHandler;
	}

	private Runnable connRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs until close clears ALIVE; an interrupt ends only the current wait loop, and the
			// cycle restarts with a new open attempt.
			while (isAlive()) {
				open();
				// Example: a peer that stays down gets one attempt, five more one second apart,
				// then one every 5000 ms.
				for (int i = 0; (i < 5) && (isClosed()) && (isAlive()); ++i) {
					ThreadUtil.sleep(1000L);
					open();
				}
				while ((isClosed()) && (isAlive())) {
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						break;
					}
					open();
				}
				// While connected, checks once a second; when the session drops, the outer loop
				// reconnects.
				while ((!isClosed()) && (isAlive())) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}

		private void open() {
			if (!isAlive())
				return;
			try {
				Socket socket = new Socket();
				// The send queue's monitoring type is 0 for the configured primary host and port,
				// and 1 for any other target.
				if (conf.enable_send_queue_monitor) {
					if (conf.primary_host.equals(host) && conf.primary_port == port) {
						setMonitoringType(0);
					} else {
						setMonitoringType(1);
					}
				}
				socket.connect(new InetSocketAddress(host, port));
				socket.setSoTimeout(conf.so_timeout);
				// connType is written raw before setSocket, so it reaches the peer ahead of any
				// queued message.
				socket.getOutputStream().write(connType);
				setSocket(socket);

				// The handler runs on this connect thread after the new streams are in place.
				if (handler != null)
					handler.run();
			} catch (Exception e) {
				// Any failure, including one thrown by the handler, closes the session so the loop
				// keeps retrying.
				closeSession();
				Logger.getInstance().printDebug("CONNECT " + host + ":" + port + " ERR:" + e.getMessage());
			}

		}
	};
}

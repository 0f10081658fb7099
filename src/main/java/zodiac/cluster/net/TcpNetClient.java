/*
 * Keeps one TCP connection to a cluster server alive using three daemon threads, and exchanges
 * TmObject messages through bounded queues. The connection thread opens the socket, writes the
 * TcpUtil.TOMA greeting and runs the open handler. The send and receive threads wait until the
 * output stream is set, which is the shared sign that the connection is open. Callers put data,
 * requests and responses into sendQueue, and the sender writes them out, or writes a keep-alive
 * when idle. The receiver sorts incoming objects into recvQueue, reqQueue and respQueue, the last
 * keyed by uuid. A failure in any thread calls closeSession, which makes the connection thread
 * reopen; close() ends all three loops.
 */
package zodiac.cluster.net;

import argo.common.data.value.MapValue;
import argo.common.io.DataInputX;
import argo.common.util.DateUtil;
import argo.common.util.FileUtil;
import argo.common.util.ThreadUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import zodiac.Logger;
import zodiac.cluster.Configure;
import zodiac.cluster.monitor.Monitor;
import zodiac.data.TmClose;
import zodiac.data.TmData;
import zodiac.data.TmObject;
import zodiac.data.TmRequest;
import zodiac.data.TmResponse;
import zodiac.mbean.ZodiacMBean;
import zodiac.net.IResponseSession;
import zodiac.net.TcpUtil;
import zodiac.util.GuardedList;
import zodiac.util.LongKeyGuardedQeueue;

/**
 * TCP네트워크를 통해 Message를 전송한다.
 * 
 * 이 클래스와 Descendent 클래스는 지속적으로 데이타를 읽기 때문에 TcpNet클래스와
 * 혼용하지 않아야 한다.
 * 
 */
public class TcpNetClient extends ZodiacMBean implements IResponseSession{
	public static final long CLOSE = -1;
	/**
	 * Must be called once; host and port are stored before the threads start because the
	 * connection thread reads them. The registered observer pushes changed Configure queue sizes
	 * into the live queues, using setLimit for the uuid-keyed response queue.
	 */
	public void start(String host, int port) {
		this.host = host;
		this.port = port;

		connThread = new Thread(connRunnable, "zodiac-tcp-conn");
		sendThread = new Thread(sendRunnable, "zodiac-tcp-send");
		recvThread = new Thread(recvRunnable, "zodiac-tcp-recv");

		sendThread.setDaemon(true);
		recvThread.setDaemon(true);
		connThread.setDaemon(true);

		connThread.start();
		sendThread.start();
		recvThread.start();

		conf.addObserver(TcpNetClient.class, new Runnable() {
			@Override
			public void run() {
				sendQueue.setMax(conf.send_queue_size);
				recvQueue.setMax(conf.recv_queue_size);
				reqQueue.setMax(conf.req_queue_size);
				respQueue.setLimit(conf.resp_queue_size);
			}
		});

	}
	/**
	 * Runs on the connection thread after every successful open, reconnects included; if it throws
	 * an Exception the new session is closed again.
	 */
	private Runnable handler;
	public void setOpenHandler(Runnable h) {
		handler = h;
	}

	public String host;
	public int port;
	
	public Socket socket;
	private OutputStream out;
	private DataInputX in;
	private Thread connThread, sendThread, recvThread;
	/**
	 * Set only by the receive thread on TM_SERVER_READY and cleared only by close(); isReady also
	 * requires an open stream.
	 */
	protected boolean ready;
	
	/**
	 * out doubles as the connection flag: open() sets it and closeSession() clears it, and every
	 * worker loop tests this.
	 */
	public boolean isClosed() {
		return out == null;
	}
	
	public boolean isReady() {
		return ready && !isClosed();
	}
	
	@Override
	protected void finalize() throws Throwable {
		closeSession();
	}
	
	/** socket과 stream을 닫는다. */
	public synchronized void closeSession() {
		out = FileUtil.close(out);
		FileUtil.close(in);
		in = null;
		socket = FileUtil.close(socket);
	}

	private Runnable sendRunnable = new Runnable() {
		// Time of the last write on this connection, read and written only by the send thread,
		// used to decide when a keep-alive is due.
		long last_sent = System.currentTimeMillis();
		public void run() {
			// The outer loop outlives reconnects: waitOpen blocks until a socket is open, and the
			// inner loop ends when the session closes.
			while (TcpNetClient.this.ALIVE) {
				waitOpen();
				while (!TcpNetClient.this.isClosed() && TcpNetClient.this.ALIVE) {
					process();
				}
			}
		}

		private void process() {
			try {
				TmObject p = sendQueue.get(1000);
				// A null result means nothing to send. Example with keep_alive_time 3000:
				// last_sent 10000 and now 13000 gives 13000 >= 13000, so a keep-alive goes out and
				// last_sent becomes 13000.
				if (p == null) {// 아무것도 없다면 ......
					if (isKeepAlive(System.currentTimeMillis())) { // 살아 있는지 확인
						sendKeepAlive();
						last_sent = System.currentTimeMillis();
					}
					ThreadUtil.qWait();
					return;
				}
				last_sent = System.currentTimeMillis();
				// The stream is buffered, so flush is needed for the bytes to leave at once.
				byte []b = TcpUtil.sendNet(p);
				TcpNetClient.this.out.write(b);
				TcpNetClient.this.out.flush();
			} catch (Throwable e) {
				// The message taken from the queue is not put back, so it is lost when the write
				// fails.
				TcpNetClient.this.closeSession();
			}
		}

		private boolean isKeepAlive(long now) {
			return now >= last_sent + TcpNetClient.this.conf.keep_alive_time;
		}

		private void sendKeepAlive() throws Exception, IOException {
			TcpNetClient.this.out.write(TmObject.TM_NONE);
			TcpNetClient.this.out.flush();
		}
	};

	private Runnable connRunnable = new Runnable() {
		public void run() {
			while (TcpNetClient.this.ALIVE) {
				open();

				// After a failed open it retries every second up to five times, then falls back to
				// the slower tcp_open_try_interval.
				for (int i = 0; i < 5 && TcpNetClient.this.isClosed() && TcpNetClient.this.ALIVE; i++) {
					ThreadUtil.sleep(1000);
					open();
				}

				while (TcpNetClient.this.isClosed() && TcpNetClient.this.ALIVE) {
					ThreadUtil.sleep(Configure.getInstance().tcp_open_try_interval);
					open();
				}
				
				// While connected it just polls each second, so a close done by the send or
				// receive thread leads to a reopen within about a second.
				while (!TcpNetClient.this.isClosed() && TcpNetClient.this.ALIVE ) {
					ThreadUtil.sleep(1000);
				}
			}
		}

		private void open() {
			// Stops reopening after close() has cleared ALIVE.
			if(!TcpNetClient.this.ALIVE) {
				return;
			}
			try {
				// The socket is assigned before connect so closeSession can close it if connect
				// throws.
				TcpNetClient.this.socket = new Socket();
				TcpNetClient.this.socket.connect(new InetSocketAddress(TcpNetClient.this.host, TcpNetClient.this.port));
				// so_timeout bounds each blocking read on the input stream.
				TcpNetClient.this.socket.setSoTimeout(TcpNetClient.this.conf.so_timeout);

				TcpNetClient.this.in = new DataInputX(TcpNetClient.this.socket.getInputStream());
				TcpNetClient.this.out = new BufferedOutputStream(TcpNetClient.this.socket.getOutputStream());

				//open을 알린다.
				TcpNetClient.this.out.write(TcpUtil.TOMA);
				TcpNetClient.this.out.flush();
				
				if(TcpNetClient.this.handler != null) {
					TcpNetClient.this.handler.run();
				}
			} catch (Exception e) {
				TcpNetClient.this.closeSession();
			}
		}
	};

	private Runnable recvRunnable = new Runnable() {
		public void run() {
			while (TcpNetClient.this.ALIVE) {
				waitOpen();
				// This loop does not test ALIVE; close() ends it by closing the session, which
				// makes isClosed true.
				while (!TcpNetClient.this.isClosed()) {
					process();
				}
			}
		}

		private void process() {
			try {
				TmObject tb = TcpUtil.recvNet(TcpNetClient.this.in);
				// Null results are skipped.
				if (tb == null) {
					return;
				}

				switch (tb.getType()) {
				case TmObject.TM_DATA: // data
					// When putForce refuses, the message is dropped and only counted and logged;
					// the same holds for requests and responses below.
					boolean ok = recvQueue.putForce((TmData) tb);
					if (!ok) {
						Monitor.session_recv_lost++;
						Logger.getInstance().println("[TM_DATA] too many data : " + Monitor.session_recv_lost);
					}
					break;
				case TmObject.TM_REQUEST: // request
					TmRequest q = (TmRequest) tb;
					// Attaching this client lets a handler answer through reponse(), which puts
					// the answer on sendQueue.
					q.responseSession = TcpNetClient.this;
					ok = reqQueue.putForce(q);
					if (!ok) {
						Monitor.req_lost++;
						Logger.getInstance().println("[TM_REQUEST] too many data : " + Monitor.req_lost);
					}
					break;
				case TmObject.TM_REPONSE: // response
					TmResponse r = (TmResponse) tb;
					// Keyed by uuid so getResponse can match the answer to the request that issued
					// it.
					ok = respQueue.putForce( r.uuid, r);
					if (!ok) {
						Monitor.resp_lost++;
						Logger.getInstance().println("[TM_REPONSE] too many data : " + Monitor.resp_lost);
					}
					break;
				case TmObject.TM_SERVER_READY: // server ready
					TcpNetClient.this.ready = true;
					// The property is zodiac.ready.primary or zodiac.ready.secondary, depending on
					// isPrimary, and holds the time readiness arrived.
					String key = "zodiac.ready." + (TcpNetClient.this.isPrimary ? "primary" : "secondary");
					System.setProperty(key, DateUtil.timestamp());
					Logger.getInstance().println("SERVER READY " + key + " " + TcpNetClient.this.socket.getRemoteSocketAddress());
					break;
				}
			} catch (Throwable e) {
				TcpNetClient.this.closeSession();
				Logger.getInstance().printDebug("TcpNetClient Err", e);
			}
		}	
	};
	/**
	 * Checks every 100 ms; returns once connected or once close() has cleared ALIVE.
	 */
	public void waitOpen() {
		while(isClosed() && ALIVE) {
			ThreadUtil.sleep(100);}
	}

	/**
	 * 메시지 참조번호를 1부터 발급한다.
	 * 
	 * 모든 요청에 대해서 순차적으로 증가한다.
	 */
	private long msg_uuid = 1;
	/**
	 * Guarded by lock so concurrent callers get distinct values: 1, then 2, then 3. Since
	 * numbering starts at 1, 0 is never issued, and request() uses 0 to mean not sent.
	 */
	private long nextUuid() {
		synchronized (lock) {
			long x = msg_uuid;
			msg_uuid++;
			return x;
		}
	}

	private final Object lock = new Object();

	private boolean ALIVE = true;

	public String server_name; //나의 이름
	public boolean isPrimary; //1차 서버인지 2차서버인지 나타낸다.
	
	@Override
	public boolean reponse(long uuid, TmData data) {
		// uuid 0 is rejected because no request ever carries it.
		if (uuid == 0L || data == null) {
			return false;
		}
		TmResponse r = new TmResponse();
		r.uuid = uuid;
		r.data = data;
		return inQ(r);
	}

	@Override
	public boolean reponse(long uuid, MapValue value) {
		if (uuid == 0L || value == null) {
			return false;
		}
		TmResponse r = new TmResponse();
		r.uuid = uuid;
		r.parameter = value;
		return inQ(r);
	}
	
	public boolean send(TmData data) {
		return inQ(data);
	}

	/**
	 * Returns false when the send queue refuses the item.
	 */
	private synchronized boolean inQ(TmObject data) {
		return sendQueue.putForce(data);
	}
	/**
	 * uuid에 대한 response를 받는다.
	 * 
	 * 연결이 닫혀 있으면 null
	 */
	public TmResponse getResponse(long uuid, int timeout) {
		// Returns null when the connection is closed; a timeout above 0 is passed to the keyed
		// wait, while 0 or less calls the overload without a timeout.
		if(isClosed()) {
			return null;
		}
		TmResponse res = null;
		if (timeout > 0) {
			res = respQueue.get(uuid, timeout);
		} else {
			res = respQueue.get(uuid);
		}
		return res;
	}
	
	public void notifyClose() {
		// Queued behind pending messages, so the close marker is written after them.
		sendQueue.putForce(new TmClose());
	}
	
	/**
	 * 실제 메시지를 받은 서버에서 수행한다.
	 * 
	 * return msg_uuid
	 * 
	 */
	public long request(int cmd, MapValue arg) {
		// Returns 0 when closed, and 0 is never a real uuid.
		if(isClosed()) return 0;
		
		TmRequest req = new TmRequest();
		req.uuid = nextUuid();
		req.cmd = cmd;
		req.options = arg;
		// The putForce result is ignored, so the uuid is returned even if the request was dropped.
		sendQueue.putForce(req);
		return req.uuid;
	}
	
	public TmResponse request(int cmd, MapValue data, int timeout) {
		long uuid = request(cmd, data);
		return getResponse(uuid, timeout);
	}
	
	/** msg가 있으면 넣어준다. 없으면 null */
	public TmData fetchData(){
		return  recvQueue.get();
	}
	
	/** msg가 있으면 넣어준다. 없으면 null */
	public TmRequest fetchRequest(){
		return  reqQueue.get();
	}
	
	public void setInfo(MapValue param) {}
	/**
	 * ALIVE is cleared before the session closes so the connection thread does not reopen it.
	 */
	public void close() {ALIVE = false;this.ready = false;closeSession();};
	
	public int getSendQueSize () {
		return sendQueue.size();
	}
	
	/**
	 * Declared before the queues, whose initializers run in textual order and read their sizes
	 * from it.
	 */
	private Configure conf = Configure.getInstance();
	private GuardedList<TmObject> sendQueue = new GuardedList<TmObject>(conf.send_queue_size);
	private GuardedList<TmData> recvQueue = new GuardedList<TmData>(conf.recv_queue_size);
	private GuardedList<TmRequest> reqQueue = new GuardedList<TmRequest>(conf.req_queue_size);
	private LongKeyGuardedQeueue<TmResponse> respQueue = new LongKeyGuardedQeueue<TmResponse>(conf.resp_queue_size);

	
	/**
	 * The receive thread reads this field for every message, so a replaced queue, for example one
	 * shared with a handler pool, takes effect at once; the config observer resizes whichever
	 * queue is current.
	 */
	public void setRecvQueue(GuardedList<TmData> q) {
		recvQueue = q;
	}
	
	public void setRequestQueue(GuardedList<TmRequest> q) {
		reqQueue = q;
	}
	
	public GuardedList<TmData> getRecvQueue() {
		return recvQueue;
	}
	
	public GuardedList<TmRequest> getReqQueue() {
		return reqQueue;
	}
}

/*
 * Wraps one socket connection with a send thread and a receive thread, which the constructor
 * starts and which wait until setSocket supplies streams. The send thread takes objects from
 * sendQueue, encodes them with TcpUtil and writes them, and writes a keep-alive when idle. The
 * receive thread decodes incoming objects and sorts data, requests and responses into recvQueue,
 * reqQueue and respQueue. request gives each request a sequential uuid, and getResponse waits on
 * respQueue for the reply with that uuid. closeSession only drops the connection, so the threads
 * can wait for a new socket, while close stops the threads and queues for good.
 */
package zodiac.net;

import argo.common.data.value.MapValue;
import argo.common.io.DataInputX;
import argo.common.util.DateUtil;
import argo.common.util.FileUtil;

import java.io.IOException;
import java.net.Socket;

import zodiac.Logger;
import zodiac.data.TmClose;
import zodiac.data.TmData;
import zodiac.data.TmObject;
import zodiac.data.TmRequest;
import zodiac.data.TmResponse;
import zodiac.util.Configure;
import zodiac.util.GuardedList;
import zodiac.util.GuardedList4M;
import zodiac.util.LongKeyGuardedQeueue;

public class TcpNet implements IResponseSession {
	public static final long CLOSE = -1;

	public Socket socket;
	
	private java.io.OutputStream out;
	private DataInputX in;

	private Thread sendThread;
	private Thread recvThread;

	/**
	 * Next request id; it starts at 1 because 0 means no request (request returns 0 when closed,
	 * and reponse rejects uuid 0).
	 */
	private long msg_uuid = 1L;
	private final Object lock = new Object();

	/**
	 * Cleared only by close; volatile so both worker threads see the change and leave their loops.
	 */
	private volatile boolean ALIVE = true;
	public String server_name;

	public MapValue info = new MapValue();

	public Configure conf;

	/**
	 * below 3 queues use GuardedList
	 * 
	 */
	private GuardedList<TmObject> sendQueue;
	private GuardedList<TmData> recvQueue;
	private GuardedList<TmRequest> reqQueue;

	/**
	 * Responses keyed by request uuid; getResponse waits here for a matching entry.
	 */
	private LongKeyGuardedQeueue<TmResponse> respQueue;

	/**
	 * The three lost counters are static, shared by all instances, and rise when putForce on the
	 * matching queue returns false.
	 */
	public static long req_lost;

	public static long resp_lost;

	public static long data_lost;
	
	/**
	 * Set when the peer sends TM_SERVER_READY; cleared by closeSession and close.
	 */
	public boolean ready;
	
	public boolean isReady() {
		return ready && !isClosed();
	}

	public TcpNet(Configure conf) {
		this.conf = conf;
		// Each queue uses the monitored variant only when its flag is set; setMonitoringType casts
		// sendQueue to GuardedList4M, so it needs enable_send_queue_monitor.
		sendQueue = conf.enable_send_queue_monitor ? new GuardedList4M<TmObject>(conf.send_queue_size) : new GuardedList<TmObject>(conf.send_queue_size);
		recvQueue = conf.enable_recv_queue_monitor ? new GuardedList4M<TmData>(conf.recv_queue_size) :new GuardedList<TmData>(conf.recv_queue_size);
		reqQueue = conf.enable_req_queue_monitor ? new GuardedList4M<TmRequest>(conf.req_queue_size) : new GuardedList<TmRequest>(conf.req_queue_size);
		respQueue = new LongKeyGuardedQeueue<TmResponse>(conf.resp_queue_size);

		// The threads start before any socket exists and wait in waitOpen until setSocket provides
		// streams.
		startThread();
	}

	public void setMonitoringType(int type) {
		// Types other than 0 and 1 leave the queue unchanged.
		switch(type) {
		case 0 : 
			((GuardedList4M<TmObject>)sendQueue).setType(0);
			break;
		case 1 : 
			((GuardedList4M<TmObject>)sendQueue).setType(1);
			break;
		}
	}
	
	/**
	 * A write failure closes the session instead of propagating, so the send thread goes back to
	 * waiting for a new socket.
	 */
	protected void byteSend(byte[] b) {
		try {
			out.write(b);
			out.flush();
		} catch (Exception e) {
			Logger.getInstance().printDebug("BYTESEND ERR", e);
			closeSession();
		}
	}

	/**
	 * Closes any previous socket first; if creating the streams fails, the error is only logged
	 * and in and out keep their previous values.
	 */
	public void setSocket(Socket socket) {
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (Exception e) {
				Logger.getInstance().printDebug("SET SOCKET ERROR", e);
			}
		}
		this.socket = socket;
		try {
			this.in = new DataInputX(this.socket.getInputStream());
			// out is assigned last: isClosed tests out, so neither thread leaves waitOpen before
			// in is set.
			this.out = new java.io.BufferedOutputStream(this.socket.getOutputStream());
		} catch (IOException e) {
			Logger.getInstance().printDebug("Socket IO ERR", e);
		}
	}

	public void startThread() {
		// Both are daemon threads, so they do not keep the JVM running.
		sendThread = new Thread(sendRunnable, "zodiac-tcp-send");
		recvThread = new Thread(recvRunnable, "zodiac-tcp-recv");
		sendThread.setDaemon(true);
		recvThread.setDaemon(true);
		sendThread.start();
		recvThread.start();
	}
	
	/**
	 * When run, applies the current conf limits to all four queues.
	 */
	public Runnable observer = new Runnable() {
		@Override
		public void run() {
			sendQueue.setMax(conf.send_queue_size);
			recvQueue.setMax(conf.recv_queue_size);
			reqQueue.setMax(conf.req_queue_size);
			respQueue.setLimit(conf.resp_queue_size);
		}
	};

	/**
	 * Connection state depends on out alone, which closeSession sets to null.
	 */
	public boolean isClosed() {
		return out == null;
	}

	@Override
	protected void finalize() throws Throwable {
		closeSession();
	}

	/**
	 * Leaves ALIVE set, so both worker threads return to waitOpen and resume once setSocket
	 * supplies a new socket.
	 */
	public synchronized void closeSession() {
		out = FileUtil.close(out);
		FileUtil.close(in);
		in = null;
		socket = FileUtil.close(socket);
		this.ready = false;
	}

	private Runnable sendRunnable = new Runnable() {
		// Time of the last write; it starts when the runnable is created, so the first keep-alive
		// can go out keep_alive_time ms later.
		long last_sent = System.currentTimeMillis();

		@Override
		public void run() {
			while (ALIVE) {
				waitOpen();
				// The inner loop ends as soon as the connection drops or close is called; the
				// outer loop then waits for a reopen.
				while (!(isClosed() || !ALIVE)) {
					process();
				}
			}
		}

		private void process() {
			try {
				TmObject p = sendQueue.get(1000);
				
				// No item was returned: send a keep-alive if one is due, then pause 100 ms.
				if (p == null) {
					if (isKeepAlive(System.currentTimeMillis())) {
						sendKeepAlive();
						last_sent = System.currentTimeMillis();
					}
					if (ALIVE)
						Thread.sleep(100);
					return;
				}
				// The timestamp is set before the write, so even a failed write pushes back the
				// next keep-alive.
				last_sent = System.currentTimeMillis();
				byte[] b = TcpUtil.sendNet(p);
				byteSend(b);
			} catch (Throwable e) {
				// An interrupt from close lands here; once ALIVE is false, the error is neither
				// logged nor used to close again.
				if (ALIVE) {
					closeSession();
					Logger.getInstance().printDebug("SEND QUEUE ERR", e);
				}
			}
		}

		private boolean isKeepAlive(long now) {
			// Example: with keep_alive_time 3000 and last_sent 10000, a keep-alive is due once now
			// reaches 13000.
			return now >= last_sent + conf.keep_alive_time;
		}

		private void sendKeepAlive() throws Exception, IOException {
			// The keep-alive is TM_NONE written straight to the stream, without sendQueue or
			// TcpUtil.
			out.write(TmObject.TM_NONE);
			out.flush();
		}
	};

	private Runnable recvRunnable = new Runnable() {
		@Override
		public void run() {
			while (ALIVE) {
				waitOpen();
				// Unlike the send loop, this does not check ALIVE; close also calls closeSession,
				// and that ends the loop.
				while (!isClosed()) {
					process();
				}
			}
		}

		private void process() {
			try {
				// A null object is ignored and the loop reads again.
				TmObject tb = TcpUtil.recvNet(in);
				if (tb == null)
					return;

				// Types not listed below are read and then discarded.
				switch (tb.getType()) {
				case TmObject.TM_DATA:
					TmData dd = (TmData) tb;
					// Replies to this data go back through this session.
					dd.responseSession = TcpNet.this;

					// After ServerQ.regist this is the shared queue, so data from all peers is
					// mixed here.
					boolean ok = recvQueue.putForce(dd);
					if (!ok)
						data_lost++;

					break;
				case TmObject.TM_REQUEST:
					TmRequest q = (TmRequest) tb;
					q.responseSession = TcpNet.this;

					ok = reqQueue.putForce(q);
					if (!ok)
						req_lost++;
					break;
				case TmObject.TM_REPONSE:
					TmResponse r = (TmResponse) tb;
					
					// Keyed by the uuid echoed from the request, so getResponse can match it.
					ok = respQueue.putForce(r.uuid, r);
					if (!ok)
						resp_lost++;

					break;
				case TmObject.TM_SERVER_READY:
					ready = true;
					String ip = getAddr();
					// The remote address string is the key of a system property that holds the
					// time this peer became ready.
					String port = socket.getRemoteSocketAddress().toString();
					System.setProperty("zodiac.ready." + port, DateUtil.timestamp());
					
					Logger.getInstance().println("SERVER[" + ip + ":" + port + "] READY");
				}
			} catch (Throwable e) {
				if (ALIVE) {
					closeSession();
					Logger.getInstance().printDebug("TcpNet Process Error ", e);
				}
			}
		}
	};

	/**
	 * Polls every 100 ms; an interrupt sets the interrupt flag again and returns early, and the
	 * caller's loop then checks ALIVE.
	 */
	public void waitOpen() {
		while ((isClosed()) && (this.ALIVE))
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
	}

	private long nextUuid() {
		// The lock keeps two concurrent requesters from getting the same uuid; the counter belongs
		// to each instance.
		synchronized (this.lock) {
			long x = this.msg_uuid;
			this.msg_uuid += 1;
			return x;
		}
	}

	/**
	 * A uuid of 0 or null content returns false without queuing anything.
	 */
	public boolean reponse(long uuid, TmData data) {
		if (uuid == 0L)
			return false;
		if (data == null)
			return false;

		TmResponse r = new TmResponse();
		r.uuid = uuid;
		r.data = data;

		return inQ(r);
	}

	public boolean reponse(long uuid, MapValue value) {
		if (uuid == 0L)
			return false;
		if (value == null)
			return false;

		TmResponse r = new TmResponse();
		r.uuid = uuid;
		r.parameter = value;

		return inQ(r);
	}

	public boolean send(TmData data) {
		return inQ(data);
	}
	
	public boolean send(TmObject data) {
		return inQ(data);
	}

	/**
	 * Returns putForce's result; false means the send queue did not take the item.
	 */
	private boolean inQ(TmObject data) {
		return this.sendQueue.putForce(data);
	}

	/**
	 * Returns null at once when closed; a positive timeout bounds the wait, and otherwise the
	 * untimed respQueue.get is used.
	 */
	public TmResponse getResponse(long uuid, int timeout) {
		if (isClosed())
			return null;
		TmResponse res = null;

		if (timeout > 0)
			res = this.respQueue.get(uuid, timeout);
		else
			res = this.respQueue.get(uuid);

		return res;
	}
	public void notifyClose(){
		// Queues a TmClose for the send thread to write to the peer.
		this.sendQueue.putForce(new TmClose());
	}
	@Override
	public long request(int cmd, MapValue arg) {
		if (isClosed())
			return 0L;

		TmRequest req = new TmRequest();
		req.uuid = nextUuid();
		req.cmd = cmd;
		req.options = arg;
		this.sendQueue.putForce(req);
		return req.uuid;
	}

	/**
	 * Replaces any uuid already set on req.
	 */
	public long request(TmRequest req) {
		if (isClosed())
			return 0L;

		req.uuid = nextUuid();

		this.sendQueue.putForce(req);
		return req.uuid;
	}

	/**
	 * On a closed session, request returns 0 and getResponse returns null, so the caller gets
	 * null.
	 */
	public TmResponse request(int cmd, MapValue data, int timeout) {
		long uuid = request(cmd, data);
		return getResponse(uuid, timeout);
	}

	public TmResponse request(TmRequest req, int timeout) {
		long uuid = request(req);
		return getResponse(uuid, timeout);
	}

	public TmData fetchData() {
		return this.recvQueue.get();
	}

	public TmRequest fetchRequest() {
		return this.reqQueue.get();
	}

	/**
	 * ALIVE goes false first, so errors from the teardown below are not logged. Both threads are
	 * then interrupted out of their waits, and all queues are closed; after regist, recvQueue and
	 * reqQueue are ServerQ's shared queues, so those are closed too.
	 */
	public void close() {
		this.ALIVE = false;
		this.ready = false;

        closeSession();

		this.sendThread.interrupt();
		this.recvThread.interrupt();

		this.sendQueue.close();
		this.recvQueue.close();
		this.reqQueue.close();
		this.respQueue.close();
	}
	public boolean isAlive() {
		return this.ALIVE;
	}
	
	public int  getSendQueSize(){
		return this.sendQueue.size();		
	}
	
	/**
	 * Replaces the queue the receive thread fills; items already in the old queue stay there.
	 */
	public void setRecvQueue(GuardedList<TmData> q) {
		this.recvQueue = q;
	}

	public void setRequestQueue(GuardedList<TmRequest> q) {
		this.reqQueue = q;
	}

	/**
	 * getName and getAddr both return the socket's remote address string, so a socket must be set.
	 */
	public String getName() {
		return this.socket.getRemoteSocketAddress().toString();
	}

	public String getAddr() {
		return this.socket.getRemoteSocketAddress().toString();
	}

	/**
	 * A null value becomes an empty map and leaves server_name as it was.
	 */
	public void setInfo(MapValue value) {
		if (value == null)
			value = new MapValue();
		else
			server_name = value.getText("server_name");
		this.info = value;
	}
	
	public LongKeyGuardedQeueue<TmResponse> getrespQueue(){
		return this.respQueue;
	}
	
	public GuardedList<TmObject> getSendQueue(){
		return this.sendQueue;
	}
	
	public GuardedList<TmData> getRecvQueue(){
		return this.recvQueue;
	}
	
	public GuardedList<TmRequest> getReqQueue(){
		return this.reqQueue;
	}

}

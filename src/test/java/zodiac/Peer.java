/*
 * Plays a Zodiac node or session server on a loopback port using TcpNet. serve accepts in a
 * background loop: BULK sockets are queued raw, while other sockets get a TmServerReady and two
 * daemon threads. One thread pushes incoming data into data, the other logs incoming requests in
 * requests and answers them. Tests read these back with conn, request and data, each polling for
 * about ten seconds.
 */
package zodiac;

import argo.common.data.value.MapValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zodiac.cluster.Configure;
import zodiac.data.TmData;
import zodiac.data.TmRequest;
import zodiac.data.TmServerReady;
import zodiac.net.TcpNet;

/** The node's peer or session server, played over loopback with Zodiac's own TcpNet. */
public class Peer {
	/**
	 * Bound when the Peer is built, so port() is valid before serve starts accepting.
	 */
	final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	final List<TcpNet> conns = new CopyOnWriteArrayList<TcpNet>();
	final BlockingQueue<Socket> bulks = new LinkedBlockingQueue<Socket>();
	final BlockingQueue<TmData> data = new LinkedBlockingQueue<TmData>();
	final BlockingQueue<TmRequest> requests = new LinkedBlockingQueue<TmRequest>();
	/** answers to requests 100 and 106 by session id; no data otherwise */
	final Map<String, TmData> answers = new ConcurrentHashMap<String, TmData>();

	Peer() throws IOException {
	}

	int port() {
		return server.getLocalPort();
	}

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs the job on a daemon thread so it never holds up JVM exit; any exception, such as a
	 * closed socket, just ends the thread.
	 */
	static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception ignore) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** accepts connections in the background: TOMA and SLAV are made ready and answered, BULK is kept */
	void serve() {
		daemon(() -> {
			while (true) {
				Socket s = server.accept();
				if (new String(s.getInputStream().readNBytes(4)).equals("BULK")) {
					bulks.add(s);
					continue;
				}
				TcpNet conn = new TcpNet(Configure.getInstance());
				conn.setSocket(s);
				conn.send(new TmServerReady());
				conns.add(conn);
				daemon(() -> {
					while (true)
						data.add(conn.fetchData());
				});
				daemon(() -> {
					while (true)
						answer(conn, conn.fetchRequest());
				});
			}
		});
	}

	private void answer(TcpNet conn, TmRequest q) {
		requests.add(q);
		// 101 is an introduction: its options become the link's info, which conn reads, and it is
		// answered with an empty map.
		if (q.cmd == 101) {
			conn.setInfo(q.options);
			conn.reponse(q.uuid, new MapValue());
		} else if (q.cmd == 100 || q.cmd == 106) {
			// The entry in answers is not removed, so every later ask for the id gets the same
			// answer; an id without one gets NODATA.
			TmData none = new TmData();
			none.mode = TmData.NODATA;
			conn.reponse(q.uuid, answers.getOrDefault(q.options.getText("id"), none));
		} else if (q.cmd == 112) {
			// 112 is acknowledged with SUCCESS for the carried data's id; any other command is
			// only recorded.
			TmData ok = new TmData();
			ok.id = q.data.id;
			ok.mode = TmData.SUCCESS;
			conn.reponse(q.uuid, ok);
		}
	}

	/** the connection that introduced itself (request 101) with this type */
	TcpNet conn(String type) throws InterruptedException {
		// Retries for about ten seconds, since a link's info is set only once its introduction
		// arrives.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (TcpNet c : conns)
				if (type.equals(c.info.getText("type")))
					return c;
		throw new AssertionError("no connection of type " + type);
	}

	TmRequest request(int cmd, String id) throws InterruptedException {
		// A request matches by its carried data's id when it has data, otherwise by its id option;
		// requests that don't match are taken off the queue and lost.
		for (TmRequest q; (q = requests.poll(10, TimeUnit.SECONDS)) != null;)
			if (q.cmd == cmd && id.equals(q.data != null ? q.data.id : q.options.getText("id")))
				return q;
		throw new AssertionError("no request " + cmd + " for " + id);
	}

	TmData data(String id, int mode) throws InterruptedException {
		// Like request, this discards each non-matching item, so a later call cannot find it.
		for (TmData d; (d = data.poll(10, TimeUnit.SECONDS)) != null;)
			if (id.equals(d.id) && d.mode == mode)
				return d;
		throw new AssertionError("no data " + mode + " for " + id);
	}
}

/*
 * Runs one Tomcat node with ZodiacManager in embedded mode, with the test's Peer playing its
 * secondary. Sessions are driven over HTTP, through the peer's data queue, and through two
 * TcpNetClient links typed SLAV and TOMA. Every test shares the static node, manager and links
 * that start sets up once, so state such as logOutSet keeps growing across tests. Each test
 * therefore makes its own sessions and checks only their ids.
 */
package zodiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import argo.common.data.value.BooleanValue;
import argo.common.data.value.MapValue;
import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import zodiac.cluster.Configure;
import zodiac.cluster.ZodiacManager;
import zodiac.cluster.core.ManagerControl;
import zodiac.cluster.net.BulkClusterServer;
import zodiac.data.Requests;
import zodiac.data.TmClose;
import zodiac.data.TmData;
import zodiac.data.TmDuplicationInfo;
import zodiac.data.TmObject;
import zodiac.data.TmRequest;
import zodiac.data.TmResponse;
import zodiac.mbean.JMXClient;
import zodiac.net.BulkServer;
import zodiac.net.TcpNet;
import zodiac.net.TcpNetClient;
import zodiac.net.TcpUtil;
import zodiac.net.TransmissionNet;

/** An embedded node (ZodiacManager, server.embedded=true) whose peer is played by the test. */
public class EmbeddedNodeTest {
	static Peer peer;
	static int port;
	/**
	 * Read back from ManagerControl by context path, so it is the manager the running context
	 * registered.
	 */
	static ZodiacManager manager;
	/** the peer's own connection into the node's server, and a Tomcat node's */
	static TcpNetClient toNode, fromTomcat;

	@BeforeClass
	public static void start() throws Exception {
		peer = new Peer();
		port = Node.freePort();
		// The secondary is the peer's loopback port, so the node's outgoing data and requests
		// reach Peer. Duplicate-login checking, logout sync, the /dup page and the free exception
		// path are enabled for the later tests.
		Node.conf("server.name=node1", "server.embedded=true", "primary.port=" + port, "secondary.host=127.0.0.1",
				"secondary.port=" + peer.port(), "enable.auto.logout.sync=true", "check.duplication.login=true",
				"dup.logout.page=/dup", "dup.logout.message=duplicate login", "dup.logout.exception.url=free");
		// Accepting starts before the node, so the secondary link awaited below gets its
		// server-ready message as soon as it connects.
		peer.serve();
		ZodiacManager filtered = new ZodiacManager();
		// The regex is matched against attribute value class names; an ArrayList value falls
		// outside it, which the ESS save test uses.
		filtered.setSessionAttributeValueClassNameFilter("java\\.lang\\.(?:String|Byte|Number)");
		Node.start(filtered);
		manager = (ZodiacManager) ManagerControl.getManager("/app");
		Node.await(() -> TransmissionNet.getInstance().isSecondaryReady());
		toNode = new TcpNetClient(Configure.getInstance());
		toNode.connStart("127.0.0.1", port, TcpUtil.SLAV);
		fromTomcat = new TcpNetClient(Configure.getInstance());
		fromTomcat.connStart("127.0.0.1", port, TcpUtil.TOMA);
		// Both clients must be open before any test sends on them.
		Node.await(() -> !toNode.isClosed() && !fromTomcat.isClosed());
	}

	@Test
	public void sessionsCrossToAndFromThePeer() throws Exception {
		// A request with name and value creates a session holding attribute a; idOf takes the id
		// from the servlet's first line.
		String id = Node.idOf(Node.get("s?name=a&value=1", null));
		// The node forwards the new session to its secondary as FULLDATA, with attribute bytes the
		// manager's serializer can read.
		TmData sent = peer.data(id, TmData.FULLDATA);
		assertEquals("1", manager.getSerializer().deserialize(sent.attr.get("a")));

		// Data on the SLAV link is stored as the peer's copy, so a request carrying that cookie
		// sees attribute b.
		toNode.send(Node.pack("fromPeer", "b", "2"));
		Node.await(() -> manager.getZodiacSession("fromPeer") != null);
		assertTrue(Node.get("s", "fromPeer").startsWith("id=fromPeer\nb=2\n"));

		// Data on the Tomcat link is stored and also forwarded to the peer, with its /app context
		// kept.
		fromTomcat.send(Node.pack("fromTomcat", "c", "3"));
		assertEquals("/app", peer.data("fromTomcat", TmData.FULLDATA).context);
		assertNotNull(manager.getZodiacSession("fromTomcat"));
	}

	/**
	 * Sends id, context /app and uptime, and returns the data of the node's reply within 5000 ms.
	 * uptime is the last update time the asker already holds.
	 */
	static TmData ask(int cmd, String id, long uptime) {
		MapValue m = new MapValue();
		m.put("id", id);
		m.put("context", "/app");
		m.put("uptime", uptime);
		return fromTomcat.request(cmd, m, 5000).data;
	}

	@Test
	public void answersSessionRequestsOfOtherNodes() throws Exception {
		String id = Node.idOf(Node.get("s?name=a&value=1", null));
		TmData held = ask(Requests.GET_SESSION, id, 0);
		assertEquals(TmData.FULLDATA, held.mode);
		assertEquals("1", manager.getSerializer().deserialize(held.attr.get("a")));
		// GET_FRESH_SESSION answers FULLDATA when the asker holds time 0, and NOT_NEW when it
		// already holds the session's lastUpdateTime.
		assertEquals(TmData.FULLDATA, ask(Requests.GET_FRESH_SESSION, id, 0).mode);
		assertEquals(TmData.NOT_NEW, ask(Requests.GET_FRESH_SESSION, id, held.lastUpdateTime).mode);
		// An id the node never saw gets NODATA rather than an error.
		assertEquals(TmData.NODATA, ask(Requests.GET_FRESH_SESSION, "unknown", 0).mode);
		MapValue unknown = new MapValue();
		unknown.put("id", "unknown");
		// SEARCH for an unknown id still gets a response.
		assertNotNull(fromTomcat.request(Requests.SEARCH, unknown, 5000));
		Node.get("s?logout", id);
		// After logout the id answers LOGOUT, not NODATA, because the node records logged-out ids.
		assertEquals(TmData.LOGOUT, ask(Requests.GET_FRESH_SESSION, id, 0).mode);
	}

	@Test
	public void freshSessionAnswersUpdateKeepOrExpire() throws Exception {
		String id = Node.idOf(Node.get("s?name=a&value=old", null));
		TmData newer = Node.pack(id, "a", "new");
		// A lastUpdateTime one minute ahead makes the peer's copy newer, so the next request
		// replaces a=old with a=new.
		newer.lastUpdateTime += 60000;
		peer.answers.put(id, newer);
		assertTrue(Node.get("s", id).contains("a=new\n"));
		// The node asks the peer about this id with GET_FRESH_SESSION.
		assertEquals(id, peer.request(Requests.GET_FRESH_SESSION, id).options.getText("id"));

		TmData notNew = new TmData();
		notNew.mode = TmData.NOT_NEW;
		// A NOT_NEW answer keeps the local copy, so a stays new.
		peer.answers.put(id, notNew);
		assertTrue(Node.get("s", id).contains("a=new\n"));

		TmData logout = new TmData();
		logout.mode = TmData.LOGOUT;
		// A LOGOUT answer makes the node drop the session and record the id, so the request gets a
		// new session with a different id.
		peer.answers.put(id, logout);
		assertFalse(Node.get("s", id).startsWith("id=" + id));
		assertNull(manager.getZodiacSession(id));
		assertTrue(manager.isLogoutSession(id));
	}

	@Test
	public void logoutTravelsBothWays() throws Exception {
		String id = Node.idOf(Node.get("s?name=a&value=1", null));
		// A local logout reaches the peer as LOGOUT data for /app, and the id is added to
		// logOutSet.
		Node.get("s?logout", id);
		assertEquals("/app", peer.data(id, TmData.LOGOUT).context);
		assertTrue(manager.logOutSet.contains(id));

		String other = Node.idOf(Node.get("s?name=a&value=2", null));
		TmData logout = new TmData();
		logout.id = other;
		logout.context = "/app";
		logout.mode = TmData.LOGOUT;
		// A LOGOUT arriving from the peer removes the local session and records the id in the same
		// way.
		toNode.send(logout);
		Node.await(() -> manager.getZodiacSession(other) == null);
		assertTrue(manager.logOutSet.contains(other));
	}

	@Test
	public void bulkSyncSendsAndReceives() throws Exception {
		// The user parameter sets the duplication key, so the bulk stream should also carry
		// bulkuser with this session id.
		String id = Node.idOf(Node.get("s?user=bulkuser", null));
		String out = Node.idOf(Node.get("s", null));
		// This session is logged out so that the bulk stream carries an entry for it in a
		// different mode.
		Node.get("s?logout", out);

		// SESSION_SYNC on the link typed SERVER makes the node report start=true and open a BULK
		// connection to the peer.
		TmResponse started = peer.conn("SERVER").request(Requests.SESSION_SYNC, new MapValue(), 5000);
		assertTrue(started.parameter.getBoolean("start"));
		Socket bulk = peer.bulks.poll(10, TimeUnit.SECONDS);
		// After the four BULK bytes the peer already read, the stream holds a MapValue header with
		// the sender type, then Tm objects up to a TmClose.
		DataInputX in = new DataInputX(bulk.getInputStream());
		assertEquals("SERVER", ((MapValue) in.readValue()).getText("type"));
		List<String> got = new ArrayList<String>();
		for (TmObject o; (o = TcpUtil.recvNet(in)).getType() != TmObject.TM_CLOSE;) {
			if (o instanceof TmData)
				got.add(((TmData) o).mode + ":" + ((TmData) o).id);
			else
				got.add(((TmDuplicationInfo) o).uid + ":" + ((TmDuplicationInfo) o).sidList);
		}
		// The live session is expected with mode 0 and the logged-out one with mode 3, and the
		// duplication entry prints as uid:[ids].
		assertTrue(got.toString(), got.contains("0:" + id) && got.contains("3:" + out) && got.contains("bulkuser:[" + id + "]"));

		// toNode is expected to be not ready here, and to become ready again only after the
		// incoming bulk below is processed.
		assertFalse(toNode.isReady());
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream o = s.getOutputStream();
			// The node's bulk receiver is fed the BULK type bytes, a MapValue header naming the
			// sender, Tm objects and finally a TmClose.
			o.write(TcpUtil.BULK);
			MapValue param = new MapValue();
			param.put("server_name", "peer");
			param.put("forward", new BooleanValue(false));
			o.write(new DataOutputX().writeValue(param).toByteArray());
			TmData noManager = Node.pack("bulk0", "a", "0");
			// An entry for a context with no manager must not stop later entries; bulk1 is checked
			// below.
			noManager.context = "/none";
			o.write(TcpUtil.sendNet(noManager));
			o.write(TcpUtil.sendNet(Node.pack("bulk1", "a", "1")));
			o.write(TcpUtil.sendNet(new TmClose()));
			o.flush();
			Thread.sleep(10000); // the node waits 10 s for the manager of /none
			Node.await(() -> toNode.isReady());
		}
		assertNotNull(manager.getZodiacSession("bulk1"));

		// The client end is closed before run, so BulkClusterServer reads end of stream at once
		// and run must return instead of blocking.
		try (ServerSocket ss = new ServerSocket(0); Socket c = new Socket("127.0.0.1", ss.getLocalPort()); Socket s = ss.accept()) {
			c.close();
			BulkServer silent = new BulkClusterServer();
			silent.setSocket(s);
			silent.run();
		}
	}

	@Test
	public void essSaveIsStoredForwardedAndAnswered() throws Exception {
		TmRequest save = new TmRequest();
		save.cmd = Requests.SAVE_SESSION;
		save.data = Node.pack("saved", "a", "1");
		// SAVE_SESSION from a Tomcat link stores the data, forwards it to the peer as FULLDATA and
		// answers SUCCESS.
		assertEquals(TmData.SUCCESS, fromTomcat.request(save, 5000).data.mode);
		assertNotNull(manager.getZodiacSession("saved"));
		assertNotNull(peer.data("saved", TmData.FULLDATA));

		// The same save for a context with no manager answers FAIL.
		save.data.context = "/none";
		assertEquals(TmData.FAIL, fromTomcat.request(save, 5000).data.mode);

		// An ArrayList value fails the manager's class-name filter, so no session is kept for this
		// id.
		save.data = Node.pack("filtered", "a", new ArrayList<String>());
		fromTomcat.request(save, 5000);
		assertNull(manager.getZodiacSession("filtered"));
	}

	@Test
	public void duplicateLoginMarksTheOlderSession() throws Exception {
		String first = Node.idOf(Node.get("s?user=kim", null));
		// A second login with the same user key marks the first session BEFORE and sends
		// UPD_DUP_ID for the newer one to the peer.
		String second = Node.idOf(Node.get("s?user=kim", null));
		assertEquals(TmData.BEFORE, manager.getZodiacSession(first).getAttribute("LENA_DUPLICATION_STATUS"));
		assertEquals("kim", peer.request(Requests.UPD_DUP_ID, second).options.getText("user_id"));
		MapValue noManager = new MapValue();
		noManager.put("id", second);
		noManager.put("user_id", "kim");
		noManager.put("context", "/none");
		// DUP_CHECK_ID for a context with no manager answers NODATA.
		assertEquals(TmData.NODATA, fromTomcat.request(Requests.DUP_CHECK_ID, noManager, 5000).data.mode);

		// free is listed in dup.logout.exception.url, so the older session still reaches the
		// servlet there.
		assertTrue(Node.get("free", first).startsWith("id=" + first));
		// Elsewhere, an XMLHttpRequest on the older session gets a JSON error carrying the
		// configured message instead of a page.
		JSONObject json = new JSONObject(Node.get("s", first, "X-Requested-With", "XMLHttpRequest"));
		assertEquals("DUP_LOGIN", json.getString("error"));
		assertEquals("duplicate login", json.getString("message"));

		// A third login makes the second session the older one; a plain request on it ends at the
		// /dup page, and the session is removed.
		Node.get("s?user=kim", null);
		assertEquals("DUP LOGOUT", Node.get("s", second));
		assertNull(manager.getZodiacSession(second));
	}

	@Test
	public void monitorsAnswerOverJmxAndClientNet() throws Exception {
		String id = Node.idOf(Node.get("s?name=a&value=1", null));
		Node.get("s?logout", Node.idOf(Node.get("s", null)));
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName monitor = new ObjectName("Zodiac:type=Monitor,name=monitor");
		// getStatusString lists each context, and its logout count must equal logOutSet's size at
		// this point.
		String status = (String) server.invoke(monitor, "getStatusString", null, null);
		assertTrue(status, status.contains("{name:'/app'") && status.contains(",logout_count:" + manager.logOutSet.size() + ","));
		String info = (String) server.invoke(monitor, "getSessionInfo", new Object[] { id }, new String[] { "java.lang.String" });
		assertTrue(info, info.startsWith("session={id:" + id + ",logout:false") && info.contains("attributeNames:[a]"));
		// The secondary queue lists toNode's link, identified by the client's local port.
		String[] servers = (String[]) server.invoke(new ObjectName("Zodiac:type=ServerQ,name=secondary"), "getServerInfo", null, null);
		assertTrue(servers[0].contains("" + toNode.socket.getLocalPort()));
		assertEquals(2, server.getMBeanInfo(new ObjectName("Zodiac:type=ServerQ,name=tomcat")).getAttributes().length);
		ObjectName perf = new ObjectName("Zodiac:type=Monitor,name=perfMonitor");
		server.setAttribute(perf, new Attribute("note", "a"));
		// Setting note twice keeps only the latest value.
		server.setAttribute(perf, new Attribute("note", "b"));
		assertEquals("b", server.getAttribute(perf, "note"));
		assertEquals("127.0.0.1:" + port, server.getAttribute(new ObjectName("Zodiac:type=Config,name=config"), "primary.info"));

		// The node's link typed instance is the peer's handle for sending client requests back
		// into the node.
		TcpNet clientNet = peer.conn("instance");
		assertNotNull(clientNet.request(Requests.STATUS, new MapValue(), 5000).parameter.get("session_count"));
		MapValue table = clientNet.request(Requests.GET_CONF, new MapValue(), 5000).parameter;
		assertTrue(table.get("key").toString(), table.get("key").toString().contains("primary_port"));

		// JMXClient prints to System.out, so its output is captured here, and the stream is
		// restored in finally even if a call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// JMXClient attaches to this same JVM by pid. Given an object name it prints the
			// attributes; given an operation and an argument it runs the operation.
			JMXClient.main(new String[] { "" + ProcessHandle.current().pid(), "Zodiac:type=Config,name=config" });
			JMXClient.main(new String[] { "" + ProcessHandle.current().pid(), "java.util.logging:type=Logging", "getParentLoggerName", "zodiac" });
		} finally {
			System.setOut(out);
		}
		// The attributes print back to back, so primary.info's value is followed directly by
		// secondary.info.
		assertTrue(printed.toString(), printed.toString().contains("primary.info: 127.0.0.1:" + port + "secondary.info: 127.0.0.1:" + peer.port()));
		assertTrue(printed.toString(), printed.toString().contains("RUN OPERATION: getParentLoggerName\nRESULT: "));
	}

	@Test
	public void connectionsSurviveResetsInterruptsAndClose() throws Exception {
		Socket reset = new Socket("127.0.0.1", port);
		// Linger zero makes close send a reset, and the node must go on accepting new links
		// afterwards.
		reset.setSoLinger(true, 0);
		reset.close();
		TcpNetClient another = new TcpNetClient(Configure.getInstance());
		another.connStart("127.0.0.1", port, TcpUtil.TOMA);
		Node.await(() -> !another.isClosed());
		MapValue m = new MapValue();
		m.put("id", "unknown");
		m.put("context", "/app");
		assertNotNull(another.request(Requests.GET_FRESH_SESSION, m, 5000));

		List<Socket> accepted = new CopyOnWriteArrayList<Socket>();
		ServerSocket silent = new ServerSocket(0);
		Peer.daemon(() -> {
			while (true)
				accepted.add(silent.accept());
		});
		TcpNetClient quiet = new TcpNetClient(Configure.getInstance());
		// The silent server accepts but never answers, which lets the client's reconnect behaviour
		// be counted.
		quiet.connStart("127.0.0.1", silent.getLocalPort(), TcpUtil.TOMA);
		Node.await(() -> !quiet.isClosed() && accepted.size() == 1);
		// After an interrupt the client reconnects; fewer than 5 accepts in 1.5 s shows that it
		// waits between attempts.
		quiet.interruptThread();
		Thread.sleep(1500);
		assertTrue("reconnects without spinning: " + accepted.size(), accepted.size() < 5);

		Node.await(() -> !quiet.isClosed());
		// A request with timeout 0 is expected to end only because close releases it, so the join
		// below must find the thread finished.
		Thread waiter = new Thread(() -> quiet.request(Requests.STATUS, new MapValue(), 0));
		waiter.setDaemon(true);
		waiter.start();
		Thread.sleep(200);
		quiet.close();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}
}

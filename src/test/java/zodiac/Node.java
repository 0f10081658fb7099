/*
 * Starts an embedded Tomcat with one context /app that uses the given manager, ZodiacValve and a
 * session servlet, then talks to it over HTTP. conf writes the settings file and sets
 * zodiac.config to it. get needs httpPort, which only start sets. pack builds TmData holding one
 * serialized attribute, and await polls a condition.
 */
package zodiac;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.Manager;
import org.apache.catalina.startup.Tomcat;

import zodiac.cluster.ZodiacValve;
import zodiac.cluster.util.SerializeHelper;
import zodiac.data.TmData;

/** A Zodiac node in an embedded Tomcat: context /app with the manager, ZodiacValve and a session servlet. */
public class Node {
	/**
	 * Zero until start reads it from the connector's bound port.
	 */
	static int httpPort;

	/** writes session.conf and points zodiac.config at it */
	static File conf(String... lines) throws IOException {
		File f = File.createTempFile("session", ".conf");
		Files.write(f.toPath(), Arrays.asList(lines));
		System.setProperty("zodiac.config", f.getPath());
		return f;
	}

	static int freePort() throws IOException {
		// Binding port 0 lets the OS choose a port; the socket is closed before returning so the
		// caller can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void start(Manager manager) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 makes the connector bind any free port, which is read back after start.
		tomcat.setPort(0);
		Context ctx = tomcat.addContext("/app", System.getProperty("java.io.tmpdir"));
		ctx.setManager(manager);
		// ZodiacValve sits in the context pipeline, so every request to /app passes through it
		// before the servlet that every path maps to.
		ctx.getPipeline().addValve(new ZodiacValve());
		Tomcat.addServlet(ctx, "session", new SessionServlet());
		ctx.addServletMappingDecoded("/*", "session");
		tomcat.start();
		httpPort = tomcat.getConnector().getLocalPort();
	}

	/** GET /app/path with the session cookie and header name, value pairs */
	static String get(String path, String sessionId, String... header) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/app/" + path).openConnection();
		if (sessionId != null)
			c.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
		// Header arguments are read as name, value pairs; an odd count throws on the last index.
		for (int i = 0; i < header.length; i += 2)
			c.setRequestProperty(header[i], header[i + 1]);
		// HttpURLConnection throws for error statuses and follows redirects, so a redirect to /dup
		// returns that page's body.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String idOf(String body) {
		// The body starts with "id=" and the id runs to the first newline, so "id=ABC" followed by
		// a newline yields ABC.
		return body.substring(3, body.indexOf('\n'));
	}

	static TmData pack(String id, String name, Object value) throws IOException {
		TmData d = new TmData();
		d.id = id;
		d.context = "/app";
		// All three times are set to the same moment, so a caller can move lastUpdateTime alone to
		// make this copy newer.
		d.createTime = d.lastAccessTime = d.lastUpdateTime = System.currentTimeMillis();
		d.sessionTimeout = 1800;
		// The value is serialized with a helper that has no class loader or filter set.
		d.put(name, new SerializeHelper().serialize(value));
		return d;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds, and checks once more after the last
		// sleep before failing.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** prints the session id and its attributes; sets name=value, logs user in, logs out; /dup is the duplicate-login page */
	static class SessionServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// /dup answers before any session is touched, so the duplicate-login page creates no
			// session.
			if ("/dup".equals(req.getPathInfo())) {
				resp.getWriter().print("DUP LOGOUT");
				return;
			}
			HttpSession s = req.getSession(true);
			if (req.getParameter("logout") != null) {
				// Logout returns an empty body after invalidating, so idOf must not be applied to
				// it.
				s.invalidate();
				return;
			}
			if (req.getParameter("user") != null)
				s.setAttribute("LENA_DUPLICATION_CHECK_KEY", req.getParameter("user"));
			if (req.getParameter("name") != null)
				s.setAttribute(req.getParameter("name"), req.getParameter("value"));
			StringBuilder b = new StringBuilder("id=" + s.getId() + "\n");
			for (String n : Collections.list(s.getAttributeNames()))
				b.append(n).append('=').append(s.getAttribute(n)).append('\n');
			resp.getWriter().print(b);
		}
	}
}

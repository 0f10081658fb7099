/*
 * Checks that Configure drops a secondary whose host and port equal the primary's and splits the
 * exception URL list on semicolons. When the file changes, it must reread its values, run
 * registered observers and shrink the data and request handler threads to the new counts.
 */
package zodiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import zodiac.cluster.Configure;
import zodiac.core.DataHandleThread;
import zodiac.core.RequestHandleThread;
import zodiac.data.TmData;
import zodiac.data.TmRequest;
import zodiac.util.GuardedList;

public class ConfigureTest {
	/**
	 * Counts live threads whose names start with the prefix; this is how the handler thread counts
	 * are observed.
	 */
	static long handlers(String prefix) {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith(prefix)).count();
	}

	@Test
	public void rereadsAChangedFileAndRunsObservers() throws Exception {
		File f = Node.conf("primary.port=7001", "secondary.host=localhost", "secondary.port=7001",
				"dup.logout.exception.url=a.jsp;b.jsp", "thread.data.handler=3", "thread.request.handler=3");
		Configure conf = Configure.getInstance();
		assertEquals("same host and port: no secondary", 0, conf.secondary_port);
		assertEquals(Arrays.asList("a.jsp", "b.jsp"), conf.dup_exp_url);
		DataHandleThread data = new DataHandleThread();
		data.setConf(conf);
		data.setDataQ(new GuardedList<TmData>(10));
		data.startThread();
		RequestHandleThread requests = new RequestHandleThread();
		requests.setConf(conf);
		requests.setDataQ(new GuardedList<TmRequest>(10));
		requests.startThread();
		assertEquals(3, handlers("DataHandler-"));
		assertEquals(3, handlers("RequestHandler-"));

		AtomicInteger runs = new AtomicInteger();
		conf.addObserver(ConfigureTest.class, runs::incrementAndGet);
		Files.write(f.toPath(), Arrays.asList("primary.port=7001", "secondary.port=7002", "thread.data.handler=1",
				"thread.request.handler=1"));
		// Pushing the modification time forward makes the rewrite look newer even when it lands
		// within the file system's timestamp resolution.
		f.setLastModified(f.lastModified() + 5000);
		Node.await(() -> conf.secondary_port == 7002);
		assertTrue(runs.get() > 0);
		// The rewritten file has no dup.logout.exception.url line, so the list becomes one empty
		// string rather than an empty list.
		assertEquals(Arrays.asList(""), conf.dup_exp_url);
		Node.await(() -> handlers("DataHandler-") == 1 && handlers("RequestHandler-") == 1);
	}
}

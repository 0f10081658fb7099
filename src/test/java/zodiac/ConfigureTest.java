package zodiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import zodiac.cluster.Configure;

public class ConfigureTest {
	@Test
	public void rereadsAChangedFileAndRunsObservers() throws Exception {
		File f = Node.conf("primary.port=7001", "secondary.host=localhost", "secondary.port=7001",
				"dup.logout.exception.url=a.jsp;b.jsp");
		Configure conf = Configure.getInstance();
		assertEquals("same host and port: no secondary", 0, conf.secondary_port);
		assertEquals(Arrays.asList("a.jsp", "b.jsp"), conf.dup_exp_url);

		AtomicInteger runs = new AtomicInteger();
		conf.addObserver(ConfigureTest.class, runs::incrementAndGet);
		Files.write(f.toPath(), Arrays.asList("primary.port=7001", "secondary.port=7002"));
		f.setLastModified(f.lastModified() + 5000);
		Node.await(() -> conf.secondary_port == 7002);
		assertTrue(runs.get() > 0);
		assertEquals(Arrays.asList(""), conf.dup_exp_url);
	}
}

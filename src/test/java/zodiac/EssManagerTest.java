/*
 * Runs a node with ZodiacEssManager whose primary session server is a Peer. It checks that
 * sessions are saved there and loaded from the server's answer, and that the primary link is
 * reported down once the server socket and its links close.
 */
package zodiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zodiac.cluster.ZodiacBaseManager;
import zodiac.cluster.ZodiacEssManager;
import zodiac.cluster.net.ClientNet;
import zodiac.cluster.util.SerializeHelper;
import zodiac.data.Requests;
import zodiac.data.TmData;
import zodiac.net.TcpNet;

/** An ESS node (ZodiacEssManager) whose session server is played by the test. */
public class EssManagerTest {
	@Test
	public void sessionsAreSavedToAndFoundOnTheServer() throws Exception {
		Peer server = new Peer();
		Node.conf("server.name=ess1", "primary.port=" + server.port(), "secondary.port=" + Node.freePort());
		server.serve();
		Node.start(new ZodiacEssManager());

		String id = Node.idOf(Node.get("s?name=a&value=1", null));
		// The new session is saved with SAVE_SESSION and essYn set; server_save_fail stays 0
		// because Peer answers SUCCESS.
		TmData saved = server.request(Requests.SAVE_SESSION, id).data;
		assertEquals("1", new SerializeHelper().deserialize(saved.attr.get("a")));
		assertTrue(saved.essYn);
		assertEquals(0, ZodiacBaseManager.server_save_fail);

		// With an answer stored for the id, the next request loads a=2 from the server, asked for
		// with GET_SESSION and the /app context.
		server.answers.put(id, Node.pack(id, "a", "2"));
		assertTrue(Node.get("s", id).contains("a=2\n"));
		assertEquals("/app", server.request(Requests.GET_SESSION, id).options.getText("context"));

		Node.await(() -> ClientNet.getInstance().isPrimaryReady());
		server.server.close();
		for (TcpNet c : server.conns)
			c.close();
		Node.await(() -> !ClientNet.getInstance().isPrimaryReady());
	}
}

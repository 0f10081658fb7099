/*
 * Round-trips each Tm message type through TcpUtil.sendNet and recvNet over an in-memory stream
 * and compares the fields read back. It also checks TmData's listing of attribute names.
 */
package zodiac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import argo.common.data.value.BooleanValue;
import argo.common.data.value.MapValue;
import argo.common.data.value.TextArray;
import argo.common.io.DataInputX;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import zodiac.data.TmClose;
import zodiac.data.TmData;
import zodiac.data.TmDuplicationInfo;
import zodiac.data.TmObject;
import zodiac.data.TmRequest;
import zodiac.data.TmResponse;
import zodiac.data.TmServerReady;
import zodiac.net.TcpUtil;

public class WireFormatTest {
	static TmObject roundTrip(TmObject o) throws Exception {
		// sendNet yields a whole message as bytes, and recvNet reads exactly one message back from
		// them.
		return TcpUtil.recvNet(new DataInputX(new ByteArrayInputStream(TcpUtil.sendNet(o))));
	}

	@Test
	public void everyMessageRoundTrips() throws Exception {
		// A single zero byte reads back as null rather than as a message.
		assertNull(TcpUtil.recvNet(new DataInputX(new ByteArrayInputStream(new byte[] { 0 }))));
		assertEquals(TmObject.TM_CLOSE, roundTrip(new TmClose()).getType());
		assertEquals(TmObject.TM_SERVER_READY, roundTrip(new TmServerReady()).getType());

		TmData data = new TmData();
		data.id = "s1";
		data.jvmid = 7;
		data.context = "/app";
		data.lastUpdateTime = 42;
		data.sessionTimeout = 1800;
		data.dupStatus = TmData.BEFORE;
		data.essYn = true;
		data.put("a", new byte[] { 1, 2 });
		TmData d = (TmData) roundTrip(data);
		assertEquals(Arrays.asList("s1", 7, "/app", 42L, 1800, TmData.BEFORE, true),
				Arrays.asList(d.id, d.jvmid, d.context, d.lastUpdateTime, d.sessionTimeout, d.dupStatus, d.essYn));
		assertArrayEquals(new byte[] { 1, 2 }, d.attr.get("a"));
		data.mode = TmData.LOGOUT;
		// In LOGOUT mode no attributes are carried, so the copy's map is empty although the
		// original still holds a.
		assertEquals(0, ((TmData) roundTrip(data)).attr.size());

		TmRequest req = new TmRequest();
		req.uuid = 9;
		req.cmd = 106;
		req.options.put("text", "x");
		req.options.put("number", 5L);
		req.options.put("flag", new BooleanValue(true));
		// The options cover a text, a number, a boolean, a null text, a text array, a list and a
		// nested map; the toString check below pins both their order and their printing.
		req.options.put("none", (String) null);
		req.options.put("texts", new TextArray(new String[] { "p", "q" }));
		req.options.newList("list").add("e");
		req.options.put("map", new MapValue());
		req.data = data;
		TmRequest r = (TmRequest) roundTrip(req);
		// Equality is checked through toString, so any field that toString leaves out goes
		// uncompared.
		assertEquals(req.toString(), r.toString());
		assertEquals("{text=x, number=5, flag=true, none=null, texts=[p, q], list=[e], map={}}", r.options.toString());

		TmResponse res = new TmResponse();
		res.uuid = 3;
		res.parameter.put("k", "v");
		TmResponse s = (TmResponse) roundTrip(res);
		assertEquals(res.toString(), s.toString());

		TmDuplicationInfo info = new TmDuplicationInfo();
		info.uid = "kim";
		info.context = "/app";
		info.sidList = new HashSet<String>(Arrays.asList("s1", "s2"));
		TmDuplicationInfo i = (TmDuplicationInfo) roundTrip(info);
		// sidList is compared as a set, so the order it takes on the wire does not matter.
		assertEquals(Arrays.asList("kim", "/app", info.sidList), Arrays.asList(i.uid, i.context, i.sidList));
	}

	@Test
	public void attributeNamesLeaveOutTheGivenOne() {
		TmData data = new TmData();
		data.put("a", null);
		data.put("LENA_DUPLICATION_STATUS", null);
		// The named attribute is left out of the listing; with one name left, no separator
		// appears.
		assertEquals("a", data.toStringAttrNames("LENA_DUPLICATION_STATUS"));
	}
}

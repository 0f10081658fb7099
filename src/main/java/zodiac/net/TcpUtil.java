/*
 * Encodes TmObject messages to bytes with DataOutputX and decodes them with DataInputX. Each
 * message is a one-byte type tag followed by fields specific to that type, and recvNet must read
 * fields in exactly the order sendNet writes them. TmData payloads use the same layout whether
 * sent alone or inside a request or response, handled by writeTbData and readTbData. Optional
 * payloads are preceded by a boolean presence flag. The 4-byte tags identify the kind of peer at
 * connection start.
 */
package zodiac.net;

import argo.common.data.value.MapValue;
import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import zodiac.Logger;
import zodiac.data.TmClose;
import zodiac.data.TmData;
import zodiac.data.TmDuplicationInfo;
import zodiac.data.TmObject;
import zodiac.data.TmRequest;
import zodiac.data.TmResponse;
import zodiac.data.TmServerReady;

public class TcpUtil {
	/**
	 * Each tag must encode to exactly 4 bytes, since TcpServerManager.readType reads a fixed 4
	 * bytes and compares them with these arrays.
	 */
	public static final byte[] TOMA = "TOMA".getBytes(); // TOMCAT AGENT
	public static final byte[] BULK = "BULK".getBytes();
	public static final byte[] SLAV = "SLAV".getBytes(); // SECONDARY SERVER
	public static final byte[] CONS = "CONS".getBytes();
	public static final String NODE_TYPE_SERVER = "SERVER";
	public static final String NODE_TYPE_INSTANCE = "INSTANCE";

	/**
	 * A type matching no case writes nothing, so the returned array lacks even a type byte.
	 */
	public static byte[] sendNet(TmObject obj) throws IOException {
		DataOutputX dout = new DataOutputX();
		switch (obj.getType()) {
		case TmObject.TM_NONE:
			dout.writeByte(TmObject.TM_NONE);
			break;
		case TmObject.TM_CLOSE:
			dout.writeByte(TmObject.TM_CLOSE);
			break;
		case TmObject.TM_DATA: {
			TmData td = (TmData) obj;
			dout.writeByte(TmObject.TM_DATA);
			writeTbData(dout, td);
			break;
		}
		case TmObject.TM_REQUEST:
			TmRequest tb = (TmRequest) obj;
			dout.writeByte(TmObject.TM_REQUEST);
			dout.writeDecimal(tb.uuid);
			dout.writeDecimal(tb.cmd);
			dout.writeValue(tb.options);
			// The presence flag comes first so the reader knows whether to call readTbData;
			// request and response share this pattern.
			if (tb.data == null)
				dout.writeBoolean(false);
			else {
				dout.writeBoolean(true);
				writeTbData(dout, tb.data);
			}
			break;
		case TmObject.TM_REPONSE:
			TmResponse tr = (TmResponse) obj;
			dout.writeByte(TmObject.TM_REPONSE);
			dout.writeDecimal(tr.uuid);
			dout.writeValue(tr.parameter);
			if (tr.data == null) {
				dout.writeBoolean(false);
			} else {
				dout.writeBoolean(true);
				writeTbData(dout, tr.data);
			}
			break;
		case TmObject.TM_SERVER_READY:
			dout.writeByte(TmObject.TM_SERVER_READY);
			break;
		case TmObject.TM_DUPLICATION_INFO: {
			TmDuplicationInfo td = (TmDuplicationInfo) obj;
			dout.writeByte(TmObject.TM_DUPLICATION_INFO);
			dout.writeText(td.uid);
			dout.writeText(td.context);
			// A null list is written as count 0, and recvNet leaves sidList null for a count of 0,
			// so an empty set is read back as null.
			dout.writeInt(td.sidList == null ? 0 : td.sidList.size());
			if (td.sidList != null) {
				for (String sid : td.sidList) {
					dout.writeText(sid);
				}
			}

			break;
		}
		}
		return dout.toByteArray();

	}

	/**
	 * The common header is always written. Timestamps and attributes follow only in FULLDATA mode,
	 * as a decimal count and then a key text and value blob per entry.
	 */
	private static void writeTbData(DataOutputX dout, TmData tmData) throws IOException {
		dout.writeText(tmData.id);
		dout.writeInt(tmData.jvmid);
		dout.writeByte(tmData.mode);
		dout.writeText(tmData.context);
		dout.writeInt(tmData.sessionTimeout);
		dout.writeByte(tmData.dupStatus);
		dout.writeBoolean(tmData.essYn);
		switch (tmData.mode) {
		case TmData.FULLDATA:
			dout.writeLong(tmData.createTime);
			dout.writeLong(tmData.lastAccessTime);
			dout.writeLong(tmData.lastUpdateTime);
			dout.writeDecimal(tmData.attr.size());
			Iterator<Map.Entry<String, byte[]>> en = tmData.attr.entrySet().iterator();
			while (en.hasNext()) {
				Map.Entry<String, byte[]> e = en.next();
				dout.writeText(e.getKey());
				dout.writeBlob(e.getValue());
			}
			break;
		}
	}

	/**
	 * Returns null both for TM_NONE and for an unknown type byte, so callers cannot tell those
	 * cases apart by the result.
	 */
	public static TmObject recvNet(DataInputX din) throws IOException {
		byte type = din.readByte();
		switch (type) {
		case TmObject.TM_NONE:
			return null;
		case TmObject.TM_CLOSE:
			return new TmClose();
		case TmObject.TM_DATA:
			return readTbData(din);
		case TmObject.TM_REQUEST:
			TmRequest req = new TmRequest();
			req.uuid = din.readDecimal();
			// The decimal is narrowed to int, so only commands within int range read back
			// unchanged.
			req.cmd = (int) din.readDecimal();
			req.options = (MapValue) din.readValue();
			if (din.readBoolean())
				req.data = readTbData(din);
			return req;
		case TmObject.TM_REPONSE:
			TmResponse res = new TmResponse();
			res.uuid = din.readDecimal();
			res.parameter = (MapValue) din.readValue();
			if (din.readBoolean())
				res.data = readTbData(din);
			return res;
		case TmObject.TM_SERVER_READY:
			return new TmServerReady();
		case TmObject.TM_DUPLICATION_INFO:
			TmDuplicationInfo td = new TmDuplicationInfo();
			td.uid = din.readText();
			td.context = din.readText();
			int sidCnt = din.readInt();
			// A count of zero or less leaves sidList null.
			if (sidCnt > 0) {
				td.sidList = new HashSet<>();
				for (int i = 0; i < sidCnt; i++) {
					td.sidList.add(din.readText());
				}
			}
			return td;

		default:
			Logger.getInstance().println("TcpUtil UNKNOWN TmObject Type:" + type);
		}
		return null;
	}

	/**
	 * _size is the number of bytes this TmData occupied, measured from the reader offset before
	 * and after; for example, starting at offset 10 and ending at 58 gives 48.
	 */
	private static TmData readTbData(DataInputX din) throws IOException {
		int pos = din.getOffset();
		TmData dat = new TmData();
		dat.id = din.readText();
		dat.jvmid = din.readInt();
		dat.mode = din.readByte();
		dat.context = din.readText();
		dat.sessionTimeout = din.readInt();
		dat.dupStatus = din.readByte();
		dat.essYn = din.readBoolean();
		switch (dat.mode) {
		case TmData.FULLDATA:
			dat.createTime = din.readLong();
			dat.lastAccessTime = din.readLong();
			dat.lastUpdateTime = din.readLong();
			int cnt = (int) din.readDecimal();
			for (int i = 0; i < cnt; i++) {
				String key = din.readText();
				byte[] value = din.readBlob();
				dat.attr.put(key, value);
			}
			break;

		}
		dat._size = din.getOffset() - pos;
		return dat;
	}
}

/*
 * Extends Tomcat's standard session with the flags and timestamps the cluster needs. Every
 * attribute change marks the session dirty and stamps lastUpdateTime. toPack turns the session
 * into a TmData with serialized attributes, and toObject loads one back without listeners and
 * clears dirty. Setting the duplicate-login key also runs the manager's duplicate check and sends
 * a UPD_DUP_ID request.
 */
package zodiac.cluster;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.Manager;
import org.apache.catalina.session.StandardSession;

import zodiac.Logger;
import zodiac.cluster.util.SerializeHelper;
import zodiac.data.Requests;
import zodiac.data.TmData;
import zodiac.data.TmRequest;
import zodiac.net.TransmissionNet;

public class ZodiacSession extends StandardSession {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by invalidate; the manager's remove reads it to decide whether to send LOGOUT.
	 */
	public boolean logout = false;
	/**
	 * Set when the id changes from a non-null value to a different one; it is never reset here.
	 */
	public boolean changeId = false;
	public long lastUpdateTime = System.currentTimeMillis();
	/**
	 * Starts true and is cleared by toObject, so received data does not count as a local change.
	 */
	private transient boolean dirty = true;

	public ZodiacSession(Manager manager) {
		super(manager);
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	private void changed() {
		dirty = true;
		lastUpdateTime = System.currentTimeMillis();
	}

	@Override
	public void setAttribute(String name, Object value, boolean notify) {
		super.setAttribute(name, value, notify);
		changed();
		Configure conf = Configure.getInstance();
		// Only a non-null value stored under dup_key counts; value.toString() is used as the user
		// id.
		if (conf.check_duplication_login && value != null && name.equals(conf.dup_key)) {
			ZodiacBaseManager zm = (ZodiacBaseManager) manager;
			zm.checkDuplication(value.toString(), id);
			TmRequest req = new TmRequest();
			req.cmd = Requests.UPD_DUP_ID;
			req.options.put("id", id);
			req.options.put("user_id", value.toString());
			req.options.put("context", zm.context);
			TransmissionNet.getInstance().send(req);
		}
	}

	@Override
	public void removeAttribute(String name, boolean notify) {
		super.removeAttribute(name, notify);
		changed();
	}

	/** 어플리케이션의 로그아웃. timeout 에 의한 만료는 logout 이 아니다. */
	@Override
	public void invalidate() {
		logout = true;
		super.invalidate();
	}

	@Override
	public void setId(String id, boolean notify) {
		if (this.id != null && !this.id.equals(id)) {
			changeId = true;
		}
		super.setId(id, notify);
	}

	public TmData toPack(SerializeHelper serializer) {
		ZodiacBaseManager zm = (ZodiacBaseManager) manager;
		TmData data = new TmData();
		data.id = id;
		data.mode = TmData.FULLDATA;
		data.context = zm.context;
		data.createTime = creationTime;
		data.lastAccessTime = lastAccessedTime;
		data.lastUpdateTime = lastUpdateTime;
		data.sessionTimeout = maxInactiveInterval;
		data.essYn = zm instanceof ZodiacEssManager;
		// Attributes that fail to serialize are logged and left out, so the receiver gets the
		// rest.
		for (Map.Entry<String, Object> e : attributes.entrySet()) {
			try {
				data.put(e.getKey(), serializer.serialize(e.getValue()));
			} catch (IOException ex) {
				Logger.getInstance().printDebug("NOT SERIALIZABLE [" + id + "] " + e.getKey() + ": " + ex);
			}
		}
		return data;
	}

	public TmData toPackNDupStatus(SerializeHelper serializer) {
		TmData data = toPack(serializer);
		Object status = attributes.get(Configure.getInstance().dup_status);
		// A missing or non-Byte status is packed as EMPTY.
		data.dupStatus = status instanceof Byte ? (Byte) status : TmData.EMPTY;
		return data;
	}

	/** 받은 data 를 listener 없이 그대로 옮긴다. dirty 가 아니므로 다시 보내지 않는다. */
	public void toObject(TmData data, SerializeHelper serializer) throws IOException, ClassNotFoundException {
		// All attributes are deserialized first, so a failure throws before the session is
		// touched.
		Map<String, Object> attrs = new HashMap<String, Object>();
		for (Map.Entry<String, byte[]> e : data.attr.entrySet()) {
			attrs.put(e.getKey(), serializer.deserialize(e.getValue()));
		}
		if (!data.id.equals(id)) {
			// This goes through the setId override, so changeId is flagged.
			setId(data.id, false);
		}
		creationTime = data.createTime;
		lastAccessedTime = data.lastAccessTime;
		// Both access times take the sender's last access time, so the idle timeout counts from
		// there.
		thisAccessedTime = data.lastAccessTime;
		lastUpdateTime = data.lastUpdateTime;
		maxInactiveInterval = data.sessionTimeout;
		// Attributes are replaced directly, bypassing listeners and the setAttribute override, so
		// there is no dirty mark and no duplicate check.
		attributes.clear();
		attributes.putAll(attrs);
		isValid = true;
		isNew = false;
		dirty = false;
	}
}

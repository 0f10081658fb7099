/*
 * A single daemon thread that polls ClientNet for requests and answers them. It handles session
 * info, starting a bulk sync, a status report with heap figures, a dump of the configuration, a
 * search for a session id across all managers, and re-sending session info. getInstance creates
 * and starts the thread on its first call. shutdown ends the loop after the current pass. Each
 * reply goes back through req.responseSession, keyed by req.uuid.
 */
package zodiac.cluster.core;

import argo.common.data.value.BooleanValue;
import argo.common.data.value.MapValue;
import argo.common.util.DateUtil;
import argo.common.util.ThreadUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Set;

import zodiac.Logger;
import zodiac.cluster.Configure;
import zodiac.cluster.ZodiacBaseManager;
import zodiac.cluster.ZodiacSession;
import zodiac.cluster.monitor.Monitor;
import zodiac.cluster.net.ClientNet;
import zodiac.data.Requests;
import zodiac.data.TmRequest;

public class ClientRequestHandleThread extends Thread
{
	private static ClientRequestHandleThread instance = null;

	public final static synchronized ClientRequestHandleThread getInstance()
	{
		if (instance == null) {
			instance = new ClientRequestHandleThread();
			instance.setDaemon(true);
			instance.setName("zodiac-handler-request");
			// Starting here means the first getInstance call launches the polling loop.
			instance.start();
		}
		return instance;
	}

	protected ClientRequestHandleThread() {
	}
	
	public void shutdown() {
		this.running = false;
	}

	/**
	 * volatile, so a shutdown call from another thread is seen by the loop.
	 */
	private volatile boolean running = true;

	@Override
	public void run()
	{
		ClientNet server = ClientNet.getInstance();

		while (running) 
		{
			try 
			{
				TmRequest req = server.fetchRequest();
				if (req == null) {
					// Pauses briefly when the queue is empty, instead of spinning.
					ThreadUtil.sleep(2);
				} 
				else {
					process(req);
				}
			} catch (Throwable t) {
				// Catching Throwable keeps one bad request from ending the handler thread.
				Logger.getInstance().printDebug("request process error", t);
			}
		}
	}

	private void process(TmRequest req) {
		// A command not listed here is dropped without any reply.
		switch (req.cmd) {
		case Requests.SESSION_INFO:
			req.responseSession.setInfo(req.options);
			break;

		case Requests.SESSION_SYNC:
			session_sync(req);
			break;

		case Requests.STATUS:
			status(req);
			break;

		case Requests.GET_CONF:
		{
			MapValue m = Configure.getInstance().getKeyValueTable();
			File f = Configure.getInstance().getPropertyFile();
			m.put("#conf.path", f.getAbsolutePath());
			// Reports whether the property file can be read, next to its absolute path.
			m.put("#conf.exist",new BooleanValue(f.canRead()));
			req.responseSession.reponse(req.uuid, m);
		}
		break;

		case Requests.SEARCH:{
			MapValue opt = req.options;
			String id = opt.getText("id");
			MapValue mv = search(id);
			req.responseSession.reponse(req.uuid, mv);

		}	
		break;
		
		case Requests.REQUEST_SESSION_INFO:{
			MapValue info = ClientNet.getInstance().info();
			// Sends the current info to the other side as a fresh SESSION_INFO request, marked as
			// a retry, and also returns it as this request's reply.
			info.put("retry", new BooleanValue(true));
			req.responseSession.request(Requests.SESSION_INFO, info);
			req.responseSession.reponse(req.uuid, info);
		}break;

		}

	}

	private void status(TmRequest req) {

		MapValue m = Monitor.getInstance().getStatus();
		long t = Runtime.getRuntime().totalMemory();
		long f = Runtime.getRuntime().freeMemory();
		// Integer division rounds down to whole megabytes. For example, a total of 268435456 bytes
		// gives "256mb". Used memory is total minus free.
		m.put("heap_total", (t / 1024 / 1024) + "mb");
		m.put("heap_used", ((t - f) / 1024 / 1024) + "mb");
		m.put("zodiac.primary.ready",""+ClientNet.getInstance().isPrimaryReady());
		m.put("zodiac.secondary.ready",""+ClientNet.getInstance().isSecondaryReady());
		req.responseSession.reponse(req.uuid, m);
	}

	private MapValue search(String id) 
	{
		MapValue m = new MapValue();
		Set<ZodiacBaseManager> mgrs = ManagerControl.getManagers();
		// A session id found under several contexts yields one entry per context, keyed by that
		// context.
		for (ZodiacBaseManager tm : mgrs) 
		{
			ZodiacSession ts = tm.getZodiacSession(id);
			if (ts != null) {
				MapValue v = new MapValue();
				// Values are wrapped in single quotes as text.
				v.put("lastAccessTime", "'" +DateUtil.timestamp( ts.getLastAccessedTime())  + "'");
				v.put("lastUpdateTime", "'" + DateUtil.timestamp( ts.lastUpdateTime)  + "'");
				v.put("createTime", "'" + DateUtil.timestamp( ts.getCreationTime())  + "'");
				// The duplicate-status attribute is left out of the listed names.
				v.put("attributeNames", "[" +toStringAttrNames(ts.getAttributeNames(), Configure.getInstance().dup_status) + "]");
				v.put("context", "'" + tm.context + "'");
				m.put(tm.context, v);
			}
		}
		return m;
	}
	
	/**
	 * Joins the names with commas and skips removeAttr. For example, a, dup, b with removeAttr
	 * "dup" gives "a,b". An empty enumeration gives "".
	 */
	public String toStringAttrNames(Enumeration<String> attr, String removeAttr){
		String keyString = "";
		while (attr.hasMoreElements()) {
			String key = attr.nextElement();
			if(removeAttr != null && removeAttr.equals(key)) continue;
			if (keyString.length() > 0) {
				keyString += ("," + key);
			} else {
				keyString = key;
			}
		}
		return keyString;
	}
	
	private void session_sync(TmRequest req) {
		// start returns false if a run is already active or the needed link is closed. That result
		// is reported as "start".
		boolean ok =  BulkSyncThread.getInstance().start() ;
		MapValue m = new MapValue();
		m.put("num_of_mgr",ManagerControl.size());
		m.put("start",new BooleanValue(ok));
		req.responseSession.reponse(req.uuid, m);
	}

}

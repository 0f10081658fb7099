/*
 * Server-side handler that answers requests from instances and peer servers using the managers
 * registered in ManagerControl. It covers session lookup, fresh-session checks, saves,
 * duplicate-login checks, bulk-sync triggers, search, and the session-info handshake. Lookups are
 * followed by an UPD_ACC_TIME request relayed to the peer. Saves relay the saved data the same
 * way. The static nodes set remembers which jvmNames have already been asked to sync.
 */
package zodiac.cluster.core;

import argo.common.data.value.BooleanValue;
import argo.common.data.value.MapValue;
import argo.common.data.value.TextArray;
import argo.common.util.DateUtil;
import argo.common.util.StringLinkedSet;
import argo.common.util.SysJMX;

import java.util.Iterator;
import java.util.Set;

import zodiac.Logger;
import zodiac.cluster.ZodiacBaseManager;
import zodiac.cluster.monitor.Monitor;
import zodiac.core.RequestHandleThread;
import zodiac.data.Requests;
import zodiac.data.TmData;
import zodiac.data.TmRequest;
import zodiac.net.TransmissionNet;

public class ClusterRequestHandlerThread extends RequestHandleThread 
{
	/**
	 * Shared by all handler instances. The code here only adds to it, so each jvmName triggers an
	 * automatic sync at most once while the process runs.
	 */
	private static StringLinkedSet nodes = new StringLinkedSet();
	
	private TmData checkDuplication(TmRequest req)
	{	
		String sid = req.options.getText("id");
		String uid = req.options.getText("user_id");
		String context = req.options.getText("context");
		ZodiacBaseManager tm = ManagerControl.getManager(context);
		// An unknown context gets a NODATA marker carrying the id and context, not null.
		if (tm == null) {
			TmData td = new TmData();
			td.id = sid;
			td.context = context;
			td.mode = TmData.NODATA;
			return td;
		}
		return tm.checkDuplication(uid, sid);
	}

	
	
	/**
	 * Turns a missing or non-FULLDATA session into a placeholder: LOGOUT if the manager records
	 * this id as logged out, otherwise NODATA. If no manager matches the context, the exception is
	 * caught and a NODATA marker with jvmid 0 is returned.
	 */
	protected TmData getSession(String id, String context) {
		TmData SessionData = null;
		ZodiacBaseManager tm = ManagerControl.getManager(context);
		try {
			SessionData = tm.find(id);
			if (SessionData == null || SessionData.mode != TmData.FULLDATA) {
				SessionData = new TmData();
				SessionData.id = id;
				SessionData.jvmid = ZodiacBaseManager.jvmid;
				SessionData.context = tm.context;
				if (tm.isLogoutSession(id)) {
					SessionData.mode = TmData.LOGOUT;
					Monitor.request_getnew_logout++;
				} else {
					SessionData.mode = TmData.NODATA;
					Monitor.request_getnew_nodata++;
				}
			}
		} catch (Exception e) {
			Logger.getInstance().printDebug("RequestHandler exception:" + e.getMessage());
			SessionData = new TmData();
			SessionData.id = id;
			SessionData.jvmid = 0;
			SessionData.context = context;
			SessionData.mode = TmData.NODATA;
			Monitor.request_getnew_nodata++;
		}
		return SessionData;
	}

	
	@Override
	protected void sessionInfo(TmRequest req) {
		req.responseSession.setInfo(req.options);
		String type = req.options.getText("type") ;
		
		// The handshake reply goes out before any sync request, so the caller first learns this
		// server's pid, name and type.
		MapValue m = new MapValue() ;
		m.put("pid",SysJMX.getProcessPID()) ;
		m.put("server_name",conf.server_name) ;
		m.put("type",conf.server_yn ? "SERVER" : "INSTANCE") ;
		req.responseSession.reponse(req.uuid, m);
		
		// was instance sync
		if (type.equals("INSTANCE")) {
			// Instances and peer servers each have their own enable flag. The first time a jvmName
			// is seen, that caller is asked to send a SESSION_SYNC.
			if (conf.enable_auto_was_sync) {
				String jvmName = req.options.getText("jvmName");
				if (jvmName != null && !nodes.contains(jvmName)) {
					nodes.put(jvmName);
					req.responseSession.request(Requests.SESSION_SYNC, new MapValue());
				}
			}
			
		// peer server sync
		} else
		if (type.equals("SERVER")) {
			if (conf.enable_auto_peer_sync) {
				String jvmName = req.options.getText("jvmName");
				if (jvmName != null && !nodes.contains(jvmName)) {
					nodes.put(jvmName);
					req.responseSession.request(Requests.SESSION_SYNC, new MapValue());
				}
			}
		}
	}

	@Override
	protected void saveSession(TmRequest req) {
		ZodiacBaseManager tm = ManagerControl.getManager(req.data.context);
		TmData result = new TmData();
		result.id = req.data.id;
		result.context = req.data.context;
		// Stays FAIL when no manager holds the context. Otherwise the data is applied locally,
		// relayed to the peer, and reported as SUCCESS.
		result.mode = TmData.FAIL;
		if (tm != null) {
			tm.udateSession(req.data);
			TransmissionNet.getInstance().send(req.data);
			result.mode = TmData.SUCCESS;
		}
		req.responseSession.reponse(req.uuid, result);
	}

	@Override
	protected void updDupId(TmRequest req) {
		// The result is discarded; only the manager's checkDuplication call is needed.
		checkDuplication(req);
	}

	@Override
	protected void dupCheckID(TmRequest req) {
		TmData td = checkDuplication(req);
		req.responseSession.reponse(req.uuid, td);;
	}

	@Override
	protected void sessionSync(TmRequest req) {
		BulkSyncThread bulkSyncThread = BulkSyncThread.getInstance() ;
		// Hands over this handler's configuration, because start and process read it.
		bulkSyncThread.setConfigure(conf);
		boolean ok =  bulkSyncThread.start() ;
		MapValue m = new MapValue();
		m.put("num_of_mgr",ManagerControl.size());
		m.put("start",new BooleanValue(ok));
		req.responseSession.reponse(req.uuid, m);
	}



	@Override
	protected void getSession(TmRequest req) {
		String id = req.options.getText("id");
		String context = req.options.getText("context");
		TmData data =  getSession(id,context ) ;
		req.responseSession.reponse(req.uuid, data);

		// After the reply, the request object is reused: its response channel is cleared and its
		// command changed, so the peer receives it as an access-time update and not as a query.
		req.responseSession = null;
		req.cmd = Requests.UPD_ACC_TIME;
		TransmissionNet.getInstance().send(req);
		Monitor.request_getnew++;
	}


	

	@Override
	protected void getFreshSession(TmRequest req) {
		String id = req.options.getText("id");
		String context = req.options.getText("context");
		int jvmid = req.options.getInt("jvmid");
		long lastUpdateTime = req.options.getLong("uptime");
		TmData data = getSession(id,context) ;
		
		if (data == null) {
			data = new TmData();
			data.id = id;
			data.jvmid = jvmid;
			data.mode = TmData.NODATA;
			data.context = context;
			req.responseSession.reponse(req.uuid, data);
			Monitor.request_getfresh_nodata++;
		} else if (data.mode == TmData.FULLDATA && data.lastUpdateTime <= lastUpdateTime) {
			data = new TmData();
			data.id = id;
			data.jvmid = jvmid;
			data.context = context;
			data.mode = TmData.NOT_NEW;
			req.responseSession.reponse(req.uuid, data);
			Monitor.request_getfresh_not_new++;
		} else {
			req.responseSession.reponse(req.uuid, data);
			Monitor.request_getfresh_data++;
		}

		req.responseSession = null;
		req.cmd = Requests.UPD_ACC_TIME;
		TransmissionNet.getInstance().send(req);
		Monitor.request_getfresh++;
	}

	
	@Override
	protected void updateAccTime(TmRequest req) {
		String id = req.options.getText("id");
		String context = req.options.getText("context");
		// The lookup result is discarded; this handler only runs getSession and counts the
		// request.
		getSession(id,context) ;
		Monitor.request_getfresh_secondary++;
	}

	@Override
	protected void search(TmRequest req) {
		String id = req.options.getText("id");
		try{
			Set<ZodiacBaseManager> zm = ManagerControl.getManagers();
			Iterator<ZodiacBaseManager> izm = zm.iterator() ;
			while(izm.hasNext())
			{
				ZodiacBaseManager mgr = izm.next();
				// The first FULLDATA match, in the managers' iteration order, is returned. If
				// there is no match, or any exception occurs, an empty map is returned, so the
				// caller always gets a reply.
				TmData data = getSession(id,mgr.context ) ;
				if(data!=null && data.mode == TmData.FULLDATA)
				{
					MapValue returnValue = new MapValue();
					returnValue.put("id" , data.id);
					returnValue.put("createTime" , "'" +DateUtil.timestamp( data.createTime)  + "'");
					returnValue.put("lastAccessTime" , "'" +DateUtil.timestamp( data.lastAccessTime)  + "'" );
					returnValue.put("lastUpdateTime" , "'" +DateUtil.timestamp( data.lastUpdateTime)  + "'");
					returnValue.put("attributeNames" , new TextArray( data.attr.keySet().toArray (new String[data.attr.size()]) ));
					returnValue.put("context" ,"'"+ data.context+"'");
						req.responseSession.reponse(req.uuid, returnValue);
					return ;
				}	
			}
			req.responseSession.reponse(req.uuid, new MapValue());
		}
		catch(Exception e){
			MapValue returnValue = new MapValue();
			req.responseSession.reponse(req.uuid, returnValue);
		}
		
	}

}

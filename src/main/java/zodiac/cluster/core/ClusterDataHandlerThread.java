/*
 * Applies session data arriving from other nodes to the local manager for its context. FULLDATA
 * updates the session, LOGOUT removes it, and other modes are ignored. When forwardYn is set, each
 * item is also relayed through TransmissionNet and counted as coming from nodes; otherwise it is
 * counted as coming from the secondary. Data for a context with no manager is still forwarded and
 * counted.
 */
package zodiac.cluster.core;

import zodiac.cluster.ZodiacBaseManager;
import zodiac.cluster.monitor.Monitor;
import zodiac.core.DataHandleThread;
import zodiac.data.TmData;
import zodiac.net.TransmissionNet;

public class ClusterDataHandlerThread extends DataHandleThread 
{
	/**
	 * Defaults to false until setForwardYn is called.
	 */
	private boolean forwardYn ;
	
	public ClusterDataHandlerThread(){
	}
	 
	public void setForwardYn(boolean forwardYn) {
		this.forwardYn = forwardYn;
	}
	
	void update(TmData data) {
		ZodiacBaseManager zmanager = ManagerControl.getManager(data.context)  ;
		if (zmanager != null) 
			zmanager.udateSession(data);
		if (forwardYn) {
			TransmissionNet.getInstance().send(data);
			Monitor.data_from_nodes++ ;
		} else {
			Monitor.data_from_secondary++ ;
		}
	}

	void logout(TmData data) {
		ZodiacBaseManager zmanager = ManagerControl.getManager(data.context);
		if (zmanager != null) 
			zmanager.remove(data);
		if (forwardYn) {
			TransmissionNet.getInstance().send(data);
			Monitor.logout_from_nodes++;
		} else {
			Monitor.logout_from_secondary++;
		}
	}

	@Override
	public void process(TmData data) {
		switch (data.mode) {
		case TmData.FULLDATA:
			update(data);
			break;
		case TmData.LOGOUT:
			logout(data);
			break;
		}
	}

}

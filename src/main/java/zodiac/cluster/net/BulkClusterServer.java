/*
 * Handles one received object per process call on a bulk sync connection. Full session data is
 * applied to its context's manager and optionally forwarded, logouts remove sessions, and
 * duplication info is stored, each bumping its own counter.
 */
package zodiac.cluster.net;

import zodiac.Logger;
import zodiac.cluster.core.ManagerControl;
import zodiac.data.TmData;
import zodiac.data.TmDuplicationInfo;
import zodiac.data.TmObject;
import zodiac.net.BulkServer;
import zodiac.net.TcpUtil;
import zodiac.net.TransmissionNet;

public class BulkClusterServer extends BulkServer {
	@Override
	protected void process(boolean forward){
		try {
			TmObject tb = TcpUtil.recvNet(in);
			// A null read just returns; any thrown failure closes the connection below.
			if( tb == null)
				return ;
			switch (tb.getType()) {
				case TmObject.TM_DATA:{ // session data
					TmData dd = (TmData)tb;
					if(dd.mode == TmData.FULLDATA){
						// wait up to 10 seconds for the context's manager to appear
						int count = 0 ;
						// Polls once a second, and the eleventh pass breaks out after ten sleeps,
						// so it waits about 10 seconds before the final check.
						while(ManagerControl.getManager(dd.context) == null){
							count++ ;
							if( count > 10 ){
								break;
							}
							sleep(1000) ;
						}
						if(ManagerControl.getManager(dd.context) == null) {
							Logger.getInstance().println("Context:" + dd.context + " is Null") ;
							// This break leaves the switch, so the data is dropped without being
							// forwarded or counted.
							break;
						}
						ManagerControl.getManager(dd.context).udateSession(dd);
						if( forward )
							TransmissionNet.getInstance().send(dd);
						scnt++;
						
					}else if(dd.mode == TmData.LOGOUT && ManagerControl.getManager(dd.context) != null){
						ManagerControl.getManager(dd.context).remove(dd);
						lcnt++;
					}
					break;
				}
				case TmObject.TM_CLOSE:{ // close
					close();
					break;
				}
				case TmObject.TM_DUPLICATION_INFO:{ // duplication info
					TmDuplicationInfo td = (TmDuplicationInfo)tb;
					if(ManagerControl.getManager(td.context) == null)
						break;
					ManagerControl.getManager(td.context).putDuplicationInfo(td);
					dcnt++;
					break;
				}
			}
		}catch(Throwable e){
			Logger.getInstance().printDebug("RECV BLK CLOSE ", e);
			close() ;
		}
	}
}

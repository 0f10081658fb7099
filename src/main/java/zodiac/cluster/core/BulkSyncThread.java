/*
 * Pushes every locally held session to a peer session server in a single TCP exchange, on a
 * background thread, with at most one run active at a time. start checks that the needed link is
 * open, then runs process on a new thread. The procStatus flag blocks overlapping runs and is
 * cleared when the worker ends. process picks the target host and sends a BULK marker and a
 * parameter map. It then sends each manager's sessions, logout entries and duplication info, and
 * ends with TM_CLOSE. setConfigure must be called before start, since both start and process read
 * conf.
 */
package zodiac.cluster.core;

import argo.common.data.value.BooleanValue;
import argo.common.data.value.MapValue;
import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;
import argo.common.util.FileUtil;

import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;

import zodiac.Logger;
import zodiac.cluster.ZodiacBaseManager;
import zodiac.cluster.ZodiacManager;
import zodiac.cluster.monitor.Monitor;
import zodiac.data.TmObject;
import zodiac.net.TcpUtil;
import zodiac.net.TransmissionNet;
import zodiac.util.Configure;

public class BulkSyncThread 
{
	// singleton
	private static BulkSyncThread instance = null;
	/**
	 * True while a sync run is active. It is set inside the synchronized start, but cleared by the
	 * worker thread.
	 */
	private boolean procStatus = false;
	private Configure conf;
	
	public final static synchronized BulkSyncThread getInstance() {
		if (instance == null) {
			instance = new BulkSyncThread();
		}
		return instance;
	}
	
	public void setConfigure(Configure conf) {
		this.conf = conf;
	}

	public synchronized boolean start() {
		boolean flag = true;
		// A server needs the slave link open; an instance may use either the slave or the master
		// link.
		if (conf.server_yn) {
			if (!TransmissionNet.getInstance().isSlaveOpen()) {
				flag = false;
			}
		} else {
			if (!TransmissionNet.getInstance().isSlaveOpen() && !TransmissionNet.getInstance().isMasterOpen()) {
				flag = false;
			}
		}
		if (!flag) {
			Logger.getInstance().println("BulkSync [" + ZodiacManager.jvmName + "]  session server is not opened");
			return false;
		}
		if (procStatus) {
			return false;
		} else {
			procStatus = true;
			// Stops any earlier worker before its reference is replaced. Any error from stopping
			// it is ignored.
			clean();
			thread = new Thread(runImpl);
			thread.start();
			return true;
		}
	}

	private void clean() {
		if (thread != null) {
			try {
				thread.stop();
			} catch (Throwable e) {
			}
		}
	}

	protected Thread thread = null;

	protected Runnable runImpl = new Runnable() {
		public void run() {
			try {
				process();
			} catch (Throwable t) {
				Logger.getInstance().printDebug("BULK SYNC ERR", t);
			} finally {
				// Reset in finally, so a run that failed still lets the next start go ahead.
				procStatus = false;
			}
		}
	};

	protected void process() {
		Socket socket = new Socket();
		DataInputX in = null;
		BufferedOutputStream out = null;
		boolean forwardYn = true;
		try {
			// A server always targets the secondary and sends forward=false, which tells the
			// receiver not to relay the data further. An instance prefers the primary while the
			// master link is open.
			if (conf.server_yn) {
				socket.connect(new InetSocketAddress(conf.secondary_host, conf.secondary_port));
				forwardYn = false;
			} else {
				if (TransmissionNet.getInstance().isMasterOpen()) {
					socket.connect(new InetSocketAddress(conf.primary_host, conf.primary_port));
				} else {
					socket.connect(new InetSocketAddress(conf.secondary_host, conf.secondary_port));
				}
			}

			// Bounds how long reads on this socket may block.
			socket.setSoTimeout(conf.so_timeout);
			in = new DataInputX(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			// The BULK marker is written and flushed before anything else, so the receiver knows
			// how to read the parameter map that follows.
			out.write(TcpUtil.BULK);
			out.flush();
			
			MapValue param = new MapValue();
			param.put("jvmid",ZodiacManager.jvmid);
			param.put("jvmName",ZodiacManager.jvmName);
			param.put("type",conf.server_yn ? "SERVER" : "INSTANCE");
			param.put("forward",new BooleanValue(forwardYn));
			param.put("server_name", conf.server_name);
			byte[] b = new DataOutputX().writeValue(param).toByteArray();
			
			out.write(b);
			out.flush();
			
			int count = 0;
			int dupCnt = 0 ;
			int logoutCnt = 0 ;
			Set<ZodiacBaseManager> mgrs = ManagerControl.getManagers();
			// Each manager writes straight to the shared stream in turn. The counts are summed
			// only for the log line and the monitor.
			for (ZodiacBaseManager m : mgrs) {
				count += m.sendSync(out);
				// Logout entries are sent only when auto-logout sync is enabled; otherwise
				// logoutCnt stays 0.
				if(conf.enable_auto_logout_sync)
					logoutCnt += m.sendLogoutSync(out) ;
				dupCnt += m.sendDuplicationInfo(out) ;
			}

			Monitor.bulk_sync_count++;
			Monitor.bulk_sync_sessions += count;

			// TM_CLOSE marks the end of the bulk stream for the receiver.
			out.write(TmObject.TM_CLOSE);
			out.flush();

			Logger.getInstance().println("BulkSync End [" + ZodiacManager.jvmName + "] bulk sync " + count + " logout sync: "+logoutCnt+" dupInfo sync:" + dupCnt);
		} catch (Throwable t) {
			Logger.getInstance().printDebug("BulkSync Err [" + ZodiacManager.jvmName + "]", t);
		} finally {
			// The streams and socket are closed whether the run succeeded or not.
			FileUtil.close(in);
			FileUtil.close(out);
			FileUtil.close(socket);
		}
	}

}

/*
 * External-store session manager: lookups, saves and logouts go to the session server, and add
 * leaves Tomcat's local session map unfilled. Startup opens the shared transmission link if it is
 * not yet open. It then waits a bounded time for a server to become ready, and reports the host's
 * deployed application names to each open server. findSession turns a FULLDATA reply into a
 * session, and save waits for the server to confirm.
 */
package zodiac.cluster;

import argo.common.data.value.MapValue;
import argo.common.util.ThreadLocalUtil;

import java.io.IOException;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Session;

import zodiac.Logger;
import zodiac.cluster.monitor.MBeanRegist;
import zodiac.data.Requests;
import zodiac.data.TmData;
import zodiac.data.TmRequest;
import zodiac.monitor.PerfMonitor;

public class ZodiacEssManager extends ZodiacBaseManager {
  protected synchronized void startInternal() throws LifecycleException {
    super.startInternal();
    
    transmissionNet.addApplicationList(context);
    
    if(clusteringEnable) {
      // The link is shared across the JVM, so only a manager whose startup finds it not yet
      // started opens it.
      if(!transmissionNet.startTransmission) {
        openTransmission();
      }
      int wait = 0;
      // With neither server connected, startup only logs and goes on without waiting.
      if(!transmissionNet.isMasterOpen() && !transmissionNet.isSlaveOpen()) {
        Logger.getInstance().println("Lena WAS can't connect to Zodiac Session Server ");
      } else {
        while(!transmissionNet.isPrimaryReady() && !transmissionNet.isSecondaryReady()) {
          // Stops after wait_server_ready_cnt one-second waits, so 10 gives at most about ten
          // seconds. A value of -1 waits until either server reports ready.
          if(conf.wait_server_ready_cnt != -1 && wait >= conf.wait_server_ready_cnt) break;
          wait++;
          Logger.getInstance().printDebug("Zodiac Session Server Ready wait:" + wait);
          synchronized(this) {
            try {
              // Waiting releases this manager's monitor. An interrupt re-sets the thread's flag
              // and the loop goes on.
              wait(1000);
            } catch(InterruptedException ex) {
              Thread.currentThread().interrupt();
            }
          }
        }
      }
      /*********************ESM Application Sync****************/
      StringBuffer deployedContext = new StringBuffer();
      Context context = getContext();
      Container host = context.getParent();
      Container[] childContex = host.findChildren();
      for(Container child : childContex) {
        // Builds ";name;name" from the host's applications, with ROOT in place of the empty name.
        // substring(1) then drops the leading semicolon, so "" and "app" give "ROOT;app".
        deployedContext.append(";").append("".equals(child.getName()) ? "ROOT" : child.getName());
      }
      MapValue info = transmissionNet.info();
      info.put("context", deployedContext.substring(1));
      /*********************ESM Application Sync****************/
      if(transmissionNet.isMasterOpen()) {
        // Sent to each open server with a 500 ms timeout; the reply is not used.
        transmissionNet.getPrimaryNet().request(Requests.SESSION_INFO, info, 500);
        Logger.getInstance().printDebug("SEND SESSION INFO TO PRIMARY: " + info.toString());
      }
      if(transmissionNet.isSlaveOpen()) {
        transmissionNet.getSecondaryNet().request(Requests.SESSION_INFO, info, 500);
        Logger.getInstance().printDebug("SEND SESSION INFO TO SECONDARY: " + info.toString());
      }
    }
    MBeanRegist.getInstance();
  }
  public void add(Session session) {
  }
  public void remove(Session session, boolean update) {
    ZodiacSession ts = (ZodiacSession) session;
    // Only logged-out sessions are reported to the server; timed-out ones are only logged. Nothing
    // is sent when update is false or clustering is off.
    if((update) && (conf.enable_clustering)) {
      TmData data = new TmData();
      data.id = ts.getId();
      data.jvmid = jvmid;
      data.context = context;
      if(ts.logout) {
        data.mode = TmData.LOGOUT;
        server_logout++;
        boolean ok = transmissionNet.send(data);
        if(!ok) server_logout_fail++;
      }
      Logger.getInstance().printDebug("REMOVE " + ts.getId() + "  " + ((data.mode == TmData.LOGOUT) ? "LOGOUT" : "TIMEOUT"));
    } else {
      return;
    }
  }
  public Session findSession(String id) throws IOException {
    Session session = null;
    // With clustering off, lookup falls back to Tomcat's local session map.
    if(!conf.enable_clustering) {
      session = super.findSession(id);
      return session;
    }
    String tevent = null; 
    long sTime = 0, eTime = 0;
    sTime = System.currentTimeMillis();
    TmData data = find(jvmid, id, conf.find_timeout);
    eTime = System.currentTimeMillis();
    if(data != null && data.mode == TmData.FULLDATA) {
      find_server_ok++;
      session = toSession(data);
      Logger.getInstance().printDebug("FIND: Data [" + context + "] " + id + " " + (eTime - sTime) + " ms");
      tevent = "wrso";
    } else {
      find_server_no++;
      Logger.getInstance().printDebug("FIND: NO Data [" + context + "] " + id + " " + (eTime - sTime) + " ms");
      if(transmissionNet.targetServer > 0) {
        tevent = "wrsx";
      } else {
        tevent = "wrxx";
      }
    }

    // When tracing is on, the lookup time in ms goes into the thread's trace info, together with
    // the event code, targetServer and the end time.
    if(ThreadLocalUtil.isTrace()) {
      ThreadLocalUtil.putTraceInfo("LENA-ASTI", Long.toString(eTime-sTime));
      if(tevent != null) {
        ThreadLocalUtil.putTraceInfo("zodiac-event", tevent + ";" + transmissionNet.targetServer + ";" + eTime);
      }
    }
    return session;
  }
  public void save(Session session) throws IOException {
    if(!conf.enable_clustering) {
      return;
    }
    ZodiacSession rsession = (ZodiacSession) session;
    boolean dirty = rsession.isDirty();
    if(dirty) {
      rsession.setDirty(false);
      TmData p = rsession.toPack(getSerializer());
      p.jvmid = jvmid;
      server_save_count++;
      TmRequest rq = new TmRequest();
      rq.cmd = Requests.SAVE_SESSION;
      rq.data = p;
      long start = System.currentTimeMillis();
      // Unlike the base save, this waits up to save_timeout ms for a reply. No reply, or any mode
      // other than SUCCESS, counts as a failure, and the time goes into performance slot 2.
      TmData tr = transmissionNet.request(rq, conf.save_timeout);
      PerfMonitor.getInstance().setData(2, (int) (System.currentTimeMillis() - start));
      boolean fail = tr == null || (tr.mode != TmData.SUCCESS);
      if(fail) server_save_fail++;
      Logger.getInstance().printDebug("SAVE: [" + context + "] " + p.id + " ok=" + !fail);
    } else {
      return;
    }
  }
}

/*
 * Tomcat session manager base that hands session state to an external session server. Startup
 * finds the ZodiacValve in the context pipeline, builds a serializer bound to the web
 * application's class loader, logs the clustering setup and registers the manager under its
 * context name. save sends dirty sessions as packed TmData, toSession rebuilds a session from such
 * data, and find asks the server for a session by id. The counters and the jvm identity are
 * static, so every manager in the JVM shares them.
 */
package zodiac.cluster;

import argo.apache.commons.lang.StringUtils;
import argo.common.data.value.MapValue;
import argo.common.util.HashUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Loader;
import org.apache.catalina.Session;
import org.apache.catalina.Valve;
import org.apache.catalina.session.ManagerBase;
import org.apache.catalina.util.ServerInfo;
import org.apache.catalina.util.SessionConfig;

import zodiac.Logger;
import zodiac.cluster.core.BulkSyncThread;
import zodiac.cluster.core.ClientRequestHandleThread;
import zodiac.cluster.core.ClusterDataHandlerThread;
import zodiac.cluster.core.ClusterRequestHandlerThread;
import zodiac.cluster.core.ManagerControl;
import zodiac.cluster.util.SerializeHelper;
import zodiac.data.Requests;
import zodiac.data.TmData;
import zodiac.data.TmDuplicationInfo;
import zodiac.monitor.PerfMonitor;
import zodiac.net.TransmissionNet;

public class ZodiacBaseManager extends ManagerBase {
  protected static String name = "ZodiacManager/1.3";
  /**
   * Hash of the jvmRoute, set in startInternal, or -1 when no route is configured. Because it is
   * static, the last manager to start sets it for all managers.
   */
  public static int jvmid = -1;
  public static String jvmName = null;
  protected ZodiacValve handlerValve;
  protected Configure conf = Configure.getInstance();
  protected TransmissionNet transmissionNet = TransmissionNet.getInstance();
  public String context;
  private SerializeHelper serializer;
  /**
   * Statistics counters shared by all managers in the JVM.
   */
  public static long server_logout = 0;
  public static long server_logout_fail = 0;
  public static long find_server_ok = 0;
  public static long find_server_no = 0;
  public static long find_local_updated = 0;
  public static long find_local_logout = 0;
  public static long find_local_noserver = 0;
  public static long find_local_oldserver = 0;
  public static long find_local_unknown = 0;
  public static long server_save_count = 0;
  public static long find_local_none = 0;
  public static long server_save_fail = 0;
  boolean clusteringEnable = true;
  public void load() throws ClassNotFoundException, IOException {
  }
  public void unload() throws IOException {
  }
  public Session createEmptySession() {
    return new ZodiacSession(this);
  }

  public SerializeHelper getSerializer() {
    return serializer;
  }

  public TmData toPackNDupStatus(Session data) throws IOException {
    return ((ZodiacSession) data).toPackNDupStatus(serializer);
  }

  /**
   * Returns false when no ZodiacValve is in the pipeline, which makes startInternal fail. Only the
   * first matching valve is linked back to this manager.
   */
  private boolean setValve() {
    boolean attachedToValve = false;
    Valve[] valves = getContext().getPipeline().getValves();
    for(Valve valve : valves) {
      if(valve instanceof ZodiacValve) {
        handlerValve = (ZodiacValve) valve;
        handlerValve.setManager(this);
        attachedToValve = true;
        break;
      }
    }
    return attachedToValve;
  }

  /**
   * Needs both a context and its loader, so that deserialized attributes resolve against
   * application classes. The class-name pattern and the warn flag come from the ManagerBase
   * settings.
   */
  private boolean initializeSerializer() {
    if(getContext() != null) {
      Loader loader = getContext().getLoader();
      if(loader != null) {
        ClassLoader classLoader = loader.getClassLoader();
        serializer = new SerializeHelper();
        serializer.setClassLoader(classLoader);
        serializer.setClassNameFilter(getContext().getLogger(), getSessionAttributeValueClassNamePattern(), getWarnOnSessionAttributeFilterFailure());
        return true;
      }
    }
    return false;
  }

  protected synchronized void startInternal() throws LifecycleException {
    super.startInternal();
    ServerInfo.getServerInfo().toUpperCase();
    // The valve and the serializer are checked before the state moves to STARTING, so a failed
    // check stops startup with a LifecycleException.
    if(!setValve()) {
      throw new LifecycleException("disabled ZodiacValve");
    }
    if(!initializeSerializer()) {
      throw new LifecycleException("Unable to load serializer.");
    }
    setState(LifecycleState.STARTING);

    context = super.getContext().getName();
    // The root web application has an empty name and is reported as ROOT here and in
    // ManagerControl.
    if("".equals(context)) context = "ROOT";
    boolean esm_yn = false;
    if(this instanceof ZodiacEssManager) esm_yn = true;
    String sessionCookiePath = SessionConfig.getSessionCookiePath(super.getContext());
    StringBuffer b = new StringBuffer();
    b.append("\n==========Session Clustering Info==========\n");
    b.append(" - Context:" + context + "\n");
    b.append(" - Session Cookie Path:" + sessionCookiePath + "\n");
    b.append(" - Application Session Timeout(min):" + getContext().getSessionTimeout() + "\n");
    b.append(" - Embedded Mode:" + conf.server_embedded + "\n");
    b.append(" - Primary Session Server:" + conf.primary_host + ":" + conf.primary_port + "\n");
    b.append(" - Secondary Session Server:" + conf.secondary_host + ":" + conf.secondary_port + "\n");
    b.append(" - External Stored Session:" + esm_yn + "\n");
    b.append(" - Multi Login Control:" + conf.check_duplication_login + "\n");
    b.append("=============================================\n");
    Logger.getInstance().println(b.toString());
    ManagerControl.put(context, this);
    jvmName = getJvmRoute();
    // A null or empty jvmRoute resets jvmid to -1 instead of hashing.
    if(StringUtils.isNotEmpty(jvmName)) {
      jvmid = HashUtil.hash(jvmName);
    } else {
      jvmid = -1;
    }
  }
  protected void stopInternal() throws LifecycleException {
    super.stopInternal();
    setState(LifecycleState.STOPPING);
    // Shuts down only this context's share of the transmission link, then closes the logger.
    if(transmissionNet != null) {
      transmissionNet.shutdown(context);
    }
    Logger.getInstance().close();
  }
  /** session server 와의 연결을 연다. JVM 당 한 번. */
  protected void openTransmission() {
    transmissionNet.setConfig(conf);
    // The handlers are set on the net before open() so that incoming data and requests have a
    // handler. Forwarding is turned off on the data handler.
    ClusterDataHandlerThread dh = new ClusterDataHandlerThread();
    dh.setForwardYn(false);
    transmissionNet.setDataHandleThread(dh);
    transmissionNet.setRequestHandleThread(new ClusterRequestHandlerThread());
    transmissionNet.open();
    BulkSyncThread.getInstance().setConfigure(conf);
    ClientRequestHandleThread.getInstance();
  }
  public void save(Session session) throws IOException {
    // With clustering disabled, saves are skipped entirely.
    if(!conf.enable_clustering) {
      return;
    }
    ZodiacSession rsession = (ZodiacSession) session;
    boolean dirty = rsession.isDirty();
    if(dirty) {
      // The dirty flag is cleared before sending, so a failed send is counted in server_save_fail
      // but not retried by this call.
      rsession.setDirty(false);
      TmData p = rsession.toPack(serializer);
      p.jvmid = jvmid;
      server_save_count++;
      boolean ok = transmissionNet.send(p);
      if(!ok) server_save_fail++;
      Logger.getInstance().printDebug("SAVE: [" + context + "] " + p.id + " ok=" + ok);
    } else {
      return;
    }
  }
  public Session toSession(TmData data) {
    try {
      ZodiacSession ts = (ZodiacSession) createEmptySession();
      ts.toObject(data, getSerializer());
      // The context timeout is in minutes and the session takes seconds, so 30 becomes 1800.
      ts.setMaxInactiveInterval(getContext().getSessionTimeout() * 60);
      ts.setValid(true);
      return ts;
    } catch(Exception ex) {
      Logger.getInstance().printDebug("TO SESSION ERR [" + context + "] " + data.id, ex);
      return null;
    }
  }
  /**
   * Sends a GET_SESSION request carrying the id, jvmid and context, and waits up to timeout ms for
   * a reply. The round-trip time goes into performance slot 0.
   */
  public TmData find(int jvmid, String id, int timeout) {
    MapValue m = new MapValue();
    m.put("id", id);
    m.put("jvmid", jvmid);
    m.put("context", context);
    long start = System.currentTimeMillis();
    TmData tm = transmissionNet.request(Requests.GET_SESSION, m, timeout);
    PerfMonitor.getInstance().setData(0, (int) (System.currentTimeMillis() - start));
    return tm;
  }
  /**
   * In this base class these hooks do nothing: the sync methods return -1, and the lookups return
   * null or false.
   */
  public int sendSync(BufferedOutputStream out) {
    return -1;
  }
  
  public int sendLogoutSync(BufferedOutputStream out) {
    return -1;
  }
  public int sendDuplicationInfo(BufferedOutputStream out) {
    return -1;
  }
  public ZodiacSession getZodiacSession(String id) {
    return null;
  }
  public TmData find(String id) {
    return null;
  }
  public boolean isLogoutSession(String id) {
    return false;
  }
  public TmData checkDuplication(String userId, String sessionId) {
    return null;
  }
  public void udateSession(TmData newData) {
  }
  public void remove(TmData data) {
  }
  public void putDuplicationInfo(TmDuplicationInfo info) {
  }
  
  /**
   * Lookup order is the license.file system property, then license/license.xml under the LENA_HOME
   * environment variable, then under catalina.home.
   */
  private String getLicenseFilePath() {
    if(System.getProperty("license.file") != null) {
      return System.getProperty("license.file");
    }
    if(System.getenv("LENA_HOME") != null) {
      return System.getenv("LENA_HOME") + "/license/license.xml";
    }
    return System.getProperty("catalina.home") + "/license/license.xml";
  }
}

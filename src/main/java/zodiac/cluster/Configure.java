/*
 * Holds the cluster settings in a single daemon thread that rereads the property file every three
 * seconds. The constructor loads once before the thread starts. Each reload ends in apply(), which
 * copies properties into the public fields and then runs the registered observers.
 * getKeyValueTable compares the live values with a second instance built from empty properties, to
 * show each setting next to its default.
 */
package zodiac.cluster;

import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.common.util.FileUtil;
import argo.common.util.ThreadUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import zodiac.util.ConfObjUtil;

public class Configure extends zodiac.util.Configure {
  private static Configure instance = null;
  public static boolean workable = false;
  private boolean running = true;
  public boolean enable_clustering = true;
  public int find_timeout = 1000;
  public int save_timeout = 1000;
  public int tcp_open_try_interval = 5000;
  public int wait_server_ready_cnt = 5;
  public boolean server_embedded = false;
  public boolean force_set_data_sync = true;
  public boolean checkServerType = true;
  public String[] jvmRouteGroup = null;
  public boolean preservation_beforechange = false;
  public static final synchronized Configure getInstance() {
    if(instance == null) {
      instance = new Configure();
      instance.setDaemon(true);
      instance.setName("zodiac-config");
      // The constructor has already loaded the file, so the first caller sees configured values
      // before the periodic reloads begin.
      instance.start();
    }
    return instance;
  }
  @Override
  protected void apply() {
    super.apply();
    // A non-empty lena.name system property overrides server.name from the file.
    String lenaName = System.getProperty("lena.name");
    server_name = (lenaName == null || lenaName.isEmpty()) ? 
        getValue("server.name", "argo01") :
        lenaName;
    enable_clustering = getBoolean("enable.clustering", true);
    // Falls back to the older master.host key, then to 127.0.0.1.
    primary_host = getValue("primary.host", getValue("master.host", "127.0.0.1"));
    tcp_open_try_interval = getInt("tcp.open.try.interval", 5000);
    wait_server_ready_cnt = getInt("wait.server.ready.cnt", 10);
    server_embedded = getBoolean("server.embedded", false);
    checkServerType = getBoolean("check.server.type", true);
    find_timeout = getInt("find.timeout", 1000);
    save_timeout = getInt("save.timeout", 1000);
    force_set_data_sync = getBoolean("force.set.data.sync", true);
    String jvm_route_text = getValue("jvmRoute.group", null);
    // A missing or empty value leaves the previous array in place. Entries are split on commas
    // without trimming, so "a, b" yields "a" and " b".
    if(jvm_route_text != null && !jvm_route_text.isEmpty()) {
      jvmRouteGroup = jvm_route_text.split(",");
    }
    preservation_beforechange = getBoolean("preservation.beforechange", false);
    send_queue_size = getInt("send.queue.size", 512);
    recv_queue_size = getInt("recv.queue.size", 512);
    req_queue_size = getInt("req.queue.size", 512);
    resp_queue_size = getInt("resp.queue.size", 512);
    // Embedded mode also sets the inherited server flag.
    server_yn = server_embedded;
    runObserver();
  }
  private Configure() {
    reload();
  }
  public void run() {
    while(running) {
      reload();
      ThreadUtil.sleep(1000 * 3);
    }
  }
  public MapValue getKeyValueTable() {
    // The constructor reads the real file, so its properties are swapped for an empty set and
    // apply() is rerun to bring every field to its coded default.
    Configure defaults = new Configure();
    defaults.property = new Properties();
    defaults.apply();
    Map<String, Object> dmap = ConfObjUtil.getConfigDefault(defaults);
    Map<String, Object> cmap = ConfObjUtil.getConfigDefault(this);
    MapValue m = new MapValue();
    ListValue key_list = m.newList("key");
    ListValue value_list = m.newList("value");
    ListValue default_list = m.newList("default");
    Iterator<String> it = dmap.keySet().iterator();
    while(it.hasNext()) {
      String key = it.next();
      // The inherited property table itself is not a setting, so it is left out of the listing.
      if(key.equals("property")) continue;
      key_list.add(key);
      value_list.add(ConfObjUtil.toValue(cmap.get(key)));
      default_list.add(ConfObjUtil.toValue(dmap.get(key)));
    }
    return m;
  }
  public void addObserver(Class c, Runnable r) {
    observer.put(c, r);
  }
  
  @Override
  public File getPropertyFile() {
    if(propertyFile != null) return propertyFile;

    // Unless the zodiac.config system property names another file, the path is conf/session.conf
    // under catalina.base. The result is cached for later calls.
    String defaultFile = FileUtil.makeFilePath(System.getProperty("catalina.base"), "conf/session.conf");
    String fileName = System.getProperty("zodiac.config", defaultFile);
    propertyFile = new File(fileName.trim());
    return propertyFile;
  }
}

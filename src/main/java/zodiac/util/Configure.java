/*
 * Holds the settings for primary and secondary hosts, queue sizes, timeouts, handler thread
 * counts, clustering sync and duplicate-login handling in public fields that start with built-in
 * defaults. reload() reads the properties file named by getPropertyFile() at most once per three
 * seconds, and only when its modification time has changed. replaceSysProp expands each value
 * against environment variables and system properties and the result is stored in property.
 * apply() then copies the typed values into the fields through getValue, getInt, getLong and
 * getBoolean. Subclasses supply addObserver to register Runnables in observer, which runObserver
 * runs one after another; loadText and saveText read and replace the raw file text.
 */
package zodiac.util;

import argo.apache.commons.lang.StringUtils;
import argo.common.util.FileUtil;
import argo.common.util.ParamText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zodiac.Logger;

public abstract class Configure extends Thread {

    public String server_name = "zodiac";
    public String primary_host = "127.0.0.1";
    public String secondary_host = "127.0.0.1";
    public int primary_port = 5005;
    public int secondary_port = 5006;

    public int send_queue_size = 2048;
    public int recv_queue_size = 2048;
    public int req_queue_size = 2048;
    public int resp_queue_size = 2048;
    public int keep_alive_time = 3000;
    public int so_timeout = 8000;
    public long server_ready_time = 5000;
    public long wait_server_ready_timeout = 300000;
    public boolean enable_ready_after_sync = true;
    public int thread_data_handler = 2;
    public int thread_request_handler = 5;

    public boolean enable_auto_peer_sync = true;
    public boolean enable_auto_was_sync = false;
    public boolean enable_auto_logout_sync = false;
    /**
     * Static, so apply on any instance overwrites it for every reader in the process.
     */
    static public boolean debug_clustering = false;
    public int max_logoutset = 20000;

    public boolean check_duplication_login = false;
    public String dup_logout_page = "";     //중복로그인 시 이동할 페이지
    public String dup_logout_message = "";  //중복로그인, 강제로그아웃 시 메시지
    public String dup_logout_exception_url = "";    //제외URL(;로 구분함)

    public boolean enable_send_queue_monitor = false;
    public boolean enable_recv_queue_monitor = false;
    public boolean enable_req_queue_monitor = false;

    public String dup_key = "LENA_DUPLICATION_CHECK_KEY";
    public String dup_status = "LENA_DUPLICATION_STATUS";
    /**
     * Rebuilt by apply from dup_logout_exception_url split on ';': "a;b" gives two entries, and an
     * empty setting gives a single empty-string entry.
     */
    public List<String> dup_exp_url = new ArrayList<String>();

    public boolean server_yn = false;

    static public boolean print_file = false;
    /**
     * Maps a class to the Runnable that runObserver runs; as a HashMap it keeps one Runnable per
     * class key and iterates in no fixed order.
     */
    protected Map<Class, Runnable> observer = new HashMap<Class, Runnable>();
    /**
     * Time in milliseconds of the last reload attempt that passed the three-second throttle; 0
     * lets the next reload through.
     */
    long last_check = 0;
    /**
     * The file's lastModified value at the last load; -1 equals no real timestamp, so the next
     * reload rereads the file.
     */
    private long last_load_time = -1;

    /**
     * Replaced as a whole by each successful reload, so it holds environment variables and system
     * properties as well as the file's own keys.
     */
    public Properties property = new Properties();
    /**
     * Cached by getPropertyFile after the first lookup; setting it before the first reload selects
     * a different file.
     */
    public File propertyFile;

    public static synchronized Configure getInstance() {
        return null;
    }

    public abstract void addObserver(Class claxx, Runnable run);

    /**
     * Clearing both marks makes the next reload skip the throttle and reread the file even if its
     * modification time is unchanged.
     */
    public void resetTime() {
        last_load_time = -1;
        last_check = 0;
    }

    /**
     * Reads every setting from property and falls back to a fixed default when a key is missing,
     * empty or unparsable. Some defaults here differ from the field initialisers: send_queue_size
     * starts at 2048 but becomes 512 once apply runs without send.queue.size.
     */
    protected void apply() {
        // primary.port wins, then master.port, then 5005.
        primary_port = getInt("primary.port", getInt("master.port", 5005));
        secondary_host = getValue("secondary.host", "127.0.0.1");
        secondary_port = getInt("secondary.port", 5006);

        // 프라이머리와 세컨더리 포트가 같은 서버일 경우는 확실한 실수
        // => 프라이머리 포트만 동작
        if (("127.0.0.1".equals(secondary_host) || "localhost".equals(secondary_host)) && (primary_port == secondary_port)) {
            // Example: secondary.host=localhost with primary.port and secondary.port both 5005
            // leaves secondary_port at 0; a different host with equal ports is kept as is.
            secondary_port = 0;
        }

        enable_auto_logout_sync = getBoolean("enable.auto.logout.sync", false);
        enable_ready_after_sync = getBoolean("enable.ready.after.sync", true);
        keep_alive_time = getInt("keep.alive.time", 3000);
        send_queue_size = getInt("send.queue.size", 512);
        recv_queue_size = getInt("recv.queue.size", 2048);
        req_queue_size = getInt("req.queue.size", 2048);
        resp_queue_size = getInt("resp.queue.size", 512);
        server_ready_time = getLong("server.ready.time", 5000);
        so_timeout = getInt("so.timeout", 8000);
        wait_server_ready_timeout = getLong("wait.server.ready.timeout", 300000);
        thread_data_handler = getInt("thread.data.handler", 2);
        thread_request_handler = getInt("thread.request.handler", 5);
        max_logoutset = getInt("max.logoutset", 20000);

        enable_auto_peer_sync = getBoolean("enable.auto.peer.sync", true);
        enable_auto_was_sync = getBoolean("enable.auto.was.sync", false);

        check_duplication_login = getBoolean("check.duplication.login", false);
        dup_logout_page = getValue("dup.logout.page", "");
        dup_logout_message = getValue("dup.logout.message", "");
        dup_logout_exception_url = getValue("dup.logout.exception.url", "");

        enable_send_queue_monitor = getBoolean("enable.send.queue.monitor", false);
        enable_recv_queue_monitor = getBoolean("enable.recv.queue.monitor", false);
        enable_req_queue_monitor = getBoolean("enable.req.queue.monitor", false);

        debug_clustering = getBoolean("debug.clustering", false);

        // Cleared first so repeated reloads do not pile up entries from earlier file contents.
        dup_exp_url.clear();
        for (String dup_url : dup_logout_exception_url.split(";")) {
            dup_exp_url.add(dup_url);
        }
    }

    /**
     * Returns true only when a new property set was built and applied; throttled calls, unchanged
     * files and read failures return false.
     */
    public synchronized boolean reload() {
        long now = System.currentTimeMillis();

        // Throttle: with last_check at 10000, any call before 13000 returns false without touching
        // the file.
        if (now < last_check + 3000) {
            return false;
        }
        last_check = now;
        File file = getPropertyFile();
        // A file that does not exist reports lastModified 0. The first call therefore proceeds,
        // applies defaults plus environment and system properties, and records 0; later calls see
        // no change until the file appears.
        if (file == null || file.lastModified() == last_load_time) {
            configNotModified();
            return false;
        }
        last_load_time = file.lastModified();
        Properties temp = new Properties();
        if (file.canRead()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                temp.load(in);
            } catch (Exception e) {
                Logger.getInstance().printDebug("Zodiac can't read Properties File", e);
                // Resetting to -1 forces a retry on the next reload past the throttle instead of
                // waiting for another change to the file.
                last_load_time = -1;
                return false;
            } finally {
                FileUtil.close(in);
            }
        } else if (file.exists()) {
            // The file exists but can't be read: nothing is applied, and the -1 makes the next
            // reload retry.
            last_load_time = -1;
            return false;
        }
        property = replaceSysProp(temp);
        apply();
        return true;
    }

    protected void configNotModified() {
    }

    public File getPropertyFile() {
        if (propertyFile != null) {
            return propertyFile;
        }
        // Path comes from the zodiac.config system property, default ./session.conf relative to
        // the working directory, with surrounding whitespace removed.
        String s = System.getProperty("zodiac.config", "./session.conf");
        propertyFile = new File(s.trim());
        return propertyFile;
    }

    /**
     * Each Runnable runs on the calling thread. An exception from one ends the loop, so observers
     * after it in map order are skipped for that call, and the error is only logged.
     */
    protected void runObserver() {
        try {
            Iterator<Runnable> itr = observer.values().iterator();
            while (itr.hasNext()) {
                Runnable temp = itr.next();
                temp.run();
            }
        } catch (Exception e) {
            Logger.getInstance().printDebug("RUNOBSERVER ERROR", e);
        }
    }

    /**
     * Builds the full property set. Environment variables go in first, then system properties,
     * which win on equal names. Each file key is then added with its trimmed value passed through
     * ParamText.getText against that combined map, so file keys override both.
     */
    private Properties replaceSysProp(Properties temp) {
        Properties p = new Properties();
        Map args = new HashMap();
        args.putAll(System.getenv());
        args.putAll(System.getProperties());
        p.putAll(args);
        Iterator itr = temp.keySet().iterator();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            String value = (String) temp.get(key);
            p.put(key, new ParamText(StringUtils.trim(value)).getText(args));
        }
        return p;
    }

    /**
     * The typed getters below treat a null or empty result from this lookup as missing.
     */
    public String getValue(String key) {
        return StringUtils.trim(property.getProperty(key));
    }

    /**
     * The default is trimmed as well, since it goes through the same call.
     */
    public String getValue(String key, String def) {
        return StringUtils.trim(property.getProperty(key, def));
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; other non-empty text
     * such as "yes" yields false, not def.
     */
    public boolean getBoolean(String key, boolean def) {
        try {
            String v = getValue(key);
            if (v == null || v.length() <= 0) {
                return def;
            }
            return Boolean.parseBoolean(v);
        } catch (Exception e) {
            Logger.getInstance().printDebug("getBoolean ERR. Key:" + key, e);
            return def;
        }
    }

    /**
     * Non-numeric or out-of-range text such as "8s" or "99999999999" is logged and replaced by
     * def.
     */
    public int getInt(String key, int def) {
        try {
            String v = getValue(key);
            if (v == null || v.length() <= 0) {
                return def;
            }
            return Integer.parseInt(v);
        } catch (Exception e) {
            Logger.getInstance().printDebug("getInt ERR. Key:" + key, e);
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            String v = getValue(key);
            if (v == null || v.length() <= 0) {
                return def;
            }
            return Long.parseLong(v);
        } catch (Exception e) {
            Logger.getInstance().printDebug("getLong ERR. Key:" + key, e);
            return def;
        }
    }

    /**
     * Decodes the bytes with the platform default charset, the same one saveText encodes with;
     * returns null if the file can't be read.
     */
    public String loadText() {
        File file = getPropertyFile();
        InputStream fin = null;
        try {
            fin = new FileInputStream(file);
            byte[] buff = FileUtil.readAll(fin);
            return new String(buff);
        } catch (Exception e) {
            Logger.getInstance().printDebug("loadText load ERR", e);
            return null;
        } finally {
            FileUtil.close(fin);
        }
    }

    /**
     * Creates missing parent directories, then overwrites the whole file. The fields are not
     * updated here, but the new modification time lets a later reload pick the text up.
     */
    public boolean saveText(String text) {
        File file = getPropertyFile();
        OutputStream out = null;
        try {
            final File parentDir = file.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }

            out = new FileOutputStream(file);
            out.write(text.getBytes());
            return true;
        } catch (Exception e) {
            Logger.getInstance().printDebug("CONFIGURE SAVE FILE ERROR", e);
            return false;
        } finally {
            FileUtil.close(out);
        }
    }
}

/*
 * Keeps a registry of TcpNet sessions keyed by remote address and gives each registered session
 * the same shared data and request queues, so consumers drain one pair of queues for all peers.
 * setConf must run first, because it creates the queues and the map that every other method uses.
 * process walks the sessions with a Worker callback, which search uses to send a SEARCH request to
 * each peer and collect the replies. getServerInfo and the two queue sizes are exposed as MBean
 * operations and attributes.
 */
package zodiac.net;

import argo.common.data.value.MapValue;
import argo.common.util.StringEnumer;
import argo.common.util.StringKeyLinkedMap;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import zodiac.data.Requests;
import zodiac.data.TmData;
import zodiac.data.TmRequest;
import zodiac.data.TmResponse;
import zodiac.mbean.ZodiacMBean;
import zodiac.util.Configure;
import zodiac.util.GuardedList;

public class ServerQ extends ZodiacMBean {
    public GuardedList<TmRequest> requestQ;

    public GuardedList<TmData> dataQ;

    /**
     * Sessions keyed by the peer's remote address string, capped at 1024 entries by setMax in
     * setConf.
     */
    public StringKeyLinkedMap<TcpNet> session;

    private Configure conf;


    public ServerQ() {
    }

    public void setConf(Configure conf) {
        this.conf = conf;
        // Queue limits come from conf here; reset later reapplies them from the same conf object.
        this.requestQ = new GuardedList<TmRequest>(conf.req_queue_size);
        this.dataQ = new GuardedList<TmData>(conf.recv_queue_size);
        this.session = new StringKeyLinkedMap<TcpNet>().setMax(1024);
        addMBeanAttribute();
    }

    public void reset() {
        requestQ.setMax(conf.req_queue_size);
        dataQ.setMax(conf.recv_queue_size);
    }

    /**
     * Each session whose output stream is gone is closed and removed; close also stops that
     * session's threads, so it will not reconnect.
     */
    public void removeClosedSessions() {
        StringEnumer en = this.session.keys();
        while (en.hasMoreElements()) {
            String key = en.nextString();
            TcpNet svr = this.session.get(key);
            if (svr != null && svr.isClosed()) {
                svr.close();
                this.session.remove(key);
            }
        }
    }

    /**
     * Replaces the session's own receive and request queues with the shared ones, so data and
     * requests from every peer land in dataQ and requestQ. The session's socket must already be
     * set, because getAddr reads it.
     */
    public void regist(TcpNet svr) {
        svr.setRecvQueue(this.dataQ);
        svr.setRequestQueue(this.requestQ);
        this.session.put(svr.getAddr(), svr);
    }

    /**
     * Closes every session during the walk and clears the map only afterwards.
     */
    public void close() {
        StringEnumer en = this.session.keys();
        while (en.hasMoreElements()) {
            String key = en.nextString();
            TcpNet svr = this.session.get(key);
            if (svr != null) {
                svr.close();
            }
        }

        this.session.clear();
    }

    /**
     * The Worker's boolean result is ignored, so every session is visited.
     */
    public void process(Worker worker) {
        StringEnumer en = this.session.keys();
        while (en.hasMoreElements()) {
            String key = en.nextString();
            TcpNet svr = this.session.get(key);
            if (svr != null)
                worker.process(svr);
        }
    }

    /**
     * Asks each session in turn with a 1000 ms wait, so the worst-case total is about one second
     * per session. The result is the map's toString.
     */
    public String search(final String id) {
        final Map result = new HashMap();
        final MapValue option = new MapValue();
        option.put("id", id);
        process(new Worker() {
            @Override
            public boolean process(TcpNet server) {
                // The key is the server_name from setInfo, or else the remote address, wrapped in
                // single quotes; two sessions with the same name overwrite each other in result.
                String name = "'" + ((server.server_name == null) ? server.getName() : server.server_name) + "'";
                TmResponse out = server.request(Requests.SEARCH, option, 1000);
                if (out != null) {
                    // A reply that has parameters but no data gets the peer's address added. A
                    // data reply is stored as it is, and data wins when both are set; a null reply
                    // is skipped.
                    if (out.data == null && out.parameter != null) {
                        out.parameter.put("addr", "'" + server.getAddr() + "'");
                        result.put(name, out.parameter);
                    } else if (out.data != null) {
                        result.put(name, out.data);
                    }
                }
                return true;
            }
        });

        return result.toString();
    }

    /**
     * The array is sized before the walk; each entry formats the address, name and info map of one
     * session.
     */
    public String[] getServerInfo() {
        String[] serverInfos = new String[this.session.size()];
        int i = 0;
        StringEnumer en = this.session.keys();
        while (en.hasMoreElements()) {
            String serverInfo = "";
            String key = en.nextString();
            TcpNet svr = this.session.get(key);

            serverInfo = "server= {addr:" + svr.getAddr() + ", name:" + svr.getName() + ", info:" + svr.info + "}";
            serverInfos[i++] = serverInfo;
        }
        return serverInfos;
    }

    /**
     * Registers the two queue-size attributes with the base MBean; any exception is ignored,
     * leaving them unregistered without a log entry.
     */
    void addMBeanAttribute() {
        try {
            javax.management.Attribute attrDataQ = new javax.management.Attribute("dataQ.size", this.dataQ.size());
            javax.management.Attribute attrRequestQ = new javax.management.Attribute("requestQ.size", this.requestQ.size());

            setAttribute(attrDataQ);
            setAttribute(attrRequestQ);
        } catch (Exception e) {

        }
    }

    @Override
    public Object getAttribute(String attribute) throws javax.management.AttributeNotFoundException,
            javax.management.MBeanException, javax.management.ReflectionException {
        // Queue sizes are read live on each query, not taken from the values stored by
        // addMBeanAttribute.
        if (attribute.equals("dataQ.size")) {
            return this.dataQ.size();
        } else if (attribute.equals("requestQ.size")) {
            return this.requestQ.size();
        }
        return super.getAttribute(attribute);
    }

    @Override
    protected MBeanOperationInfo[] createMBeanOperationInfo() {
        // Declares two operations: getServerInfo with no parameters, and search taking one String.
        MBeanOperationInfo[] mbeanOpInfo = new MBeanOperationInfo[2];

        mbeanOpInfo[0] = new MBeanOperationInfo("getServerInfo", "getServerInfo", null, String[].class.getName(), MBeanOperationInfo.ACTION);

        MBeanParameterInfo[] searchSignature = new MBeanParameterInfo[1];
        searchSignature[0] = new MBeanParameterInfo("sessionId", String.class.getName(), "sessionId");
        mbeanOpInfo[1] = new MBeanOperationInfo("search", "search", searchSignature, String.class.getName(), MBeanOperationInfo.ACTION);

        return mbeanOpInfo;
    }
}

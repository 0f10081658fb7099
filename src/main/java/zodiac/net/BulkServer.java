/*
 * Runs one bulk-sync exchange on its own thread, after setSocket and setConf have been called. run
 * reads a parameter map from the socket, then calls process again and again until close clears the
 * input stream. It then logs the counters and sets the shared server-ready flag. Subclasses
 * override process to read the transfer and raise scnt, lcnt and dcnt, which run prints in its
 * summary.
 */
package zodiac.net;

import argo.common.data.value.MapValue;
import argo.common.io.DataInputX;
import argo.common.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import zodiac.Logger;
import zodiac.util.Configure;

public class BulkServer extends Thread {
    public static final long CLOSE = -1;

    protected OutputStream out;
    protected DataInputX in;

    /**
     * Counts of received sessions, logout sessions and duplication entries, printed by run once
     * the loop ends.
     */
    protected int scnt = 0;
    protected int lcnt = 0;
    protected int dcnt = 0;
    private Socket socket;
    private Configure conf;

    @Override
	protected void finalize() throws Throwable {
		close();
	}

    /**
     * Must be called before start, since run reads from in at once; output is buffered, so writes
     * reach the peer only when flushed.
     */
    public void setSocket(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputX(this.socket.getInputStream());
        this.out = new BufferedOutputStream(this.socket.getOutputStream());
    }

    public void setConf(Configure conf) {
        this.conf = conf;
    }

    @Override
    public void run() {
        long stime = System.currentTimeMillis();

        MapValue param = null;
        try {
            // The first value on the stream must be a MapValue; any other type throws
            // ClassCastException, which this catch does not handle.
            param = (MapValue) in.readValue();
        } catch (IOException e) {
            Logger.getInstance().printDebug("SYNC PARAM READ ERR", e);
            close();
            return;
        }

        // The forward flag is read once and passed unchanged to every process call.
        boolean fromWas = param.getBoolean("forward");

        // Loops until close sets in to null; process must reach close itself, or this loop never
        // exits.
        while (isClosed() == false) {
            process(fromWas);
        }
        long etime = System.currentTimeMillis();

        String jvmName = param.getText("jvmName");
        String svrName = param.getText("server_name");

        Logger.getInstance().println(
                "SYNC [" + (svrName == null ? jvmName : svrName) + "] recv bulk sessions : #" + scnt + " recv bulk logout sessions : #"
                        + lcnt + " recv bulk duplication info : #" + dcnt + "  " + (etime - stime) + "ms");

        // Only a peer that sent a jvmName or server_name sets the shared ready flag, and only the
        // first such sync logs the ready message.
        if ((svrName != null || jvmName != null) && !zodiac.core.ServerReadyThread.getInstance(conf).SERVER_READY) {
            zodiac.core.ServerReadyThread.getInstance(conf).SERVER_READY = true;
            Logger.getInstance().println("BULK SERVER SYNC is done. SERVER READY");
        }
    }

    private boolean isClosed() {
        return in == null;
    }

    protected void process(boolean forward) {
    }

    /**
     * Synchronized because it can be reached from run's error path, from an override of process
     * and from finalize; nulling in is what isClosed tests, and that ends run's loop.
     */
    public synchronized void close() {
        out = FileUtil.close(out);
        FileUtil.close(in);
        in = null;
        socket = FileUtil.close(socket);
        Logger.getInstance().println("SYNC SOCKET CLOSE");
    }
}

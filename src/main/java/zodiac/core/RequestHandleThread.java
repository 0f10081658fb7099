/*
 * Runs a resizable pool of daemon threads that take TmRequest items from a queue and route each
 * one by req.cmd to a protected hook. The hooks are empty here, so subclasses supply the work.
 * setDataQ and setConf must come before startThread, which sizes the pool from
 * conf.thread_request_handler and sizes it again on configuration change. getInstance provides one
 * shared instance of this base class.
 */
package zodiac.core;

import argo.common.util.ThreadUtil;

import zodiac.Logger;
import zodiac.data.Requests;
import zodiac.data.TmRequest;
import zodiac.util.Configure;
import zodiac.util.GuardedList;

/**
 * n개의 Thread가 동시에 가동한다.
 */
public class RequestHandleThread {
	
	private static RequestHandleThread instance = null;	
	/**
	 * Synchronized lazy creation, so concurrent first calls get the same instance.
	 */
	public static final synchronized RequestHandleThread getInstance() {
		if(instance == null) {
			instance = new RequestHandleThread();
		}
		return instance;
	}
	
	/** 실제 data를 처리할 Thread 를 설정한다. */
	private Thread[] threads = new Thread[0];
	private boolean running = true;
	protected Configure conf;
	private GuardedList<TmRequest> reqQueue;
	
	public void setDataQ(GuardedList<TmRequest> reqQueue) {
		this.reqQueue = reqQueue;
	}

	public void setConf(Configure config) {
		this.conf = config;
	}

	/** 쓰레드를 시작한다. */
	public void startThread() {
		startThread(conf.thread_request_handler);
		conf.addObserver(RequestHandleThread.class, new Runnable() {
			@Override
			public void run() {
				startThread(conf.thread_request_handler);
			}
		});
	}

	/**
	 * Same resize rule as the data pool: growing starts threads named from the old length upward,
	 * and shrinking interrupts those past index n-1.
	 */
	private void startThread(int n) {
		if (n == threads.length) {
			return;
		}
		Thread[] old = threads;
		if (n > threads.length) {
			threads = new Thread[n];
			for (int i = 0; i < threads.length; i++) {
				if (i < old.length) {
					threads[i] = old[i];
				} else {
					threads[i] = new Thread(runnable, "RequestHandler-" + i);
					threads[i].setDaemon(true);
					threads[i].start();
				}
			}
		} else {
			threads = new Thread[n];
			for (int i = 0; i < old.length; i++) {
				if (i < threads.length) {
					threads[i] = old[i];
				} else {
					try {
						old[i].interrupt();
					} catch (Exception e) {
						Logger.getInstance().printDebug("RequestHandleThread process error", 10, e);
					}
				}
			}
		}
	}

	/**
	 * Closing the queue as well as clearing running lets the workers leave their loop.
	 */
	public void shutdown() {
		running = false;
		reqQueue.close();
	}
	
	
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// A worker exits on shutdown or when a pool shrink interrupts it; a null poll result
			// makes it sleep 1 ms.
			while(running && !Thread.currentThread().isInterrupted()) {
				try{
					TmRequest req = reqQueue.get();
					if (req == null) {
						ThreadUtil.sleep(1);
						continue;
					}
					process(req);
				}catch(Throwable t) {
					Logger.getInstance().printDebug("Request process error", 10, t);	
				}
			}
		}
	};
	
	/**
	 * 일반적으로 사용되는 요청에 대해서 처리를 수행한다.
	 * custom 커맨드가 필요하면 정의되어야 한다.
	 */
	public void process(TmRequest req){
		// An unknown cmd falls through with nothing done; the hooks send no reply by themselves,
		// and any reply has to go through req.responseSession.
		switch (req.cmd) {
		case Requests.GET_SESSION:
			getSession(req);
			break;
		case Requests.SESSION_INFO:
			sessionInfo(req);
			break;
		case Requests.SESSION_SYNC:
			sessionSync(req);
			break;
		case Requests.GET_FRESH_SESSION:
			getFreshSession(req);
			break;
		case Requests.UPD_ACC_TIME:
			updateAccTime(req);
			break;
		case Requests.SEARCH:
			search(req);
			break;
		case Requests.DUP_CHECK_ID:		
			dupCheckID(req);
			break;
		case Requests.UPD_DUP_ID:
			updDupId(req);
			break;
		case Requests.SAVE_SESSION:
			saveSession(req);
			break;
		}
	}
	
	protected void sessionSync(TmRequest req) {	}
	/** 스레드화 되어 있다. */
	protected void getSession(TmRequest req) {};
	/** 스레드화 되어 있다. */
	protected void getFreshSession(TmRequest req) {};
	protected void updateAccTime(TmRequest req) {};
	/** 스레드화 되어 있다. */
	protected void search(TmRequest req) {};
	protected void dupCheckID(TmRequest req) {};
	protected void updDupId(TmRequest req) {};
	protected void saveSession(TmRequest req) {};
	protected void sessionInfo(TmRequest req) {};
}

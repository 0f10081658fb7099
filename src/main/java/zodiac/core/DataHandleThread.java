/*
 * Runs a resizable pool of daemon threads that take TmData from a shared queue and pass each item
 * to process(), which does nothing here and is meant to be overridden. setDataQ and setConf must
 * be called before startThread, which sizes the pool from conf.thread_data_handler and sizes it
 * again whenever the configuration changes. shutdown stops the workers and closes the queue.
 */
package zodiac.core;

import argo.common.util.ThreadUtil;

import zodiac.Logger;
import zodiac.data.TmData;
import zodiac.util.Configure;
import zodiac.util.GuardedList;

/**
 * n개의 Thread가 동시에 가동한다.
 */
public class DataHandleThread {
	/** 실제 data를 처리할 Thread 를 설정한다. */
	private Thread[] threads = new Thread[0];
	Configure conf;
	private boolean running = true;
	private GuardedList<TmData> dataQ;

	public void setDataQ(GuardedList<TmData> dataQ) {
		this.dataQ = dataQ;
	}

	public void setConf(Configure config) {

		this.conf = config;
	}

	/** 쓰레드를 시작한다. */
	public void startThread() {
		startThread(conf.thread_data_handler);
		conf.addObserver(DataHandleThread.class, new Runnable() {
			@Override
			public void run() {
				startThread(conf.thread_data_handler);
			}
		});
	}

	/**
	 * Growing keeps the existing threads and starts new ones; shrinking keeps the first n and
	 * interrupts the rest, which exit at their next loop check. Example: going from 4 to 2 keeps
	 * threads 0 and 1 and interrupts threads 2 and 3.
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
					threads[i] = new Thread(runnable, "DataHandler-" + i);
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
						Logger.getInstance().printDebug("DataHandleThread Stop Error ", 10, e);
					}
				}
			}
		}
	}
	/** 큐에서 데이타를 꺼내 process()로 처리한다. 멀티 스레드로 처리된다. */
	public Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Each worker stops when shutdown clears running or when it is interrupted by a pool
			// shrink.
			while (running && !Thread.currentThread().isInterrupted()) {
				try {
					TmData data = dataQ.get();
					if (data == null) {
						// A null result means the queue is empty, so the worker sleeps 1 ms and
						// polls again.
						ThreadUtil.sleep(1);
						continue;
					}

					process(data);
				} catch (Throwable t) {
					Logger.getInstance().printDebug("DataHandleThread process error", 10, t);
				}
			}
		}
	};
	public void process(TmData data) {};

	public void shutdown() {
		running = false;
		dataQ.close();
	}
}

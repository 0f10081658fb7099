/*
 * Keeps timing and queue statistics in 5-minute slots over a rolling day, for three timed
 * operation types and two queues, and exposes them through JMX. setData adds a count and an
 * elapsed sum, and setQCount adds an in or out count. Both find the current slot through getTime,
 * which clears a slot when the clock first moves into it, so a slot holds only data since that
 * clear. getPerformance prints every slot, and the two getters return one slot's pair.
 */
package zodiac.monitor;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import zodiac.mbean.ZodiacMBean;

public class PerfMonitor extends ZodiacMBean {
	static final long TIME_CYCLE = 1000*60*5;      // 5분주기로 모니터링
	static final long SEND_CYCLE = 1000*60*60*24; // 하루 주기
	/**
	 * 86,400,000 / 300,000 gives 288 slots per day.
	 */
	static final int ARRAY_SIZE = (int)(SEND_CYCLE/TIME_CYCLE);
	/**
	 * Adding nine hours before taking the remainder of the day makes slot 0 begin at midnight of a
	 * UTC+9 day.
	 */
	static final long HOUR9 = 1000*60*60*9;
	final static int TIME_M_TYPE = 3;  // 0: getSession, 1:getFreshSession  2:saveSession
	final static int QUEUE_M_TYPE = 2;
	/**
	 * Starting at -1 means the first getTime call always differs, so its slot is cleared before
	 * use.
	 */
	int preTime = -1;
	/**
	 * Indexed as [type][slot][0 = call count, 1 = summed elapsed]; queueMonitorData uses
	 * [type][slot][0 = in count, 1 = out count].
	 */
	int[][][] timeMonitorData = new	int[TIME_M_TYPE][ARRAY_SIZE][2];
	int[][][] queueMonitorData = new int[QUEUE_M_TYPE][ARRAY_SIZE][2];
	
	private static PerfMonitor instance = null;
	 /**
	  * Creates the single instance lazily, and the synchronized modifier keeps concurrent first
	  * calls from creating two.
	  */
	 public final static synchronized PerfMonitor getInstance() {
        if (instance == null) {
              instance = new PerfMonitor();
        }
        return instance;
  }
	
	int getTime() {
		//시간인덱스를 늘리려면 TIME_CYCLE를 수정해야 함
		int time = (int)((System.currentTimeMillis()+HOUR9)%SEND_CYCLE/TIME_CYCLE);
		// A slot is cleared only when a call lands in it. Slots that get no calls keep their
		// values from the last time they were used.
		if(preTime!=time) {
			preTime = time;
			reset(time);
		}
		return time;
	}
	
	/**
	 * Synchronized together with setQCount, so the slot check in getTime, its reset and the
	 * increments happen under one lock; type must be 0 to 2.
	 */
	public synchronized void setData(int type, int elapsed) {
		int time = getTime(); 
		
		timeMonitorData[type][time][0] = timeMonitorData[type][time][0] + 1;
		timeMonitorData[type][time][1] = timeMonitorData[type][time][1] + elapsed;
	}
	
	public synchronized void setQCount(int type, boolean inYn) {
		int time = getTime();
		if (inYn) {
			queueMonitorData[type][time][0]++; // in count
		} else {
			queueMonitorData[type][time][1]++; // out count
		}
	}
	
	/**
	 * Zeroes one slot in every type of both tables; it has no lock of its own and gets one only
	 * when it is called from the synchronized recorders.
	 */
	public void reset(int time) {
		for(int i=0; i<TIME_M_TYPE; i++) { 
			timeMonitorData[i][time][0] = 0; // cnt
			timeMonitorData[i][time][1] = 0; // accumulated time reset
		}
		for(int i=0; i<QUEUE_M_TYPE; i++) {
			queueMonitorData[i][time][0] = 0; // in count
			queueMonitorData[i][time][1] = 0; // out count
		}
	}
	/**
	 * Prints one labelled line per timed type, followed by 288 "sum/count" entries; for example,
	 * 120/4 means four calls whose elapsed values total 120.
	 */
	public String getPerformance() {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<TIME_M_TYPE; i++) {
			switch(i) {
				case 0:
					sb.append("getSession\n");
					break;
				case 1:
					sb.append("getFreshSession\n");
					break;
				case 2:
					sb.append("saveSession async\n");
					break;
			}
			for(int j=0; j<ARRAY_SIZE;j++) {
				sb.append(" "+timeMonitorData[i][j][1]+"/"+timeMonitorData[i][j][0]);
			}
			sb.append("\n");
		}
		return sb.toString();
	}
		
	/**
	 * Returns the stored two-element array itself, [count, sum], for that type and slot; a null
	 * Integer argument fails on unboxing.
	 */
	public int[] getPerformanceData(Integer type,Integer time) {
		return timeMonitorData[type][time];
	}
	public int[] getQueuePerformance(Integer type,Integer time) {
		return queueMonitorData[type][time];
	}
	
	@Override
	protected MBeanOperationInfo[] createMBeanOperationInfo() {
		// Both operations take the same (type, time) parameters, so the two signatures are built
		// identically.
		MBeanParameterInfo[] signature1 = new MBeanParameterInfo[2];
		signature1[0] = new MBeanParameterInfo("type", Integer.class.getName(), "monitoring type");
		signature1[1] = new MBeanParameterInfo("time", Integer.class.getName(), "monitoring time");
		
		MBeanParameterInfo[] signature2 = new MBeanParameterInfo[2];
		signature2[0] = new MBeanParameterInfo("type", Integer.class.getName(), "monitoring type");
		signature2[1] = new MBeanParameterInfo("time", Integer.class.getName(), "monitoring time");
		
		MBeanOperationInfo[] mbeanOpInfo = null;
		mbeanOpInfo = new MBeanOperationInfo[3];
		mbeanOpInfo[0] = new MBeanOperationInfo("getPerformance", "getPerformance", null, String.class.getName(),
				MBeanOperationInfo.ACTION);
		mbeanOpInfo[1] = new MBeanOperationInfo("getPerformanceData","getPerformanceData",signature1,
				int[].class.getName(), MBeanOperationInfo.ACTION);
		mbeanOpInfo[2] = new MBeanOperationInfo("getQueuePerformance","getQueuePerformance",signature2,
				int[].class.getName(), MBeanOperationInfo.ACTION);

		return mbeanOpInfo;
	}
}

package com.miratra.chart.data.core;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartAlarmListener;

import java.awt.EventQueue;
import java.util.LinkedList;

/**
 * One per program. Alarm events are queued where the signals are calculated and handed to the
 * registered ChartAlarmListeners on the event thread, in the order they were added.
 */
public class AlarmProcessor {
	private static Logger logger = Logger.getLogger(AlarmProcessor.class.getName());
	private static final AlarmProcessor instance = new AlarmProcessor();

	private final LinkedList listeners = new LinkedList();
	private final LinkedList queue = new LinkedList();

	private AlarmProcessor() {
	}

	public static AlarmProcessor getInstance() {
		return instance;
	}

	public void addChartAlarmListener(ChartAlarmListener listener) {
		synchronized (listeners) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeChartAlarmListener(ChartAlarmListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void add(AlarmEventImpl event) {
		synchronized (queue) {
			queue.add(event);
		}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				deliver();
			}
		});
	}

	/**
	 * Hands every queued event to every listener; a failing listener does not stop the others.
	 */
	private void deliver() {
		while (true) {
			AlarmEventImpl event;
			synchronized (queue) {
				if (queue.isEmpty()) {
					return;
				}
				event = (AlarmEventImpl) queue.removeFirst();
			}
			Object[] list;
			synchronized (listeners) {
				list = listeners.toArray();
			}
			for (int i = 0; i < list.length; i++) {
				try {
					((ChartAlarmListener) list[i]).alarmArrived(event.getAlarm(), event.getType(), event.getAlarmSource(),
							event.getChartInstrument());
				} catch (Exception e) {
					logger.log(1, e);
				}
			}
		}
	}
}

package com.miratra.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging by level to standard error. Levels are bits (1 error, 2 warning, 4 information,
 * 8 debug, higher bits for further kinds); a message is written when its level shares a bit with
 * the mask in the system property com.miratra.log.mask, by default every bit but debug.
 */
public class ILog {

	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int INFO = 4;
	public static final int DEBUG = 8;

	private static final int mask = Integer.getInteger("com.miratra.log.mask", ~DEBUG).intValue();

	private ILog() {
	}

	public static void log(int msgLevel, Object message) {
		log(msgLevel, null, message);
	}

	/**
	 * A Throwable message is printed with its stack trace.
	 */
	public static void log(int msgLevel, Class<?> source, Object message) {
		if ((msgLevel & mask) == 0) {
			return;
		}
		PrintStream out = System.err;
		synchronized (out) {
			out.print(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
			out.print(" [" + msgLevel + "] ");
			if (source != null) {
				out.print(source.getName() + ": ");
			}
			if (message instanceof Throwable) {
				((Throwable) message).printStackTrace(out);
			}
			else {
				out.println(message);
			}
		}
	}
}

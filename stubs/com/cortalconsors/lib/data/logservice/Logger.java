// Stand-in for the trading application's logging library: only the members this chart uses.
package com.cortalconsors.lib.data.logservice;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Named logger that writes each entry to standard error: time, level, logger name, message and
 * the stack trace of the throwable. The level is the caller's integer code.
 */
public class Logger {
	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getName());
	}

	public void log(int level, Throwable throwable) {
		log(level, null, throwable);
	}

	public void log(int level, String message, Throwable throwable) {
		PrintStream err = System.err;
		synchronized (err) {
			StringBuilder line = new StringBuilder();
			line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			line.append(" [level ").append(level).append("] ").append(name);
			if (message != null) {
				line.append(": ").append(message);
			}
			err.println(line);
			if (throwable != null) {
				throwable.printStackTrace(err);
			}
		}
	}
}

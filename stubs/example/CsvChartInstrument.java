// Stand-in for the host application: an instrument whose data comes from CSV files.
package example;

import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataIntradayTick;
import com.cortalconsors.service.gui.ichart.ChartDataTickListener;
import com.cortalconsors.service.gui.ichart.ChartEarning;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartOrderBookListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Historic lines: yyyy-MM-dd;open;high;low;close;volume, and earnings as yyyy-MM-dd;dividend;price
 * or yyyy-MM-dd;split;price, the price at which the chart shows the earning. Intraday lines: yyyy-MM-dd HH:mm:ss;price;volume. Times are the chart's
 * wall-clock times taken as GMT. The dates are moved so that the data is recent: historic bars by
 * whole weeks to end in the last seven days, intraday ticks to the last weekday before now.
 */
public class CsvChartInstrument implements ChartInstrument {
	static final long DAY = 86400000L;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final String name;
	private final String files;
	private final List<Tick> historic = new ArrayList<Tick>();
	private final List<Tick> intraday = new ArrayList<Tick>();
	private final List<Earning> earnings = new ArrayList<Earning>();
	private final List<String> errors = new ArrayList<String>();
	private final List<ChartDataTickListener> tickListeners = new CopyOnWriteArrayList<ChartDataTickListener>();
	private final List<ChartOrderBookListener> bookListeners = new CopyOnWriteArrayList<ChartOrderBookListener>();

	/** files: historic.csv[,intraday.csv] */
	public CsvChartInstrument(String name, String files) {
		this.name = name;
		this.files = files;
		String[] paths = files.split(",");
		read(paths[0], false);
		if (paths.length > 1) {
			read(paths[1], true);
		}
		if (!historic.isEmpty()) {
			LocalDate last = date(historic.get(historic.size() - 1).start);
			long weeks = (ChronoUnit.DAYS.between(last, LocalDate.now()) + 7) / 7 - 1;
			shift(historic, weeks * 7 * DAY);
			for (Earning e : earnings) {
				e.time += weeks * 7 * DAY;
			}
		}
		if (!intraday.isEmpty()) {
			long lastTick = intraday.get(intraday.size() - 1).start;
			LocalDateTime now = LocalDateTime.now();
			LocalDate day = now.toLocalDate();
			while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY
					|| toMillis(day) + lastTick % DAY > toMillis(now)) {
				day = day.minusDays(1);
			}
			shift(intraday, toMillis(day) - (lastTick - lastTick % DAY));
		}
	}

	private void read(String path, boolean isIntraday) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Path.of(path));
		} catch (IOException e) {
			error(path + ": cannot be read (" + e + ")");
			return;
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				String[] f = line.split(";");
				if (isIntraday) {
					long time = toMillis(LocalDateTime.parse(f[0], TIME));
					double price = Double.parseDouble(f[1]);
					intraday.add(new Tick(time, time, price, price, price, price, Double.parseDouble(f[2])));
				} else if (f[1].equals("dividend") || f[1].equals("split")) {
					earnings.add(new Earning(toMillis(LocalDate.parse(f[0])), f[1].equals("dividend") ? 1 : 2, Double.parseDouble(f[2])));
				} else {
					long day = toMillis(LocalDate.parse(f[0]));
					historic.add(new Tick(day, day + DAY - 1, Double.parseDouble(f[1]), Double.parseDouble(f[2]),
							Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5])));
				}
			} catch (RuntimeException e) {
				error(path + ":" + (i + 1) + ": malformed line ignored: " + line);
			}
		}
	}

	private void error(String message) {
		System.err.println(message);
		errors.add(message);
	}

	private static void shift(List<Tick> ticks, long delta) {
		for (Tick t : ticks) {
			t.start += delta;
			t.end += delta;
		}
	}

	static long toMillis(LocalDate date) {
		return date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	static long toMillis(LocalDateTime time) {
		return time.toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	private static LocalDate date(long millis) {
		return LocalDate.ofEpochDay(Math.floorDiv(millis, DAY));
	}

	public String getFiles() {
		return files;
	}

	/** Hands a live tick to the listeners; its time is now. */
	public void fireTick(double price, double volume, double bid, double ask, double bidVolume, double askVolume) {
		long now = toMillis(LocalDateTime.now());
		Tick tick = new Tick(now, now, price, price, price, price, volume);
		tick.bid = bid;
		tick.ask = ask;
		tick.bidVolume = bidVolume;
		tick.askVolume = askVolume;
		for (ChartDataTickListener l : tickListeners) {
			l.dataTickArrived(this, tick);
		}
	}

	/** Hands an order book (rows of bid, bid volume, ask, ask volume) to the listeners. */
	public void fireOrderBook(double[][] book) {
		for (ChartOrderBookListener l : bookListeners) {
			l.orderBookArrived(this, book);
		}
	}

	public Object getUniqueId() {
		return name;
	}

	public String getInstrumentName(boolean isForShortTitle) {
		return name;
	}

	public String getCurrency() {
		return "EUR";
	}

	public int getFractionDigits() {
		return 2;
	}

	public Collection<?> getIntradayData(long from, long to) {
		return range(intraday, from, to);
	}

	public Collection<?> getIntradayData(int from, int count) {
		return intraday.subList(Math.min(from, intraday.size()), Math.min(from + count, intraday.size()));
	}

	public Collection<?> getHistoricData(long from, long to) {
		return range(historic, from, to);
	}

	public Collection<?> getHistoricData(int from, int count) {
		return historic.subList(Math.min(from, historic.size()), Math.min(from + count, historic.size()));
	}

	private static List<Tick> range(List<Tick> ticks, long from, long to) {
		List<Tick> result = new ArrayList<Tick>();
		for (Tick t : ticks) {
			if (t.end >= from && t.start <= to) {
				result.add(t);
			}
		}
		return result;
	}

	public Collection<?> getSignals(long timeStamp) {
		List<Earning> result = new ArrayList<Earning>();
		for (Earning e : earnings) {
			if (e.time >= timeStamp) {
				result.add(e);
			}
		}
		return result;
	}

	public void addChartDataTickListener(ChartDataTickListener listener) {
		tickListeners.add(listener);
	}

	public void removeChartDataTickListener(ChartDataTickListener listener) {
		tickListeners.remove(listener);
	}

	public void addChartOrderBookListener(ChartOrderBookListener listener) {
		bookListeners.add(listener);
	}

	public void removeChartOrderBookListener(ChartOrderBookListener listener) {
		bookListeners.remove(listener);
	}

	public String[] getErrors() {
		return errors.isEmpty() ? null : errors.toArray(new String[errors.size()]);
	}

	public void resetErrors() {
		errors.clear();
	}

	public String toString() {
		return name;
	}

	static class Tick implements ChartDataHistoricTick, ChartDataIntradayTick {
		long start, end;
		final double open, high, low, close, volume;
		double bid, ask, bidVolume, askVolume;

		Tick(long start, long end, double open, double high, double low, double close, double volume) {
			this.start = start;
			this.end = end;
			this.open = open;
			this.high = high;
			this.low = low;
			this.close = close;
			this.volume = volume;
		}

		public long getStartDateTime() { return start; }
		public long getEndDateTime() { return end; }
		public long getMiddleDateTime() { return start + (end - start) / 2; }
		public double getOpenPrice() { return open; }
		public double getHighPrice() { return high; }
		public double getLowPrice() { return low; }
		public double getClosePrice() { return close; }
		public double getVolume() { return volume; }
		public double getBid() { return bid; }
		public double getAsk() { return ask; }
		public double getBidVolume() { return bidVolume; }
		public double getAskVolume() { return askVolume; }
	}

	static class Earning implements ChartEarning {
		long time;
		final int type;
		final double price;

		Earning(long time, int type, double price) {
			this.time = time;
			this.type = type;
			this.price = price;
		}

		public long getStartDateTime() { return time; }
		public long getEndDateTime() { return time + DAY - 1; }
		public int getType() { return type; }
		public double getPrice() { return price; }
	}
}

// Stand-in for the host application: starts the chart as the trading application does.
package example;

import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.dnd.ChartDragAndDropTransferableImpl;
import com.miratra.xml.DomHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import org.w3c.dom.Document;

/**
 * ExampleHost [--intraday] [--live FILE] [--layout FILE] [--scheme NAME] [--config DIR] NAME=historic.csv[,intraday.csv] ...
 */
public class ExampleHost {
	public static void main(String[] args) throws Exception {
		boolean intraday = false;
		String live = null, layout = null, scheme = null;
		File config = new File(System.getProperty("user.home"), ".miratra-chart-example");
		List<CsvChartInstrument> instruments = new ArrayList<CsvChartInstrument>();
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--intraday")) {
				intraday = true;
			} else if (a.equals("--live") && i + 1 < args.length) {
				live = args[++i];
			} else if (a.equals("--layout") && i + 1 < args.length) {
				layout = args[++i];
			} else if (a.equals("--scheme") && i + 1 < args.length) {
				scheme = args[++i];
			} else if (a.equals("--config") && i + 1 < args.length) {
				config = new File(args[++i]);
			} else if (a.indexOf('=') > 0) {
				instruments.add(new CsvChartInstrument(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1)));
			} else {
				System.err.println("Unknown argument: " + a);
				System.err.println("Usage: ExampleHost [--intraday] [--live FILE] [--layout FILE] [--scheme NAME] [--config DIR] NAME=historic.csv[,intraday.csv] ...");
				System.exit(2);
			}
		}
		ExampleChartManager manager = new ExampleChartManager(config);
		for (CsvChartInstrument instrument : instruments) {
			manager.add(instrument);
		}
		ChartTool[] tool = new ChartTool[1];
		boolean isIntraday = intraday;
		String layoutFile = layout, schemeName = scheme;
		SwingUtilities.invokeAndWait(() -> tool[0] = open(manager, isIntraday, layoutFile, schemeName));
		if (live != null && !instruments.isEmpty()) {
			try {
				replay(Files.readAllLines(Path.of(live)), instruments.get(0));
			} catch (IOException e) {
				System.err.println(live + ": cannot be read (" + e + ")");
			}
		}
	}

	static ChartTool open(ExampleChartManager manager, boolean intraday, String layout, String scheme) {
		ChartControllerManager.init();
		ChartController controller = ChartController.getInstance();
		controller.setChartManager(manager);
		if (scheme != null) {
			controller.setDefaultSchemeByName(scheme);
		}
		controller.addChartAlarmListener((alarm, type, source, instrument) -> System.out.println("Alarm " + type + ": "
				+ (alarm == null ? "none" : alarm.getAlarmInfo()) + " (" + (instrument == null ? "" : instrument.getInstrumentName(false)) + ")"));
		ChartTool tool = controller.createChartTool();
		tool.addStatusChangeListener(e -> System.out.println("Status " + e.getChangeType() + ": " + e.getReferenceObject()));
		File layoutFile = layout == null ? null : new File(layout);
		if (layoutFile != null && layoutFile.isFile()) {
			try (InputStream in = new FileInputStream(layoutFile)) {
				tool.read(DomHelper.readFromStream(in).getDocumentElement(), 0);
			} catch (Exception e) {
				System.err.println(layout + ": cannot be read (" + e + ")");
			}
		} else {
			for (ChartInstrument instrument : manager.getInstruments()) {
				tool.addChartInstrument(instrument);
			}
			// one day of ticks, or one year of daily bars
			tool.setPeriod(intraday, intraday ? 5 : 9, 1);
		}

		JList<CsvChartInstrument> list = new JList<CsvChartInstrument>(manager.getInstruments());
		list.setDragEnabled(true);
		list.setTransferHandler(new TransferHandler() {
			public int getSourceActions(JComponent c) {
				return COPY;
			}

			protected Transferable createTransferable(JComponent c) {
				return new ChartDragAndDropTransferableImpl(list.getSelectedValuesList().toArray(new ChartInstrument[0]));
			}
		});
		JFrame frame = new JFrame("Chart example");
		frame.add(new JScrollPane(list), BorderLayout.WEST);
		frame.add((Component) tool, BorderLayout.CENTER);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (layoutFile != null) {
					try (OutputStream out = new FileOutputStream(layoutFile)) {
						Document document = DomHelper.createDocument("Chart");
						DomHelper.writeToStream(tool.write(document.getDocumentElement(), 0), out, true);
					} catch (Exception x) {
						System.err.println(layout + ": cannot be written (" + x + ")");
					}
				}
			}
		});
		frame.setSize(new Dimension(1200, 800));
		frame.setVisible(true);
		return tool;
	}

	/**
	 * Lines: price;volume[;bid;ask;bidVolume;askVolume] for a tick, book;bid;bidVolume;ask;askVolume;... for an
	 * order book; one a second.
	 */
	static void replay(List<String> lines, CsvChartInstrument instrument) {
		int[] next = new int[1];
		Timer timer = new Timer(1000, null);
		timer.addActionListener(e -> {
			while (next[0] < lines.size() && (lines.get(next[0]).trim().isEmpty() || lines.get(next[0]).startsWith("#"))) {
				next[0]++;
			}
			if (next[0] >= lines.size()) {
				timer.stop();
				return;
			}
			String line = lines.get(next[0]++).trim();
			try {
				String[] f = line.split(";");
				if (f[0].equals("book")) {
					double[][] book = new double[(f.length - 1) / 4][4];
					for (int i = 0; i < book.length * 4; i++) {
						book[i / 4][i % 4] = Double.parseDouble(f[i + 1]);
					}
					instrument.fireOrderBook(book);
				} else {
					double[] v = new double[6];
					for (int i = 0; i < f.length && i < 6; i++) {
						v[i] = Double.parseDouble(f[i]);
					}
					instrument.fireTick(v[0], v[1], v[2], v[3], v[4], v[5]);
				}
			} catch (RuntimeException x) {
				System.err.println("live line " + next[0] + ": malformed line ignored: " + line);
			}
		});
		timer.start();
	}
}

// Stand-in for the host application: its side of the chart (instruments and stored schemes).
package example;

import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartManager;
import com.miratra.xml.DomHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps the instruments by name, and the user schemes in schemes.xml of the configuration folder.
 */
public class ExampleChartManager implements ChartManager {
	private final Map<String, CsvChartInstrument> instruments = new LinkedHashMap<String, CsvChartInstrument>();
	private final File schemesFile;
	private final Document schemes;

	public ExampleChartManager(File configDir) {
		configDir.mkdirs();
		schemesFile = new File(configDir, "schemes.xml");
		Document document = null;
		if (schemesFile.isFile()) {
			try (InputStream in = new FileInputStream(schemesFile)) {
				document = DomHelper.readFromStream(in);
			} catch (Exception e) {
				System.err.println(schemesFile + ": cannot be read (" + e + ")");
			}
		}
		schemes = document != null ? document : DomHelper.createDocument("Schemes");
	}

	public void add(CsvChartInstrument instrument) {
		instruments.put(instrument.getInstrumentName(false), instrument);
	}

	public CsvChartInstrument[] getInstruments() {
		return instruments.values().toArray(new CsvChartInstrument[0]);
	}

	public ChartInstrument readInstrument(Element element) {
		String name = DomHelper.getAttribute(element, "Name");
		if (name == null) {
			return null;
		}
		CsvChartInstrument instrument = instruments.get(name);
		String files = DomHelper.getAttribute(element, "Files");
		if (instrument == null && files != null) {
			instrument = new CsvChartInstrument(name, files);
			add(instrument);
		}
		return instrument;
	}

	public Element writeInstrument(Element element, ChartInstrument instrument) {
		if (!(instrument instanceof CsvChartInstrument)) {
			return null;
		}
		DomHelper.setAttribute(element, "Name", instrument.getInstrumentName(false));
		DomHelper.setAttribute(element, "Files", ((CsvChartInstrument) instrument).getFiles());
		return element;
	}

	public Element getSchemesRoot() {
		return schemes.getDocumentElement();
	}

	public Element getUserSchemesRoot() {
		return schemes.getDocumentElement();
	}

	public void configurationChanged() {
		try (OutputStream out = new FileOutputStream(schemesFile)) {
			DomHelper.writeToStream(schemes, out, true);
		} catch (Exception e) {
			System.err.println(schemesFile + ": cannot be written (" + e + ")");
		}
	}

	public int getMaximalInstrumentsInChartTool() {
		return 10;
	}
}

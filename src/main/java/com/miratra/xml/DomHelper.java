package com.miratra.xml;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for reading and writing typed attributes and child elements of DOM elements.
 * A missing or unparsable attribute gives the caller's default.
 */
public class DomHelper {

	/** Name of the root element of a document created without a name. */
	private static final String DEFAULT_ROOT = "root";

	private static DocumentBuilder newBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ documents and elements

	/**
	 * A new document with a root element of the given name ("root" when null).
	 */
	public static Document createDocument(String rootName) {
		Document doc = newBuilder().newDocument();
		doc.appendChild(doc.createElement(rootName == null ? DEFAULT_ROOT : rootName));
		return doc;
	}

	/**
	 * The root element of a new document.
	 */
	public static Element createElement(String name) {
		return createDocument(name).getDocumentElement();
	}

	public static Element createElement(Element parent, String name) {
		return createElement(parent, name, true);
	}

	/**
	 * A new element of the parent's document, appended to the parent only when append is true.
	 */
	public static Element createElement(Element parent, String name, boolean append) {
		Element e = parent.getOwnerDocument().createElement(name);
		if (append) {
			parent.appendChild(e);
		}
		return e;
	}

	/**
	 * The first direct child element with this name, or null.
	 */
	public static Element getElement(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * All direct child elements with this name, in document order.
	 */
	public static Element[] getElements(Element parent, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				list.add((Element) n);
			}
		}
		return list.toArray(new Element[list.size()]);
	}

	// ------------------------------------------------------------------ streams

	public static Document readFromStream(InputStream in) throws Exception {
		return newBuilder().parse(in);
	}

	public static void writeToStream(Node node, OutputStream out, boolean indent) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (indent) {
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		t.transform(new DOMSource(node), new StreamResult(out));
	}

	// ------------------------------------------------------------------ names and indices

	/**
	 * The name stored for an index; null when the index is out of range.
	 */
	public static String mapIndexToValue(int index, String[] values) {
		return index >= 0 && index < values.length ? values[index] : null;
	}

	/**
	 * The index of a stored name; an unknown name gives the first index.
	 */
	public static int mapValueToIndex(String value, String[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}

	// ------------------------------------------------------------------ reading attributes

	/**
	 * The attribute's text, or null when it is absent.
	 */
	public static String getAttribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public static String getAttribute(Element e, String name, String def) {
		String s = getAttribute(e, name);
		return s == null ? def : s;
	}

	public static int getAttribute(Element e, String name, int def) {
		try {
			String s = getAttribute(e, name);
			return s == null ? def : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException ex) {
			return def;
		}
	}

	public static long getAttribute(Element e, String name, long def) {
		try {
			String s = getAttribute(e, name);
			return s == null ? def : Long.parseLong(s.trim());
		}
		catch (NumberFormatException ex) {
			return def;
		}
	}

	public static double getAttribute(Element e, String name, double def) {
		try {
			String s = getAttribute(e, name);
			return s == null ? def : Double.parseDouble(s.trim());
		}
		catch (NumberFormatException ex) {
			return def;
		}
	}

	/**
	 * "true" and "false" in any case; anything else gives the default.
	 */
	public static boolean getAttribute(Element e, String name, boolean def) {
		String s = getAttribute(e, name);
		if (s != null) {
			s = s.trim();
			if (s.equalsIgnoreCase("true")) return true;
			if (s.equalsIgnoreCase("false")) return false;
		}
		return def;
	}

	/**
	 * Colours are stored as "#RRGGBB", or "#AARRGGBB" when not opaque.
	 */
	public static Color getAttribute(Element e, String name, Color def) {
		String s = getAttribute(e, name);
		if (s == null) {
			return def;
		}
		s = s.trim();
		try {
			if (s.startsWith("#")) s = s.substring(1);
			if (s.length() == 6) {
				return new Color(Integer.parseInt(s, 16));
			}
			if (s.length() == 8) {
				return new Color((int) Long.parseLong(s, 16), true);
			}
		}
		catch (NumberFormatException ex) {
			// falls back to the default
		}
		return def;
	}

	// ------------------------------------------------------------------ writing attributes

	/**
	 * A null value removes the attribute.
	 */
	public static void setAttribute(Element e, String name, String value) {
		if (value == null) {
			e.removeAttribute(name);
		}
		else {
			e.setAttribute(name, value);
		}
	}

	public static void setAttribute(Element e, String name, int value) {
		e.setAttribute(name, Integer.toString(value));
	}

	public static void setAttribute(Element e, String name, long value) {
		e.setAttribute(name, Long.toString(value));
	}

	public static void setAttribute(Element e, String name, double value) {
		e.setAttribute(name, Double.toString(value));
	}

	public static void setAttribute(Element e, String name, boolean value) {
		e.setAttribute(name, Boolean.toString(value));
	}

	public static void setAttribute(Element e, String name, Color value) {
		if (value == null) {
			e.removeAttribute(name);
		}
		else if (value.getAlpha() == 255) {
			e.setAttribute(name, String.format("#%06X", value.getRGB() & 0xFFFFFF));
		}
		else {
			e.setAttribute(name, String.format("#%08X", value.getRGB()));
		}
	}
}

package ws.smal.veni.io;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reading and writing of XML documents whose data sit under a root element named "root".
 */
public class XMLUtil {
	private static final String ROOT = "root";

	/**
	 * Returns a new empty document, with its root element if addRoot is true; null on failure.
	 */
	public static Document createDocument(boolean addRoot) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			if (addRoot) document.appendChild(document.createElement(ROOT));
			return document;
		} catch (Exception e) {
			System.out.println("ERROR: " + e);
			return null;
		}
	}

	/**
	 * Returns the document's root element, or null for no document or no root.
	 */
	public static Element getRootElement(Document document) {
		if (document == null) return null;
		return document.getDocumentElement();
	}

	/**
	 * Returns the document read from the file, or null if it cannot be read (the reason is
	 * printed if showError is true).
	 */
	public static Document loadDocument(File file, boolean showError) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			if (showError) System.out.println("ERROR: Unable to load " + file + ": " + e);
			return null;
		}
	}

	/**
	 * Writes the document, indented, to the file; returns false if that fails.
	 */
	public static boolean saveDocument(Document document, File file) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(file));
			return true;
		} catch (Exception e) {
			System.out.println("ERROR: Unable to save " + file + ": " + e);
			return false;
		}
	}

	/**
	 * Returns the child elements (direct children only) of the element with the given name, in
	 * document order.
	 */
	public static ArrayList<Element> getSubElements(Element element, String name) {
		ArrayList<Element> result = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name)) result.add((Element) n);
		return result;
	}

	public static void setAttributeValue(Element element, String name, String value) {
		element.setAttribute(name, value);
	}

	public static void setAttributeIntValue(Element element, String name, int value) {
		element.setAttribute(name, Integer.toString(value));
	}

	public static void setAttributeDoubleValue(Element element, String name, double value) {
		element.setAttribute(name, Double.toString(value));
	}

	/**
	 * Returns the attribute as an int, or def if it is missing or no integer.
	 */
	public static int getAttributeIntValue(Element element, String name, int def) {
		try {
			return Integer.parseInt(element.getAttribute(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Returns the attribute as a double, or def if it is missing or no number.
	 */
	public static double getAttributeDoubleValue(Element element, String name, double def) {
		try {
			return Double.parseDouble(element.getAttribute(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}

/*
 * Loads a catalogue XML into an in-memory map keyed by report namespace, version and message type.
 * Each entry holds a display name, view method, page orientation, main stylesheet and a list of
 * sub-table configs. Only elements in NS_CATALOG are read: Report elements directly under the
 * root, and Bang elements inside a Report's first DSachBang. After construction the map is only
 * read, through find.
 */
package melsano.ihtkk.tool.oecd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import melsano.ihtkk.tool.taxdoc.PLuc;
import melsano.ihtkk.tool.utils.SafeXml;

/**
 * Danh mục báo cáo OECD:
 * (ns + version + messageType) -> tên / phương thức mở / XSLT / bảng phụ lục.
 */
public class DMucOECD {

	/**
	 * Elements outside this namespace are skipped silently, so a catalogue written without it
	 * loads with no reports.
	 */
	public static final String NS_CATALOG = "http://kekhaithue.gdt.gov.vn/TaxViewer/Schema/DMucOECD";

	/**
	 * Describes one sub-table of a report: its id, name, stylesheet and orientation, with
	 * orientation defaulting to "0".
	 */
	public static class BangCfg {
		public final String id;
		public final String ten;
		public final String xslt;
		public final String orientation;

		BangCfg(String id, String ten, String xslt, String orientation) {
			this.id = id;
			this.ten = ten;
			this.xslt = xslt;
			this.orientation = orientation;
		}
	}

	public static class ReportCfg {
		public final String ten;
		public final String viewMethod;
		public final String orientation;
		public final String xslt;
		public final List<BangCfg> dsBang;

		ReportCfg(String ten, String viewMethod, String orientation, String xslt, List<BangCfg> dsBang) {
			this.ten = ten;
			this.viewMethod = viewMethod;
			this.orientation = orientation;
			this.xslt = xslt;
			// The list is wrapped read-only; the constructor always passes a freshly built list,
			// so nothing else holds it.
			this.dsBang = Collections.unmodifiableList(dsBang);
		}

		/** Chuyển danh sách bảng sang danh sách {@link PLuc}; trả về null nếu không có bảng. */
		public Collection toPLucList() {
			// Returns null, not an empty collection, when the report has no tables, so callers
			// storing the result as the appendix list must allow null.
			if (dsBang.isEmpty()) {
				return null;
			}
			ArrayList list = new ArrayList();
			for (BangCfg b : dsBang) {
				PLuc p = new PLuc();
				p.setPlucID(b.id);
				p.setPlucName(b.ten);
				// Every sub-table gets view method "1", whatever the report's own viewMethod is.
				p.setPlucViewMethod("1");
				p.setOrientation(b.orientation);
				p.setPlucXSLTFile(b.xslt);
				p.setPlucExcelFile("");
				list.add(p);
			}
			return list;
		}
	}

	/**
	 * Maps "ns|version|messageType" to its config; it is filled once in the constructor.
	 */
	private final Map<String, ReportCfg> reports = new HashMap<String, ReportCfg>();

	public DMucOECD(String xmlFileName) throws ParserConfigurationException, SAXException, IOException {
		Document doc = SafeXml.newBuilder().parse(new File(xmlFileName));
		Element root = doc.getDocumentElement();
		// Only direct children of the root are scanned, so a Report nested deeper is ignored.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!isElement(n, "Report")) {
				continue;
			}
			Element r = (Element) n;
			List<BangCfg> dsBang = new ArrayList<BangCfg>();
			// child returns the first matching element, so tables in any second DSachBang are
			// ignored.
			Element ds = child(r, "DSachBang");
			if (ds != null) {
				for (Node b = ds.getFirstChild(); b != null; b = b.getNextSibling()) {
					if (isElement(b, "Bang")) {
						Element be = (Element) b;
						// A missing id attribute, Ten or XSLT yields "", and a missing orientation
						// yields "0".
						dsBang.add(new BangCfg(be.getAttribute("id"),
								childText(be, "Ten"),
								childText(be, "XSLT"),
								defaultIfEmpty(be.getAttribute("orientation"), "0")));
					}
				}
			}
			// Report-level defaults are viewMethod "1" and orientation "0"; a missing ten
			// attribute or XSLT child becomes "".
			ReportCfg cfg = new ReportCfg(r.getAttribute("ten"),
					defaultIfEmpty(r.getAttribute("viewMethod"), "1"),
					defaultIfEmpty(r.getAttribute("orientation"), "0"),
					childText(r, "XSLT"),
					dsBang);
			// A later Report with the same namespace, version and message type replaces the
			// earlier one.
			reports.put(key(r.getAttribute("ns"), r.getAttribute("version"), r.getAttribute("messageType")), cfg);
		}
	}

	public static DMucOECD loadIfExists(String xmlFileName)
			throws ParserConfigurationException, SAXException, IOException {
		// A path that is missing or is a directory gives null instead of an exception; an existing
		// but malformed file still throws from parsing.
		if (!new File(xmlFileName).isFile()) {
			return null;
		}
		return new DMucOECD(xmlFileName);
	}

	/** Tra theo namespace gốc + version + MessageType. */
	public ReportCfg find(String ns, String version, String messageType) {
		return reports.get(key(ns, version, messageType));
	}

	private static String key(String ns, String version, String messageType) {
		// For example, key("urn:oecd:ties:cbc:v2", "2.0", "X") is "urn:oecd:ties:cbc:v2|2.0|X"; a
		// null part becomes the text "null".
		return ns + "|" + version + "|" + messageType;
	}

	private static boolean isElement(Node n, String localName) {
		return n.getNodeType() == Node.ELEMENT_NODE && NS_CATALOG.equals(n.getNamespaceURI())
				&& localName.equals(n.getLocalName());
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (isElement(n, localName)) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String childText(Element parent, String localName) {
		Element e = child(parent, localName);
		// Missing elements yield "", and text is trimmed, so whitespace around values in the
		// catalogue does not matter.
		return (e == null) ? "" : e.getTextContent().trim();
	}

	private static String defaultIfEmpty(String s, String def) {
		return (s == null || s.length() == 0) ? def : s;
	}
}

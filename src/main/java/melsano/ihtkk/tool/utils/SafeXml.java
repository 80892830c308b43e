/*
 * Creates namespace-aware DOM parsers that refuse DOCTYPE declarations, so no external entity
 * or DTD is ever read.
 */
package melsano.ihtkk.tool.utils;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/** Tạo DocumentBuilder an toàn (không DOCTYPE, không thực thể ngoài). */
public final class SafeXml {

	private SafeXml() {
	}

	public static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder();
	}
}

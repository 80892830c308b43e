/*
 * Builds a viewable tax-document record for an OECD CbC XML report. The record's type comes from
 * the root's version attribute and the cbc MessageType, looked up in the DMucOECD catalogue; an
 * unknown pair stops construction. The inherited display fields are filled from the matched entry.
 * The enveloped signatures are then verified, and the file is copied to a temporary path for
 * viewing.
 */
package melsano.ihtkk.tool.oecd;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import melsano.ihtkk.tool.ConfigInfo;
import melsano.ihtkk.tool.ITaxViewerException;
import melsano.ihtkk.tool.signature.EnvelopedSignatureVerifier;
import melsano.ihtkk.tool.taxdoc.HSoThue;

/**
 * Báo cáo theo chuẩn OECD CbC.
 * Nhận diện theo namespace - phiên bản XML - MessageType qua danh mục {@link DMucOECD}.
 */
public class CbcReport extends HSoThue {
	/** Namespace của báo cáo CbC. */
	public static final String NS_CBC = "urn:oecd:ties:cbc:v2";
	public static final String ROOT_LOCAL_NAME = "CBC_OECD";

	private String messageRefId;
	private String messageTypeIndic;

	public CbcReport(Document doc, String fileName, ConfigInfo config)
			throws IOException, ParserConfigurationException, ITaxViewerException {
		// Takes the catalogue and certificate arrays from the config. The package-private overload
		// below accepts them directly, so they can be supplied without relying on ConfigInfo
		// getters.
		this(doc, fileName, config, config.getDmOECD(), config.getRootCerts(), config.getTrustedCerts());
	}

	CbcReport(Document doc, String fileName, ConfigInfo config, DMucOECD dmOECD,
			X509Certificate[] rootCerts, X509Certificate[] trustedCerts)
			throws IOException, ParserConfigurationException, ITaxViewerException {
		super(doc, fileName, config);
		// loadIfExists returns null for a missing catalogue file, so a null catalogue is rejected
		// here before any lookup.
		if (dmOECD == null) {
			throw new ITaxViewerException("Chưa cấu hình danh mục báo cáo OECD (data\\DMucOECD.xml)");
		}

		Element root = doc.getDocumentElement();
		// A missing version attribute gives an empty string, so the lookup then matches only a
		// catalogue entry with an empty version.
		String version = root.getAttribute("version");
		String messageType = text(doc, "MessageType");
		// The key joins namespace, version and MessageType; version "2.0" and MessageType "X" look
		// up "urn:oecd:ties:cbc:v2|2.0|X".
		DMucOECD.ReportCfg cfg = dmOECD.find(NS_CBC, version, messageType);
		if (cfg == null) {
			throw new ITaxViewerException("Chưa hỗ trợ báo cáo OECD loại '" + messageType + "' phiên bản '" + version + "'");
		}

		// text returns "" rather than null for absent elements, which the length check below
		// relies on.
		this.messageRefId = text(doc, "MessageRefId");
		this.messageTypeIndic = text(doc, "MessageTypeIndic");

		this.maHSo = messageType;
		this.pbanHSoXML = version;
		this.loaiHSo = messageTypeIndic;

		// With catalogue name "N" and MessageRefId "R" the title is "N - R"; with no MessageRefId
		// it is just "N".
		this.tenHSo = cfg.ten + (messageRefId.length() > 0 ? " - " + messageRefId : "");
		this.viewMethod = cfg.viewMethod;
		this.orientation = cfg.orientation;
		this.xsltFile = cfg.xslt;
		this.xsdFile = "";
		this.excelFile = "";
		this.plucList = cfg.toPLucList();

		// Runs after the display fields are set; it yields one result per Signature element, and
		// an empty list for an unsigned report.
		this.sigValidationResult = new EnvelopedSignatureVerifier(rootCerts, trustedCerts).verify(doc);
		// Reads hsoFileName, which the superclass constructor must already have set.
		this.hsoViewFileName = copyForView();
	}

	public String getMessageRefId() {
		return messageRefId;
	}

	public String getMessageTypeIndic() {
		return messageTypeIndic;
	}

	private static String text(Document doc, String localName) {
		// Takes the first element in document order with this local name in the cbc namespace, at
		// any depth; same-named elements in other namespaces are ignored.
		NodeList nl = doc.getElementsByTagNameNS(NS_CBC, localName);
		return (nl.getLength() == 0) ? "" : nl.item(0).getTextContent().trim();
	}

	/** Sao chép hồ sơ ra tệp tạm để hiển thị. */
	private String copyForView() throws IOException {
		File tmp = File.createTempFile("cbc", ".xml");
		// The copy is removed only when the JVM exits normally.
		tmp.deleteOnExit();
		FileUtils.copyFile(new File(this.hsoFileName), tmp);
		return tmp.getAbsolutePath();
	}
}

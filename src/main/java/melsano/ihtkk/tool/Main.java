/*
 * Command-line start: reads the settings from ./data, opens each named file as a CbC report
 * record and prints it with its appendices and signature results.
 */
package melsano.ihtkk.tool;

import java.io.File;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import melsano.ihtkk.tool.oecd.CbcReport;
import melsano.ihtkk.tool.signature.XMLSignatureValidationResult;
import melsano.ihtkk.tool.taxdoc.PLuc;
import melsano.ihtkk.tool.utils.SafeXml;

/** Mở các báo cáo CbC được chỉ định trên dòng lệnh. */
public class Main {
	/**
	 * Indexed by getValidStatus(), so the SIG_STATUS_GOOD, SIG_STATUS_WARNING and SIG_STATUS_ERROR
	 * values 0, 1 and 2 must stay in this order; for example, status 1 prints "WARNING".
	 */
	private static final String[] STATUS = { "GOOD", "WARNING", "ERROR" };

	/**
	 * Settings are read once from the relative folder "data" under the working directory. An
	 * ITaxViewerException on one file only prints its message before the next argument is opened;
	 * any other exception ends the run.
	 */
	public static void main(String[] args) throws Exception {
		ConfigInfo config = new ConfigInfo("data");
		for (String fileName : args) {
			try {
				Document doc = SafeXml.newBuilder().parse(new File(fileName));
				Element root = doc.getDocumentElement();
				// Only a root element in the CbC namespace with the CbC root name is opened, and
				// any other XML is skipped. The check relies on SafeXml building namespace-aware
				// parsers, which fill in getNamespaceURI and getLocalName.
				if (!CbcReport.NS_CBC.equals(root.getNamespaceURI())
						|| !CbcReport.ROOT_LOCAL_NAME.equals(root.getLocalName())) {
					System.out.println(fileName + ": không phải báo cáo CbC");
					continue;
				}
				print(new CbcReport(doc, fileName, config));
			} catch (ITaxViewerException ex) {
				System.out.println(fileName + ": " + ex.getMessage());
			}
		}
	}

	private static void print(CbcReport r) {
		System.out.println(r.getTenHSo());
		System.out.println("  Mã hồ sơ: " + r.getMaHSo() + ", loại: " + r.getLoaiHSo() + ", phiên bản: " + r.getPbanHSoXML());
		System.out.println("  Phương thức xem: " + r.getViewMethod() + ", hướng trang: " + r.getOrientation() + ", XSLT: " + r.getXsltFile());
		// plucList is null when the record has no appendices, so it is guarded before iterating.
		if (r.getPlucList() != null) {
			for (Object o : r.getPlucList()) {
				PLuc p = (PLuc) o;
				System.out.println("  Phụ lục " + p.getPlucID() + ": " + p.getPlucName());
			}
		}
		System.out.println("  Bản xem: " + r.getHsoViewFileName());
		for (Object o : r.getSigValidationResult()) {
			XMLSignatureValidationResult s = (XMLSignatureValidationResult) o;
			X509Certificate[] chain = s.getCertChain();
			// The subject of chain[0] is shown; this is the certificate the tests compare with the
			// signer.
			System.out.println("  Chữ ký: " + STATUS[s.getValidStatus()]
					+ (s.getValidMessage() != null ? " - " + s.getValidMessage() : "")
					+ (chain != null && chain.length > 0 ? " - " + chain[0].getSubjectX500Principal() : ""));
		}
	}
}

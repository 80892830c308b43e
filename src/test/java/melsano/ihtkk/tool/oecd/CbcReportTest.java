/*
 * Tests for opening a CbC report as a record through ConfigInfo on a data folder.
 */
package melsano.ihtkk.tool.oecd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melsano.ihtkk.tool.ConfigInfo;
import melsano.ihtkk.tool.ITaxViewerException;
import melsano.ihtkk.tool.utils.SafeXml;

public class CbcReportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Báo cáo CbC tối giản; refId null: không có MessageRefId. */
	public static String report(String messageType, String refId) {
		// Builds a version 2.0 report with MessageTypeIndic CBC401. For example, report("CBC",
		// "VN2026") gives MessageType CBC and MessageRefId VN2026, which opensCbcReportAsRecord
		// expects back as code, type and version.
		return "<cbc:CBC_OECD xmlns:cbc='" + CbcReport.NS_CBC + "' version='2.0'><cbc:MessageSpec>"
				+ (refId != null ? "<cbc:MessageRefId>" + refId + "</cbc:MessageRefId>" : "")
				+ "<cbc:MessageType>" + messageType + "</cbc:MessageType>"
				+ "<cbc:MessageTypeIndic>CBC401</cbc:MessageTypeIndic></cbc:MessageSpec></cbc:CBC_OECD>";
	}

	/** Thư mục dữ liệu có danh mục đi kèm dự án. */
	public static File dataDir(TemporaryFolder tmp) throws IOException {
		// The folder gets only the catalogue copied from the project's data folder. It has no
		// RootCA or TrustedCA, so ConfigInfo loads empty certificate arrays.
		File d = tmp.newFolder("data");
		FileUtils.copyFileToDirectory(new File("data/DMucOECD.xml"), d);
		return d;
	}

	public static CbcReport open(File data, File f) throws Exception {
		// The document is parsed the same way Main does, and a fresh ConfigInfo is built on every
		// call.
		return new CbcReport(SafeXml.newBuilder().parse(f), f.getPath(), new ConfigInfo(data.getPath()));
	}

	private File write(String xml) throws IOException {
		File f = tmp.newFile();
		FileUtils.writeStringToFile(f, xml, "UTF-8");
		return f;
	}

	@Test
	public void opensCbcReportAsRecord() throws Exception {
		File f = write(report("CBC", "VN2026"));
		CbcReport r = open(dataDir(tmp), f);
		// The title ends in " - " followed by the MessageRefId; titleWithoutMessageRefId shows the
		// bare title when the id is absent.
		assertEquals("Báo cáo lợi nhuận liên quốc gia (CbC) - VN2026", r.getTenHSo());
		assertEquals("CBC CBC401 2.0", r.getMaHSo() + " " + r.getLoaiHSo() + " " + r.getPbanHSoXML());
		assertEquals(3, r.getPlucList().size());
		// An unsigned report still yields an empty result list rather than null.
		assertEquals(0, r.getSigValidationResult().size());
		// The view copy named by getHsoViewFileName has the same text as the input file.
		assertEquals(FileUtils.readFileToString(f, "UTF-8"), FileUtils.readFileToString(new File(r.getHsoViewFileName()), "UTF-8"));
	}

	@Test
	public void titleWithoutMessageRefId() throws Exception {
		assertEquals("Báo cáo lợi nhuận liên quốc gia (CbC)", open(dataDir(tmp), write(report("CBC", null))).getTenHSo());
	}

	@Test
	public void unknownTypeAndMissingCatalogueStop() throws Exception {
		File f = write(report("XYZ", "R"));
		try {
			open(dataDir(tmp), f);
			fail();
		} catch (ITaxViewerException ex) {
			assertEquals("Chưa hỗ trợ báo cáo OECD loại 'XYZ' phiên bản '2.0'", ex.getMessage());
		}
		try {
			// The "empty" folder has no catalogue, so loadIfExists returns null, yet the expected
			// message still names data\DMucOECD.xml.
			open(tmp.newFolder("empty"), f);
			fail();
		} catch (ITaxViewerException ex) {
			assertEquals("Chưa cấu hình danh mục báo cáo OECD (data\\DMucOECD.xml)", ex.getMessage());
		}
	}
}

/*
 * Tests for loading the OECD report catalogue: the shipped data file and the loading rules.
 */
package melsano.ihtkk.tool.oecd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melsano.ihtkk.tool.taxdoc.PLuc;

public class DMucOECDTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void shippedCatalogueFindsCbcWithItsTables() throws Exception {
		// The catalogue is read from the project's data folder and looked up by namespace, version
		// and messageType.
		DMucOECD.ReportCfg cfg = new DMucOECD("data/DMucOECD.xml").find(CbcReport.NS_CBC, "2.0", "CBC");
		assertEquals("CbC_OECD.xsl", cfg.xslt);
		Iterator it = cfg.toPLucList().iterator();
		PLuc p = (PLuc) it.next();
		assertEquals("1", p.getPlucID());
		assertEquals("Bảng 1 - Tổng quan phân bổ thu nhập, thuế và hoạt động kinh doanh theo quốc gia", p.getPlucName());
		// The second table is skipped; only tables 1 and 3 are checked for position.
		it.next();
		assertEquals("3", ((PLuc) it.next()).getPlucID());
	}

	@Test
	public void loadingRules() throws Exception {
		File f = tmp.newFile("c.xml");
		// Only the first Report is in the catalogue namespace; the second, in urn:other, must not
		// be found (see the B lookup).
		FileUtils.writeStringToFile(f, "<c xmlns='" + DMucOECD.NS_CATALOG + "'><Report ns='n' version='1' messageType='A'/>"
				+ "<x:Report xmlns:x='urn:other' ns='n' version='1' messageType='B'/></c>", "UTF-8");
		DMucOECD dm = DMucOECD.loadIfExists(f.getPath());
		DMucOECD.ReportCfg cfg = dm.find("n", "1", "A");
		// A Report with only its key attributes gets view method "1", orientation "0" and no
		// tables, so toPLucList gives null.
		assertEquals("1", cfg.viewMethod);
		assertEquals("0", cfg.orientation);
		assertNull(cfg.toPLucList());
		assertNull(dm.find("n", "1", "B"));
		// A missing file gives null instead of throwing.
		assertNull(DMucOECD.loadIfExists(new File(tmp.getRoot(), "none.xml").getPath()));
	}
}

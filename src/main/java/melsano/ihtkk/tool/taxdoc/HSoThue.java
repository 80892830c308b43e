/*
 * Base record of a tax document opened for viewing: its type, version, title, how to show it,
 * its appendices, its signature results and the path of the file and of its view copy.
 * Subclasses fill the fields from the parsed document.
 */
package melsano.ihtkk.tool.taxdoc;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;

import melsano.ihtkk.tool.ConfigInfo;

/** Hồ sơ thuế. */
public class HSoThue {
	protected String maHSo;
	protected String pbanHSoXML;
	protected String loaiHSo;
	protected String tenHSo;
	protected String viewMethod;
	protected String orientation;
	protected String xsltFile;
	protected String xsdFile;
	protected String excelFile;
	protected String hsoFileName;
	protected String hsoViewFileName;
	/** Danh sách {@link PLuc}; null nếu không có phụ lục. */
	protected Collection plucList;
	/** Kết quả xác minh từng chữ ký. */
	protected List sigValidationResult;

	public HSoThue(Document doc, String fileName, ConfigInfo config) {
		this.hsoFileName = fileName;
	}

	public String getMaHSo() {
		return maHSo;
	}

	public String getPbanHSoXML() {
		return pbanHSoXML;
	}

	public String getLoaiHSo() {
		return loaiHSo;
	}

	public String getTenHSo() {
		return tenHSo;
	}

	public String getViewMethod() {
		return viewMethod;
	}

	public String getOrientation() {
		return orientation;
	}

	public String getXsltFile() {
		return xsltFile;
	}

	public String getHsoViewFileName() {
		return hsoViewFileName;
	}

	public Collection getPlucList() {
		return plucList;
	}

	public List getSigValidationResult() {
		return sigValidationResult;
	}
}

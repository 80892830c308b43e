/*
 * One appendix (sub-table) of a tax document: id, name, view method, orientation and the
 * stylesheet / Excel template used to show it.
 */
package melsano.ihtkk.tool.taxdoc;

/** Phụ lục của hồ sơ thuế. */
public class PLuc {
	private String plucID;
	private String plucName;
	private String plucViewMethod;
	private String orientation;
	private String plucXSLTFile;
	private String plucExcelFile;

	public String getPlucID() {
		return plucID;
	}

	public void setPlucID(String plucID) {
		this.plucID = plucID;
	}

	public String getPlucName() {
		return plucName;
	}

	public void setPlucName(String plucName) {
		this.plucName = plucName;
	}

	public void setPlucViewMethod(String plucViewMethod) {
		this.plucViewMethod = plucViewMethod;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public void setPlucXSLTFile(String plucXSLTFile) {
		this.plucXSLTFile = plucXSLTFile;
	}

	public void setPlucExcelFile(String plucExcelFile) {
		this.plucExcelFile = plucExcelFile;
	}
}

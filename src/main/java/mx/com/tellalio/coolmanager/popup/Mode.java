/*
 * Holds the description and image resource id of one row that TemperatureModeAdapter displays.
 */
package mx.com.tellalio.coolmanager.popup;

public class Mode {
	private String description;
	private int idImg;

	/**
	 * Only the description is kept here and by the next constructor; idImg stays 0 unless setIdImg
	 * is called.
	 */
	public Mode(String description, Integer distance) {
		this.description = description;
		
	}
	public Mode(String description, String descr) {
		this.description = description;
		
	}
	public Mode(String description, int img) {
		this.description = description;
		this.idImg=img;
	}
	
	public String getdescription() {
		return description;
	}
	public void setdescription(String description) {
		this.description = description;
	}

	public int getIdImg() {
		return idImg;
	}

	public void setIdImg(int idImg) {
		this.idImg = idImg;
	}
	
	
	
}

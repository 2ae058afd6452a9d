// Stand-in for SatelliteMenuItem (android.view.ext) of the SatelliteMenu widget, written for the
// com.fenberen project because no registry serves that widget: one item of a SatelliteMenu, with
// the id reported when it is clicked and the drawable it shows.
package android.view.ext;

public class SatelliteMenuItem {
	private int id;
	private int imgResourceId;

	public SatelliteMenuItem(int id, int imgResourceId) {
		this.id = id;
		this.imgResourceId = imgResourceId;
	}

	public int getId() {
		return id;
	}

	public int getImgResourceId() {
		return imgResourceId;
	}
}

// Stand-in for the Domob ad SDK's DomobAdView (cn.domob.android.ssp), written for the com.fenberen
// project because no registry serves that SDK: the banner view a layout declares. It fetches no
// ad and shows nothing; the settings the app gives it are kept.
package cn.domob.android.ssp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DomobAdView extends View {
	private String placementId;
	private String keyword;
	private String userGender;
	private int userAge;

	public DomobAdView(Context context) {
		super(context);
	}

	public DomobAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlacementID(String placementId) {
		this.placementId = placementId;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setUserGender(String userGender) {
		this.userGender = userGender;
	}

	public void setUserAge(int userAge) {
		this.userAge = userAge;
	}

	/** There is no ad server: no ad is loaded and the view stays empty. */
	public void loadAd() {
	}
}

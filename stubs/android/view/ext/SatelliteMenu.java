// Stand-in for SatelliteMenu (android.view.ext), written for the com.fenberen project because no
// registry serves that widget: a small working replacement. A layout declares it; it shows a main
// button in its bottom-left corner, a tap on which opens the items on a quarter circle around it
// (and a second tap closes them). A tap on an item closes the menu and reports the item's id to
// the listener.
package android.view.ext;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SatelliteMenu extends FrameLayout {
	/** Receives the id of the clicked item. */
	public interface SateliteClickedListener {
		void eventOccured(int id);
	}

	/** Sizes in dp: main button, item, distance of the items from the main button's corner. */
	private static final int MAIN_SIZE = 48;
	private static final int ITEM_SIZE = 40;
	private static final int DISTANCE = 100;

	private ImageView mainImage;
	private List<ImageView> itemViews = new ArrayList<ImageView>();
	private boolean open;
	private SateliteClickedListener itemClickedListener;

	public SatelliteMenu(Context context) {
		super(context);
		init();
	}

	public SatelliteMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SatelliteMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mainImage = new ImageView(getContext());
		mainImage.setImageResource(android.R.drawable.ic_menu_add);
		int size = dp(MAIN_SIZE);
		addView(mainImage, new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.LEFT));
		mainImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setOpen(!open);
			}
		});
	}

	/**
	 * Adds the items, spread in the given order over a quarter circle from the right of the main
	 * button to above it. They stay hidden (keeping their place) until the menu opens.
	 */
	public void addItems(List<SatelliteMenuItem> items) {
		for (final SatelliteMenuItem item : items) {
			ImageView view = new ImageView(getContext());
			view.setImageResource(item.getImgResourceId());
			view.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setOpen(false);
					if (itemClickedListener != null) {
						itemClickedListener.eventOccured(item.getId());
					}
				}
			});
			itemViews.add(view);
			addView(view);
		}
		int count = itemViews.size();
		int size = dp(ITEM_SIZE);
		for (int i = 0; i < count; i++) {
			double angle = count == 1 ? Math.PI / 4 : Math.PI / 2 * i / (count - 1);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.LEFT);
			lp.leftMargin = (int) Math.round(dp(DISTANCE) * Math.cos(angle));
			lp.bottomMargin = (int) Math.round(dp(DISTANCE) * Math.sin(angle));
			itemViews.get(i).setLayoutParams(lp);
		}
	}

	public void setOnItemClickedListener(SateliteClickedListener listener) {
		this.itemClickedListener = listener;
	}

	private void setOpen(boolean open) {
		this.open = open;
		for (ImageView view : itemViews) {
			view.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
		}
		// The "+" of the main button turns into an "x" while the menu is open.
		mainImage.setRotation(open ? 45 : 0);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}

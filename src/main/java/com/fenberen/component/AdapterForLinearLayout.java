/*
 * Binds home-page recommendation rows into two alternating row layouts, each showing one large
 * tile and two small tiles. Each row is a map holding a 1-based icon index, a title with an
 * optional colour, a click target and a list of at least three RadioItem entries. getView reuses
 * views through ViewHolder, loads images through the ImageLoader for URLs or as drawable ids for
 * numeric strings, and sets the detail, VIP and live badges for each item. Each tile and the whole
 * row get a ClickListener holding a target index and a params string; on click it either switches
 * a tab of the hosting tab activity or starts an activity looked up in iMusicConstant.ACTIVITY.
 * getCount reads the size field, which setList leaves unchanged, so callers pair setList with
 * setSize.
 */
package com.fenberen.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.activity.PersonInfoActivity_new;
import com.fenberen.activity.PlayRadioEditActivity;
import com.fenberen.activity.QueryHomeRadioActivity;
import com.fenberen.activity.TopRadioActivity;
import com.fenberen.activity.iMusicTabActivity;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.RadioItem;
import com.fenberen.picture.utils.ImageLoader;
import com.fenberen.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AdapterForLinearLayout extends BaseAdapter
{
	/**
	 * Created for each adapter in the constructor; setImageLoader can replace it, and setViewImage
	 * uses whichever instance is current.
	 */
	protected ImageLoader imageLoader;

	private LayoutInflater _inflater;
	/**
	 * Row count reported by getCount; taken from the list size at construction and changed
	 * afterwards only by setSize, so it can differ from mData.size().
	 */
	public int size = 0;
	/**
	 * Used to inflate rows and start activities, and through getParent() to reach the hosting
	 * iMusicTabActivity in ClickListener.
	 */
	private Activity mContext = null;  

	public ArrayList<HashMap<String, Object>> mData;
	private static final int TYPE_EVEN = 0;
	private static final int TYPE_ODD = 1;
	private static final int TYPE_MAX_COUNT = TYPE_ODD + 1;
	/**
	 * Static, so all instances share it and the last adapter constructed sets it; it is 42% of the
	 * display width, e.g. 1080 px gives (int) 453.6 = 453 px, used as the large tile container's
	 * height.
	 */
	private static int width;

	public AdapterForLinearLayout()
	{
		super();
	}
	/**
	 * data must be non-null because its size is read here; the image loader is created here so it
	 * exists before any getView call.
	 */
	public AdapterForLinearLayout(Activity mContext, ArrayList<HashMap<String, Object>> data)

	{
		super();
		this.mData = data;
		this.mContext = mContext;
		size = mData.size();
		_inflater = LayoutInflater.from(mContext);
		initImageCache(mContext);
		int w = iMusicApplication.getInstance().getDisplayWidth();
		width = (int)(w*0.42);
	}

	private void initImageCache(Context mContext)
	{
		imageLoader=new ImageLoader(mContext);
	}

	private DisplayImageOptions options;

	public void setImageLoader(ImageLoader imageLoader)
	{
		this.imageLoader = imageLoader;
	}

	public void setViewImage(ImageView v, String value)
	{
		imageLoader.DisplayImage(value, v);
	}

	public void setList(ArrayList<HashMap<String, Object>> data)
	{
		mData = data;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	@Override
	public int getCount()
	{
		return size;
	}

	@Override
	public Object getItem(int position)
	{
		// Positions at or past size return null without touching mData, so a size smaller than the
		// list hides the trailing rows.
		return position >= size ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Uses the same bound as getItem, returning -1 for positions at or past size.
		return position >= size ? -1 : Long.valueOf(position);
	}
    //必须成对出现，不然会有回收机制问题
	@Override
	public int getItemViewType(int position) 
	{
		// Position 0 gives TYPE_ODD and position 1 gives TYPE_EVEN; getView inflates the layout by
		// this value and also swaps the two small items by the same parity.
		return position%2==0?TYPE_ODD:TYPE_EVEN;
	}

	@Override
	public int getViewTypeCount() 
	{
		// Two types make the ListView keep separate recycle pools, so a recycled view always has
		// the layout inflated for its type.
		return TYPE_MAX_COUNT;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// pos only guards the mData lookup; the unclamped position still decides the view type and
		// the order of the small items.
		int pos = position;
		if(position < 0)
		{
			pos = 0;
		}
		if(position > getCount())
		{
			pos = getCount() - 1;
		}
		HashMap<String, Object> map = mData.get(pos);		
		ViewHolder holder = null;
		int type = getItemViewType(position) ;
		// A holder is built only for a fresh view; a recycled view comes from the same type pool,
		// so its tag already holds matching references.
		if(convertView == null)
		{
			holder = new ViewHolder();	
			switch (type) 
			{
			case TYPE_EVEN:
				convertView = _inflater.inflate(R.layout.main_list_item_even, null);
				break;
			case TYPE_ODD:
				convertView = _inflater.inflate(R.layout.main_list_item_odd, null);
				break;
			}
			//对左边的控件
			holder.recomm_album_container = (RelativeLayout) convertView.findViewById(R.id.recomm_album_container);
			//设置左右两边都是高宽都是相等的
			holder.recomm_album_container.getLayoutParams().height = width;
			holder.rl_recomm_container = (RelativeLayout)convertView.findViewById(R.id.rl_recomm_container);
			holder.iv_recomm_avatar = (ImageView)convertView.findViewById(R.id.iv_recomm_avatar);
			holder.profile0_avatar = (ImageView) convertView.findViewById(R.id.profile0_avatar);
			holder.profile1_avatar = (ImageView) convertView.findViewById(R.id.profile1_avatar);		
			
			holder.iv_icon = (ImageView)convertView.findViewById(R.id.iv_icon);			
			holder.tv_recomm_hearing = (TextView)convertView.findViewById(R.id.tv_recomm_hearing);
			holder.tv_recomm_distance = (TextView)convertView.findViewById(R.id.tv_recomm_distance);
			holder.tv_distance1 = (TextView) convertView.findViewById(R.id.tv_distance1);
			holder.tv_distance2 = (TextView) convertView.findViewById(R.id.tv_distance2);
			holder.tv_radio_name = (TextView) convertView.findViewById(R.id.tv_radio_name);
			holder.tv_recomm_title = (TextView)convertView.findViewById(R.id.tv_recomm_title);
			holder.tv_visitCount1 = (TextView)convertView.findViewById(R.id.tv_visitCount1);
			holder.tv_visitCount2 = (TextView)convertView.findViewById(R.id.tv_visitCount2);
			/******* VIP *********/	
			holder.iv_vip0 = (ImageView)convertView.findViewById(R.id.iv_vip0);
			holder.iv_vip1 = (ImageView)convertView.findViewById(R.id.iv_vip1);
			holder.iv_vip2 = (ImageView)convertView.findViewById(R.id.iv_vip2);
			/******* LIVE *********/
			holder.iv_live0 = (ImageView)convertView.findViewById(R.id.iv_live0);
			holder.iv_live1 = (ImageView)convertView.findViewById(R.id.iv_live1);
			holder.iv_live2 = (ImageView)convertView.findViewById(R.id.iv_live2);
			//左边图标
			holder.iv_distance_icon = (ImageView)convertView.findViewById(R.id.iv_distance_icon);
			holder.iv_hearing_icon = (ImageView)convertView.findViewById(R.id.iv_hearing_icon);
			
			holder.iv_visitCount_icon1 = (ImageView)convertView.findViewById(R.id.iv_visitCount_icon1);
			holder.iv_visitCount_icon2 = (ImageView)convertView.findViewById(R.id.iv_visitCount_icon2);
			holder.iv_distance_icon1 = (ImageView)convertView.findViewById(R.id.iv_distance_icon1);
			holder.iv_distance_icon2 = (ImageView)convertView.findViewById(R.id.iv_distance_icon2);
			//第一个左边
			holder.rl_simple1 = (RelativeLayout)convertView.findViewById(R.id.rl_simple1);
			//第一个右边
			holder.rl_simple2 = (RelativeLayout)convertView.findViewById(R.id.rl_simple2);			

			// Storing the holder as the tag lets later calls skip all the findViewById lookups.
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder) convertView.getTag();
		}		
		// Any failure while binding, such as a missing key, a wrong type, fewer than three items
		// or an unparseable colour or target, is only printed; the view is still returned with the
		// fields set before the failure.
		try
		{
			int icon = (Integer) map.get("Icon");
			// Icon is 1-based, so 1 selects INDEX_ICONS[0]; 0 or out-of-range values leave the
			// previous image of a recycled view in place.
			if(icon > 0 && icon <= iMusicConstant.INDEX_ICONS.length)
			{
				holder.iv_icon.setImageResource(iMusicConstant.INDEX_ICONS[icon - 1]);
			}
			String color = (String)map.get("FontColor");
			String title = (String)map.get("Text");
			// A non-empty FontColor such as "#FF0000" is parsed with Color.parseColor and spans
			// the whole title; otherwise the plain title is set.
			if(color != null && !"".equals(color))
			{
				ForegroundColorSpan fontColor = new ForegroundColorSpan(Color.parseColor(color));
				SpannableStringBuilder ssb = new SpannableStringBuilder(title);
				ssb.setSpan(fontColor, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_recomm_title.setText(ssb);
			}else
			{
				holder.tv_recomm_title.setText(title);
			}			

			@SuppressWarnings("unchecked")
			ArrayList<RadioItem> items = (ArrayList<RadioItem>) map.get("Content");
			RadioItem bigItem = items.get(0);
			String bigImage = bigItem.getImageUrl();
			// Strings containing "http" load through the image loader; otherwise, if
			// StringUtils.isNumeric accepts the string, it is used as a drawable resource id, and
			// if not the old image stays.
			if(!"".equals(bigImage) && bigImage.contains("http"))
			{
				setViewImage(holder.iv_recomm_avatar, bigImage);
			}else
			{
				if(StringUtils.isNumeric(bigImage))
				{
					holder.iv_recomm_avatar.setImageResource(Integer.valueOf(bigImage));
				}
			}		
			holder.tv_radio_name.setText(bigItem.getTitle());				
			
			// Both branches set visibility explicitly because the view may be recycled from an
			// item of the other kind.
			if(bigItem.isSimple())
			{
				holder.tv_recomm_hearing.setVisibility(View.GONE);
				holder.iv_hearing_icon.setVisibility(View.GONE);
				holder.iv_distance_icon.setVisibility(View.GONE);
				holder.tv_recomm_distance.setVisibility(View.GONE);
				
			}else
			{
				holder.tv_recomm_hearing.setVisibility(View.VISIBLE);
				holder.iv_hearing_icon.setVisibility(View.VISIBLE);
				holder.iv_distance_icon.setVisibility(View.VISIBLE);
				holder.tv_recomm_distance.setVisibility(View.VISIBLE);
				
				holder.tv_recomm_hearing.setText(bigItem.getHotCount());
				int locationIcon = bigItem.getLocationIcon();
				int hotIcon = bigItem.getHotIcon();
				// Location and hot icons are 1-based indexes into COLOR_ICONS, e.g. 2 shows
				// COLOR_ICONS[1]; other values keep the current image.
				if(locationIcon > 0 && locationIcon <= iMusicConstant.COLOR_ICONS.length)
				{
					holder.iv_distance_icon.setImageResource(iMusicConstant.COLOR_ICONS[locationIcon - 1]);
				}
				if(hotIcon > 0 && hotIcon <= iMusicConstant.COLOR_ICONS.length)
				{
					holder.iv_hearing_icon.setImageResource(iMusicConstant.COLOR_ICONS[hotIcon - 1]);
				}
				holder.tv_recomm_distance.setText(bigItem.getDistance());
			}			
			
			
			/************ VIP显示 **********/			
			int vipValue2 = bigItem.getVip();
			// Only VIP levels 1 to 5 show a badge, taken as consecutive ids from the base; e.g.
			// level 3 gives base + 2, and any other level hides the badge.
			if(vipValue2 > 0 && vipValue2 < 6)
			{
				// 2130839117 is the drawable id of the first VIP badge
				vipValue2 = 2130839117 + vipValue2 - 1;
				holder.iv_vip2.setImageResource(vipValue2);
				holder.iv_vip2.setVisibility(View.VISIBLE);
			}else
			{
				holder.iv_vip2.setVisibility(View.GONE);
			}
			/************ LIVE显示 **********/
			if(bigItem.isLive())
			{
				holder.iv_live2.setVisibility(View.VISIBLE);
			}else
			{
				holder.iv_live2.setVisibility(View.GONE);
			}
			
			RadioItem item1 = null,item2 = null;
			// Even positions put item 1 in the lower-left tile and item 2 in the lower-right tile;
			// odd positions swap them.
			if(position % 2 == 0)
			{
				item1 = items.get(1);
				item2 = items.get(2);
			}else
			{
				item1 = items.get(2);
				item2 = items.get(1);
			}
			////////////////////item1 左下图
			String image1 = item1.getImageUrl();
			if(!"".equals(image1) && image1.contains("http"))
			{
				setViewImage(holder.profile0_avatar, image1);
			}else
			{
				if(StringUtils.isNumeric(image1))
				{
					holder.profile0_avatar.setImageResource(Integer.valueOf(image1));
				}
			}
			if( item1.isSimple())
			{
				holder.rl_simple1.setVisibility(View.GONE);
			}else
			{
				holder.rl_simple1.setVisibility(View.VISIBLE);
				int locationIcon1 = item1.getLocationIcon();
				int hotIcon1 = item1.getHotIcon();
				if(locationIcon1 > 0 && locationIcon1 <= iMusicConstant.COLOR_ICONS.length)
				{
					holder.iv_distance_icon1.setImageResource(iMusicConstant.COLOR_ICONS[locationIcon1 - 1]);
				}
				if(hotIcon1 > 0 && hotIcon1 <= iMusicConstant.COLOR_ICONS.length)
				{
					holder.iv_visitCount_icon1.setImageResource(iMusicConstant.COLOR_ICONS[hotIcon1 - 1]);
				}
				holder.tv_distance1.setText(item1.getDistance());
				holder.tv_visitCount1.setText(item1.getHotCount());
			}
			/************ VIP显示 **********/			
			int vipValue0 = item1.getVip();
			if(vipValue0 > 0 && vipValue0 < 6)
			{
				vipValue0 = 2130839117 + vipValue0 - 1;
				holder.iv_vip0.setImageResource(vipValue0);
				holder.iv_vip0.setVisibility(View.VISIBLE);
			}else
			{
				holder.iv_vip0.setVisibility(View.GONE);
			}
			/************ LIVE显示 **********/
			if(item1.isLive())
			{
				holder.iv_live0.setVisibility(View.VISIBLE);
			}else
			{
				holder.iv_live0.setVisibility(View.GONE);
			}
			
			/////////////////////item2 右下图
			String image2 = item2.getImageUrl();
			if(!"".equals(image2) && image2.contains("http"))
			{
				setViewImage(holder.profile1_avatar, image2);
			}else
			{
				if(StringUtils.isNumeric(image2))
				{
					holder.profile1_avatar.setImageResource(Integer.valueOf(image2));
				}
			}
			if(item2.isSimple())
			{
				holder.rl_simple2.setVisibility(View.GONE);
			}else
			{
				holder.rl_simple2.setVisibility(View.VISIBLE);
				int locationIcon2 = item2.getLocationIcon();
				int hotIcon2 = item2.getHotIcon();
				if(locationIcon2 > 0 && locationIcon2 <= iMusicConstant.COLOR_ICONS.length)
				{
					holder.iv_distance_icon2.setImageResource(iMusicConstant.COLOR_ICONS[locationIcon2 - 1]);
				}
				if(hotIcon2 > 0 && hotIcon2 <= iMusicConstant.COLOR_ICONS.length)
				{
					holder.iv_visitCount_icon2.setImageResource(iMusicConstant.COLOR_ICONS[hotIcon2 - 1]);
				}
				holder.tv_distance2.setText(item2.getDistance());
				holder.tv_visitCount2.setText(item2.getHotCount());
			}
			/************ VIP显示 **********/			
			int vipValue1 = item2.getVip();
			if(vipValue1 > 0 && vipValue1 < 6)
			{
				vipValue1 = 2130839117 + vipValue1 - 1;
				holder.iv_vip1.setImageResource(vipValue1);
				holder.iv_vip1.setVisibility(View.VISIBLE);
			}else
			{
				holder.iv_vip1.setVisibility(View.GONE);
			}
			/************ LIVE显示 **********/
			if(item2.isLive())
			{
				holder.iv_live1.setVisibility(View.VISIBLE);
			}else
			{
				holder.iv_live1.setVisibility(View.GONE);
			}
			
			holder.iv_recomm_avatar.setClickable(true);			
			// Destination must be a numeric string; if it is not, Integer.valueOf throws and none
			// of the remaining listeners are attached.
			holder.iv_recomm_avatar.setOnClickListener(new ClickListener(Integer.valueOf(bigItem.getDestination()), bigItem.getParams(),null));
			
			holder.profile0_avatar.setClickable(true);
			holder.profile0_avatar.setOnClickListener(new ClickListener(Integer.valueOf(item1.getDestination()), item1.getParams(),null));
			
			holder.profile1_avatar.setClickable(true);
			holder.profile1_avatar.setOnClickListener(new ClickListener(Integer.valueOf(item2.getDestination()), item2.getParams(), null));
			//整体的点击
			holder.rl_recomm_container.setClickable(true);
			//发送target和对应的params
			holder.rl_recomm_container.setOnClickListener(new ClickListener(Integer.valueOf((String)map.get("Target")), (String)map.get("TargetParam"),title));
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}
	/**
	 * Holds the child views of one row, stored as the row's tag, covering the three tiles of
	 * either layout.
	 */
	public class ViewHolder
	{
		private ImageView 
		iv_icon,
		iv_vip2,iv_vip1,iv_vip0,
		iv_live0,iv_live1,iv_live2,
		iv_distance_icon1,
		iv_distance_icon2,iv_distance_icon,iv_hearing_icon,
		iv_visitCount_icon1,iv_visitCount_icon2,
		iv_recomm_avatar,profile0_avatar,profile1_avatar;
		private TextView 
		tv_recomm_title,
		tv_distance1,tv_distance2,tv_radio_name,
		tv_visitCount1,tv_visitCount2,
		tv_recomm_distance,tv_recomm_hearing;
		private RelativeLayout rl_simple1,rl_simple2;
		private RelativeLayout recomm_album_container,rl_recomm_container;

	}

	public void clearCache()
	{
	}
 
	/**
	 * Keeps the target index, the params string and the title from bind time, and resolves them
	 * only when clicked.
	 */
	public class ClickListener implements View.OnClickListener
	{
		private int target;
		private String params;
		private String title;
		public ClickListener(int target, String params, String title)
		{
			this.target = target;
			this.params = params;
			this.title = title;
		}
		@Override
		public void onClick(View v)
		{
			try
			{
				// Targets inside the ACTIVITY range are resolved by the class stored there; 8, 9
				// and 10 reach their own branches only when they fall outside that range, because
				// this check runs first.
				if(target >= 0 && target < iMusicConstant.ACTIVITY.length)
				{
					// For the ranking activity the params go to the application and the host
					// switches tabs without starting an activity; this needs mContext's parent to
					// be an iMusicTabActivity.
					if(iMusicConstant.ACTIVITY[target].getName().equalsIgnoreCase(TopRadioActivity.class.getName()))
					{
						iMusicApplication.getInstance().setRankParams(params);
						((iMusicTabActivity)(mContext.getParent())).getTabHost().setCurrentTabByTag("排名");
					}else if(iMusicConstant.ACTIVITY[target].getName().equalsIgnoreCase(PersonInfoActivity_new.class.getName()))
					{
						// params must be JSON with an integer UserId: the current user switches to
						// a tab of the host, and any other user opens the profile activity with
						// the params.
						JSONObject json = new JSONObject(params);
						if(json.getInt("UserId") == iMusicApplication.getInstance().getUserId())
						{
							((iMusicTabActivity)(mContext.getParent())).getTabHost().setCurrentTabByTag("我的");
						}else
						{
							Intent i = new Intent();
							i.setClass(mContext, iMusicConstant.ACTIVITY[target]);
							i.putExtra("params", params);
							i.putExtra("isLiveFromIndex", true);
							mContext.startActivity(i);
						}
					}else
					{
						Intent i = new Intent();
						i.setClass(mContext, iMusicConstant.ACTIVITY[target]);
						i.putExtra("params", params);
						i.putExtra("isLiveFromIndex", true);
						// params is parsed only to check IsLive; a value reading as 1, such as 1
						// or "1", adds isLive=true, and a params string that is not JSON throws
						// before startActivity.
						JSONObject json = new JSONObject(params);
						if(!json.isNull("IsLive") && Integer.parseInt(json.getString("IsLive")) == 1)
						{
							i.putExtra("isLive", true);
						}
						mContext.startActivity(i);
					}
				}else if(target == 8)
				{//电台编辑页面
					Intent i = new Intent();
					i.setClass(mContext, PlayRadioEditActivity.class);
					JSONObject json = new JSONObject(params);
					// RadioId is read as a string and sent as an int extra.
					i.putExtra("radioId", Integer.valueOf(json.getString("RadioId")));
					mContext.startActivity(i);
				}				
				else if(target == 9 || target == 10)
				{//根据标签查询结果列表
					
					Intent i = new Intent();					
					i.setClass(mContext, QueryHomeRadioActivity.class);
					// The target is passed so the query screen can tell 9 from 10; title is
					// non-null only for the whole-row listener, because the tile listeners pass
					// null.
					i.putExtra("target", target);
					i.putExtra("params", params);
					i.putExtra("title", title);
					mContext.startActivity(i);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}
}

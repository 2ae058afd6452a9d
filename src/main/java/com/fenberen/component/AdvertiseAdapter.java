/*
 * Feeds a banner-style list where each map's ResourId chooses the row: a Bitmap or an Integer
 * drawable id gets a plain ImageView, while a View value gets an inflated person card. The card's
 * texts, bitmap and click listeners come from other keys of the same map. getView rebuilds the row
 * when there is no recycled view or when the recycled view is the other kind, telling the kinds
 * apart by whether the holder has a name view; otherwise it reuses the tagged holder. Errors are
 * printed, and an outer failure returns an empty LinearLayout.
 */
package com.fenberen.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AdvertiseAdapter extends BaseAdapter
{
	private Context mContext; 
	/**
	 * Explicit banner image size, used only when both values are positive; otherwise the image
	 * uses the display width and a third of it as height.
	 */
	private int width,height;
	/**
	 * One holder field shared across calls, reassigned in every getView before it is used.
	 */
	private ViewHolder holder;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
    /**
     * The list is kept by reference, and the constructor takes height before width.
     */
    public AdvertiseAdapter(Context context, ArrayList<HashMap<String, Object>> appList, int height, int width,int defaultPicRes) 
    { 
   	 	mContext = context; 
   	 	mData = appList;
   	 	this.height = height;
   	 	this.width = width;
    }
    
    @Override
    public int getCount()
    {   
    	return mData.size();
    }

    @Override
    public Object getItem(int position)
    {
    	return mData.get(position);	
    }

    @Override
    public long getItemId(int position)
    {
    	return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
	{
    	//convertView为null的时候初始化convertView。
    	try
    	{
    	HashMap<String, Object> appInfo = mData.get(position);
    	// name is non-null only in card holders, so this test is true when the kinds differ; e.g.
    	// an image holder (name null, true) with a View item (true) is rebuilt.
    	if (convertView == null
    			|| (((ViewHolder) convertView.getTag()).name == null) == (appInfo.get("ResourId") instanceof View))
    	{  
    		holder = new ViewHolder(); 
    		convertView = null;// a recycled row of the other layout is built anew
    		// && binds tighter than ||, so this means a non-null Bitmap or a non-null Integer; a
    		// null ResourId matches neither branch, leaves convertView null and ends in the outer
    		// fallback.
    		if(appInfo.get("ResourId") != null && appInfo.get("ResourId") instanceof Bitmap ||
    				appInfo.get("ResourId") != null && appInfo.get("ResourId") instanceof Integer)
    		{
    			convertView = new LinearLayout(mContext);
    			holder.adv_img = new ImageView(mContext);
    			((LinearLayout)convertView).addView(holder.adv_img);
    			holder.adv_img.setPadding(0, 0, 0, 0);
    			// The params are non-null because addView gave the image the LinearLayout's
    			// default params.
    			android.view.ViewGroup.LayoutParams advParam = holder.adv_img.getLayoutParams();
    			
    			if(height > 0 && width > 0)
    			{
    				advParam.height = height;		
    				advParam.width = width;
    				holder.adv_img.setLayoutParams(advParam);			
    			}else
    			{
    				// Fallback size: the full display width by a third of it, e.g. 1080 × 360.
    				advParam.height = iMusicApplication.getInstance().getDisplayWidth()/3;		
    				advParam.width = iMusicApplication.getInstance().getDisplayWidth();
    				holder.adv_img.setLayoutParams(advParam);		
    			}
                holder.adv_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		}
            else if(appInfo.get("ResourId") != null && appInfo.get("ResourId") instanceof View)
    		{  				
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.advertise_youlin, null);
                
                
                holder.name = (TextView)convertView.findViewById(R.id.tvPeople1Name);
                holder.title = (TextView)convertView.findViewById(R.id.tvPeople1TrackName);
                holder.distance = (TextView)convertView.findViewById(R.id.tvPeople1Distance);
                holder.adv_img = (ImageView) convertView.findViewById(R.id.ivPeople1Image);
                holder.shakeBtn = (TextView) convertView.findViewById(R.id.ivPeople1MessageImage);
                holder.playBtn = (TextView) convertView.findViewById(R.id.ivPeople1Play);   
    		}     		
    		convertView.setTag(holder);
    	}else
         {
           holder = (ViewHolder) convertView.getTag();
         }
        if(appInfo != null)
        {
        	try
        	{
        		if(appInfo.get("ResourId") != null && appInfo.get("ResourId") instanceof Bitmap)
            	{
                    holder.adv_img.setImageBitmap((Bitmap) appInfo.get("ResourId"));                   
            	}
        		else if(appInfo.get("ResourId") != null && appInfo.get("ResourId") instanceof View)
        		{
        			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();  
        			// 20 dp and 4 dp converted to pixels and rounded up; at density 2.0 these are
        			// 40 and 8.
        			int paddingHtight = (int) Math.ceil(20 * dm.density);  
        			int space = (int) Math.ceil(2*2 * dm.density);
        			
        			android.view.ViewGroup.LayoutParams imgParams= holder.adv_img.getLayoutParams();	
        			// Square side of a third of the display width minus the 20 dp padding, e.g.
        			// 360 - 40 = 320 at 1080 px and density 2.0.
        			imgParams.height = iMusicApplication.getInstance().getDisplayWidth()/3 - paddingHtight;
    				imgParams.width = iMusicApplication.getInstance().getDisplayWidth()/3 - paddingHtight;
    				holder.adv_img.setLayoutParams(imgParams);	
        			
        			Bitmap bm = (Bitmap) appInfo.get("bm");
        			if(bm != null)
        			{
        				// The bitmap is scaled to the side minus 4 dp, 312 × 312 in the same
        				// example.
        				bm = ImageUtil.resizeImage(bm, imgParams.height - space,imgParams.height - space);
                        holder.adv_img.setImageBitmap(bm);  
        			}      			
                    holder.adv_img.setOnClickListener((View.OnClickListener) appInfo.get("infoListener"));
                    holder.name.setText((String)appInfo.get("name"));
                    holder.title.setText((String)appInfo.get("title"));
                    holder.distance.setText((String)appInfo.get("distance"));
                    holder.shakeBtn.setOnClickListener((View.OnClickListener) appInfo.get("shakeListener"));
                    holder.playBtn.setOnClickListener((View.OnClickListener) appInfo.get("playListener"));
        		}
        		else
            	{     
        			// Reached for Integer items, whose value is a drawable id.
        			holder.adv_img.setImageResource((Integer)appInfo.get("ResourId"));               
            	}
        	}catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        	catch(OutOfMemoryError e)
        	{
        		// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
        		// printed instead of propagating.
        		e.printStackTrace();
        	}
            
        }
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    		// An empty view replaces whatever was built, so getView still returns a view after a
    		// failure.
    		convertView = new LinearLayout(mContext);
    	}
    	return convertView;
   }

     /**
      * name, title, distance, shakeBtn and playBtn stay null in image-row holders; only adv_img is
      * set in both kinds.
      */
     public final class ViewHolder
     {
    	TextView name,title,distance,shakeBtn,playBtn;
        ImageView adv_img;
     }
}

/*
 * Binds a list of string-keyed maps to list rows that show a picture, a name and a time. The
 * constructor keeps a reference to the caller's list and the picture size, and creates one
 * ImageLoader shared by all rows with String images. getView inflates and sizes a row only when no
 * recycled view is given, caches its child views in a ViewHolder tag, then refills them from the
 * map at that position.
 */
package com.fenberen.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.picture.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class HonourAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
    private ViewHolder holder;
    private ImageLoader imageLoader;
    private int height;
    private int width;
    private Activity mContext;

    /**
     * height and width are pixel values for layout params; they size the picture and, in getView,
     * the whole row.
     */
    public HonourAdapter(Activity context, ArrayList<HashMap<String, Object>> appList, int height, int width, int defaultPicRes) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        this.mData = appList;
        this.height = height;
        this.width = width;
        initImageCache(context);
    }

    private void initImageCache(Context mContext) {
        this.imageLoader = new ImageLoader(mContext);
    }

    public void setViewImage(ImageView v, String value) {
        imageLoader.DisplayImage(value, v);
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            HashMap<String, Object> appInfo = mData.get(position);
            holder = new ViewHolder();
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.honour_listitem, parent, false);
                holder.img = (ImageView) convertView.findViewById(R.id.iv_honour);
                holder.img.getLayoutParams().height = height;
                holder.img.getLayoutParams().width = width;
                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.view = (RelativeLayout) convertView.findViewById(R.id.ll_desc);
                convertView.measure(0, 0);
                // The row is one and a half picture heights tall, e.g. height 200 gives 300, and
                // as wide as the picture.
                convertView.getLayoutParams().height = height + height / 2;
                convertView.getLayoutParams().width = width;
                convertView.setTag(holder);
            } else {
                // A recycled row keeps the sizes and ViewHolder set when it was inflated, so only
                // its content is refilled.
                holder = (ViewHolder) convertView.getTag();
            }
            // A null map leaves whatever the recycled row last showed.
            if (appInfo != null) {
                try {
                    // Appending "" turns a missing value into the text "null" instead of throwing.
                    holder.name.setText(appInfo.get("name") + "");
                    holder.time.setText(appInfo.get("time") + "");
                    // The image may be a Bitmap (shown as is), a String (loaded through
                    // ImageLoader), or else it is taken as a resource id; a missing image clears
                    // the picture.
                    if (appInfo.get("image") != null && appInfo.get("image") instanceof Bitmap) {
                        holder.img.setImageBitmap((Bitmap) appInfo.get("image"));
                    } else if (appInfo.get("image") != null && appInfo.get("image") instanceof String) {
                        setViewImage(holder.img, (String) appInfo.get("image"));
                    } else if (appInfo.get("image") != null) {
                        holder.img.setImageResource((Integer) appInfo.get("image"));
                    } else {
                        holder.img.setImageDrawable(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure the row is still returned, possibly half filled, so the list keeps
        // drawing.
        return convertView;
    }

    public final class ViewHolder {
        ImageView img;
        TextView name;
        TextView time;
        RelativeLayout view;
    }
}

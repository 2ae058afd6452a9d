/*
 * Backs a list of checkable track rows, each a map with "songMessage", "singer", "trackId" and
 * "playListItem" entries. The constructor marks every trackId as unchecked in isSelected. A row's
 * checkbox listener flips that flag and adds or removes the row's PlayListItem in a map keyed by
 * trackId, which getCbCheckedId returns. getView binds the text and the checkbox state through a
 * ViewHolder stored on the recycled row view.
 */
package com.fenberen.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.model.PlayListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TagListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    
    /**
     * Check state per trackId. Every row's trackId must be present here, because getView unboxes
     * the stored Boolean.
     */
    public Map<Integer, Boolean> isSelected;

    /**
     * Checked items are keyed by trackId, like isSelected.
     */
    private HashMap<Integer, PlayListItem> itemMap = new HashMap<Integer, PlayListItem>();

    /**
     * The caller's list itself is kept, so removals made through removeItem also show in the
     * caller's list.
     */
    private ArrayList<HashMap<String, Object>> mAppList;

    public TagListAdapter(Context context, ArrayList<HashMap<String, Object>> appList) {

        this.mInflater = LayoutInflater.from(context);
        this.mAppList = appList;
        isSelected = new HashMap<Integer, Boolean>();        
        for(HashMap<String,Object> hm :appList){            
            isSelected.put((Integer) hm.get("trackId"), false);
        }
        
    }

    @Override
    public int getCount() {

        return mAppList.size();
    }

    
    /**
     * Only the row is removed; isSelected and itemMap keep any entry for its trackId.
     */
    public void removeItem(int index) {
        mAppList.remove(index);
        this.notifyDataSetChanged();
    }
    
    @Override
    public Object getItem(int position) {

        return mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids shift after removeItem.
        return position;
    }

    /**
     * Holds the holder of the row most recently created or recycled by getView; the checkbox
     * listeners read this field too.
     */
    ViewHolder holder = null;

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            holder = new ViewHolder();

            view = mInflater.inflate(R.layout.private_playlistdetail_tablist_item_popwindow, null);
            holder.cbox = (CheckBox) view.findViewById(R.id.id_cbox);
            holder.title = (TextView) view.findViewById(R.id.tv_songMessage);
            holder.favoriteId = (TextView) view.findViewById(R.id.tv_favaiteId);
            holder.trackId = (TextView) view.findViewById(R.id.tv_trackId);
            holder.singer = (TextView) view.findViewById(R.id.singer);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        HashMap<String, Object> appInfo = mAppList.get(position);
        if (appInfo != null) {
            String itemDesc = (String) appInfo.get("songMessage");
            holder.title.setText(itemDesc);
            holder.singer.setText((String) appInfo.get("singer"));
            // A new listener is attached on each bind and captures the current position, so a
            // recycled row acts on the item it now shows.
            holder.cbox.setOnClickListener(new checkBoxOnClickListener(position));

            
            // The check state is restored from isSelected, because a recycled view still carries
            // the previous row's state.
            holder.cbox.setChecked((isSelected.get((Integer)appInfo.get("trackId"))));
        }
        return view;
    }

    public final class ViewHolder {
        public TextView title;
        public TextView singer;
        public CheckBox cbox;
        public TextView favoriteId;
        public TextView trackId;
    }

    class checkBoxOnClickListener implements View.OnClickListener {

        private int position;

        checkBoxOnClickListener(int pos) {

            this.position = pos;

        }

        @Override
        public void onClick(View view) {

            HashMap<String, Object> appInfo = (HashMap<String, Object>) getItem(position);                                 
            if (view.getId() == holder.cbox.getId()) {
                // The stored flag, not the box's current state, decides the new value: a stored
                // false sets the box checked and puts the row's PlayListItem into itemMap.
                holder.cbox.setChecked(!isSelected.get((Integer) appInfo.get("trackId")));
                if (holder.cbox.isChecked()) {
                    
                    itemMap.put((Integer) appInfo.get("trackId"), (PlayListItem)appInfo.get("playListItem"));

                } else {
                    
                    itemMap.remove((Integer) appInfo.get("trackId"));

                }
                // Writes the new state back under the same trackId, and then redraws every row
                // from the maps.
                isSelected.put((Integer)appInfo.get("trackId"), holder.cbox.isChecked());
                notifyDataSetChanged();

            }

        }

    }

    /**
     * Returns the live map, which keeps changing as boxes are clicked.
     */
    public HashMap<Integer, PlayListItem> getCbCheckedId() {

        return itemMap;
    }
}

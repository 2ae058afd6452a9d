/*
 * Shows a chat-style message list in which each map becomes an incoming or an outgoing bubble,
 * chosen by comparing its sender id with the logged-in user's id. getItemViewType and
 * getViewTypeCount report two row layouts so the list recycles a row only for the same side.
 * getView fills the avatar, time, text and, for some incoming message types, a gift icon; the
 * avatar and gift icon get click listeners that open the sender's profile or a song-receiving
 * dialog.
 */
package com.fenberen.component;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.activity.PersonInfoActivity_new;
import com.fenberen.dialog.ReceiveSongDialog;
import com.fenberen.iMusicApplication;
import com.fenberen.picture.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageRecordAdapter extends BaseAdapter {

    /**
     * Count taken at construction; getItem and getItemId compare against it while getCount reads
     * the live list, so entries added later report null and -1 from those two.
     */
    public int size = 0;
    private ArrayList<HashMap<String, Object>> mData;
    public LayoutInflater mInflater;
    private ImageLoader imageLoader;
    public Activity mContext;

    private static final int TYPE_FROM = 0;
    private static final int TYPE_TO = 1;
    private static final int TYPE_MAX_COUNT = TYPE_TO + 1;

    public MessageRecordAdapter(Activity context, ArrayList<HashMap<String, Object>> alt) {
        mContext = context;
        this.mData = alt;
        this.mInflater = LayoutInflater.from(context);
        this.imageLoader = new ImageLoader(mContext);
        size=mData.size();
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return position >= size ? null : mData.get(position);
    }

    public long getItemId(int position) {
        return position >= size ? -1 : position;
    }

    public int getItemViewType(int position) {
        // A sender other than the current user is incoming, except id 0, which goes to the user's
        // own side: with user id 5, sender 8 gives TYPE_FROM and senders 5 or 0 give TYPE_TO.
        // tvSenderId must hold an Integer for the cast.
        int senderId = (Integer) mData.get(position).get("tvSenderId");
        return (senderId != iMusicApplication.getInstance().getUserId() && senderId != 0) ? TYPE_FROM : TYPE_TO;
    }

    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int pos = position;
        try {
            if (position < 0) {
                pos = 0;
            }
            if (position > this.getCount()) {
                pos = this.getCount() - 1;
            }

            int type = getItemViewType(position);

            HashMap<String, Object> al = mData.get(pos);

            int senderId = (Integer) al.get("tvSenderId");
            int msgType = (Integer) al.get("msgType");
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_FROM:
                        convertView = mInflater.inflate(R.layout.chatting_item_from, null);
                        break;
                    case TYPE_TO:
                        convertView = mInflater.inflate(R.layout.chatting_item_to, null);
                        break;
                }
                holder.avatar = (ImageView) convertView.findViewById(R.id.chatting_avatar_iv);
                holder.iv_gift = (ImageView) convertView.findViewById(R.id.iv_gift);
                holder.tvSendTime = (TextView) convertView.findViewById(R.id.tvSendTime);
                holder.tvSenderInfo = (TextView) convertView.findViewById(R.id.tvSenderInfo);

                // Caps the text width at the screen width minus an avatar plus margin on each
                // side: 18 dp at density 1.5 is 27 px, with a 60 px avatar that makes 87, so a 480
                // px screen leaves 306 px. A non-positive result leaves the width uncapped.
                final int MARGIN_DP = 18;

                float density = mContext.getResources().getDisplayMetrics().density;
                int margin = (int) Math.ceil(MARGIN_DP * density);
                int imgMaxWidth = holder.avatar.getLayoutParams().width + margin;
                Display display = mContext.getWindowManager().getDefaultDisplay();
                int textMaxWidth = display.getWidth() - imgMaxWidth * 2;
                if (textMaxWidth > 0) {
                    holder.tvSenderInfo.setMaxWidth(textMaxWidth);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                if (al.get("headPic") != null && al.get("headPic") instanceof Integer) {
                    holder.avatar.setImageResource((Integer) al.get("headPic"));
                } else if (al.get("headPic") != null && al.get("headPic") instanceof Bitmap) {
                    holder.avatar.setImageBitmap((Bitmap) al.get("headPic"));
                } else if (al.get("headPic") != null && al.get("headPic") instanceof String && ((String) al.get("headPic")).contains("http://")) {
                    imageLoader.DisplayImage((String) al.get("headPic"), holder.avatar);
                } else {
                    if (al.get("senderSex") != null && ((String) al.get("senderSex")).equalsIgnoreCase("0")) {
                        holder.avatar.setImageResource(R.drawable.default_avatar_sml);
                    } else {
                        holder.avatar.setImageResource(R.drawable.default_avatar_sml);
                    }
                }
                // A new listener is set on every bind so a recycled row opens its current sender.
                holder.avatar.setOnClickListener(new UserInfoDetail(senderId + ""));
                if (type == TYPE_TO) {
                    holder.iv_gift.setVisibility(View.GONE);
                } else {
                    // Substring test against the text "1,7,9": msgType 7 shows the gift icon,
                    // msgType 2 hides it.
                    if ("1,7,9".contains(String.valueOf(msgType))) {
                        holder.iv_gift.setVisibility(View.VISIBLE);
                        holder.iv_gift.setOnClickListener(new ShowGiftDetail((String) al.get("extended")));
                    } else {
                        holder.iv_gift.setVisibility(View.GONE);
                    }
                }
                holder.tvSendTime.setText((CharSequence) al.get("tvSendTime"));
                if (al.get("tvSenderInfo") == null) {
                    holder.tvSenderInfo.setText("");
                } else {
                    holder.tvSenderInfo.setText((CharSequence) al.get("tvSenderInfo"));
                }
            } catch (Exception e) {
                // Any failure while filling the row blanks the message text; the row is still
                // returned.
                holder.tvSenderInfo.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public static class ViewHolder {
        public ImageView avatar;
        public ImageView iv_gift;
        public TextView tvSendTime;
        public TextView tvSenderInfo;
    }

    /**
     * Opens the profile of the given sender id. A negative id shows a toast that the profile can't
     * be viewed, network status 0 shows a no-network toast, otherwise PersonInfoActivity_new
     * starts with the id as a String extra named userId; a non-numeric id throws and is only
     * logged.
     */
    public class UserInfoDetail implements View.OnClickListener {
        private String senderId;

        public UserInfoDetail(String senderId) {
            this.senderId = senderId;
        }

        @Override
        public void onClick(View v) {
            try {
                if (Integer.valueOf(senderId) < 0) {
                    Toast.makeText(mContext, "不能查看该用户的个人信息", Toast.LENGTH_SHORT).show();
                } else {
                    if (iMusicApplication.getInstance().getNetworkStatus() == 0) {
                        Toast.makeText(mContext, "没有网络连接", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(mContext, PersonInfoActivity_new.class);
                        intent.putExtra("userId", senderId);
                        mContext.startActivity(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a ReceiveSongDialog built from the message's extended field, titled 收歌.
     */
    public class ShowGiftDetail implements View.OnClickListener {
        private String extened;

        public ShowGiftDetail(String extened) {
            this.extened = extened;
        }

        @Override
        public void onClick(View v) {
            try {
                ReceiveSongDialog receiveSongDialog = new ReceiveSongDialog(mContext, extened);
                receiveSongDialog.setTitle("收歌");
                receiveSongDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

/*
 * Shows a translucent, title-less dialog that sums up a finished round from a RockResult: a list
 * of ranked rows, plus seal and congratulation images picked from the result's record flags. The
 * constructor only stores the context and result. onCreate inflates the layout, looks up the views
 * and calls init, which builds one map per row, hands the maps to a CommonAdapter and sets the
 * images. The close icon cancels the dialog, broadcasts "liveRockIsOver" through the stored
 * context and passes the root view to the application's unbindDrawables.
 */
package com.fenberen.component;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.live.model.LiveUser;
import com.fenberen.live.model.RockResult;

import java.util.ArrayList;
import java.util.HashMap;

public class ShakeResultDialog extends Dialog {
	private ArrayList<HashMap<String, Object>> mData;
	private ListView listview;
	private ImageView iv_close;
	private ImageView iv_pk;
	private ImageView iv_record;
	private ImageView iv_congratulations;
	private ImageView iv_word;
	private CommonAdapter adapter;
	private RockResult result;
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	private Context mContext;
    public ShakeResultDialog(Context context, RockResult result) {
		super(context, theme);
		this.mContext = context;
		this.result = result;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        setContentView(R.layout.shakeresult_dialog);
        //为listview 设置数据
        listview = (ListView)findViewById(R.id.lv_result);
        //关闭按钮，创建按钮自身的事件
        iv_close = (ImageView)findViewById(R.id.iv_close);
        iv_close.setOnClickListener(closeListener);
        //创建pk胜利icon
        iv_pk = (ImageView)findViewById(R.id.iv_pk);
        //创建自创记录icon
        iv_record = (ImageView)findViewById(R.id.iv_record);
        //创建恭喜icon
        iv_congratulations = (ImageView)findViewById(R.id.iv_congratulations);
        //创建世界记录icon
        iv_word = (ImageView)findViewById(R.id.iv_word);
        // init reads listview and the image views, so it must run after these lookups. If it is
        // called earlier, the null views throw inside its try block, the exception is only printed
        // and the list stays empty.
        init();
    }
    
    // 关闭按钮的事件：关闭对话框，发送结束广播并释放图片
    View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only taps on the close icon send this broadcast; dismissing the dialog any other way
			// does not pass through here.
			ShakeResultDialog.this.cancel();
			Intent intent = new Intent("liveRockIsOver");
			mContext.sendBroadcast(intent);
			iMusicApplication.getInstance().unbindDrawables(findViewById(R.id.RootView));
		}
	}; 
	
    //为listview设置数据
	public void init() {
		try {
			// 构造数据
			mData = new ArrayList<HashMap<String, Object>>();
			// Ranks one to three always get a row, in that order. A missing user gives a
			// placeholder row with the default avatar id, "+0" counts, the male icon and a fixed
			// nickname.
			HashMap<String, Object> arr1 = new HashMap<String, Object>();
			HashMap<String, Object> arr2 = new HashMap<String, Object>();
			HashMap<String, Object> arr3 = new HashMap<String, Object>();
			if(result.getLiveUser1()!=null){
				arr1.put("order", R.drawable.paiming_1);
				// Here "portrail" holds a URL string, while placeholder rows store an Integer
				// drawable id under the same key.
				arr1.put("portrail", result.getLiveUser1().getPortraitUrl());
				// A getFlower1 of 5 is shown as "+5". In the sex check below, any value other than
				// 0 picks the female icon.
				arr1.put("flower", "+"+result.getFlower1());
				arr1.put("score", "+"+result.getExperience1());
				if(result.getLiveUser1().getSex()==0){
					arr1.put("sex", R.drawable.male);
				}else{
					arr1.put("sex", R.drawable.female);
				}
				arr1.put("nickname",result.getLiveUser1().getNick());
				mData.add(arr1);
			}else{
				arr1.put("order", R.drawable.paiming_1);
				arr1.put("portrail", R.drawable.default_avatar_sml);
				arr1.put("flower", "+0");
				arr1.put("score", "+0");
				arr1.put("sex", R.drawable.male);
				arr1.put("nickname", "这名次没有人");
				mData.add(arr1);
			}
			if(result.getLiveUser2()!=null){
				arr2.put("order", R.drawable.paiming_2);
				arr2.put("portrail", result.getLiveUser2().getPortraitUrl());
				arr2.put("flower", "+"+result.getFlower2());
				arr2.put("score", "+"+result.getExperience2());
				if(result.getLiveUser2().getSex()==0){
					arr2.put("sex", R.drawable.male);
				}else{
					arr2.put("sex", R.drawable.female);
				}
				arr2.put("nickname",result.getLiveUser2().getNick());
				mData.add(arr2);
			}else{
				arr2.put("order", R.drawable.paiming_2);
				arr2.put("portrail", R.drawable.default_avatar_sml);
				arr2.put("flower", "+0");
				arr2.put("score", "+0");
				arr2.put("sex", R.drawable.male);
				arr2.put("nickname", "这名次没有人");
				mData.add(arr2);
			}
			if(result.getLiveUser3()!=null){
				arr3.put("order", R.drawable.paiming_3);
				arr3.put("portrail", result.getLiveUser3().getPortraitUrl());
				arr3.put("flower", "+"+result.getFlower3());
				arr3.put("score", "+"+result.getExperience3());
				if(result.getLiveUser3().getSex()==0){
					arr3.put("sex", R.drawable.male);
				}else{
					arr3.put("sex", R.drawable.female);
				}
				arr3.put("nickname",result.getLiveUser3().getNick());
				mData.add(arr3);
			}else{
				arr3.put("order", R.drawable.paiming_3);
				arr3.put("portrail", R.drawable.default_avatar_sml);
				arr3.put("flower", "+0");
				arr3.put("score", "+0");
				arr3.put("sex", R.drawable.male);
				arr3.put("nickname", "这名次没有人");
				mData.add(arr3);
			}
			// The DJ row is added only during a live session, and only if the engine's user cache
			// holds the DJ's id, so the list has three or four rows.
			if(iMusicApplication.getInstance().isLiving()){
				short djId = iMusicApplication.getInstance().getLiveEngine().getDjLiveId();
				LiveUser dj = iMusicApplication.getInstance().getLiveEngine().getCachedUser(djId);
				if(dj!=null){
					HashMap<String, Object> arr4 = new HashMap<String, Object>();
					arr4.put("order", R.drawable.paiming_4);
					arr4.put("portrail", dj.getPortraitUrl());
					arr4.put("flower", "+"+result.getDjFlower());
					arr4.put("score", "+"+result.getDjExperience());
					if(dj.getSex()==0){
						arr4.put("sex", R.drawable.male);
					}else{
						arr4.put("sex", R.drawable.female);
					}
					arr4.put("nickname",dj.getNick());
					mData.add(arr4);
				}

			}
			// Keys and view ids pair up by index, e.g. "flower" at index 2 goes to R.id.tv_flower,
			// so both arrays must be reordered together.
			adapter = new CommonAdapter(mContext, mData, R.layout.shakeresult_item, new String[] {"order","portrail","flower","score", "sex", "nickname"}, new int[] { R.id.iv_order, R.id.iv_portail, R.id.tv_flower, R.id.tv_score, R.id.iv_sex, R.id.tv_nickname }, R.layout.shakeresult_item);
			listview.setAdapter(adapter);
			//初始化不同的显示图片，根据奖励来显示不同的效果
			if (result.isWordRecordBroken()) {
				iv_pk.setImageResource(R.drawable.pk_victory_seal);
				iv_record.setImageResource(R.drawable.zichuangjilu_seal);
				iv_congratulations.setImageResource(R.drawable.congratulation01);
				iv_word.setImageResource(R.drawable.world_seal);
				((RelativeLayout.LayoutParams) iv_congratulations.getLayoutParams()).topMargin = 0;
				TextView tv_con = (TextView)findViewById(R.id.tv_congratulations);
				tv_con.setText("新世界记录！每人奖花1朵");
			} else {
			    TextView tv_con = (TextView)findViewById(R.id.tv_congratulations);
			    tv_con.setVisibility(View.GONE);
                // These checks are independent and run in order, so later ones win. The day and DJ
                // seals can both appear, and a getResult() of 0 replaces any congratulation image
                // with congratulations2.
                if (result.isDayRecordBroken()) {
                    iv_pk.setImageResource(R.drawable.pk_victory_seal);
                    iv_congratulations.setImageResource(R.drawable.congratulation01);
                }
                if (result.isDJRecordBroken()) {
                    iv_record.setImageResource(R.drawable.zichuangjilu_seal);
                    iv_congratulations.setImageResource(R.drawable.congratulation01);
                }
                if(result.getResult()==0){
                	iv_congratulations.setImageResource(R.drawable.congratulations2);
                }
			    
			}

		} catch (Exception e) {
			// Any failure here, including a null result, is only printed, which leaves whatever
			// rows and images were set before it.
			e.printStackTrace();
		}
		
	}
    
}

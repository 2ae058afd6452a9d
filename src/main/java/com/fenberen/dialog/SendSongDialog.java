/*
 * Reports the outcome of a song request with a toast, and on success records an updated send
 * counter and send time through the application database. The mSendFinish runnable reads the
 * shared result fields (isSucceed, errorMsg, privilege) and then calls recordSendTime, which
 * builds a fresh Privilege and writes it back.
 */
package com.fenberen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.iMusicApplication;
import com.fenberen.model.Privilege;
import com.fenberen.model.User;
import com.fenberen.util.LogUtil;

public class SendSongDialog extends Dialog{
	
	private EditText mInfo;
	private TextView mDesc;
	private Button okBtn;
	private Button cancelBtn;
	private String errorMsg;
	private boolean isSucceed;
		
	private Privilege privilege;
	private User friend;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Checks success first; the failure toast appears only when errorMsg is non-empty, so a
	 * failure without a message shows nothing. Any exception, including from the database write,
	 * is logged instead of thrown.
	 */
	public Runnable mSendFinish=new Runnable() {
		
		@Override
		public void run() {
			try{
				if(isSucceed){
					Toast.makeText(mContext, "点歌完成", Toast.LENGTH_SHORT).show();
					if(privilege!=null){
						recordSendTime(privilege.getSendCount(), privilege.getType(), privilege.getLimitCount());
					}
				}else if(errorMsg!=null&&errorMsg.length()>0){
					Toast.makeText(mContext, "点歌失败:"+errorMsg, Toast.LENGTH_SHORT).show();
				}
			}catch (Exception e) {
				LogUtil.e("", "",e);
			}
			
			
		}
	};
	
	public SendSongDialog(Context context,User f,int msgType,Privilege privilege){
		super(context);
		
		
	}
	
    public void recordSendTime(int sendCount,int type,int LimitCount) {
		Privilege p = new Privilege();
		long currentTime = System.currentTimeMillis();
		p.setSendTime(currentTime);
		// The counter wraps at the limit. With limit 3, a stored count of 1 becomes 2, while 3
		// resets to 0 and is stored as 1.
		if (sendCount >= LimitCount) {
			sendCount = 0;
		}
		sendCount++;
		p.setSendCount(sendCount);
		p.setType(type);
		p.setLimitCount(LimitCount);
		iMusicApplication.getInstance().getDatabaseInterface()
				.updatePrivilege(p);
	}

}

/*
 * Carries a button's title, a background image int and the name of a method to invoke on click. It
 * implements Parcelable so it can be passed inside an Android Parcel. writeToParcel and the Parcel
 * constructor must use the same order, the int first and then the two strings. CREATOR calls that
 * constructor when Android rebuilds the object.
 */
package com.fenberen.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ReusableButtonInfo implements Parcelable
{
     private String buttonTitle;
	 private int buttonBackgroundImage;
     private String onClickInvokeMethod;
	 
	
	/**
	 * Returns 0 because no field is a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}
	
	public String getButtonTitle() {
		return buttonTitle;
	}
	public void setButtonTitle(String buttonTitle) {
		this.buttonTitle = buttonTitle;
	}
	public int getButtonBackgroundImage() {
		return buttonBackgroundImage;
	}
	public void setButtonBackgroundImage(int buttonBackgroundImage) {
		this.buttonBackgroundImage = buttonBackgroundImage;
	}
	public String getOnClickInvokeMethod() {
		return onClickInvokeMethod;
	}
	public void setOnClickInvokeMethod(String onClickInvokeMethod) {
		this.onClickInvokeMethod = onClickInvokeMethod;
	}


	/**
	 * Changing the write order here without changing the Parcel constructor would read the values
	 * back into the wrong fields.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(buttonBackgroundImage);
		parcel.writeString(buttonTitle);
		parcel.writeString(onClickInvokeMethod);
		
	}
	
	public static final Parcelable.Creator<ReusableButtonInfo> CREATOR = new Creator<ReusableButtonInfo>() {
		
		public ReusableButtonInfo[] newArray(int size) {
			return new ReusableButtonInfo[size];
		}
		
		public ReusableButtonInfo createFromParcel(Parcel source) {
			return new ReusableButtonInfo(source);
		}
	};
	
	public ReusableButtonInfo() {
		
	}
	
    public ReusableButtonInfo(Parcel source) {
		buttonBackgroundImage=source.readInt();
		buttonTitle=source.readString();
		onClickInvokeMethod=source.readString();
	}
}

package com.fenberen.model;

import android.graphics.Bitmap;
import java.io.Serializable;

/**
 * One image of a radio or a user album: its urls, upload state and the loaded bitmap.
 */
public class ImageItem implements Serializable {

	private String imageUrl;
	private String bigImageUrl;
	private String smallImageUrl;
	private String imageState;
	private transient Bitmap imageObject;//not serialized
	private boolean uploaded;
	private boolean canDelete;
	private boolean canLeft;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public String getImageState() {
		return imageState;
	}

	public void setImageState(String imageState) {
		this.imageState = imageState;
	}

	public Bitmap getImageObject() {
		return imageObject;
	}

	public void setImageObject(Bitmap imageObject) {
		this.imageObject = imageObject;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean isCanLeft() {
		return canLeft;
	}

	public void setCanLeft(boolean canLeft) {
		this.canLeft = canLeft;
	}
}

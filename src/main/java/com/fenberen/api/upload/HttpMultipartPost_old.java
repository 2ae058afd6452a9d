/*
 * Uploads a whole file in one multipart POST on an AsyncTask and reports progress while the entity
 * is written. The CustomMultiPartEntity listener turns bytes transferred into a percentage of the
 * entity length, which onProgressUpdate stores in the job. The reply's Result, with "#" and the
 * TrackId appended when present, or else its exDesc, becomes the string given to
 * notifyUploadEnded. The HttpClient is shut down after the request and on cancel.
 */
package com.fenberen.api.upload;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.fenberen.component.CustomMultiPartEntity;
import com.fenberen.iMusicApplication;
import com.fenberen.model.UploadJob;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpMultipartPost_old extends AsyncTask<HttpResponse, Integer, String> {
	CustomMultiPartEntity multipartContent;
	HttpClient httpClient = new DefaultHttpClient();

	private Intent intent = new Intent("upload_adio_progress");
	private UploadJob mJob;
	private File file;
	private long totalSize;
	private String url;

	public HttpMultipartPost_old(UploadJob job, File file) {
		this.file = file;
		mJob = job;
		url = iMusicApplication.getInstance().getProperties().getUpAudioUrl();
	}

	@Override
	protected void onPreExecute() {
		mJob.notifyUploadStarted();
	}

	@Override
	protected String doInBackground(HttpResponse... params) {
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("user-agent",
				"Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		String serverResponse = null;
		HttpResponse result = null;
		try {
			if (isCancelled()) {
				return null;
			}
			// Example: 50000 bytes written of a 200000-byte entity publishes 25.
			multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});

			multipartContent.addPart("uploaded_file", new FileBody(file));

			// Read after the file part is added and before execute, so percentages use the full
			// multipart length, boundaries included.
			totalSize = multipartContent.getContentLength();

			mJob.setTotalSize((int) totalSize);
			httpPost.setEntity(multipartContent);
			result = httpClient.execute(httpPost, httpContext);
			serverResponse = EntityUtils.toString(result.getEntity());
			System.out.println("=====serverResponse====" + serverResponse);
			JSONObject newObj = new JSONObject(serverResponse);
			if (!newObj.isNull("Result")) {
				// Example: Result 1 with TrackId 77 yields "1#77".
				serverResponse = newObj.getString("Result");
				if (!newObj.isNull("TrackId"))
					serverResponse += "#" + newObj.getString("TrackId");
			} else if (!newObj.isNull("exDesc"))
				serverResponse = newObj.getString("exDesc");
			else
				serverResponse = "未知错误";

		} catch (IOException e) {
			e.printStackTrace();
			serverResponse = "网络异常";
		}catch (Exception e) {
			e.printStackTrace();
			serverResponse = "未知错误";
		} finally {
			// Shuts the connection manager down however the request ends, so the client can't
			// serve a second upload.
			httpClient.getConnectionManager().shutdown();
		}
		return serverResponse;
	}

	@Override
	protected void onProgressUpdate(Integer... vals) {
		mJob.setProgress(vals[0]);
		Log.d("文件正在上传:", vals[0] + "%");
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			mJob.notifyUploadEnded(result);
		} catch (Exception e) {
		}
	}

	/**
	 * 取消上传
	 */
	@Override
	protected void onCancelled() {
		try {
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCancelled();
	}
}

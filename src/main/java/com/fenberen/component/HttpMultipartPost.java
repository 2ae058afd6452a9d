/*
 * Uploads one file in the background as a multipart POST field named uploaded_file, and reports
 * back only through broadcasts. Upload percentages go out as "upload_adio_progress" intents and
 * the final outcome as one "upload_adio_complete" intent. doInBackground builds the entity, sets
 * totalSize before sending so the progress callback can compute percentages, and reduces the JSON
 * reply to a short result string. The HttpClient is shut down when the upload ends, and again on
 * cancellation.
 */
package com.fenberen.component;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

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

/**
 * 声音的文件分段上传类
 * 
 */
public class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, String> {
	private Context context;
	/**
	 * One intent is reused for every progress broadcast, and its progress extra is overwritten
	 * each time.
	 */
	private Intent intent = new Intent("upload_adio_progress");
	private File file;
	private String url;
	private long totalSize;
	HttpClient httpClient = new DefaultHttpClient();
	CustomMultiPartEntity multipartContent;

	public HttpMultipartPost(Context context, File file, String url) {
		this.context = context;
		this.file = file;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected String doInBackground(HttpResponse... params) {
		HttpResponse httpResponse = null;
		String result = null;

		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);

		// Sends a fixed browser-style user-agent with the upload.
		httpPost.setHeader(
				"user-agent",
				"Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

		try {
			if (isCancelled()) {
				return result;
			}

			// Percent is bytes sent / totalSize * 100, computed in float; for example, 250,000 of
			// 1,000,000 bytes gives 25. Integer division would give 0 until the very end.
			multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {// 匿名内部类

						// publishProgress方法可以更新进度
						public void transferred(long num) {
							// 获得当前更新进度
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});

			multipartContent.addPart("uploaded_file", new FileBody(file));

			// Must be set before execute so that transferred() divides by the real length.
			totalSize = multipartContent.getContentLength();// 总共文件的长度

			httpPost.setEntity(multipartContent);// 将MultipartEntity设置给HttpPost

			httpResponse = httpClient.execute(httpPost, localContext);// 接受响应

			String serverResponse = EntityUtils.toString(httpResponse.getEntity());

			// The result string is Result, followed by "#" and TrackId when present; otherwise
			// exDesc, otherwise "-1". A reply that is not JSON throws and gives "-3", and an
			// IOException gives "-2".
			JSONObject newObj = new JSONObject(serverResponse);
			System.out.println("=====serverResponse====" + serverResponse);

			if (!newObj.isNull("Result")) {// 保存 成功或失败 标记
				result = newObj.getString("Result");
				if (!newObj.isNull("TrackId")) {
					result += "#" + newObj.getString("TrackId");
				}
			} else if (!newObj.isNull("exDesc"))
				result = newObj.getString("exDesc");
			else
				result = "-1";

		} catch (IOException e) {
			e.printStackTrace();
			result = "-2";

		} catch (Exception e) {
			result = "-3";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

		intent.putExtra("progress", progress[0].intValue());
		context.sendBroadcast(intent);
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			Intent in = new Intent("upload_adio_complete");
			// Splits "result#trackId" back into two extras; any other shape is sent whole as
			// result.
			String[] res = result.split("#");
			if (res.length == 2) {
				in.putExtra("result", res[0]);
				in.putExtra("trackId", res[1]);
			} else
				in.putExtra("result", result);
			context.sendBroadcast(in);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCancelled() {
		try {
			// Closes connections if the task is cancelled mid-upload.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCancelled();
	}

}

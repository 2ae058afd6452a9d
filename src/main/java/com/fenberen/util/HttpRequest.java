/*
 * Sends the app's HTTP requests to its API servers and returns the bodies as strings or JSON
 * objects, plus plain fetches and file downloads. GET calls build a URL from a server base, a path
 * and a query string, add network and device fields, send the stored session cookie, and on login
 * requests save a returned JSESSIONID cookie. The JSON layers parse the body and turn an exId
 * field into iMusicException, except exId -33, which triggers one re-login through the user API
 * and one repeat of the request. The short overloads try the second server first and move to the
 * main server on IOException. Each session-aware transport sets or clears the JVM-wide
 * http.proxyHost/http.proxyPort properties from the APN, so that state is shared by all requests
 * in the process.
 */
package com.fenberen.util;

import android.os.Build;
import android.util.Log;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.model.User;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * All members are static; the only state used is the application singleton and the JVM system
 * properties.
 */
public class HttpRequest {
	/**
	 * Closes each stream that is not null, ignoring close errors, then disconnects conn when it is
	 * not null. Transfers call it on every way out, so nothing stays open.
	 */
	public static void closeQuietly(HttpURLConnection conn, Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}
		if (conn != null) {
			conn.disconnect();
		}
	}

	/** Drops the WAP proxy that the cmwap branches set, and no proxy that the system set. */
	private static void clearWapProxy() {
		Properties prop = System.getProperties();
		// equals on the literal also copes with an unset property (null), in which case nothing is
		// removed.
		if ("10.0.0.172".equals(prop.getProperty("http.proxyHost"))) {
			prop.remove("http.proxyHost");
			prop.remove("http.proxyPort");
		}
	}

	/**
	 * 用http请求得到json格式的结果字符串(GET方式)
	 * @param szURL
	 * @param param
	 * @return
	 * @throws IOException
	 * @throws iMusicException
	 */
	public static JSONObject HttpRequest4JsonObj(String szURL, String param, boolean isLogin) throws IOException, iMusicException {
		// Both timeouts are 10000 ms (10 s); the call goes to the overload that tries the second
		// server before the main one.
		return HttpRequest4JsonObj(szURL, param, 10000, 10000, isLogin);
	}

	/**
	 * 用http请求得到String格式的结果字符串(GET方式)
	 * @param szURL
	 * @param param
	 * @return
	 * @throws IOException
	 */
	public static String HttpRequest4String(String szURL, String param, boolean isLogin) throws IOException {
		// Any IOException from the second server leads to one retry against the main server, and
		// an IOException there reaches the caller. Other failures never fall back, because the
		// inner method catches them and returns whatever text it had read, often an empty string.
		String Server = iMusicApplication.getInstance().getSecondServer();
		String result;
		try {
			result =  HttpRequest4String(Server, szURL, param, 10000, 10000, isLogin);
		} catch (IOException e) {
			try {
				Server = iMusicApplication.getInstance().getServer();
				result =  HttpRequest4String(Server, szURL, param, 10000, 10000, isLogin);
			} catch (IOException e1) {
				throw e1;
			}
		}
		return result;
	}
	
	/**
	 * Same second-then-main fallback as the string overload, but only IOException moves to the
	 * main server; an iMusicException from the second server (a server-reported exId) is rethrown
	 * at once.
	 */
	public static JSONObject HttpRequest4JsonObj(String szURL, String param, int connectTimeout, int readTimeout, boolean isLogin)
			throws IOException, iMusicException{
		String Server = iMusicApplication.getInstance().getSecondServer();
		JSONObject retObj = null;
		try {
			retObj = HttpRequest4JsonObj(Server, szURL, param, connectTimeout, readTimeout, isLogin);
		} catch (IOException e) {
			try {
				Server = iMusicApplication.getInstance().getServer();
				retObj = HttpRequest4JsonObj(Server, szURL, param, connectTimeout, readTimeout, isLogin);
			} catch (IOException e1) {
				throw e1;
			} catch(iMusicException me) {
				throw me;
			}
		} catch(iMusicException me) {
			throw me;
		}
		return retObj;
	}

	/**
	 * Returns the parsed object when it has no exId and throws iMusicException for any exId other
	 * than -33. For -33 it logs in again and repeats the request once, returning the new object
	 * only if it lacks exId and null otherwise. Other failures, such as a body that is not JSON,
	 * give null; IOException and iMusicException pass through.
	 */
	public static JSONObject HttpRequest4JsonObj(String Server, String szURL, String param, int connectTimeout,
    		int readTimeout, boolean isLogin) throws IOException, iMusicException {
		JSONObject retObj = null;
		try {
			String retStr = HttpRequest4String(Server, szURL, param, connectTimeout, readTimeout, isLogin);
			retObj = new JSONObject(retStr);
						
			if(!retObj.isNull("exId")) {
				// exId is read as a string and then parsed, so both a number and a numeric string
				// work; a non-numeric value throws NumberFormatException, which the last catch
				// turns into a null result.
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");	
				
				if(exid != -33){
					throw new iMusicException(exid, desc);
				}
				// -33: log in again and retry the request once
				User user = null;
				try{
					// Login order: unless the stored otherCountId setting is the empty string, try
					// login2 with it, otherCountType and the IMSI. If that gives no user, or a
					// userId of 0 or less, log in by IMSI instead.
					String otherCountID = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId");
					if(!"".equals(otherCountID)){
						user = iMusicApplication.getInstance().getUserApi().login2(otherCountID, iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"),
						iMusicApplication.getInstance().getImsi());
					}
					if (user == null || user.getUserId() <= 0) {
						user = iMusicApplication.getInstance().getUserApi().login(iMusicApplication.getInstance().getImsi());
					}
				}catch(Exception e){
					try{
						user = iMusicApplication.getInstance().getUserApi().login(iMusicApplication.getInstance().getImsi());
					}catch(Exception e1){}
				}
				// The stored user is only replaced when some login produced one; the repeat below
				// runs either way.
				if (user != null) {
					iMusicApplication.getInstance().setUser(user);
				}
				// The repeat uses the same server and arguments. A second exId of any value gives
				// null rather than an exception, so each call logs in again at most once.
				retStr = HttpRequest4String(Server, szURL, param, connectTimeout, readTimeout, isLogin);
				retObj = new JSONObject(retStr);		
				if(retObj.isNull("exId")){
					return retObj;
				}
				
				return null;
			}

			// ShowUrl is optional: its X, Y and Url fields open a web-view dialog, and any error
			// reading them is ignored so the response is still returned. Only a first response
			// without exId reaches this step.
			try {
				if (!retObj.isNull("ShowUrl")) {
					JSONObject urlObj = retObj.getJSONObject("ShowUrl");
					int X = urlObj.getInt("X");
					int Y = urlObj.getInt("Y");
					String Url = urlObj.getString("Url");
					iMusicApplication.getInstance().showWebViewDialog(Url, X, Y);
				}
			} catch(Exception e) {
			}
		} catch (IOException e) {
			throw e;
		} catch(iMusicException me) {
			throw me;
		} catch (Exception e) {
			return null;
		}
		
		return retObj;
	}
    
	/**
	 * POST version of the GET JSON method, with the same exId and -33 handling but only the main
	 * server and no fallback. The string call adds fields to opt, so the repeat sends opt with
	 * those fields already present. Other failures are logged before null is returned.
	 */
	public static JSONObject HttpRequest4JsonObjWithPost(String szURL, JSONObject opt, int connectTimeout,
    		int readTimeout, boolean isLogin) throws IOException, iMusicException {
		JSONObject retObj = null;
		try {
			String retStr = HttpRequest4StringWithHttpPost(szURL, opt, connectTimeout, readTimeout, isLogin);
			retObj = new JSONObject(retStr);
						
			if(!retObj.isNull("exId")) {
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");	
				
				if(exid != -33){
					throw new iMusicException(exid, desc);
				}
				// -33: log in again and retry the request once
				User user = null;
				try{
					String otherCountID = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId");
					if(!"".equals(otherCountID)){
						user = iMusicApplication.getInstance().getUserApi().login2(otherCountID, iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"),
						iMusicApplication.getInstance().getImsi());
					}
					if (user == null || user.getUserId() <= 0) {
						user = iMusicApplication.getInstance().getUserApi().login(iMusicApplication.getInstance().getImsi());
					}
				}catch(Exception e){
					try{
						user = iMusicApplication.getInstance().getUserApi().login(iMusicApplication.getInstance().getImsi());
					}catch(Exception e1){}
				}
				if (user != null) {
					iMusicApplication.getInstance().setUser(user);
				}
				retStr = HttpRequest4StringWithHttpPost(szURL, opt, connectTimeout, readTimeout, isLogin);
				retObj = new JSONObject(retStr);		
				// A repeated response that still carries exId becomes null; ShowUrl is not read
				// from a repeated response.
				if(!retObj.isNull("exId")){
					retObj = null;
				}
			} else {
				try {
					if (!retObj.isNull("ShowUrl")) {
						JSONObject urlObj = retObj.getJSONObject("ShowUrl");
						int X = urlObj.getInt("X");
						int Y = urlObj.getInt("Y");
						String Url = urlObj.getString("Url");
						iMusicApplication.getInstance().showWebViewDialog(Url, X, Y);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			throw e;
		} catch(iMusicException me) {
			throw me;
		} catch (Exception e) {
			LogUtil.e("", "", e);
			retObj = null;
		}
		
		return retObj;
	}
	
	/**
	 * Same flow as the POST method, but it sends a GET through HttpRequest4UploadString to the
	 * main server only, with opt appended to the URL as its query string.
	 */
	public static JSONObject HttpRequest4Upload(String szURL, String opt, int connectTimeout,
    		int readTimeout, boolean isLogin) throws IOException, iMusicException {
		JSONObject retObj = null;
		try {
			String Server = iMusicApplication.getInstance().getServer();
			String retStr = HttpRequest4UploadString(Server, szURL, opt, connectTimeout, readTimeout, isLogin);
			retObj = new JSONObject(retStr);
						
			if(!retObj.isNull("exId")) {
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");	
				
				if(exid != -33){
					throw new iMusicException(exid, desc);
				}
				// -33: log in again and retry the request once
				User user = null;
				try{
					String otherCountID = iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountId");
					if(!"".equals(otherCountID)){
						user = iMusicApplication.getInstance().getUserApi().login2(otherCountID, iMusicApplication.getInstance().getDatabaseInterface().queryStringSetting("otherCountType"),
						iMusicApplication.getInstance().getImsi());
					}
					if (user == null || user.getUserId() <= 0) {
						user = iMusicApplication.getInstance().getUserApi().login(iMusicApplication.getInstance().getImsi());
					}
				}catch(Exception e){
					try{
						user = iMusicApplication.getInstance().getUserApi().login(iMusicApplication.getInstance().getImsi());
					}catch(Exception e1){}
				}
				if (user != null) {
					iMusicApplication.getInstance().setUser(user);
				}
				retStr = HttpRequest4UploadString(Server, szURL, opt, connectTimeout, readTimeout, isLogin);
				retObj = new JSONObject(retStr);		
				if(!retObj.isNull("exId")){
					retObj = null;
				}
			} else {
				try {
					if (!retObj.isNull("ShowUrl")) {
						JSONObject urlObj = retObj.getJSONObject("ShowUrl");
						int X = urlObj.getInt("X");
						int Y = urlObj.getInt("Y");
						String Url = urlObj.getString("Url");
						iMusicApplication.getInstance().showWebViewDialog(Url, X, Y);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			throw e;
		} catch(iMusicException me) {
			throw me;
		} catch (Exception e) {
			LogUtil.e("", "", e);
			retObj = null;
		}
		
		return retObj;
	}
	
	/**
	 * Unlike HttpRequest4String, this adds only Network and NetworkType to relative URLs, checks
	 * the HTTP status, and logs non-IO failures before returning the text read so far.
	 */
	public static String HttpRequest4UploadString(String Server, String szURL, String param, int connectTimeout,
			int readTimeout,
			boolean isLogin) throws IOException {
		
		String urlName;
		if (szURL.startsWith("http://")) {
			urlName = szURL + param;
		} else {
			urlName = Server + szURL + param + 
					"&Network=" + iMusicApplication.getInstance().getNetworkStatus() + 
					"&NetworkType=" + iMusicApplication.getInstance().getNetworkType();
		}
		String retString = "";
		HttpURLConnection conn = null;

		try {
			URL authUrl = new URL(urlName);
			
			conn = (HttpURLConnection) authUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			
			//cmwap
			String mMobileAPN = iMusicApplication.getInstance().getAPN();
			// System properties are process-wide, so this proxy setting also applies to other
			// connections in the app until a later non-cmwap request clears it.
			if (mMobileAPN != null
					&& mMobileAPN.compareToIgnoreCase("cmwap") == 0) {
				Properties prop = System.getProperties();
				prop.setProperty("http.proxyHost", "10.0.0.172");
				prop.setProperty("http.proxyPort", "80");
			} else {
				clearWapProxy();
			}

			// Only the part before the first ';' of the stored Set-Cookie value is sent; e.g.
			// "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc;".
			String session = iMusicApplication.getInstance().getSessionId();
			if(session != null && session.length() > 0){
				String[] s = session.split(";");
				conn.setRequestProperty("Cookie", s[0] + ";");
			}
			conn.connect();
			// guessContentTypeFromStream returns null when it does not recognise the leading bytes
			// or the stream cannot be marked; the declared Content-Type header is then the source
			// of the charset.
			String contentType = HttpURLConnection.guessContentTypeFromStream(conn.getInputStream());
			int responseCode = conn.getResponseCode();
			// Status 500 or 404 becomes an IOException, which the catch below reports and
			// rethrows.
			if(responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR || responseCode == HttpStatus.SC_NOT_FOUND){
				throw new IOException();
			}
			
			if (contentType == null) {
				contentType = conn.getContentType();
			} 

			String charSet = "utf-8";

			
			if (contentType != null) {
				// The charset is everything after "charset=", so "text/html; charset=GBK" gives
				// "GBK". A match at index 0 is ignored, and with no match the utf-8 default stays.
				int i = contentType.indexOf("charset=");
				if (i > 0) {
					charSet = contentType.substring(i + "charset=".length());
				}
			}		
			
			// With isLogin, the first Set-Cookie value containing JSESSIONID becomes the stored
			// session id, which later requests send back through the Cookie header above. Header
			// names are compared without regard to case, and the null key of the status line is
			// skipped.
			if(isLogin){
				Map<String,List<String>> headers = conn.getHeaderFields();    
		        Iterator<String> i = headers.keySet().iterator();
		        while(i.hasNext())
		        {
		        	String key = i.next();
		        	if(key != null && key.compareToIgnoreCase("Set-Cookie") == 0){
		        		List<String> sessions = headers.get(key);
		        		for(int j = 0;j<sessions.size();j++){
		        			if(sessions.get(j).contains("JSESSIONID")){
		        				iMusicApplication.getInstance().setSessionId(sessions.get(j));
		        				break;
		        			}
		        		}
		        	}
		        }    
			}
			
			// Each line is prefixed with "\n", so a non-empty body comes back starting with a
			// newline and without its last line break; JSON parsing skips that leading whitespace.
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charSet));
			String line;
			while ((line = in.readLine()) != null) {
				retString += "\n" + line;
			}
		} catch (IOException e) {
			// Failures are reported as ApiFailed with the full URL, except for the _report.jpg?
			// path itself, so a failing report request does not report itself. Errors while
			// reporting are ignored, so the original IOException is the one rethrown.
			try {
				if(!szURL.equalsIgnoreCase("_report.jpg?")){
					iMusicApplication.getInstance().report("ApiFailed",urlName);
				}
			} catch(Exception ee){}
			throw e;
		} catch (OutOfMemoryError e) {
            // OutOfMemoryError and other non-IO errors are logged, and the text read so far is
            // returned instead of an exception.
            LogUtil.e("", "", e);
		} catch (Exception e) {
            LogUtil.e("", "", e);
		} finally {
			if(conn !=null)
				conn.disconnect();
		}
		return retString;
	}
	/**
	 * Main GET transport behind the JSON and fallback methods. Relative URLs get OS, Network,
	 * NetworkType and IMSI added; the OS release also goes into the User-Agent. The status code is
	 * not checked, and non-IO errors are swallowed silently, returning whatever text was read.
	 */
	public static String HttpRequest4String(String Server, String szURL, String param, int connectTimeout,
			int readTimeout,
			boolean isLogin) throws IOException {
		
        String os = android.os.Build.VERSION.RELEASE;
		String urlName;
		if (szURL.startsWith("http://")) {
			urlName = szURL + param;
		} else {
			urlName = Server + szURL + param + "&OS=" + os +
			    "&Network=" + iMusicApplication.getInstance().getNetworkStatus() +
			      "&NetworkType=" + iMusicApplication.getInstance().getNetworkType() +
				  "&IMSI=" + iMusicApplication.getInstance().getImsi();
		}
		String retString = ""; 
		URLConnection conn = null;

		try {
			URL authUrl = new URL(urlName);
			
			conn = authUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/5.0 (Linux; U; "+os+"; en-us; Nexus One Build/FRF91) "
					+"AppleWebKit/533.1 (KHTML, like Gecko) "
					+ "Version/4.0 Mobile Safari/533.1");
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			
			//cmwap
			String mMobileAPN = iMusicApplication.getInstance().getAPN();
			if (mMobileAPN != null
					&& mMobileAPN.compareToIgnoreCase("cmwap") == 0) {
				Properties prop = System.getProperties();
				prop.setProperty("http.proxyHost", "10.0.0.172");
				prop.setProperty("http.proxyPort", "80");
			} else {
				clearWapProxy();
			}

			String session = iMusicApplication.getInstance().getSessionId();
			if(session != null && session.length() > 0){
				String[] s = session.split(";");
				conn.setRequestProperty("Cookie", s[0] + ";");
			}
			conn.connect();
			String contentType = null;
			// A failure while sniffing the content type is ignored so the request goes on to the
			// header fallback; a real stream error shows up again when the body is read.
			try{
			contentType = URLConnection.guessContentTypeFromStream(conn.getInputStream());
			}catch(Exception e){}
			
			if (contentType == null) {
				contentType = conn.getContentType();
			} 

			String charSet = "UTF-8";

			
			if (contentType != null) {
				int i = contentType.indexOf("charset=");
				if (i > 0) {
					charSet = contentType.substring(i + "charset=".length());
				}
			}		
			
			if(isLogin){
				Map<String,List<String>> headers = conn.getHeaderFields();    
		        Iterator<String> i = headers.keySet().iterator();    
		        while(i.hasNext())    
		        {    
		        	String key = i.next();
		        	if(key != null && key.compareToIgnoreCase("Set-Cookie") == 0){
		        		List<String> sessions = headers.get(key);
		        		for(int j = 0;j<sessions.size();j++){
		        			if(sessions.get(j).contains("JSESSIONID")){
		        				iMusicApplication.getInstance().setSessionId(sessions.get(j));
		        				break;
		        			}
		        		}
		        	}
		        }    
			}
			
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charSet));
			String line;
			while ((line = in.readLine()) != null) {
				retString += "\n" + line;
			}
		} catch (IOException e) {
			try {
				if(!szURL.equalsIgnoreCase("_report.jpg?")){
					iMusicApplication.getInstance().report("ApiFailed",urlName);
				}
			} catch(Exception ee){}
			throw e;
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		} finally {
			// openConnection is typed as URLConnection, so disconnect is only called when it is an
			// HttpURLConnection.
			if(conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).disconnect();
		}
		return retString;
	}
	
	public static String HttpRequest4StringWithHttpPost(String szURL, JSONObject opt, int connectTimeout,
			int readTimeout,
			boolean isLogin) throws IOException {
		
		String Server = iMusicApplication.getInstance().getServer();
		String actUrl = "";
		HttpClient httpClient = null;
		if (szURL.startsWith("http://")) {
			actUrl = szURL;
		} else {
			actUrl = Server + szURL;
		}
		String retString = "";
		try {
		

			// cmwap
			String mMobileAPN = iMusicApplication.getInstance().getAPN();
			if (mMobileAPN != null
					&& mMobileAPN.compareToIgnoreCase("cmwap") == 0) {
				Properties prop = System.getProperties();
				prop.setProperty("http.proxyHost", "10.0.0.172");
				prop.setProperty("http.proxyPort", "80");
			} else {
				clearWapProxy();
			}
			HttpPost httpRequest = new HttpPost(actUrl);
			httpClient = new DefaultHttpClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();//鉴于HTTP协议格式设置请求参数
			opt.put("Network", String.valueOf(iMusicApplication.getInstance().getNetworkStatus()));
			opt.put("NetworkType", String.valueOf(iMusicApplication.getInstance().getNetworkType()));
			opt.put("OS", String.valueOf(android.os.Build.VERSION.RELEASE));
			Iterator<String> iter = opt.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				// getString turns non-string values into text, so numbers and booleans are sent as
				// their string form.
				String value = opt.getString(key);
				NameValuePair param = new BasicNameValuePair(key, value);
				params.add(param);
			}
			
			//添加参数
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			String session = iMusicApplication.getInstance().getSessionId();
			if(session != null && session.length() > 0){
				String[] s = session.split(";");
				httpRequest.addHeader("Cookie", s[0] + ";");
			}
			// Timeouts in milliseconds are set as client params: CONNECTION_TIMEOUT for connecting
			// and SO_TIMEOUT for waiting on data.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, readTimeout);
			//发送请求并等待响应
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			//读返回数据
			retString = EntityUtils.toString(httpResponse.getEntity());
		} catch(IOException e){
			try {
				if(!szURL.equalsIgnoreCase("_report.jpg?")){
					iMusicApplication.getInstance().report("ApiFailed",actUrl);
				}
			} catch(Exception ee){}
			throw e;
		}catch (OutOfMemoryError e) {
            LogUtil.e("", "", e);
		} catch (Exception e) {
            LogUtil.e("", "", e);
		} finally {
			if (httpClient != null) {
				// Each call makes its own DefaultHttpClient, so shutting down its connection
				// manager releases that call's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return retString;
	}		

	/**
	 * Plain GET with no cookie, proxy handling or added fields, and 3 s timeouts. It falls back to
	 * gb2312 when no charset is declared. Any error is logged and gives the text read so far,
	 * often an empty string.
	 */
	public static String HttpRequest4StringNoSession(String szURL,  String param) {
		String urlName = szURL + param;

		String retString = "";
		URLConnection connection = null;
		try {
			URL authUrl = new URL(urlName);
			connection = authUrl.openConnection();
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
	
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);

			connection.connect();
			String contentType = URLConnection.guessContentTypeFromStream(connection.getInputStream());
			if (contentType == null) {
				contentType = connection.getContentType();
			} 
			
			String charSet = "gb2312";
			if (contentType != null) {
				int i = contentType.indexOf("charset=");
				if (i > 0) {
					charSet = contentType.substring(i + "charset=".length());
				}
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), charSet));
			String line;
			while ((line = in.readLine()) != null) {
				retString += "\n" + line;
			}
		} catch (Exception e) {
            LogUtil.e("", "", e);
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
		return retString;
	}
	
	/**
	 * Like HttpRequest4StringNoSession but with 10 s timeouts, HTTP 500/404 raised as IOException,
	 * and IOException rethrown to the caller; other failures give null instead of a string.
	 */
	public static String HttpRequest4StringWithoutSession(String szURL,  String param) throws IOException {
		String urlName = szURL + param;
		HttpURLConnection conn = null;
		try {
			String retString = "";
			URL authUrl = new URL(urlName);
			conn = (HttpURLConnection) authUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.connect();
			String contentType = HttpURLConnection.guessContentTypeFromStream(conn.getInputStream());
			int responseCode = conn.getResponseCode();
			Log.i("ccccccccccccccccccccccccccode",""+responseCode);
			if(responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR || responseCode == HttpStatus.SC_NOT_FOUND){
				throw new IOException();
			}
			
			if (contentType == null) {
				contentType = conn.getContentType();
			} 

			String charSet = "gb2312";

			
			if (contentType != null) {
				int i = contentType.indexOf("charset=");
				if (i > 0) {
					charSet = contentType.substring(i + "charset=".length());
				}
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charSet));
			String line;
			while ((line = in.readLine()) != null) {
				retString += "\n" + line;
			}
			return retString;
		} catch(IOException e){
			e.printStackTrace();
            LogUtil.e("", "", e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
            LogUtil.e("", "", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached only after a non-IO exception has been caught and logged.
		return null;
	}
	
	/**
	 * Downloads a file into the given directory; a file that already exists there is not downloaded again.
	 * @param destPath - target directory
	 * @param fileName - 文件名
	 * @param fileURL - URL路径
	 * @return true if the file exists or was downloaded, false otherwise
	 */
	public static Boolean downloadFile(String destPath, String fileName, String fileURL) {
		int buffersize = 1024;
		byte[] buf = new byte[buffersize];
		try {
			File f = new File(destPath);
			// Missing directories are created with their parents. An existing target file counts
			// as success without any check of its content.
			if (!f.exists()) {
    			new File(destPath).mkdirs();
			}
			File imageFile = new File(destPath, fileName);
			if (imageFile.exists()) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		// A network status of 0 returns false without trying the download.
		if(iMusicApplication.getInstance().getNetworkStatus() == 0) {
			return false;
		}
		FileOutputStream f = null;
		HttpURLConnection conn = null;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(fileURL).openConnection();			
			conn = c;
			c.setRequestProperty("accept", "*/*");
			c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; "
					+ "Android 2.3.7; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) "
					+ "Version/4.0 Mobile Safari/533.1");
			c.setRequestProperty("connection", "Keep-Alive");
			c.setRequestMethod("GET");
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			c.connect();
			// write to a .tmp file first and rename it once the download is complete
			File file = new File(destPath, fileName + ".tmp");
			f = new FileOutputStream(file);

			int lenght;
			InputStream in = c.getInputStream();
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((lenght = in.read(buf)) > 0) {
				f.write(buf, 0, lenght);
			}
			f.flush();
			file.renameTo(new File(destPath, fileName));
			f.close();
			return true;
		} catch (Exception e) {
			// On any failure the final name is never created from a partial download, so a later
			// call tries the download again.
			if (f != null) {
				try {
					f.close();
				} catch (IOException e1) {
				    e1.printStackTrace();
				}
			}
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

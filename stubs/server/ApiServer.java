/*
 * A stand-in for the app's web API server, written for this project (the real one cannot be had).
 * It answers on loopback every command the api classes send (auth.do / share.do / search.do
 * ?cmd=..., Login?, PropertiesQuery?, UrlQuery?, AnnounceQuery?, UpFile3?, UpAudio?, the ImServer
 * message poll, the ../web/ pages), with JSON of the shape util/JsonPaser and the api/*Impl
 * classes read. Its data comes from server/data.json; what the app writes (follows, favourites,
 * comments, messages, uploads, published channels, ...) is kept in memory.
 *
 * It parses HTTP itself on a ServerSocket instead of using com.sun.net.httpserver: the app sends
 * raw '|', '{' and '"' in query strings (TrackId=5|7|, Add=3|8|, Radio={...}), which the JDK
 * HttpServer rejects with 400.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
public final class ApiServer {

	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "api-stand-in");
		t.setDaemon(true);
		return t;
	});
	private final String host;
	private final String base;
	private volatile boolean running = true;

	// data loaded from data.json, changed in memory by what the app writes
	private final Map<String, Object> data;
	private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> tracks = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> radios = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> pradios = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> guesses = new HashMap<Integer, Map<String, Object>>();
	private final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> sentGifts = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> shares = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> visits = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> scoreLog = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> accounts = new ArrayList<Map<String, Object>>();
	private final Set<String> follows = new HashSet<String>();
	private final Set<String> blacklist = new HashSet<String>();
	private final Set<String> praises = new HashSet<String>();
	private final List<String> challenges = new ArrayList<String>();
	private final List<Object[]> received = new ArrayList<Object[]>();
	private final Map<String, Map<String, Object>> showUrls = new HashMap<String, Map<String, Object>>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<Integer, List<Map<String, Object>>> favIncrements = new HashMap<Integer, List<Map<String, Object>>>();
	private final Map<Integer, List<Map<String, Object>>> tagIncrements = new HashMap<Integer, List<Map<String, Object>>>();
	private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	private final Map<String, Map<String, Object>> uploads = new HashMap<String, Map<String, Object>>();
	private final List<Map<String, Object>> bumps = new ArrayList<Map<String, Object>>();
	private final Map<Integer, List<Map<String, Object>>> audiences = new HashMap<Integer, List<Map<String, Object>>>();
	private int nextId = 100000;

	private ApiServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		host = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		base = host + "webapi/";
		data = (Map<String, Object>) Json.parse(readData().replace("{host}", host));
		load();
		pool.execute(this::acceptLoop);
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
	public static ApiServer start(int port) {
		try {
			return new ApiServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("API stand-in could not start on port " + port, e);
		}
	}

	/** The API base, as iMusicApplication.getServer() returns it: http://127.0.0.1:PORT/webapi/ */
	public String getBase() {
		return base;
	}

	/** The parameters of each command of this name received so far, oldest first (for tests). */
	public synchronized List<Map<String, String>> received(String cmd) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Object[] e : received) {
			if (e[0].equals(cmd)) {
				out.add((Map<String, String>) e[1]);
			}
		}
		return out;
	}

	/** Makes the next answer to this command carry a ShowUrl (a page the app pops up, X by Y). */
	public synchronized void showUrlOnce(String cmd, String url, int x, int y) {
		showUrls.put(cmd, o("Url", url, "X", x, "Y", y));
	}

	/** Offers a newer version of the client than the one it runs (queryVersion, PropertiesQuery). */
	public synchronized void offerVersion(String versionNum) {
		((Map<String, Object>) data.get("version")).put("VersionNum", versionNum);
	}

	public void stop() {
		running = false;
		try {
			socket.close();
		} catch (IOException e) {
		}
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		ApiServer s = start(port);
		System.out.println(s.getBase());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- data

	private static String readData() throws IOException {
		InputStream in = ApiServer.class.getResourceAsStream("/server/data.json");
		if (in != null) {
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		}
		// run standalone from compiled classes: the file beside the sources
		String p = System.getProperty("fenberen.api.data", "stubs/server/data.json");
		return new String(Files.readAllBytes(new File(p).toPath()), StandardCharsets.UTF_8);
	}

	private void load() {
		for (Map<String, Object> t : list(data.get("tracks"))) {
			tracks.put(i(t.get("TrackId")), t);
		}
		for (Map<String, Object> u : list(data.get("users"))) {
			users.put(i(u.get("UserId")), u);
			for (Object t : list0(u.get("Favorites"))) {
				pendingFav(i(u.get("UserId")), i(t), 1);
			}
			Map<String, Object> tags = (Map<String, Object>) u.get("Tags");
			if (tags != null) {
				for (Map.Entry<String, Object> e : tags.entrySet()) {
					for (Object tag : (List<Object>) e.getValue()) {
						pendingTag(i(u.get("UserId")), i(e.getKey()), s(tag), 1);
					}
				}
			}
		}
		for (Map<String, Object> r : list(data.get("radios"))) {
			radios.put(i(r.get("RadioId")), r);
		}
		for (Map<String, Object> r : list(data.get("pradios"))) {
			pradios.put(i(r.get("RadioId")), r);
		}
		for (Object f : (List<Object>) data.get("follows")) {
			List<Object> pair = (List<Object>) f;
			follows.add(i(pair.get(0)) + ">" + i(pair.get(1)));
		}
		comments.addAll(list(data.get("comments")));
		actions.addAll(list(data.get("actions")));
		messages.addAll(list(data.get("messages")));
		shares.addAll(list(data.get("shares")));
		sentGifts.addAll(list(data.get("sentGifts")));
		scoreLog.addAll(list(data.get("scoreLog")));
	}

	// ---------------------------------------------------------------- HTTP

	private void acceptLoop() {
		while (running) {
			try {
				Socket c = socket.accept();
				pool.execute(() -> serve(c));
			} catch (IOException e) {
				if (!running) {
					return;
				}
			}
		}
	}

	/** One request per connection (answers carry Connection: close). */
	private void serve(Socket c) {
		try {
			c.setSoTimeout(30000);
			InputStream in = c.getInputStream();
			String line = readLine(in);
			if (line == null || line.isEmpty()) {
				c.close();
				return;
			}
			Req r = new Req();
			// the target may hold raw spaces (PublishPRadio with Radio={...}): it runs to " HTTP/"
			int sp = line.indexOf(' ');
			int end = line.lastIndexOf(" HTTP/");
			r.method = line.substring(0, sp);
			String target = line.substring(sp + 1, end > sp ? end : line.length());
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			String h;
			while ((h = readLine(in)) != null && !h.isEmpty()) {
				int k = h.indexOf(':');
				if (k > 0) {
					headers.put(h.substring(0, k).trim(), h.substring(k + 1).trim());
				}
			}
			byte[] body = readBody(in, headers);
			int q = target.indexOf('?');
			r.path = normalize(q < 0 ? target : target.substring(0, q));
			r.query = q < 0 ? "" : target.substring(q + 1);
			parseParams(r, r.query);
			String type = headers.getOrDefault("Content-Type", "");
			if (type.startsWith("application/x-www-form-urlencoded")) {
				parseParams(r, new String(body, StandardCharsets.UTF_8));
			} else if (type.startsWith("multipart/form-data")) {
				parseMultipart(r, body, type);
			}
			String cookie = headers.get("Cookie");
			if (cookie != null) {
				for (String part : cookie.split(";")) {
					String[] kv = part.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
						r.session = kv[1];
					}
				}
			}
			r.range = headers.get("Range");
			Resp resp;
			try {
				resp = route(r);
			} catch (RuntimeException e) {
				e.printStackTrace();
				resp = Resp.json(err(-1, "服务器内部错误: " + e));
			}
			write(c.getOutputStream(), resp, r);
		} catch (IOException e) {
			// client went away
		} finally {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) >= 0) {
			if (ch == '\n') {
				break;
			}
			if (ch != '\r') {
				b.write(ch);
			}
		}
		if (ch < 0 && b.size() == 0) {
			return null;
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
			while (true) {
				String size = readLine(in);
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0) {
					readLine(in);
					break;
				}
				b.write(in.readNBytes(n));
				readLine(in);
			}
		} else if (headers.containsKey("Content-Length")) {
			b.write(in.readNBytes(Integer.parseInt(headers.get("Content-Length"))));
		}
		return b.toByteArray();
	}

	private static String normalize(String path) {
		List<String> out = new ArrayList<String>();
		for (String seg : path.split("/")) {
			if (seg.isEmpty() || seg.equals(".")) {
				continue;
			}
			if (seg.equals("..")) {
				if (!out.isEmpty()) {
					out.remove(out.size() - 1);
				}
			} else {
				out.add(seg);
			}
		}
		return "/" + String.join("/", out);
	}

	private static void parseParams(Req r, String q) {
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int k = pair.indexOf('=');
			String name = decode(k < 0 ? pair : pair.substring(0, k));
			String value = k < 0 ? "" : decode(pair.substring(k + 1));
			r.params.putIfAbsent(name, value);
		}
	}

	/** Percent-decoding that leaves stray '%' as it is (the app sends some values unencoded). */
	private static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '+') {
				b.write(' ');
			} else if (c == '%' && k + 2 < s.length() && isHex(s.charAt(k + 1)) && isHex(s.charAt(k + 2))) {
				b.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
				k += 2;
			} else {
				byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				b.write(u, 0, u.length);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private static void parseMultipart(Req r, byte[] body, String type) {
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return;
		}
		byte[] delim = ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int next = indexOf(body, delim, headEnd + 4);
			int dataEnd = next < 0 ? body.length : next - 2; // the CRLF before the delimiter
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
			String name = attr(head, "name");
			String fileName = attr(head, "filename");
			if (name != null) {
				if (fileName != null) {
					r.files.put(name, content);
					r.fileNames.put(name, fileName);
				} else {
					r.params.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int k = Math.max(0, from); k <= hay.length - needle.length; k++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[k + j] != needle[j]) {
					continue outer;
				}
			}
			return k;
		}
		return -1;
	}

	private static void write(OutputStream out, Resp resp, Req r) throws IOException {
		byte[] body = resp.body;
		int status = resp.status;
		StringBuilder h = new StringBuilder();
		String extra = "";
		if (resp.ranged && r.range != null && r.range.startsWith("bytes=")) {
			String[] se = r.range.substring(6).split("-", 2);
			int from = se[0].isEmpty() ? 0 : Integer.parseInt(se[0].trim());
			int to = se.length > 1 && !se[1].trim().isEmpty() ? Integer.parseInt(se[1].trim()) : body.length - 1;
			to = Math.min(to, body.length - 1);
			if (from > to) {
				status = 416;
				extra = "Content-Range: bytes */" + body.length + "\r\n";
				body = new byte[0];
			} else {
				status = 206;
				extra = "Content-Range: bytes " + from + "-" + to + "/" + body.length + "\r\n";
				body = java.util.Arrays.copyOfRange(body, from, to + 1);
			}
		}
		h.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : status == 206 ? " Partial Content" : " Error").append("\r\n");
		h.append("Content-Type: ").append(resp.type).append("\r\n");
		h.append("Content-Length: ").append(body.length).append("\r\n");
		if (resp.ranged) {
			h.append("Accept-Ranges: bytes\r\n");
		}
		h.append(extra);
		if (resp.cookie != null) {
			h.append("Set-Cookie: JSESSIONID=").append(resp.cookie).append("; Path=/\r\n");
		}
		h.append("Connection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.UTF_8));
		if (!"HEAD".equals(r.method)) {
			out.write(body);
		}
		out.flush();
	}

	static final class Req {
		String method;
		String path;
		String query;
		String session;
		String range;
		final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		final Map<String, String> fileNames = new HashMap<String, String>();

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		int n(String name, int def) {
			try {
				return (int) Double.parseDouble(p(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		double d(String name, double def) {
			try {
				return Double.parseDouble(p(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	static final class Resp {
		int status = 200;
		String type;
		byte[] body;
		boolean ranged;
		String cookie;

		static Resp json(Object o) {
			Resp r = new Resp();
			r.type = "application/json;charset=UTF-8";
			r.body = Json.write(o).getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Resp bytes(String type, byte[] b, boolean ranged) {
			Resp r = new Resp();
			r.type = type;
			r.body = b;
			r.ranged = ranged;
			return r;
		}
	}

	// ---------------------------------------------------------------- routing

	private Resp route(Req r) {
		String path = r.path;
		synchronized (this) {
			String last = path.substring(path.lastIndexOf('/') + 1);
			received.add(new Object[] { last.endsWith(".do") ? r.p("cmd") : last, new TreeMap<String, String>(r.params) });
		}
		if (path.startsWith("/img/")) {
			return Resp.bytes("image/png", Media.png(path, path.contains("_b") || path.contains("big") ? 240 : 80), false);
		}
		if (path.startsWith("/audio/")) {
			// 6 s (96 KB): more than the 80 KB a high-quality track buffers before it is played
			return Resp.bytes("audio/wav", Media.wav(path, 6), true);
		}
		if (path.startsWith("/web/")) {
			return Resp.bytes("text/html;charset=UTF-8", Media.page(path, r.query), false);
		}
		if (path.startsWith("/files/")) {
			String[] seg = path.split("/");
			byte[] f;
			synchronized (this) {
				f = seg.length > 2 ? files.get(i(seg[2])) : null;
			}
			if (f == null) {
				Resp nf = Resp.bytes("text/plain", "not found".getBytes(StandardCharsets.UTF_8), false);
				nf.status = 404;
				return nf;
			}
			String name = path.toLowerCase(Locale.ROOT);
			String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
					: name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
			return Resp.bytes(type, f, true);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.endsWith(".do")) {
			name = r.p("cmd");
		}
		Resp resp;
		synchronized (this) {
			// a command that acts for a user needs the session its login gave (the app logs in again on -33)
			if (!NO_SESSION.contains(name) && sessionUser(r) == null) {
				return Resp.json(relogin());
			}
			Object answer = answer(name, r);
			if (answer instanceof Resp) {
				return (Resp) answer;
			}
			Map<String, Object> show = showUrls.remove(name);
			if (show != null && answer instanceof Map) {
				answer = new LinkedHashMap<String, Object>((Map<String, Object>) answer);
				((Map<String, Object>) answer).put("ShowUrl", show);
			}
			resp = Resp.json(answer);
		}
		return resp;
	}

	/** The commands sent before a login or without the session cookie (uploads, the message poll). */
	private static final Set<String> NO_SESSION = new HashSet<String>(java.util.Arrays.asList("PropertiesQuery", "UrlQuery",
			"AnnounceQuery", "queryVersion", "sinaWeibo", "_report.jpg", "a.gif", "Login", "LoginForThirdParty", "UserNameLogin",
			"LoginPageInfo", "ResetMailSent", "UpFile3", "UpAudio", "fetchMessage", "poll"));

	/** The dispatch on the command name. */
	private Object answer(String cmd, Req r) {
		switch (cmd) {
		// system
		case "PropertiesQuery": return properties(r);
		case "UrlQuery": return o("Url", base);
		case "AnnounceQuery": return o("ans", data.get("ads"));
		case "queryVersion": return version(r);
		case "sinaWeibo": case "_report.jpg": case "a.gif": return o("Result", 0);
		case "GetHomeTasks": return o("ListItems", data.get("homeTasks"));
		case "GetHomeModules": return o("ListItems", data.get("modules"));
		// ring
		case "queryRandomkey": return randomKey(r);
		case "subscribeRing": return subscribeRing(r);
		case "orderRing": return ringWrite(r, "Ring", r.p("RingCode"));
		case "queryUserStatus": return ringStatus(r);
		// login
		case "Login": return login(r);
		case "LoginForThirdParty": return loginThirdParty(r);
		case "UserNameLogin": return loginByName(r);
		case "LoginPageInfo": return loginPage(r);
		// search
		case "QueryMusicWI": return searchMusic(r);
		case "SearchPRadio": return searchPRadio(r);
		case "QueryKeyword": return keywords(r);
		// public radios and tracks
		case "queryRadioList": return radioList(r);
		case "queryRadioDetailInfo": return radioDetail(r);
		case "queryTrackInfo": return trackOr(r.n("TrackId", 0));
		case "GuessYouLike": return guessYouLike(r);
		case "GetTopMenu": return o("List", data.get("topMenu"));
		case "GetTopList": return topList(r);
		case "QueryHomePRadioList": return homeRadios(r);
		case "QueryHomeUserList": return homeUsers(r);
		// live
		case "RequestLive": return requestLive(r);
		case "GetLiveRadios": return liveRadios(r);
		case "QueryUserByLiveId": return userByLiveId(r);
		case "QueryLRadioAudiences": return audienceList(r, false);
		case "QueryLRadioSeats": return audienceList(r, true);
		// personal radios
		case "QueryPRadioList": return pradioList(r, null, r.n("Sort", 0));
		case "QueryPRadioListByUser": return pradioList(r, r.n("TargetUserId", 0), 0);
		case "QueryFavorPRadioList": return favorPRadioList(r);
		case "QueryPRadioInfo": return pradioInfo(r);
		case "PublishPRadio": return publish(r);
		case "RemovePRadio": return removePRadio(r);
		case "UpdatePRadioPlaylist": return updatePlaylist(r);
		case "AddFavorPRadio": return favorRadio(r, true);
		case "RemoveFavorPRadio": return favorRadio(r, false);
		case "TopdownPRadio": return topDown(r);
		case "applyPRadio2Home": return o("Result", 0, "Desc", "申请已提交");
		case "feedbackNoSongsSearch": return o("Result", 0, "Desc", "");
		case "QueryPRadioAction": return radioActions(r);
		case "QueryActionsByRadioId": return radioActionUsers(r);
		// comments
		case "Comment": return comment(r);
		case "GetComment": return commentsLower(r);
		case "GetCommentsById": return commentsPascal(r);
		case "DeleteComment": return deleteComment(r);
		// uploads
		case "UpFile3": return upFile(r);
		case "UpAudio": return upAudio(r);
		case "queryUploadList": return uploadList(r);
		case "UploadMusicDel": return uploadDelete(r);
		case "UploadMusicPermissionSet": return uploadPermission(r);
		// user
		case "queryUserInfo": return userInfo(r);
		case "modifyUserInfo": return modifyUser(r);
		case "modifyNickName": return modifyField(r, "NickName");
		case "phoneNumModify": return modifyField(r, "UserPhoneNum");
		case "actionFeedback": return actionFeedback(r);
		case "queryFeedbackOneRange": return feedbackRange(r);
		case "addMusicToFavorities": return favoriteTrack(r, true);
		case "removeMusicFromFavorities": return favoriteTrack(r, false);
		case "queryRadioFavorities": return favorites(r);
		case "queryFavorIncrement": return drain(r, favIncrements);
		case "updateFavorIncrementBatch": return favBatch(r);
		case "createUserMusicTag": return tag(r, true);
		case "removeUserMusicTag": return tag(r, false);
		case "queryUserMusicTag": return queryTag(r);
		case "queryUserTagIncrement": return drain(r, tagIncrements);
		case "updateUserTagIncrementBatch": return tagBatch(r);
		case "sentMessage": return sendMessage(r);
		case "fetchMessage": case "poll": return fetchMessages(r);
		case "follow": return follow(r);
		case "followQuery": return followQuery(r);
		case "queryUserListByNickName": return usersByNick(r);
		case "recentVisitors": return recentVisitors(r);
		case "queryUsersByUserIds": return usersByIds(r);
		case "QueryActionsById": return dynamics(r, "user");
		case "QueryFriendsAction": return dynamics(r, "friends");
		case "QueryRecentActions": return dynamics(r, "all");
		case "QueryUserHonours": return honours(r);
		case "QueryHonourInfo": return honourInfo(r);
		case "SetDefaultHonour": return setHonour(r);
		case "UserLFSetting": return setLF(r);
		case "BindingAccount": return bindAccount(r);
		case "QueryBindingAccount": return boundAccounts(r);
		case "ResetMailSent": return resetMail(r);
		case "BlacklistMgr": return blacklist(r);
		case "BlacklistQuery": return blacklistQuery(r);
		case "Prosecution": return o("Result", 0);
		case "Praise": return praise(r);
		case "QueryTasks": return tasks(r);
		case "SignIn": return signIn(r);
		case "QueryGifts": return gifts(r);
		case "QueryGiftInfo": return giftInfo(r);
		case "SendGift": return sendGift(r);
		case "QueryUserGifts": return userGifts(r);
		case "QueryUserScoreDetails": return scoreDetails(r);
		// friends
		case "FriendPart": return friendPart(r);
		case "queryFriends": return youlinFriends(r);
		case "queryFriendDetail": return friendDetail(r);
		case "FriendCategory": return friendCategories(r);
		case "RelationUsers": return relationUsers(r);
		// 撞一下
		case "requestBump": return bump(r);
		case "bumpFeedback": return o("Result", 0);
		default:
			return err(-404, "未知命令: " + cmd);
		}
	}

	// ---------------------------------------------------------------- system

	private Object properties(Req r) {
		Map<String, Object> p = new LinkedHashMap<String, Object>(version(r));
		p.putAll((Map<String, Object>) data.get("properties"));
		p.put("Url", base);
		p.put("upFileUrl", base);
		p.put("upAudioUrl", base);
		p.put("UpAudioList", Json.write(o("List", Collections.singletonList(o("Url", base)))));
		p.put("ImServer", host + "im/poll");
		p.put("UiFbUrl", base);
		p.put("StartShell", Json.write(o("shells", p.remove("Shells"))));
		return p;
	}

	/** The newest version is the data's; an empty VersionNum there means the one the client runs. */
	private Map<String, Object> version(Req r) {
		Map<String, Object> v = new LinkedHashMap<String, Object>((Map<String, Object>) data.get("version"));
		if (s(v.get("VersionNum")).isEmpty()) {
			v.put("VersionNum", r.p("Version"));
		}
		return v;
	}

	/** A new key for the user, sent by SMS (here: printed); Result 0 tells the app it went out. */
	private Object randomKey(Req r) {
		Map<String, Object> u = me(r);
		String key = String.valueOf(100000 + new java.util.Random().nextInt(900000));
		u.put("RingKey", key);
		System.out.println("SMS to " + s(u.get("UserPhoneNum")) + ": 验证码 " + key);
		return o("Result", "0");
	}

	/** subscribeRing makes the user a ring user when Randomkey is the key last sent to the user. */
	private Object subscribeRing(Req r) {
		Map<String, Object> u = me(r);
		if (s(u.get("RingKey")).isEmpty() || !s(u.get("RingKey")).equals(r.p("Randomkey").trim())) {
			return err(-21, "验证码错误");
		}
		u.remove("RingKey");
		return ringWrite(r, "RingUser", 1);
	}

	/** orderRing keeps the ordered ring code on the user. */
	private Object ringWrite(Req r, String field, Object value) {
		Map<String, Object> u = me(r);
		if (u != null) {
			u.put(field, value);
		}
		return o("Result", "0");
	}

	private Object ringStatus(Req r) {
		Map<String, Object> t = tracks.get(r.n("TrackId", 0));
		Map<String, Object> u = me(r);
		return o("Price", t == null ? "0" : s(t.getOrDefault("RingPrice", "2")), "MdmcId", "MDMC" + r.n("TrackId", 0),
				"IsRingUser", u != null && i(u.get("RingUser")) == 1 ? "1" : "0");
	}

	// ---------------------------------------------------------------- login

	private Object login(Req r) {
		String imsi = r.p("IMSI");
		Map<String, Object> u = null;
		for (Map<String, Object> x : users.values()) {
			if (!imsi.isEmpty() && imsi.equals(s(x.get("IMSI")))) {
				u = x;
				break;
			}
		}
		if (u == null) {
			// an unknown phone gets a new account, as the real server gave one to every IMSI
			u = newUser();
			u.put("IMSI", imsi);
		}
		return loggedIn(u);
	}

	private Object loginThirdParty(Req r) {
		String id = r.p("Id");
		String type = r.p("ThirdPartyType");
		if (id.isEmpty()) {
			return err(-1, "第三方帐号无效");
		}
		Map<String, Object> u = null;
		for (Map<String, Object> x : users.values()) {
			if (id.equals(s(x.get("ThirdPartyId"))) && type.equals(s(x.get("ThirdPartyType")))
					|| type.equals("99") && id.equalsIgnoreCase(s(x.get("UserName")))) {
				u = x;
			}
		}
		// an account bound with BindingAccount logs in to the user it is bound to
		for (Map<String, Object> a : accounts) {
			if (u == null && id.equals(s(a.get("OID"))) && i(a.get("BType")) == 1) {
				u = users.get(i(a.get("UserId")));
			}
		}
		if (u == null) {
			u = newUser();
			u.put("ThirdPartyId", id);
			u.put("ThirdPartyType", type);
			u.put("IMSI", r.p("IMSI"));
		}
		u.put("IsThirdPartyLogin", 1);
		return loggedIn(u);
	}

	/** The login page's entries and a challenge (timestamp and random) that UserNameLogin checks. */
	private Object loginPage(Req r) {
		String ts = String.valueOf(System.currentTimeMillis());
		String random = String.valueOf(Math.abs(r.p("IMSI").hashCode()));
		challenges.add(ts + random);
		return o("List", data.get("loginPage"), "Timestamp4Login", ts, "Random4Login", random);
	}

	/** AuthStr is the password, its MD5, or as LoginActivity sends it MD5(Timestamp4Login + Random4Login + MD5(password)). */
	private boolean passwordMatches(String auth, String pw) {
		if (auth.equals(pw) || auth.equalsIgnoreCase(md5(pw))) {
			return true;
		}
		for (String c : challenges) {
			if (auth.equalsIgnoreCase(md5(c + md5(pw).toUpperCase(Locale.ROOT)))) {
				return true;
			}
		}
		return false;
	}

	private Object loginByName(Req r) {
		String name = r.p("UserName");
		String auth = r.p("AuthStr");
		for (Map<String, Object> u : users.values()) {
			String pw = s(u.get("Password"));
			if (!name.isEmpty() && name.equalsIgnoreCase(s(u.get("UserName"))) && !pw.isEmpty()
					&& passwordMatches(auth, pw)) {
				// a self-registered account (type 99) is named by its user name, as the app keeps it for later logins
				Resp resp = loggedIn(u);
				Map<String, Object> o = (Map<String, Object>) Json.parse(new String(resp.body, StandardCharsets.UTF_8));
				o.put("ThirdPartyId", s(u.get("UserName")));
				o.put("ThirdPartyType", "99");
				Resp named = Resp.json(o);
				named.cookie = resp.cookie;
				return named;
			}
		}
		return err(-2, "用户名或密码错误");
	}

	private Map<String, Object> newUser() {
		int id = 1;
		for (int k : users.keySet()) {
			id = Math.max(id, k + 1);
		}
		Map<String, Object> u = o("UserId", id, "UserName", "", "NickName", "用户" + id, "Sex", 0, "EXP", 0, "Level", 1,
				"UserScore", 100, "Flowers", 0, "Eggs", 0, "CreateTime", now());
		users.put(id, u);
		return u;
	}

	private Resp loggedIn(Map<String, Object> u) {
		String sid = "S" + u.get("UserId") + "x" + Long.toHexString(System.nanoTime());
		sessions.put(sid, i(u.get("UserId")));
		u.put("IsOnline", 1);
		Map<String, Object> o = o("UserId", u.get("UserId"), "NickName", s(u.get("NickName")), "UserName", s(u.get("UserName")),
				"UserPhoneNum", s(u.get("UserPhoneNum")), "Interest", s(u.get("Interest")), "Sex", i(u.get("Sex")),
				"Birthday", s(u.get("Birthday")), "City", s(u.get("City")), "Signing", s(u.get("Signing")),
				"HeadPortrait", head(u), "IsThirdPartyLogin", i(u.get("IsThirdPartyLogin")), "SessionId", sid,
				"EXP", i(u.get("EXP")), "Level", i(u.get("Level")), "Flowers", i(u.get("Flowers")), "Eggs", i(u.get("Eggs")),
				"UserScore", i(u.get("UserScore")), "RVIL", i(u.getOrDefault("RVIL", 60)), "HonourCount", list0(u.get("Honours")).size(),
				"LF", i(u.get("LF")));
		if (!s(u.get("ThirdPartyId")).isEmpty()) {
			o.put("ThirdPartyId", s(u.get("ThirdPartyId")));
			o.put("ThirdPartyType", s(u.get("ThirdPartyType")));
		}
		Resp resp = Resp.json(o);
		resp.cookie = sid;
		return resp;
	}

	/** The user a request acts for: the one its session cookie was given to at login. */
	private Map<String, Object> me(Req r) {
		return sessionUser(r);
	}

	private Map<String, Object> sessionUser(Req r) {
		Integer id = r.session == null ? null : sessions.get(r.session);
		return id == null ? null : users.get(id);
	}

	private static Map<String, Object> relogin() {
		return err(-33, "登录已过期，请重新登录");
	}

	// ---------------------------------------------------------------- views

	private String head(Map<String, Object> u) {
		String h = s(u.get("HeadPortrait"));
		return h.isEmpty() ? host + "img/user" + u.get("UserId") + ".png" : h;
	}

	private int uid(Map<String, Object> u) {
		return u == null ? 0 : i(u.get("UserId"));
	}

	private boolean following(int a, int b) {
		return follows.contains(a + ">" + b);
	}

	/** Metres between two users (their X longitude, Y latitude), 0 when either has no position. */
	private int distance(Map<String, Object> a, Map<String, Object> b) {
		if (a == null || b == null || a.get("X") == null || b.get("X") == null) {
			return 0;
		}
		return distance(d(a.get("Y")), d(a.get("X")), d(b.get("Y")), d(b.get("X")));
	}

	private static int distance(double lat1, double lon1, double lat2, double lon2) {
		double r = Math.toRadians(1);
		double a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
		return (int) (6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/** The fields the user lists read (FriendPart, followQuery, queryUserListByNickName, ...). */
	private Map<String, Object> userItem(Map<String, Object> u, Map<String, Object> viewer) {
		int id = uid(u);
		Map<String, Object> o = o("UserId", id, "UserName", s(u.get("UserName")), "NickName", s(u.get("NickName")),
				"HeadPortrait", head(u), "Sex", i(u.get("Sex")), "UserSex", i(u.get("Sex")), "Signing", s(u.get("Signing")),
				"City", s(u.get("City")), "Interest", s(u.get("Interest")), "Birthday", s(u.get("Birthday")),
				"UserPhoneNum", s(u.get("UserPhoneNum")), "IsOnline", i(u.get("IsOnline")),
				"IsFollowed", viewer != null && following(uid(viewer), id) ? 1 : 0, "VIP", i(u.get("VIP")), "Vip", i(u.get("VIP")),
				"Distance", distance(viewer, u), "FollowerCount", fans(id).size(), "FriendCount", followed(id).size(),
				"PRadioCount", radiosOf(id).size());
		Map<String, Object> last = null;
		for (Map<String, Object> a : actions) {
			if (i(a.get("UserId")) == id) {
				last = a;
			}
		}
		if (last != null) {
			o.put("Action", o("TargetId", i(last.get("ToId")), "TypeName", s(last.get("TypeName")), "Type", i(last.get("TargetType")),
					"Content", s(last.get("Content")), "UpdateTime", s(last.get("ActionTime"))));
		}
		return o;
	}

	private List<Integer> fans(int id) {
		List<Integer> l = new ArrayList<Integer>();
		for (int u : users.keySet()) {
			if (following(u, id)) {
				l.add(u);
			}
		}
		return l;
	}

	private List<Integer> followed(int id) {
		List<Integer> l = new ArrayList<Integer>();
		for (int u : users.keySet()) {
			if (following(id, u)) {
				l.add(u);
			}
		}
		return l;
	}

	private List<Map<String, Object>> radiosOf(int creator) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : pradios.values()) {
			if (i(p.get("Creator")) == creator) {
				l.add(p);
			}
		}
		return l;
	}

	private Map<String, Object> track(Map<String, Object> t) {
		int id = i(t.get("TrackId"));
		String loc = s(t.get("Location"));
		String lrc = s(t.get("LRC"));
		return o("TrackId", id, "Title", s(t.get("Title")),
				"Location", loc.isEmpty() ? host + "audio/" + id + ".wav" : loc,
				"HasLRC", lrc.isEmpty() ? "0" : "1", "LRC", lrc, "Creator", s(t.get("Singer")),
				"Annotation", s(t.get("Annotation")), "Info", s(t.get("Info")),
				"AllImageUrl", host + "img/track" + id + "_s.png|" + host + "img/track" + id + "_b.png",
				"Album", s(t.get("Album")), "ContentId", "C" + id, "Style", s(t.get("Style")), "ResultType", 1,
				"Source", s(t.get("Source")), "RightsType", i(t.getOrDefault("RightsType", 1)),
				// 0 lets others download the track (uploads keep what their uploader set)
				"DownPermission", i(t.getOrDefault("DownPermission", 0)));
	}

	private Object trackOr(int id) {
		Map<String, Object> t = tracks.get(id);
		return t == null ? err(-3, "歌曲不存在") : track(t);
	}

	private List<Object> playlist(Map<String, Object> radio, int page, int size) {
		List<Object> out = new ArrayList<Object>();
		for (Object id : page(list0(radio.get("Tracks")), page, size)) {
			Map<String, Object> t = tracks.get(i(id));
			if (t != null) {
				out.add(track(t));
			}
		}
		return out;
	}

	private String radioImage(Map<String, Object> r, boolean big) {
		List<Map<String, Object>> images = list(r.get("Images"));
		if (!images.isEmpty()) {
			return s(images.get(0).get(big ? "BigImage" : "SmallImage"));
		}
		return host + "img/radio" + r.get("RadioId") + (big ? "_b.png" : "_s.png");
	}

	/** A public radio as parseRadioInfoList reads it. */
	private Map<String, Object> radioItem(Map<String, Object> r) {
		return o("RadioId", i(r.get("RadioId")), "Title", s(r.get("Title")), "Type", i(r.get("Type")),
				"Image", radioImage(r, false) + "|" + radioImage(r, true), "IsLive", i(r.get("IsLive")),
				"StartLiveTime", s(r.get("StartLiveTime")), "AudienceCount", audience(i(r.get("RadioId"))).size(),
				"AudienceLimit", i(r.getOrDefault("AudienceLimit", 50)), "Singer", s(r.get("Singer")),
				"Annotation", s(r.get("Annotation")), "NewFlag", i(r.get("NewFlag")), "VoiceUrl", s(r.get("VoiceUrl")),
				"VoiceLen", i(r.get("VoiceLen")), "Creator", i(r.get("Creator")));
	}

	private int commentCount(int radioId) {
		int n = 0;
		for (Map<String, Object> c : comments) {
			if (i(c.get("Id")) == radioId) {
				n++;
			}
		}
		return n;
	}

	/** A personal radio as parsePersonalRadioInfoList reads it (all its required fields). */
	private Map<String, Object> pradioItem(Map<String, Object> p, Map<String, Object> viewer) {
		int id = i(p.get("RadioId"));
		Map<String, Object> c = users.get(i(p.get("Creator")));
		if (c == null) {
			c = o("UserId", i(p.get("Creator")));
		}
		return o("RadioId", id, "Title", s(p.get("Title")), "SmallImage", radioImage(p, false), "BigImage", radioImage(p, true),
				"Creator", uid(c), "CreatorImage", head(c), "CreatorName", s(c.get("NickName")), "CreatorGender", i(c.get("Sex")),
				"CreatorLevel", i(c.get("Level")), "Score", i(p.get("Top")) - i(p.get("Down")), "Top", i(p.get("Top")),
				"Down", i(p.get("Down")), "Playtimes", i(p.get("Playtimes")), "Updatetime", s(p.get("Updatetime")),
				"Favortimes", i(p.get("Favortimes")), "Permission", i(p.get("Permission")), "Playmode", i(p.get("Playmode")),
				"State", i(p.get("State")), "CommentCount", commentCount(id), "Info", s(p.get("Info")),
				"Annotation", s(p.get("Annotation")), "VoiceUrl", s(p.get("VoiceUrl")), "VoiceLen", i(p.get("VoiceLen")),
				"MusicCount", list0(p.get("Tracks")).size(), "IsLive", i(p.get("IsLive")), "StartLiveTime", s(p.get("StartLiveTime")),
				"AudienceCount", audience(id).size(), "AudienceLimit", i(p.getOrDefault("AudienceLimit", 50)),
				"NewFlag", i(p.get("NewFlag")), "Distance", distance(viewer, c), "IsOnline", i(c.get("IsOnline")),
				"SpecialFlag", i(p.get("SpecialFlag")), "VIP", i(c.get("VIP")), "Type", i(p.getOrDefault("Type", 0)));
	}

	/** A personal radio, or a guessed one (GuessYouLike). */
	private Map<String, Object> pradioOrGuess(int id) {
		return pradios.containsKey(id) ? pradios.get(id) : guesses.get(id);
	}

	private Map<String, Object> radioAny(int id) {
		Map<String, Object> r = pradioOrGuess(id);
		return r != null ? r : radios.get(id);
	}

	// ---------------------------------------------------------------- search, radios

	private Object searchMusic(Req r) {
		String key = r.p("Keyword").trim().toLowerCase(Locale.ROOT);
		List<Object> hits = new ArrayList<Object>();
		for (Map<String, Object> t : tracks.values()) {
			String text = (s(t.get("Title")) + " " + s(t.get("Singer")) + " " + s(t.get("Album"))).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : key.split("\\s+")) {
				all &= text.contains(w);
			}
			if (all) {
				hits.add(track(t));
			}
		}
		return o("Result", o("TotalNum", hits.size(), "List", page(hits, r.n("PageIndex", 1), r.n("PageSize", 20))));
	}

	/** QueryKeyword: the song titles and singers that contain the typed text. */
	private Object keywords(Req r) {
		String key = r.p("Keyword").trim().toLowerCase(Locale.ROOT);
		Set<String> words = new java.util.LinkedHashSet<String>();
		for (Map<String, Object> t : tracks.values()) {
			for (String w : new String[] { s(t.get("Title")), s(t.get("Singer")) }) {
				if (!key.isEmpty() && w.toLowerCase(Locale.ROOT).contains(key)) {
					words.add(w);
				}
			}
		}
		List<Object> out = new ArrayList<Object>();
		for (String w : words) {
			out.add(o("DisplayName", w));
		}
		return o("Result", o("List", slice(out, 0, 10)));
	}

	private Object searchPRadio(Req r) {
		String key = r.p("Keyword").trim().toLowerCase(Locale.ROOT);
		Map<String, Object> me = me(r);
		List<Object> hits = new ArrayList<Object>();
		for (Map<String, Object> p : pradios.values()) {
			Map<String, Object> c = users.get(i(p.get("Creator")));
			String text = (s(p.get("Title")) + " " + s(p.get("Info")) + " " + (c == null ? "" : s(c.get("NickName")))).toLowerCase(Locale.ROOT);
			if (text.contains(key)) {
				hits.add(pradioItem(p, me));
			}
		}
		return o("ListItems", page(hits, r.n("Page", 1), r.n("PageSize", 20)), "TotalRadioListSize", String.valueOf(hits.size()));
	}

	private Object radioList(Req r) {
		int type = r.n("Type", 0);
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> x : radios.values()) {
			if (type == 0 || i(x.get("Type")) == type) {
				l.add(radioItem(x));
			}
		}
		return o("ListItems", page(l, r.n("Page", 1), r.n("Pagesize", 20)), "TotalRadioListSize", String.valueOf(l.size()));
	}

	private Object radioDetail(Req r) {
		int id = r.n("RadioId", 0);
		Map<String, Object> x = radioAny(id);
		if (x == null) {
			return err(-4, "电台不存在");
		}
		Map<String, Object> o = radioItem(x);
		o.put("Info", s(x.get("Info")));
		o.put("PlayList", playlist(x, r.n("Page", 1), r.n("Pagesize", 100)));
		return o;
	}

	private Object guessYouLike(Req r) {
		Map<String, Object> me = me(r);
		List<Object> ids = new ArrayList<Object>();
		List<Object> fav = me == null ? Collections.emptyList() : list0(me.get("Favorites"));
		for (int id : tracks.keySet()) {
			if (!fav.contains((long) id)) {
				ids.add((long) id);
			}
		}
		// the guessed songs are a radio of their own, that the player then loads by its id (QueryPRadioInfo)
		int id = ++nextId;
		Map<String, Object> radio = o("RadioId", id, "Title", "猜你喜欢", "Creator", 0, "State", 1, "Tracks", ids, "Updatetime", now());
		guesses.put(id, radio);
		return o("RadioId", String.valueOf(id), "Type", "0", "Title", "猜你喜欢", "Image", host + "img/guess_s.png|" + host + "img/guess_b.png",
				"Annotation", "根据你的收藏推荐", "Info", "", "PlayList", playlist(radio, r.n("Page", 1), r.n("Pagesize", 20)));
	}

	private Object topList(Req r) {
		int typeId = r.n("TypeId", 0);
		Map<String, Object> menu = null;
		for (Map<String, Object> m : list(data.get("topMenu"))) {
			if (i(m.get("TypeId")) == typeId) {
				menu = m;
			}
		}
		if (menu == null) {
			return o("List", new ArrayList<Object>());
		}
		final String key = s(menu.get("Rank"));
		List<Object> out = new ArrayList<Object>();
		if (i(menu.get("TargetType")) == 1) {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(users.values());
			l.sort(Comparator.comparingInt((Map<String, Object> u) -> i(u.get(key))).reversed());
			for (Map<String, Object> u : l) {
				out.add(o("UserId", uid(u), "RadioId", 0, "SmallImgUrl", head(u), "BigImgUrl", head(u), "Val1", s(u.get("NickName")),
						"Val2", s(u.get("Signing")), "Val3", String.valueOf(i(u.get(key))), "Icon1", "1", "Icon2", "2",
						"IsOnline", i(u.get("IsOnline")), "VIP", i(u.get("VIP"))));
			}
		} else {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(pradios.values());
			l.sort(Comparator.comparingInt((Map<String, Object> p) -> i(p.get(key))).reversed());
			for (Map<String, Object> p : l) {
				Map<String, Object> c = users.get(i(p.get("Creator")));
				out.add(o("RadioId", i(p.get("RadioId")), "UserId", i(p.get("Creator")), "SmallImgUrl", radioImage(p, false),
						"BigImgUrl", radioImage(p, true), "Val1", s(p.get("Title")), "Val2", c == null ? "" : s(c.get("NickName")),
						"Val3", String.valueOf(i(p.get(key))), "Icon1", "1", "Icon2", "2",
						"IsOnline", c == null ? 0 : i(c.get("IsOnline")), "VIP", c == null ? 0 : i(c.get("VIP"))));
			}
		}
		return o("List", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	/** Type 1 hot (by plays), 2 newest, 3 on air; Value1 is the play count. */
	private Object homeRadios(Req r) {
		int type = r.n("Type", 1);
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : pradios.values()) {
			if (type != 3 || i(p.get("IsLive")) == 1) {
				l.add(p);
			}
		}
		if (type == 2) {
			l.sort(Comparator.comparing((Map<String, Object> p) -> s(p.get("Updatetime"))).reversed());
		} else {
			l.sort(Comparator.comparingInt((Map<String, Object> p) -> i(p.get("Playtimes"))).reversed());
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> p : l) {
			Map<String, Object> c = users.get(i(p.get("Creator")));
			out.add(o("RadioId", i(p.get("RadioId")), "SmallImage", radioImage(p, false), "BigImage", radioImage(p, true),
					"Title", s(p.get("Title")), "IsOnline", c == null ? 0 : i(c.get("IsOnline")), "Icon1", 1,
					"Value1", String.valueOf(i(p.get("Playtimes")))));
		}
		return o("ListItems", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	/** Type 1 by score, 2 newest, 3 nearest to the asking user; Value1 is the score or distance. */
	private Object homeUsers(Req r) {
		final Map<String, Object> me = me(r);
		int type = r.n("Type", 1);
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> u : users.values()) {
			if (u != me) {
				l.add(u);
			}
		}
		if (type == 2) {
			l.sort(Comparator.comparingInt((Map<String, Object> u) -> uid(u)).reversed());
		} else if (type == 3) {
			l.sort(Comparator.comparingInt((Map<String, Object> u) -> distance(me, u)));
		} else {
			l.sort(Comparator.comparingInt((Map<String, Object> u) -> i(u.get("UserScore"))).reversed());
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> u : l) {
			out.add(o("UserId", uid(u), "HeadPortrait", head(u), "NickName", s(u.get("NickName")), "IsOnline", i(u.get("IsOnline")),
					"Icon1", type == 3 ? 2 : 1, "Value1", type == 3 ? distance(me, u) + "m" : String.valueOf(i(u.get("UserScore")))));
		}
		return o("ListItems", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	// ---------------------------------------------------------------- live

	private List<Map<String, Object>> audience(int radioId) {
		List<Map<String, Object>> l = audiences.get(radioId);
		if (l == null) {
			l = new ArrayList<Map<String, Object>>();
			audiences.put(radioId, l);
		}
		return l;
	}

	/** Type 1 opens the room (the radio's creator only), any other type joins it. */
	private Object requestLive(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		int radioId = r.n("RadioId", 0);
		Map<String, Object> p = radioAny(radioId);
		if (p == null) {
			return err(-4, "电台不存在");
		}
		int type = r.n("Type", 2);
		if (type == 1) {
			if (i(p.get("Creator")) != uid(me)) {
				return err(-5, "只有主播才能开启直播");
			}
			p.put("IsLive", 1);
			p.put("StartLiveTime", now());
		} else if (i(p.get("IsLive")) != 1) {
			return err(-6, "主播还没有开始直播");
		}
		List<Map<String, Object>> l = audience(radioId);
		Map<String, Object> seat = null;
		for (Map<String, Object> a : l) {
			if (i(a.get("UserId")) == uid(me)) {
				seat = a;
			}
		}
		if (seat == null) {
			seat = o("UserId", uid(me), "LiveId", l.size() + 1, "JoinTime", now());
			l.add(seat);
		}
		int limit = i(p.getOrDefault("AudienceLimit", 50));
		return o("Result", "0", "LiveId", String.valueOf(seat.get("LiveId")), "LiveIp", "127.0.0.1",
				"LivePort", String.valueOf(Integer.getInteger("fenberen.live.port", socket.getLocalPort())),
				"AudienceLimit", String.valueOf(limit), "LiveTimeLimit", "3600", "MsgLength", "30", "MsgInterval", "5",
				"MsgTotalTimes", "100", "MsgStartSec", "0");
	}

	private Object liveRadios(Req r) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> p : pradios.values()) {
			if (i(p.get("IsLive")) == 1) {
				l.add(radioItem(p));
			}
		}
		return o("ListItems", page(l, r.n("Page", 1), r.n("Pagesize", 20)));
	}

	private Object userByLiveId(Req r) {
		for (Map<String, Object> a : audience(r.n("RadioId", 0))) {
			if (i(a.get("LiveId")) == r.n("LiveId", -1)) {
				Map<String, Object> u = users.get(i(a.get("UserId")));
				return o("UserId", String.valueOf(uid(u)), "NickName", s(u.get("NickName")), "HeadPortrait", head(u),
						"UserSex", String.valueOf(i(u.get("Sex"))));
			}
		}
		return err(-7, "听众不在直播间");
	}

	private Object audienceList(Req r, boolean seats) {
		Map<String, Object> me = me(r);
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> a : audience(r.n("RadioId", 0))) {
			Map<String, Object> o = userItem(users.get(i(a.get("UserId"))), me);
			o.put("LiveId", String.valueOf(a.get("LiveId")));
			o.put("JoinTime", s(a.get("JoinTime")));
			out.add(o);
		}
		return o("List", seats ? page(out, 1, r.n("PageSize", 20)) : page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	// ---------------------------------------------------------------- personal radios

	private Object pradioList(Req r, Integer creator, int sort) {
		Map<String, Object> me = me(r);
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : pradios.values()) {
			if (creator == null ? i(p.get("Permission")) == 0 : i(p.get("Creator")) == creator) {
				l.add(p);
			}
		}
		if (sort == 8) {
			// 已听频道: the channels the player reported playing for this user (actionFeedback), last played first
			l.clear();
			for (int k = shares.size() - 1; k >= 0; k--) {
				Map<String, Object> p = pradios.get(i(shares.get(k).get("RadioId")));
				if (p != null && i(shares.get(k).get("UserId")) == uid(me) && !l.contains(p)) {
					l.add(p);
				}
			}
		} else if (sort == 1) {
			l.sort(Comparator.comparingInt((Map<String, Object> p) -> i(p.get("Playtimes"))).reversed());
		} else if (sort == 2) {
			l.sort(Comparator.comparing((Map<String, Object> p) -> s(p.get("Updatetime"))).reversed());
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> p : l) {
			out.add(pradioItem(p, me));
		}
		return o("ListItems", page(out, r.n("Page", 1), r.n("Pagesize", 20)), "TotalRadioListSize", String.valueOf(out.size()));
	}

	private Object favorPRadioList(Req r) {
		Map<String, Object> target = users.get(r.n("TargetUserId", 0));
		if (target == null) {
			target = me(r);
		}
		if (target == null) {
			return relogin();
		}
		List<Object> out = new ArrayList<Object>();
		for (Object id : list0(target.get("FavorRadios"))) {
			Map<String, Object> p = pradios.get(i(id));
			if (p != null) {
				out.add(pradioItem(p, me(r)));
			}
		}
		return o("ListItems", page(out, r.n("Page", 1), r.n("Pagesize", 20)), "TotalRadioListSize", String.valueOf(out.size()));
	}

	private Object pradioInfo(Req r) {
		Map<String, Object> me = me(r);
		int id = r.n("RadioId", 0);
		Map<String, Object> p = pradioOrGuess(id);
		if (p == null) {
			return err(-4, "电台不存在");
		}
		p.put("Playtimes", i(p.get("Playtimes")) + 1);
		if (me != null && uid(me) != i(p.get("Creator"))) {
			visits.add(o("UserId", uid(me), "TUId", i(p.get("Creator")), "VisitType", 2, "PRadioId", id, "VisitTime", now()));
		}
		Map<String, Object> o = pradioItem(p, me);
		o.put("FavorRadio", me != null && list0(me.get("FavorRadios")).contains((long) id) ? 1 : 0);
		o.put("PlayList", playlist(p, r.n("Page", 1), r.n("Pagesize", 100)));
		List<Object> images = new ArrayList<Object>();
		for (Map<String, Object> im : list(p.get("Images"))) {
			images.add(o("SmallImage", s(im.get("SmallImage")), "BigImage", s(im.get("BigImage")),
					"ImageState", s(im.getOrDefault("ImageState", "1"))));
		}
		o.put("ImageList", images);
		o.put("ActionCount", commentCount(id));
		o.put("CommentUrl", host + "web/m/comment.html?RadioId=" + id);
		o.put("FollowDJ", me != null && following(uid(me), i(p.get("Creator"))) ? 1 : 0);
		o.put("RadioImageLimit", 8);
		return o;
	}

	/** PublishPRadio: a Radio JSON with RadioId 0 (or unknown) makes a new radio, else updates it. */
	private Object publish(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		Map<String, Object> radio;
		try {
			radio = (Map<String, Object>) Json.parse(r.p("Radio"));
		} catch (RuntimeException e) {
			return err(-8, "电台数据格式错误");
		}
		int id = i(radio.get("RadioId"));
		Map<String, Object> p = pradios.get(id);
		if (p != null && i(p.get("Creator")) != uid(me)) {
			return err(-9, "不能修改别人的电台");
		}
		boolean created = p == null;
		if (created) {
			id = 1000;
			for (int k : pradios.keySet()) {
				id = Math.max(id, k + 1);
			}
			p = o("RadioId", id, "Creator", uid(me), "Playtimes", 0, "Favortimes", 0, "Top", 0, "Down", 0, "State", 1);
			pradios.put(id, p);
		}
		for (String k : new String[] { "Title", "Annotation", "Info", "Playmode", "Permission", "VoiceUrl", "VoiceLen",
				"StartLiveTime", "AudienceCount", "AudienceLimit", "IsLive" }) {
			if (radio.containsKey(k) && radio.get(k) != null) {
				p.put(k, radio.get(k));
			}
		}
		if (radio.get("PlayList") != null) {
			List<Object> ids = new ArrayList<Object>();
			for (Map<String, Object> t : list(radio.get("PlayList"))) {
				ids.add((long) i(t.get("TrackId")));
			}
			p.put("Tracks", ids);
		}
		if (radio.get("ImageList") != null) {
			p.put("Images", radio.get("ImageList"));
		}
		p.put("Updatetime", now());
		if (created) {
			action(uid(me), 4, "发布了电台", s(p.get("Title")), id, 1, s(p.get("Title")), radioImage(p, false));
		}
		return o("RadioId", id);
	}

	private Object removePRadio(Req r) {
		Map<String, Object> me = me(r);
		Map<String, Object> p = pradios.get(r.n("RadioId", 0));
		if (p == null || me == null || i(p.get("Creator")) != uid(me)) {
			return o("Rt", -1);
		}
		pradios.remove(i(p.get("RadioId")));
		return o("Rt", 0);
	}

	private Object updatePlaylist(Req r) {
		Map<String, Object> me = me(r);
		Map<String, Object> radio;
		try {
			radio = (Map<String, Object>) Json.parse(r.p("Radio"));
		} catch (RuntimeException e) {
			return o("Rt", -1);
		}
		Map<String, Object> p = pradios.get(i(radio.get("RadioId")));
		if (p == null || me == null || i(p.get("Creator")) != uid(me)) {
			return o("Rt", -1);
		}
		List<Object> ids = new ArrayList<Object>(list0(p.get("Tracks")));
		for (Map<String, Object> t : list(radio.get("Add"))) {
			long tid = i(t.get("TrackId"));
			if (tracks.containsKey((int) tid) && !ids.contains(tid)) {
				ids.add(tid);
			}
		}
		for (Map<String, Object> t : list(radio.get("Delete"))) {
			ids.remove((Object) (long) i(t.get("TrackId")));
		}
		p.put("Tracks", ids);
		p.put("Updatetime", now());
		return o("Rt", 0);
	}

	private Object favorRadio(Req r, boolean add) {
		Map<String, Object> me = me(r);
		int id = r.n("RadioId", 0);
		Map<String, Object> p = pradios.get(id);
		if (me == null || p == null) {
			return o("Rt", -1);
		}
		List<Object> fav = new ArrayList<Object>(list0(me.get("FavorRadios")));
		boolean had = fav.contains((long) id);
		if (add && !had) {
			fav.add((long) id);
			p.put("Favortimes", i(p.get("Favortimes")) + 1);
			action(uid(me), 2, "收藏了电台", s(p.get("Title")), id, 1, s(p.get("Title")), radioImage(p, false));
		} else if (!add && had) {
			fav.remove((Object) (long) id);
			p.put("Favortimes", Math.max(0, i(p.get("Favortimes")) - 1));
		}
		me.put("FavorRadios", fav);
		return o("Rt", 0);
	}

	/**
	 * Action 1 gives the radio one of the sender's own flowers (top), 2 an egg (down); IsUseScore=1
	 * pays 10 points instead. Answers the sender's counts, which the player keeps as the user's.
	 */
	private Object topDown(Req r) {
		Map<String, Object> me = me(r);
		Map<String, Object> p = pradios.get(r.n("RadioId", 0));
		if (me == null) {
			return relogin();
		}
		if (p == null) {
			return err(-4, "电台不存在");
		}
		boolean top = r.n("Action", 1) == 1;
		String own = top ? "Flowers" : "Eggs";
		if (r.n("IsUseScore", 0) == 1) {
			if (i(me.get("UserScore")) < 10) {
				return err(-10, "乐豆不足");
			}
			me.put("UserScore", i(me.get("UserScore")) - 10);
			score(uid(me), "送出" + (top ? "鲜花" : "鸡蛋"), -10);
		} else if (top && i(me.get("Flowers")) <= 0) {
			return err(-10, "你的花花已经送完了");
		} else if (top) {
			me.put("Flowers", i(me.get("Flowers")) - 1);
		}
		p.put(top ? "Top" : "Down", i(p.get(top ? "Top" : "Down")) + 1);
		Map<String, Object> c = users.get(i(p.get("Creator")));
		if (c != null) {
			c.put(own, i(c.get(own)) + 1);
		}
		me.put("EXP", i(me.get("EXP")) + 1);
		if (top) {
			action(uid(me), 6, "送了鲜花给电台", s(p.get("Title")), i(p.get("RadioId")), 1, s(p.get("Title")), radioImage(p, false));
		}
		return o("Top", i(p.get("Top")), "Down", i(p.get("Down")), "SendMsg", top ? "献花成功" : "扔蛋成功",
				"UserScore", i(me.get("UserScore")), "Flowers", i(me.get("Flowers")), "Eggs", i(me.get("Eggs")), "AddExp", 1);
	}

	// ---------------------------------------------------------------- actions (dynamics)

	private void action(int userId, int type, String typeName, String content, int toId, int toType, String toTitle, String toImg) {
		int id = 1;
		for (Map<String, Object> a : actions) {
			id = Math.max(id, i(a.get("ActionId")) + 1);
		}
		actions.add(o("ActionId", id, "UserId", userId, "TargetType", type, "TypeName", typeName, "Content", content,
				"ToId", toId, "ToType", toType, "ToTitle", toTitle, "ToImgUrl", toImg, "ActionTime", now()));
	}

	private Map<String, Object> dynamic(Map<String, Object> a, Map<String, Object> viewer) {
		Map<String, Object> u = users.get(i(a.get("UserId")));
		if (u == null) {
			u = o("UserId", i(a.get("UserId")));
		}
		int toType = i(a.get("ToType"));
		Map<String, Object> toUser = toType == 2 ? users.get(i(a.get("ToId"))) : null;
		return o("ActionId", i(a.get("ActionId")), "ActionTime", s(a.get("ActionTime")), "UserId", uid(u),
				"HeadPortrait", head(u), "NickName", s(u.get("NickName")), "UserSex", i(u.get("Sex")), "Sex", i(u.get("Sex")),
				"TargetType", i(a.get("TargetType")), "Type", i(a.get("TargetType")), "ActionType", i(a.get("TargetType")),
				"TypeName", s(a.get("TypeName")), "ActionName", s(a.get("TypeName")), "Content", s(a.get("Content")),
				"ToTitle", s(a.get("ToTitle")), "ToSubTitle", s(a.get("ToSubTitle")), "ToImgUrl", s(a.get("ToImgUrl")),
				"ToId", i(a.get("ToId")), "ToType", toType, "ToUserSex", toUser == null ? 0 : i(toUser.get("Sex")),
				"ToIsOnline", toUser == null ? 0 : i(toUser.get("IsOnline")), "Distance", String.valueOf(distance(viewer, u)),
				"IsFollowed", viewer != null && following(uid(viewer), uid(u)) ? 1 : 0, "IsOnline", i(u.get("IsOnline")),
				"VIP", i(u.get("VIP")), "At", new ArrayList<Object>());
	}

	/** user: the actions of TUId; friends: of the users UserId follows; all: everyone's. Newest first. */
	private Object dynamics(Req r, String which) {
		Map<String, Object> me = me(r);
		int tu = r.n("TUId", 0);
		boolean millis = false;
		if (which.equals("user") && tu == 0) {
			// no target user (DynamicActionActivity): the dynamics of those the user follows, their
			// times in epoch milliseconds, as that older screen reads them (the newer ones show text)
			which = "friends";
			millis = true;
		}
		List<Object> out = new ArrayList<Object>();
		for (int k = actions.size() - 1; k >= 0; k--) {
			Map<String, Object> a = actions.get(k);
			int who = i(a.get("UserId"));
			if (which.equals("user") && who != tu || which.equals("friends") && (me == null || !following(uid(me), who))) {
				continue;
			}
			Map<String, Object> d = dynamic(a, me);
			if (millis) {
				try {
					d.put("ActionTime", String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s(a.get("ActionTime"))).getTime()));
				} catch (java.text.ParseException e) {
					throw new IllegalStateException(e);
				}
			}
			out.add(d);
		}
		return o("List", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	private Object radioActions(Req r) {
		int radioId = r.n("RadioId", 0);
		int type = r.n("Type", 0);
		List<Object> out = new ArrayList<Object>();
		for (int k = actions.size() - 1; k >= 0; k--) {
			Map<String, Object> a = actions.get(k);
			if (i(a.get("ToType")) == 1 && i(a.get("ToId")) == radioId && (type == 0 || i(a.get("TargetType")) == type)) {
				out.add(dynamic(a, me(r)));
			}
		}
		return o("List", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	private Object radioActionUsers(Req r) {
		Map<String, Object> me = me(r);
		int radioId = r.n("RadioId", 0);
		List<Object> out = new ArrayList<Object>();
		for (int k = actions.size() - 1; k >= 0; k--) {
			Map<String, Object> a = actions.get(k);
			Map<String, Object> u = users.get(i(a.get("UserId")));
			if (u != null && i(a.get("ToType")) == 1 && i(a.get("ToId")) == radioId) {
				Map<String, Object> o = userItem(u, me);
				o.put("Distance", String.valueOf(distance(me, u)));
				o.put("ActionId", String.valueOf(a.get("ActionId")));
				o.put("ActionType", String.valueOf(a.get("TargetType")));
				o.put("ActionName", s(a.get("TypeName")));
				o.put("Content", s(a.get("Content")));
				o.put("ActionTime", s(a.get("ActionTime")));
				out.add(o);
			}
		}
		return o("List", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	// ---------------------------------------------------------------- comments

	/** share.do?cmd=Comment: Type, Id (the radio) and Content, a JSON {"msg":..,"at":[{userid,nickname}]}. */
	private Object comment(Req r) {
		Map<String, Object> me = sessionUser(r);
		if (me == null) {
			me = me(r);
		}
		if (me == null) {
			return relogin();
		}
		Map<String, Object> content;
		try {
			content = (Map<String, Object>) Json.parse(r.p("Content"));
		} catch (RuntimeException e) {
			content = o("msg", r.p("Content"));
		}
		String msg = s(content.get("msg")).trim();
		if (msg.isEmpty()) {
			return o("result", -1, "exDesc", "评论的内容不能为空");
		}
		int id = 1;
		for (Map<String, Object> c : comments) {
			id = Math.max(id, i(c.get("CommentId")) + 1);
		}
		int radioId = r.n("Id", 0);
		comments.add(o("CommentId", id, "Type", r.n("Type", 1), "Id", radioId, "UserId", uid(me), "Msg", msg,
				"At", content.get("at") == null ? new ArrayList<Object>() : content.get("at"), "CreateTime", now()));
		Map<String, Object> p = radioAny(radioId);
		String title = p == null ? "" : s(p.get("Title"));
		action(uid(me), 1, "评论了电台", msg, radioId, 1, title, p == null ? "" : radioImage(p, false));
		if (p != null && i(p.get("Creator")) > 0 && i(p.get("Creator")) != uid(me)) {
			message(uid(me), i(p.get("Creator")), s(me.get("NickName")) + "评论了你的电台《" + title + "》：" + msg, 3, "");
		}
		return o("result", 0);
	}

	private List<Map<String, Object>> commentsOf(Req r, String typeParam) {
		int radioId = r.n("Id", 0);
		int type = r.n(typeParam, 0);
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (int k = comments.size() - 1; k >= 0; k--) {
			Map<String, Object> c = comments.get(k);
			if (i(c.get("Id")) == radioId && (type == 0 || i(c.get("Type")) == type)) {
				l.add(c);
			}
		}
		return l;
	}

	private Object commentsLower(Req r) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> c : commentsOf(r, "Type")) {
			Map<String, Object> u = users.get(i(c.get("UserId")));
			List<Object> at = new ArrayList<Object>();
			for (Map<String, Object> a : list(c.get("At"))) {
				at.add(o("userid", i(a.get("userid")), "nickname", s(a.get("nickname"))));
			}
			out.add(o("commentid", i(c.get("CommentId")), "commentuserid", i(c.get("UserId")), "createtime", s(c.get("CreateTime")),
					"commentusernickname", u == null ? "" : s(u.get("NickName")), "commentusersex", u == null ? 0 : i(u.get("Sex")),
					"comment", o("msg", s(c.get("Msg")), "at", at), "headportrait", u == null ? "" : head(u)));
		}
		return o("list", page(out, r.n("Page", 1), r.n("Pagesize", 20)));
	}

	private Object commentsPascal(Req r) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> c : commentsOf(r, "QueryType")) {
			Map<String, Object> u = users.get(i(c.get("UserId")));
			List<Object> at = new ArrayList<Object>();
			for (Map<String, Object> a : list(c.get("At"))) {
				at.add(o("AtUserId", i(a.get("userid")), "AtNickName", s(a.get("nickname"))));
			}
			out.add(o("CommentId", i(c.get("CommentId")), "UserId", i(c.get("UserId")), "CreateTime", s(c.get("CreateTime")),
					"NickName", u == null ? "" : s(u.get("NickName")), "UserSex", u == null ? 0 : i(u.get("Sex")),
					"IsOnline", u == null ? "0" : String.valueOf(i(u.get("IsOnline"))), "Comment", o("Msg", s(c.get("Msg")), "At", at),
					"HeadPortrait", u == null ? "" : head(u)));
		}
		return o("List", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	/** Id is the comment; its writer or the radio's creator may delete it. */
	private Object deleteComment(Req r) {
		Map<String, Object> me = sessionUser(r);
		int id = r.n("Id", 0);
		for (Map<String, Object> c : comments) {
			if (i(c.get("CommentId")) == id) {
				Map<String, Object> p = radioAny(i(c.get("Id")));
				if (me != null && (uid(me) == i(c.get("UserId")) || p != null && i(p.get("Creator")) == uid(me))) {
					comments.remove(c);
					return o("result", "0");
				}
				return err(-11, "不能删除别人的评论");
			}
		}
		return o("result", "-1");
	}

	// ---------------------------------------------------------------- uploads

	private String store(byte[] content, String fileName) {
		int id = ++nextId;
		files.put(id, content);
		String name = fileName == null || fileName.isEmpty() ? "file" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		return host + "files/" + id + "/" + name;
	}

	/** UpFile3: pictures (thefile, or PortraitFile + BigPortraitFile) and voice recordings. */
	private Object upFile(Req r) {
		if (r.files.isEmpty()) {
			return err(-12, "没有收到文件");
		}
		Map<String, String> urls = new LinkedHashMap<String, String>();
		for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
			urls.put(f.getKey(), store(f.getValue(), r.fileNames.get(f.getKey())));
		}
		String first = urls.values().iterator().next();
		String small = urls.getOrDefault("PortraitFile", first);
		String big = urls.getOrDefault("BigPortraitFile", first);
		if (r.n("FileType", 0) == 1) {
			Map<String, Object> u = users.get(r.n("UserId", 0));
			if (u != null) {
				u.put("HeadPortrait", small);
			}
		}
		return o("status", 0, "URL", small, "Big", big, "small", small, "big", big, "url", first);
	}

	/** UpAudio: phase 1 announces a file (by md5), phase 2 sends one block of it. */
	private Object upAudio(Req r) {
		Map<String, Object> me = users.get(r.n("UserId", 0));
		if (me == null) {
			return err(-13, "请先登录");
		}
		String md5 = r.p("md5");
		if (r.n("phase", 1) == 1) {
			for (Map<String, Object> t : tracks.values()) {
				if (!md5.isEmpty() && md5.equals(s(t.get("Md5")))) {
					return o("Result", 1, "TrackId", i(t.get("TrackId")), "Title", s(t.get("Title")), "Singer", s(t.get("Singer")));
				}
			}
			Map<String, Object> up = uploads.get(r.p("uploadId"));
			if (up == null) {
				String id = "U" + (++nextId);
				up = o("UploadId", id, "Md5", md5, "Data", new ByteArrayOutputStream());
				uploads.put(id, up);
			}
			int have = ((ByteArrayOutputStream) up.get("Data")).size();
			return o("Result", 0, "UploadId", s(up.get("UploadId")), "PreBlkSize", 65536, "preBlkSize", 65536,
					"StartPos", have, "startPos", have, "DJSec", "sec" + uid(me), "Title", r.p("title"), "Singer", r.p("singer"));
		}
		Map<String, Object> up = uploads.get(r.p("uploadId"));
		if (up == null) {
			return err(-14, "上传任务不存在");
		}
		ByteArrayOutputStream got = (ByteArrayOutputStream) up.get("Data");
		byte[] block = r.files.isEmpty() ? new byte[0] : r.files.values().iterator().next();
		if (r.n("start", 0) == got.size()) {
			got.write(block, 0, block.length);
		}
		int size = r.n("size", 0);
		if (got.size() < size) {
			return o("Result", 0, "StartPos", got.size(), "PreBlkSize", 65536);
		}
		uploads.remove(s(up.get("UploadId")));
		int id = 0;
		for (int k : tracks.keySet()) {
			id = Math.max(id, k + 1);
		}
		String postfix = r.p("filePostfix").isEmpty() ? "mp3" : r.p("filePostfix");
		Map<String, Object> t = o("TrackId", id, "Title", r.p("title"), "Singer", r.p("singer"), "Uploader", uid(me),
				"Md5", s(up.get("Md5")), "RightsType", r.n("rightsType", 1), "DownPermission", 1,
				"Location", store(got.toByteArray(), id + "." + postfix), "UploadTime", now());
		tracks.put(id, t);
		return o("Result", 1, "TrackId", id, "StartPos", got.size(), "Title", r.p("title"), "Singer", r.p("singer"));
	}

	private Object uploadList(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> t : tracks.values()) {
			if (i(t.get("Uploader")) == uid(me)) {
				Map<String, Object> o = track(t);
				o.put("StoreFilePath", s(t.get("Location")));
				out.add(o);
			}
		}
		return o("TotalNum", out.size(), "PlayList", page(out, r.n("Page", 1), r.n("Pagesize", 20)), "SizeLimit", 15728640,
				"Limit", 50, "DJSec", "sec" + uid(me), "DuraLimit", 600);
	}

	private Map<String, Object> ownUpload(Req r) {
		Map<String, Object> me = me(r);
		Map<String, Object> t = tracks.get(r.n("TrackId", 0));
		return me != null && t != null && i(t.get("Uploader")) == uid(me) ? t : null;
	}

	private Object uploadDelete(Req r) {
		Map<String, Object> t = ownUpload(r);
		if (t == null) {
			return o("Result", "-1");
		}
		tracks.remove(i(t.get("TrackId")));
		return o("Result", "0");
	}

	private Object uploadPermission(Req r) {
		Map<String, Object> t = ownUpload(r);
		if (t == null) {
			return o("Result", "-1");
		}
		t.put("DownPermission", r.n("DownPermission", 1));
		return o("Result", "0");
	}

	// ---------------------------------------------------------------- user

	private Object userInfo(Req r) {
		Map<String, Object> me = me(r);
		int tu = r.n("TUId", uid(me));
		Map<String, Object> u = users.get(tu);
		if (u == null) {
			return err(-15, "用户不存在");
		}
		if (me != null && uid(me) != tu) {
			visits.add(o("UserId", uid(me), "TUId", tu, "VisitType", 1, "PRadioId", 0, "VisitTime", now()));
		}
		int gifts = 0;
		for (Map<String, Object> g : sentGifts) {
			if (i(g.get("To")) == tu) {
				gifts++;
			}
		}
		int uploaded = 0;
		for (Map<String, Object> t : tracks.values()) {
			if (i(t.get("Uploader")) == tu) {
				uploaded++;
			}
		}
		int notices = 0;
		for (Map<String, Object> a : actions) {
			if (i(a.get("UserId")) == tu) {
				notices++;
			}
		}
		int commented = 0;
		for (Map<String, Object> c : comments) {
			if (i(c.get("UserId")) == tu) {
				commented++;
			}
		}
		List<Object> album = new ArrayList<Object>();
		for (Map<String, Object> im : list(u.get("UserAlbumList"))) {
			album.add(o("SmallImage", s(im.get("SmallImage")), "BigImage", s(im.get("BigImage")),
					"ImageState", s(im.getOrDefault("ImageState", "1"))));
		}
		String honour = "";
		for (Map<String, Object> h : list(data.get("honours"))) {
			if (i(h.get("HonourId")) == i(u.get("DefaultHonour"))) {
				honour = s(h.get("HonourTitle"));
			}
		}
		int praise = 0;
		for (String p : praises) {
			if (p.endsWith(">" + tu)) {
				praise++;
			}
		}
		return o("UserId", tu, "NickName", s(u.get("NickName")), "UserPhoneNum", s(u.get("UserPhoneNum")),
				"Interest", s(u.get("Interest")), "Sex", i(u.get("Sex")), "Birthday", s(u.get("Birthday")), "City", s(u.get("City")),
				"Signing", s(u.get("Signing")), "HeadPortrait", head(u), "FollowerCount", fans(tu).size(),
				"FriendCount", followed(tu).size(), "PRadioCount", radiosOf(tu).size(), "Notices", notices, "Comments", commented,
				"Radiofavors", list0(u.get("FavorRadios")).size(), "UserScore", i(u.get("UserScore")), "Email", s(u.get("Email")),
				"IsPraise", me != null && praises.contains(uid(me) + ">" + tu) ? 1 : 0, "PraiseCount", praise,
				"Flowers", i(u.get("Flowers")), "Eggs", i(u.get("Eggs")), "UserAlbumList", album, "GiftCount", String.valueOf(gifts),
				"EXP", i(u.get("EXP")), "Level", i(u.get("Level")), "IsOnline", String.valueOf(i(u.get("IsOnline"))),
				"IsFollowed", me != null && following(uid(me), tu) ? "1" : "0", "VIP", i(u.get("VIP")),
				"RVIL", i(u.getOrDefault("RVIL", 60)), "Distance", distance(me, u), "UserName", s(u.get("UserName")),
				"HonourCount", list0(u.get("Honours")).size(), "UploadCount", uploaded, "UploadLimit", 50,
				"ThirdPartyId", s(u.get("ThirdPartyId")), "ThirdPartyType", s(u.getOrDefault("ThirdPartyType", "0")),
				"PrivGrade", i(u.get("PrivGrade")), "IsBlacklist", me != null && blacklist.contains(uid(me) + ">" + tu) ? "1" : "0",
				"IsSpecialRelation", me != null && follows.contains(uid(me) + ">>" + tu) ? "1" : "0",
				"IsSignIn", today().equals(s(u.get("SignInDay"))) ? "1" : "0", "GradeLevel", i(u.get("UserScore")) / 500 + 1,
				"HonourTitle", honour, "UserAlbumLimitCount", 8);
	}

	/** modifyUserInfo (GET from saveUserInfo, POST form from AsyncHttpRequest): the session user. */
	private Object modifyUser(Req r) {
		Map<String, Object> me = sessionUser(r);
		if (me == null) {
			me = me(r);
		}
		if (me == null) {
			return relogin();
		}
		for (String k : new String[] { "Interest", "NickName", "UserPhoneNum", "HeadPortrait", "Birthday", "City", "Signing", "Email" }) {
			if (r.params.containsKey(k)) {
				me.put(k, r.p(k));
			}
		}
		if (r.params.containsKey("Sex")) {
			me.put("Sex", r.n("Sex", 0));
		}
		if (r.params.containsKey("UserAlbums")) {
			try {
				Map<String, Object> albums = (Map<String, Object>) Json.parse(r.p("UserAlbums"));
				me.put("UserAlbumList", albums.get("UserAlbumList"));
			} catch (RuntimeException e) {
				return err(-16, "相册数据格式错误");
			}
		}
		return o("Result", "0");
	}

	private Object modifyField(Req r, String field) {
		Map<String, Object> me = sessionUser(r);
		if (me == null) {
			return relogin();
		}
		String v = r.p(field).trim();
		if (v.isEmpty()) {
			return o("Result", "-1");
		}
		if (field.equals("NickName")) {
			for (Map<String, Object> u : users.values()) {
				if (u != me && v.equals(s(u.get("NickName")))) {
					return o("Result", "-2");
				}
			}
		}
		me.put(field, v);
		return o("Result", "0");
	}

	/** actionFeedback: a play/like/share report; kept for queryFeedbackOneRange. */
	private Object actionFeedback(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		shares.add(o("UserId", uid(me), "RadioId", r.n("RadioId", 0), "TrackId", r.n("TrackId", 0), "Action", r.n("Action", 0),
				"PlayedTime", r.n("PlayedTime", 0), "CellID", r.p("CellID"), "X", r.d("X", 0), "Y", r.d("Y", 0), "Time", now()));
		if (r.d("X", 0) != 0 || r.d("Y", 0) != 0) {
			me.put("X", r.d("X", 0));
			me.put("Y", r.d("Y", 0));
		}
		me.put("EXP", i(me.get("EXP")) + 1);
		boolean unread = false;
		for (Map<String, Object> m : messages) {
			unread |= i(m.get("ToUserId")) == uid(me) && i(m.get("MsgId")) > i(me.get("LastMsgId"));
		}
		return o("Result", "0", "IsHaveNewMessage", String.valueOf(unread), "AddExp", 1);
	}

	/**
	 * Nearby users: one FeedbackList with the latest report of each other user, nearest first, a
	 * page of them; then the customer-service entry as the last FeedbackList (the app reads it so).
	 */
	private Object feedbackRange(Req r) {
		final Map<String, Object> me = me(r);
		final double x = r.d("X", 0);
		final double y = r.d("Y", 0);
		int limit = 1;
		Map<Integer, List<Object>> byUser = new LinkedHashMap<Integer, List<Object>>();
		for (int k = shares.size() - 1; k >= 0; k--) {
			Map<String, Object> f = shares.get(k);
			int who = i(f.get("UserId"));
			Map<String, Object> u = users.get(who);
			Map<String, Object> t = tracks.get(i(f.get("TrackId")));
			if (u == null || t == null || who == uid(me)) {
				continue;
			}
			List<Object> l = byUser.computeIfAbsent(who, w -> new ArrayList<Object>());
			if (l.size() >= limit) {
				continue;
			}
			double fx = d(f.get("X"));
			double fy = d(f.get("Y"));
			Map<String, Object> tr = track(t);
			l.add(o("Action", String.valueOf(i(f.get("Action"))), "CellID", s(f.get("CellID")), "Creator", s(t.get("Singer")),
					"ImageUrl", host + "img/track" + t.get("TrackId") + "_s.png", "BigImageUrl", host + "img/track" + t.get("TrackId") + "_b.png",
					"PlayedTime", String.valueOf(i(f.get("PlayedTime"))), "TrackId", String.valueOf(t.get("TrackId")),
					"RadioId", String.valueOf(i(f.get("RadioId"))), "Title", s(t.get("Title")), "UserId", String.valueOf(who),
					"Source", "", "SourceType", 1, "Location", tr.get("Location"), "HasLrc", tr.get("HasLRC"),
					"Y", String.valueOf(fy), "X", String.valueOf(fx),
					"Distance", String.valueOf(x == 0 && y == 0 ? 0 : distance(y, x, fy, fx)), "Nick", s(u.get("NickName")),
					"ClientName", "Android", "ThirdPartyId", s(u.get("ThirdPartyId")),
					"IsThirdPartyLogin", String.valueOf(i(u.get("IsThirdPartyLogin"))),
					"ThirdPartyType", s(u.getOrDefault("ThirdPartyType", "0")).isEmpty() ? "0" : s(u.getOrDefault("ThirdPartyType", "0")),
					"Signing", s(u.get("Signing")), "Sex", String.valueOf(i(u.get("Sex"))), "VIP", i(u.get("VIP"))));
		}
		List<Object> near = new ArrayList<Object>();
		for (List<Object> l : byUser.values()) {
			near.addAll(l);
		}
		near.sort(Comparator.comparingInt(f -> Integer.parseInt(s(((Map<String, Object>) f).get("Distance")))));
		Map<String, Object> service = o("Action", "0", "CellID", "", "Creator", "", "ImageUrl", host + "img/service_s.png",
				"PlayedTime", "0", "TrackId", "0", "RadioId", "0", "Title", "有问题找客服", "UserId", "0", "Nick", "客服",
				"X", "0", "Y", "0", "Distance", "0", "ThirdPartyId", "", "IsThirdPartyLogin", "0", "ThirdPartyType", "0",
				"ClientName", "Android", "Signing", "");
		List<Object> groups = new ArrayList<Object>();
		groups.add(o("FeedbackList", page(near, r.n("Page", 1), r.n("Pagesize", 20))));
		groups.add(o("FeedbackList", Collections.singletonList(service)));
		return o("FeedbacksList", groups);
	}

	private void pendingFav(int user, int trackId, int state) {
		Map<String, Object> t = tracks.get(trackId);
		favIncrements.computeIfAbsent(user, u -> new ArrayList<Map<String, Object>>()).add(o("TrackId", String.valueOf(trackId),
				"Singer", t == null ? "" : s(t.get("Singer")), "Title", t == null ? "" : s(t.get("Title")), "State", String.valueOf(state),
				"UpdateTime", now()));
	}

	private void pendingTag(int user, int trackId, String tag, int state) {
		Map<String, Object> t = tracks.get(trackId);
		tagIncrements.computeIfAbsent(user, u -> new ArrayList<Map<String, Object>>()).add(o("Tag", tag, "State", String.valueOf(state),
				"CreateTime", now(), "TrackId", String.valueOf(trackId), "Singer", t == null ? "" : s(t.get("Singer")),
				"Title", t == null ? "" : s(t.get("Title"))));
	}

	/** The server-side changes not yet fetched by the client (seeded from the data file). */
	private Object drain(Req r, Map<Integer, List<Map<String, Object>>> pending) {
		Map<String, Object> me = sessionUser(r);
		if (me == null) {
			return relogin();
		}
		List<Map<String, Object>> l = pending.remove(uid(me));
		if (l == null) {
			l = new ArrayList<Map<String, Object>>();
		}
		return o("IncrementListSize", l.size(), "IncrementList", l);
	}

	private void setFavorite(Map<String, Object> me, int trackId, boolean add) {
		List<Object> fav = new ArrayList<Object>(list0(me.get("Favorites")));
		fav.remove((Object) (long) trackId);
		if (add) {
			fav.add((long) trackId);
		}
		me.put("Favorites", fav);
	}

	private Object favoriteTrack(Req r, boolean add) {
		Map<String, Object> me = sessionUser(r);
		if (me == null) {
			return relogin();
		}
		int id = r.n("TrackId", 0);
		if (!tracks.containsKey(id)) {
			return o("Result", "-1");
		}
		setFavorite(me, id, add);
		return o("Result", "0");
	}

	private Object favorites(Req r) {
		Map<String, Object> me = sessionUser(r);
		if (me == null) {
			return relogin();
		}
		List<Object> all = new ArrayList<Object>();
		List<Object> ids = new ArrayList<Object>(list0(me.get("Favorites")));
		Collections.reverse(ids);
		for (Object id : ids) {
			Map<String, Object> t = tracks.get(i(id));
			if (t != null) {
				Map<String, Object> o = track(t);
				if (r.n("ReturnLRC", 1) == 0) {
					o.put("LRC", "");
				}
				all.add(o);
			}
		}
		List<Object> pageOf = page(all, r.n("Page", 1), r.n("Pagesize", 20));
		return o("ListSize", String.valueOf(pageOf.size()), "TotalPlayListSize", String.valueOf(all.size()), "PlayList", pageOf);
	}

	private static List<String> pipe(String v) {
		List<String> l = new ArrayList<String>();
		for (String s : v.split("\\|")) {
			if (!s.trim().isEmpty()) {
				l.add(s.trim());
			}
		}
		return l;
	}

	private Object favBatch(Req r) {
		Map<String, Object> me = sessionUser(r);
		if (me == null) {
			return relogin();
		}
		for (String id : pipe(r.p("Add"))) {
			setFavorite(me, i(id), true);
		}
		for (String id : pipe(r.p("Delete"))) {
			setFavorite(me, i(id), false);
		}
		return o("Result", "0");
	}

	private Map<String, Object> tagsOf(Map<String, Object> me) {
		Map<String, Object> tags = (Map<String, Object>) me.get("Tags");
		if (tags == null) {
			tags = new LinkedHashMap<String, Object>();
			me.put("Tags", tags);
		}
		return tags;
	}

	private void setTag(Map<String, Object> me, String trackId, String tag, boolean add) {
		List<Object> l = (List<Object>) tagsOf(me).computeIfAbsent(String.valueOf(i(trackId)), k -> new ArrayList<Object>());
		l.remove(tag);
		if (add) {
			l.add(tag);
		}
	}

	/** createUserMusicTag: TrackId=5|7| with Tag=a|a|; removeUserMusicTag: one Tag for all tracks. */
	private Object tag(Req r, boolean add) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		List<String> ids = pipe(r.p("TrackId"));
		List<String> tags = pipe(r.p("Tag"));
		if (tags.isEmpty()) {
			return o("Result", "-1");
		}
		for (int k = 0; k < ids.size(); k++) {
			setTag(me, ids.get(k), tags.get(Math.min(k, tags.size() - 1)), add);
		}
		return o("Result", "0");
	}

	private Object queryTag(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		List<Object> l = (List<Object>) tagsOf(me).get(String.valueOf(r.n("TrackId", 0)));
		StringBuilder sb = new StringBuilder();
		if (l != null) {
			for (Object t : l) {
				sb.append(t).append('|');
			}
		}
		return o("Tag", sb.toString());
	}

	private Object tagBatch(Req r) {
		Map<String, Object> me = sessionUser(r);
		if (me == null) {
			return relogin();
		}
		List<String> at = pipe(r.p("AddTrack"));
		List<String> ag = pipe(r.p("AddTag"));
		List<String> dt = pipe(r.p("DeleteTrack"));
		List<String> dg = pipe(r.p("DeleteTag"));
		if (at.size() != ag.size() || dt.size() != dg.size()) {
			return o("Result", "-1");
		}
		for (int k = 0; k < at.size(); k++) {
			setTag(me, at.get(k), ag.get(k), true);
		}
		for (int k = 0; k < dt.size(); k++) {
			setTag(me, dt.get(k), dg.get(k), false);
		}
		return o("Result", "0");
	}

	// ---------------------------------------------------------------- messages

	private void message(int from, int to, String content, int type, String extended) {
		int id = 0;
		for (Map<String, Object> m : messages) {
			id = Math.max(id, i(m.get("MsgId")));
		}
		messages.add(o("MsgId", id + 1, "FromUserId", from, "ToUserId", to, "Content", content, "MsgType", type,
				"Extended", extended, "SendTime", now()));
	}

	private Object sendMessage(Req r) {
		Map<String, Object> from = sessionUser(r);
		if (from == null) {
			return relogin();
		}
		int to = r.n("ToUserId", 0);
		if (to == 0 && r.n("MsgType", 0) >= 6 && r.n("MsgType", 0) <= 9) {
			// a privilege's group message or song (PrivilegeActivity): to every fan of the sender
			for (Map<String, Object> u : new ArrayList<Map<String, Object>>(users.values())) {
				if (following(uid(u), uid(from))) {
					message(uid(from), uid(u), r.p("Content"), r.n("MsgType", 0), r.p("Extended"));
				}
			}
			return o("Result", "0");
		}
		if (!users.containsKey(to)) {
			return err(-17, "接收消息的用户不存在");
		}
		if (blacklist.contains(to + ">" + uid(from))) {
			return err(-18, "对方已将你加入黑名单");
		}
		message(uid(from), to, r.p("Content"), r.n("MsgType", 0), r.p("Extended"));
		Map<String, Object> m = messages.get(messages.size() - 1);
		for (String k : new String[] { "TrackId", "Title", "Creator", "VoiceUrl", "VoiceLen" }) {
			if (r.params.containsKey(k)) {
				m.put(k, r.p(k));
			}
		}
		return o("Result", "0");
	}

	/** The ImServer poll (and fetchMessage): the user's messages after the cursor ID. */
	private Object fetchMessages(Req r) {
		int user = r.n("UserId", 0);
		int after = r.n("ID", 0);
		int last = after;
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> m : messages) {
			int id = i(m.get("MsgId"));
			if (i(m.get("ToUserId")) != user || id <= after) {
				continue;
			}
			last = Math.max(last, id);
			Map<String, Object> u = users.get(i(m.get("FromUserId")));
			Map<String, Object> o = o("MsgId", String.valueOf(id), "ToUserId", String.valueOf(user),
					"FromUserId", String.valueOf(i(m.get("FromUserId"))), "Nick", u == null ? "系统消息" : s(u.get("NickName")),
					"SendTime", s(m.get("SendTime")), "Content", s(m.get("Content")), "MsgType", i(m.get("MsgType")),
					"Extended", s(m.get("Extended")));
			if (u != null) {
				o.put("Sex", String.valueOf(i(u.get("Sex"))));
				o.put("HeadPortrait", head(u));
				o.put("Signing", s(u.get("Signing")));
				o.put("PhoneNum", s(u.get("UserPhoneNum")));
				o.put("Flowers", i(u.get("Flowers")));
				o.put("Eggs", i(u.get("Eggs")));
				o.put("UserScore", i(u.get("UserScore")));
			}
			for (String k : new String[] { "TrackId", "Title", "Creator", "NoticeType" }) {
				if (m.get(k) != null) {
					o.put(k, m.get(k));
				}
			}
			out.add(o);
		}
		Map<String, Object> u = users.get(user);
		if (u != null) {
			u.put("LastMsgId", last);
		}
		return o("ID", String.valueOf(last), "IMList", out);
	}

	// ---------------------------------------------------------------- follows, visitors, users

	/** follow: action 1 asks (Result 1 = following), 2 follows, 3 unfollows, 4/5 special relation on/off. */
	private Object follow(Req r) {
		Map<String, Object> me = me(r);
		int fid = r.n("FId", 0);
		if (me == null) {
			return relogin();
		}
		if (!users.containsKey(fid) || fid == uid(me)) {
			return o("Result", -1);
		}
		String key = uid(me) + ">" + fid;
		switch (r.n("action", 1)) {
		case 1:
			return o("Result", follows.contains(key) ? 1 : 0);
		case 2:
			if (follows.add(key)) {
				message(uid(me), fid, s(me.get("NickName")) + "关注了你", 2, "");
				action(uid(me), 3, "关注了", s(users.get(fid).get("NickName")), fid, 2, s(users.get(fid).get("NickName")), head(users.get(fid)));
			}
			return o("Result", 0);
		case 3:
			follows.remove(key);
			follows.remove(uid(me) + ">>" + fid);
			return o("Result", 0);
		case 4:
			follows.add(key);
			follows.add(uid(me) + ">>" + fid);
			return o("Result", 0);
		case 5:
			follows.remove(uid(me) + ">>" + fid);
			return o("Result", 0);
		default:
			return o("Result", -1);
		}
	}

	/** followQuery: action 4 lists the fans of TUId, action 5 the users UserId follows. */
	private Object followQuery(Req r) {
		Map<String, Object> me = sessionUser(r);
		if (me == null) {
			me = me(r);
		}
		List<Integer> ids = r.n("action", 5) == 4 ? fans(r.n("TUId", uid(me))) : followed(r.n("UserId", uid(me)));
		List<Object> out = new ArrayList<Object>();
		for (int id : ids) {
			out.add(userItem(users.get(id), me));
		}
		return o("List", slice(out, r.n("StartIndex", 0), r.n("PageSize", 20)), "TotalCount", out.size());
	}

	private Object usersByNick(Req r) {
		Map<String, Object> me = me(r);
		String nick = r.p("NickName").trim().toLowerCase(Locale.ROOT);
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> u : users.values()) {
			if (u != me && s(u.get("NickName")).toLowerCase(Locale.ROOT).contains(nick)) {
				out.add(userItem(u, me));
			}
		}
		return o("ListItems", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	/** recentVisitors: who visited TUId's page (VisitType 1) or radio PRadioId (2), newest first. */
	private Object recentVisitors(Req r) {
		Map<String, Object> me = me(r);
		int tu = r.n("TUId", uid(me));
		int type = r.n("VisitType", 1);
		int radio = r.n("PRadioId", 0);
		List<Object> out = new ArrayList<Object>();
		Set<Integer> seen = new HashSet<Integer>();
		for (int k = visits.size() - 1; k >= 0; k--) {
			Map<String, Object> v = visits.get(k);
			if (i(v.get("TUId")) != tu || i(v.get("VisitType")) != type || radio != 0 && i(v.get("PRadioId")) != radio
					|| !seen.add(i(v.get("UserId")))) {
				continue;
			}
			Map<String, Object> o = userItem(users.get(i(v.get("UserId"))), me);
			o.put("VisitTime", s(v.get("VisitTime")));
			o.put("Distance", String.valueOf(o.get("Distance")));
			out.add(o);
		}
		return o("List", slice(out, r.n("StartIndex", 0), r.n("PageSize", 20)));
	}

	private Object usersByIds(Req r) {
		Map<String, Object> me = sessionUser(r);
		List<Object> out = new ArrayList<Object>();
		for (String id : r.p("UserIds").split("[,|;]")) {
			Map<String, Object> u = users.get(i(id.trim()));
			if (u != null) {
				out.add(userItem(u, me));
			}
		}
		return o("UserList", out);
	}

	// ---------------------------------------------------------------- honours, accounts, tasks

	private Object honours(Req r) {
		Map<String, Object> u = users.get(r.n("UserId", 0));
		if (u == null) {
			return err(-15, "用户不存在");
		}
		List<Object> own = list0(u.get("Honours"));
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> h : list(data.get("honours"))) {
			boolean has = own.contains((long) i(h.get("HonourId")));
			out.add(o("HonourId", i(h.get("HonourId")), "HonourTitle", s(h.get("HonourTitle")), "HonourIcon", s(h.get("HonourIcon")),
					"Desc", s(h.get("Desc")), "State", has ? 1 : 0, "UpdateTime", has ? s(h.get("UpdateTime")) : ""));
		}
		return o("ListItems", page(out, r.n("Page", 1), r.n("PageSize", 20)), "TotalCount", out.size());
	}

	private Object honourInfo(Req r) {
		for (Map<String, Object> h : list(data.get("honours"))) {
			if (i(h.get("HonourId")) == r.n("HonourId", 0)) {
				return h;
			}
		}
		return err(-19, "勋章不存在");
	}

	private Object setHonour(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		if (!list0(me.get("Honours")).contains((long) r.n("HonourId", 0))) {
			return o("Result", -1);
		}
		me.put("DefaultHonour", r.n("HonourId", 0));
		return o("Result", 0);
	}

	private Object setLF(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		me.put("LF", r.n("LF", 0));
		return o("Result", 0);
	}

	private Object bindAccount(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		int tp = r.n("TPType", 0);
		accounts.removeIf(a -> i(a.get("UserId")) == uid(me) && i(a.get("TPType")) == tp);
		if (r.n("BType", 1) != 0) {
			accounts.add(o("UserId", uid(me), "OID", r.p("OID"), "TPId", tp, "TPType", tp, "AToken", r.p("AToken"),
					"ETime", r.p("ETime"), "BType", r.n("BType", 1)));
		}
		return o("Result", 0);
	}

	private Object boundAccounts(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> a : accounts) {
			if (i(a.get("UserId")) == uid(me)) {
				out.add(a);
			}
		}
		return o("List", out);
	}

	private Object resetMail(Req r) {
		String mail = r.p("Email").trim();
		for (Map<String, Object> u : users.values()) {
			if (!mail.isEmpty() && mail.equalsIgnoreCase(s(u.get("Email")))) {
				return o("Result", 0);
			}
		}
		return o("Result", -1, "Desc", "该邮箱没有注册");
	}

	/** BlacklistMgr: Type 0 puts TUId on the list, any other type takes it off. */
	private Object blacklist(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		String key = uid(me) + ">" + r.n("TUId", 0);
		// Type 0 puts the user on the blacklist, 1 takes them off (PersonInfoActivity_new, SimpleFriendListActivity)
		if (r.n("Type", 0) == 0) {
			blacklist.add(key);
			follows.remove(key);
		} else {
			blacklist.remove(key);
		}
		return o("Result", 0);
	}

	private Object blacklistQuery(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> u : users.values()) {
			if (blacklist.contains(uid(me) + ">" + uid(u))) {
				out.add(o("BUId", uid(u), "NickName", s(u.get("NickName")), "Sex", i(u.get("Sex")), "HeadPortrait", head(u)));
			}
		}
		return o("List", page(out, r.n("Page", 1), r.n("Pagesize", 20)));
	}

	/** Praise: Action 1 praises TUId, 0 takes it back; answers the new count. */
	private Object praise(Req r) {
		Map<String, Object> me = me(r);
		int tu = r.n("TUId", 0);
		if (me == null) {
			return relogin();
		}
		if (!users.containsKey(tu)) {
			return o("Result", -1);
		}
		if (r.n("Action", 1) == 1) {
			praises.add(uid(me) + ">" + tu);
		} else {
			praises.remove(uid(me) + ">" + tu);
		}
		int n = 0;
		for (String p : praises) {
			if (p.endsWith(">" + tu)) {
				n++;
			}
		}
		return o("Result", 0, "PraiseCount", n);
	}

	private Object tasks(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> t : list(data.get("tasks"))) {
			boolean done;
			String key = s(t.get("Key"));
			if (key.equals("signin")) {
				done = today().equals(s(me.get("SignInDay")));
			} else if (key.equals("radio")) {
				done = !radiosOf(uid(me)).isEmpty();
			} else if (key.equals("follow")) {
				done = !followed(uid(me)).isEmpty();
			} else if (key.equals("favorite")) {
				done = !list0(me.get("Favorites")).isEmpty();
			} else {
				done = false;
			}
			out.add(o("Icon", s(t.get("Icon")), "Title", s(t.get("Title")), "Description", s(t.get("Description")),
					"Content", s(t.get("Content")), "FinishTime", done ? today() : "", "IsFinish", done ? "1" : "0"));
		}
		return o("ListItems", out);
	}

	private Object signIn(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		if (today().equals(s(me.get("SignInDay")))) {
			return o("Result", -1, "Desc", "今天已经签到过了");
		}
		me.put("SignInDay", today());
		me.put("UserScore", i(me.get("UserScore")) + 5);
		score(uid(me), "每日签到", 5);
		return o("Result", 0);
	}

	private void score(int user, String title, int amount) {
		scoreLog.add(o("UserId", user, "Icon", host + "img/score.png", "Title", title,
				"Desc", (amount >= 0 ? "+" : "") + amount + "乐豆", "UpdateTime", now()));
	}

	private Object scoreDetails(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		List<Object> out = new ArrayList<Object>();
		for (int k = scoreLog.size() - 1; k >= 0; k--) {
			if (i(scoreLog.get(k).get("UserId")) == uid(me)) {
				out.add(scoreLog.get(k));
			}
		}
		return o("List", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	// ---------------------------------------------------------------- gifts

	private Map<String, Object> gift(int id) {
		for (Map<String, Object> g : list(data.get("gifts"))) {
			if (i(g.get("GiftId")) == id) {
				return g;
			}
		}
		return null;
	}

	/** QueryGifts: Sort 1 by price, else as listed; SendType picks the gifts of that kind (0 = all). */
	private Object gifts(Req r) {
		int type = r.n("SendType", 0);
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : list(data.get("gifts"))) {
			if (type == 0 || i(g.getOrDefault("SendType", type)) == type) {
				l.add(g);
			}
		}
		if (r.n("Sort", 0) == 1) {
			l.sort(Comparator.comparingInt((Map<String, Object> g) -> i(g.get("Price"))));
		}
		return o("List", page(new ArrayList<Object>(l), r.n("Page", 1), r.n("PageSize", 20)));
	}

	private Object giftInfo(Req r) {
		Map<String, Object> g = gift(r.n("GiftId", 0));
		return g == null ? err(-20, "礼物不存在") : g;
	}

	private Object sendGift(Req r) {
		Map<String, Object> me = me(r);
		Map<String, Object> to = users.get(r.n("TUId", 0));
		Map<String, Object> g = gift(r.n("GiftId", 0));
		if (me == null) {
			return relogin();
		}
		if (to == null || g == null) {
			return o("Result", -1);
		}
		int price = i(g.get("Price"));
		if (i(me.get("UserScore")) < price) {
			return err(-10, "乐豆不足，请先充值");
		}
		me.put("UserScore", i(me.get("UserScore")) - price);
		to.put("UserScore", i(to.get("UserScore")) + i(g.get("AwardScore")));
		score(uid(me), "送出礼物" + s(g.get("GiftName")), -price);
		score(uid(to), "收到礼物" + s(g.get("GiftName")), i(g.get("AwardScore")));
		sentGifts.add(o("GiftId", i(g.get("GiftId")), "From", uid(me), "To", uid(to), "SendType", r.n("SendType", 1),
				"Msg", r.p("SendMsg"), "SendTime", now()));
		action(uid(me), 5, "送出礼物", s(g.get("GiftName")), uid(to), 2, s(to.get("NickName")), head(to));
		return o("Result", 0, "UserScore", i(me.get("UserScore")));
	}

	/** QueryUserGifts: Type 1 the gifts TUId received (with their senders), 2 those TUId sent (with the receivers). */
	private Object userGifts(Req r) {
		int tu = r.n("TUId", r.n("UserId", 0));
		boolean received = r.n("Type", 1) != 2;
		List<Object> out = new ArrayList<Object>();
		for (int k = sentGifts.size() - 1; k >= 0; k--) {
			Map<String, Object> s = sentGifts.get(k);
			if (i(s.get(received ? "To" : "From")) != tu) {
				continue;
			}
			Map<String, Object> g = gift(i(s.get("GiftId")));
			Map<String, Object> other = users.get(i(s.get(received ? "From" : "To")));
			if (g == null || other == null) {
				continue;
			}
			Map<String, Object> o = new LinkedHashMap<String, Object>(g);
			o.put("UserId", uid(other));
			o.put("NickName", s(other.get("NickName")));
			o.put("HeadPortrait", head(other));
			o.put("IsOnline", String.valueOf(i(other.get("IsOnline"))));
			o.put("SendTime", s(s.get("SendTime")));
			out.add(o);
		}
		return o("List", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	// ---------------------------------------------------------------- friends

	private Map<String, Object> category(int type) {
		return category("friendCategories", type);
	}

	/** A FriendCategory count (friendCategories) or a FriendPart list (friendLists) by its type. */
	private Map<String, Object> category(String table, int type) {
		for (Map<String, Object> c : list(data.get(table))) {
			if (i(c.get("Type")) == type) {
				return c;
			}
		}
		return null;
	}

	/** The users of a friend category: its rule "fans", "follows", "city", "nearby" or "all". */
	private List<Map<String, Object>> categoryUsers(Map<String, Object> cat, final Map<String, Object> who) {
		String rule = cat == null ? "all" : s(cat.get("Rule"));
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> u : users.values()) {
			if (u == who) {
				continue;
			}
			boolean in;
			switch (rule) {
			case "fans": in = who != null && following(uid(u), uid(who)); break;
			case "follows": in = who != null && following(uid(who), uid(u)); break;
			case "city": in = who != null && !s(who.get("City")).isEmpty() && s(who.get("City")).equals(s(u.get("City"))); break;
			case "mutual": in = who != null && following(uid(u), uid(who)) && following(uid(who), uid(u)); break;
			case "visitors": in = false; for (Map<String, Object> v : visits) { in |= who != null && i(v.get("TUId")) == uid(who) && i(v.get("UserId")) == uid(u); } break;
			case "praisers": in = who != null && praises.contains(uid(u) + ">" + uid(who)); break;
			default: in = true;
			}
			if (in) {
				l.add(u);
			}
		}
		if (rule.equals("nearby")) {
			l.sort(Comparator.comparingInt((Map<String, Object> u) -> distance(who, u)));
		}
		return l;
	}

	private Object friendPart(Req r) {
		Map<String, Object> me = me(r);
		Map<String, Object> who = users.get(r.n("TUId", uid(me)));
		int radioId = r.n("RadioId", 0);
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> u : categoryUsers(category("friendLists", r.n("Sort", 0)), who == null ? me : who)) {
			if (radioId != 0) {
				boolean heard = false;
				for (Map<String, Object> f : shares) {
					heard |= i(f.get("UserId")) == uid(u) && i(f.get("RadioId")) == radioId;
				}
				if (!heard) {
					continue;
				}
			}
			Map<String, Object> o = userItem(u, me);
			o.put("Distance", String.valueOf(o.get("Distance")));
			out.add(o);
		}
		return o("ListItems", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	private Object friendCategories(Req r) {
		Map<String, Object> me = me(r);
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> c : list(data.get("friendCategories"))) {
			List<Map<String, Object>> l = categoryUsers(c, me);
			out.add(o("Type", i(c.get("Type")), "Title", s(c.get("Title")), "Value", String.valueOf(l.size()),
					"HeadPortrait", l.isEmpty() ? host + "img/category" + c.get("Type") + ".png" : head(l.get(0))));
		}
		return o("ListItems", out);
	}

	/** queryFriends (邻里): the other users, nearest first, with their listening score. */
	private Object youlinFriends(Req r) {
		final Map<String, Object> me = me(r);
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> u : users.values()) {
			if (u != me) {
				l.add(u);
			}
		}
		l.sort(Comparator.comparingInt((Map<String, Object> u) -> distance(me, u)));
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> u : l) {
			Map<String, Object> o = userItem(u, me);
			o.put("isOnline", String.valueOf(i(u.get("IsOnline"))));
			o.put("Score", d(u.getOrDefault("Score", 0)));
			o.put("Star", i(u.get("Star")));
			o.put("Title", s(u.get("Title")));
			out.add(o);
		}
		return o("Friends", page(out, r.n("Page", 1), r.n("PageSize", 20)));
	}

	private Object friendDetail(Req r) {
		Map<String, Object> me = me(r);
		Map<String, Object> u = users.get(r.n("TargetUserId", 0));
		if (u == null) {
			return err(-15, "用户不存在");
		}
		List<Object> liked = list0(me.get("Favorites"));
		liked.retainAll(list0(u.get("Favorites")));
		return o("LikeSize", liked.size(), "ListenedSize", commonTracks(me, u, 0), "SharedSize", commonTracks(me, u, 6),
				"DislikeSize", commonTracks(me, u, 1), "Distance", distance(me, u));
	}

	/** The songs both users reported (actionFeedback): with this Action (6 shared, 1 into the trash), or any (0). */
	private int commonTracks(Map<String, Object> a, Map<String, Object> b, int action) {
		Set<Integer> ofA = new HashSet<Integer>();
		Set<Integer> ofB = new HashSet<Integer>();
		for (Map<String, Object> f : shares) {
			if (action != 0 && i(f.get("Action")) != action) {
				continue;
			}
			if (i(f.get("UserId")) == uid(a)) {
				ofA.add(i(f.get("TrackId")));
			} else if (i(f.get("UserId")) == uid(b)) {
				ofB.add(i(f.get("TrackId")));
			}
		}
		ofA.retainAll(ofB);
		return ofA.size();
	}

	/** RelationUsers: Sort 1 the users TUId follows, 2 its fans, else its mutual follows. */
	private Object relationUsers(Req r) {
		Map<String, Object> me = me(r);
		int tu = r.n("TUId", uid(me));
		int sort = r.n("Sort", 1);
		List<Integer> ids = sort == 1 ? followed(tu) : fans(tu);
		if (sort != 1 && sort != 2) {
			ids.retainAll(followed(tu));
		}
		List<Object> out = new ArrayList<Object>();
		for (int id : ids) {
			out.add(userItem(users.get(id), me));
		}
		return o("ListItems", page(out, r.n("Page", 1), r.n("PageSize", 20)), "TotalUserListSize", out.size());
	}

	// ---------------------------------------------------------------- bump

	/** requestBump: the other phones that bumped within 5 s of this one (by EndTime) are its candidates. */
	private Object bump(Req r) {
		Map<String, Object> me = me(r);
		if (me == null) {
			return relogin();
		}
		long end = (long) r.d("EndTime", System.currentTimeMillis());
		int id = bumps.size() + 1;
		Map<String, Object> b = o("BumpId", id, "UserId", uid(me), "EndTime", end, "RadioId", r.n("RadioId", 0),
				"MusicId", r.n("MusicId", 0), "MusicName", r.p("MusicName"), "Singer", r.p("Singer"), "ImageUrl", r.p("ImageUrl"));
		List<Object> cands = new ArrayList<Object>();
		for (Map<String, Object> x : bumps) {
			Map<String, Object> u = users.get(i(x.get("UserId")));
			if (u != null && u != me && Math.abs(((Number) x.get("EndTime")).longValue() - end) <= 5000) {
				cands.add(o("BumpId", i(x.get("BumpId")), "UserId", uid(u), "Nick", s(u.get("NickName")), "Phone", s(u.get("UserPhoneNum")),
						"Sex", String.valueOf(i(u.get("Sex"))), "Distance", distance(me, u), "RadioId", i(x.get("RadioId")),
						"MusicId", i(x.get("MusicId")), "MusicName", s(x.get("MusicName")), "Singer", s(x.get("Singer")),
						"ImageUrl", s(x.get("ImageUrl"))));
			}
		}
		bumps.add(b);
		return o("BumpId", id, "Candidates", cands);
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, Object> err(int id, String desc) {
		return o("exId", String.valueOf(id), "exDesc", desc);
	}

	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k + 1 < kv.length; k += 2) {
			m.put((String) kv[k], kv[k + 1]);
		}
		return m;
	}

	private static List<Map<String, Object>> list(Object v) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		if (v instanceof List) {
			for (Object x : (List<Object>) v) {
				if (x instanceof Map) {
					l.add((Map<String, Object>) x);
				}
			}
		}
		return l;
	}

	/** A list of plain values (ids), numbers as Long. */
	private static List<Object> list0(Object v) {
		List<Object> l = new ArrayList<Object>();
		if (v instanceof List) {
			for (Object x : (List<Object>) v) {
				l.add(x instanceof Number ? (Object) ((Number) x).longValue() : x);
			}
		}
		return l;
	}

	/** Page numbers start at 1 (0 counts as 1). */
	private static <T> List<T> page(List<T> l, int page, int size) {
		return slice(l, (Math.max(page, 1) - 1) * Math.max(size, 1), size);
	}

	private static <T> List<T> slice(List<T> l, int from, int size) {
		if (size <= 0) {
			size = 20;
		}
		from = Math.max(0, from);
		if (from >= l.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(l.subList(from, Math.min(l.size(), from + size)));
	}

	static int i(Object v) {
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof String) {
			try {
				return (int) Double.parseDouble(((String) v).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	static double d(Object v) {
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		try {
			return v == null ? 0 : Double.parseDouble(v.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String s(Object v) {
		return v == null ? "" : v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue()) : v.toString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	private static String md5(String s) {
		try {
			byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : h) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}

// Stand-in for the app's backend (backend.php, pdfmaker.php, about.html, terms.html); see the class comment.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Stand-in for the app's backend, which can't be had: backend.php, pdfmaker.php, about.html and
 * terms.html under http://www.tracker-host.example/workphp/Spotem/ (protocol in backend.md).
 * A JDK HttpServer on 127.0.0.1:80.
 *
 * It keeps in memory, for the life of the JVM: users (id, login name, password, names, e-mail,
 * dob, gender, phones, contacts and alert flags, limits), their photos (bytes and type), watch
 * links (flag R requested / A accepted, status Y/N), track requests and emergency alerts (one
 * record per time, watched user or sender, and requester or member) and each user's last cache
 * times. Every reply is computed from what was sent before.
 *
 * Delivery in usereventcheck: join requests, accepted requests and completed location requests
 * are returned once, when newer than the cache time the caller sends (or, when it sends none,
 * than the last one this server gave that user); requests waiting for the watched user's
 * location or reply are returned until completed (the app re-checks them for a stale location);
 * emergency alerts are returned until the member acknowledges them (useralertsrecievedstatus).
 */
public class BackendServer {
	private static final String TAG = "BackendServer";
	private static final String CONTEXT = "/workphp/Spotem/";
	private static final int WATCHES_ALLOWED = 5;
	private static final int GROUPS_ALLOWED = 1;
	private static final int TRACKS_PAGE = 25;
	private static final String[] CACHE_KEYS = { "trkdbyusrs_joinrequest_cachetime",
			"trksrequest_bywatchers_cachetime", "emergency_trackalerts_cachetime",
			"users_trackrequest_cachetime", "pendingusrs_joinrequest_cachetime" };
	private static final int JOINS = 0, REQUESTS = 1, ALERTS = 2, COMPLETES = 3, ACCEPTS = 4;

	private static boolean started = false;
	private static HttpServer server = null;

	// All state below is guarded by LOCK.
	private static final Object LOCK = new Object();
	private static final Map<String, User> users = new LinkedHashMap<String, User>();
	private static final List<Watch> watches = new ArrayList<Watch>();
	private static final Map<String, Track> tracks = new LinkedHashMap<String, Track>();
	private static final Map<String, long[]> cacheTimes = new HashMap<String, long[]>();
	private static int lastUserId = 100;
	private static long lastStamp = 0;
	private static final SecureRandom random = new SecureRandom();

	static class User {
		String id, login, password, fname, lname, email, dob, gender, autologin;
		String phone = "", regPhone = "", imei = "", sim = "", country = "", phoneType = "";
		String contact1 = "", contact2 = "", contact3 = "", contact4 = "";
		String alertShutdown = "N", alertSimchange = "N", alertManual = "N";
		String status = "Y";
		byte[] photo;
		String photoType;
	}

	static class Watch {
		String watched, watcher;
		String flag = "R", status = "Y";
		long requestStamp, acceptStamp;
	}

	/** A location request (type A) or an emergency alert to one member (type E). */
	static class Track {
		String tme, uid, by, dte;
		String lat = "0", lon = "0", info = "", bysms = "N", done = "N", dteupd = "", typ = "A";
		String sentMsg = "", recvMsg = "";
		boolean acked;
		long stamp, doneStamp;
	}

	/** Starts the server once per JVM; a port already bound by another instance counts as started. */
	public static synchronized void start() {
		if (started)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException e) {
			started = true;
			return;
		} catch (IOException e) {
			throw new IllegalStateException(TAG + ": cannot listen on port 80", e);
		}
		server.createContext(CONTEXT, new Handler());
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			private int count = 0;

			@Override
			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, TAG + "-" + (++count));
				t.setDaemon(true);
				return t;
			}
		}));
		server.start();
		started = true;
	}

	static class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				String path = ex.getRequestURI().getPath();
				String page = path.substring(path.lastIndexOf('/') + 1);
				byte[] body = readAll(ex.getRequestBody());
				Map<String, String> params = new HashMap<String, String>();
				readForm(ex.getRequestURI().getRawQuery(), "UTF-8", params);
				String contentType = header(ex, "Content-Type");
				String qaction = params.containsKey("qaction") ? params.get("qaction") : "";

				if (page.equals("backend.php") && qaction.equals("updateprofilephoto")) {
					if ("gzip".equalsIgnoreCase(header(ex, "Content-Encoding")))
						body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
					String type = contentType.contains(";") ? contentType.substring(0, contentType.indexOf(';')).trim() : contentType;
					send(ex, 200, "text/plain", (savePhoto(params.get("sUserID"), body, type) ? "OK" : "ER").getBytes("UTF-8"));
				} else if (page.equals("backend.php") && qaction.equals("getprofileimage")) {
					sendPhoto(ex, params.get("sDataID"));
				} else if (page.equals("backend.php")) {
					if (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
						// httpclient's UrlEncodedFormEntity encodes in ISO-8859-1 and names no charset.
						String charset = "ISO-8859-1";
						int at = contentType.toLowerCase().indexOf("charset=");
						if (at >= 0)
							charset = contentType.substring(at + 8).trim();
						readForm(new String(body, "ISO-8859-1"), charset, params);
					}
					Map<String, Object> reply = action(params.containsKey("qaction") ? params.get("qaction") : "", params);
					send(ex, 200, "application/json", Json.write(reply).getBytes("UTF-8"));
				} else if (page.equals("pdfmaker.php")) {
					sendReport(ex, params);
				} else if (page.equals("about.html")) {
					send(ex, 200, "text/html; charset=UTF-8", html("About",
							"<p>Share where you are with the people you choose, ask them where they are"
							+ " with a short message, and alert them at once in an emergency.</p>"));
				} else if (page.equals("terms.html")) {
					send(ex, 200, "text/html; charset=UTF-8", html("Terms of Service",
							"<p>Locations are shared only with users you accepted as watchers.</p>"
							+ "<p>Do not use the service to follow anyone without their consent.</p>"
							+ "<p>The service is provided as is, without warranty.</p>"));
				} else {
					send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
				}
			} catch (Exception e) {
				System.err.println(TAG + ": " + e);
				send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
			} finally {
				ex.close();
			}
		}
	}

	// ---------------------------------------------------------------- HTTP helpers

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static String header(HttpExchange ex, String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? "" : v;
	}

	private static void readForm(String form, String charset, Map<String, String> params) throws IOException {
		if (form == null || form.equals(""))
			return;
		for (String pair : form.split("&")) {
			if (pair.equals(""))
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
	}

	/** Sends the body with a Content-Length (an empty body sends none). */
	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static byte[] html(String title, String content) throws IOException {
		return ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head>"
				+ "<body><h2>" + title + "</h2>" + content + "</body></html>").getBytes("UTF-8");
	}

	// ---------------------------------------------------------------- photos

	private static boolean savePhoto(String userid, byte[] bytes, String type) {
		synchronized (LOCK) {
			User u = users.get(userid == null ? "" : userid);
			if (u == null || bytes.length == 0 || type.equals(""))
				return false;
			u.photo = bytes;
			u.photoType = type;
			return true;
		}
	}

	private static void sendPhoto(HttpExchange ex, String userid) throws IOException {
		byte[] photo = null;
		String type = null;
		synchronized (LOCK) {
			User u = users.get(userid == null ? "" : userid);
			if (u != null && u.photo != null) {
				photo = u.photo;
				type = u.photoType;
			}
		}
		if (photo == null)
			send(ex, 404, "text/plain", "No photo".getBytes("UTF-8"));
		else {
			// Chunked (no Content-Length): the app's readers then use their fixed 1024-byte buffer.
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, 0);
			OutputStream os = ex.getResponseBody();
			os.write(photo);
			os.close();
		}
	}

	private static String photoName(User u) {
		if (u.photo == null)
			return "";
		return u.id + "." + u.photoType.substring(u.photoType.indexOf('/') + 1);
	}

	// ---------------------------------------------------------------- backend.php actions

	private static Map<String, Object> action(String qaction, Map<String, String> p) {
		synchronized (LOCK) {
			try {
				if (qaction.equals("login"))
					return login(p);
				if (qaction.equals("register") || qaction.equals("updateuser"))
					return saveUser(qaction.equals("register"), p);
				if (qaction.equals("resetpassword"))
					return resetPassword(p);
				if (qaction.equals("searchusersbyconacts"))
					return searchUsers(p);
				if (qaction.equals("adduserstowatch"))
					return addWatches(p);
				if (qaction.equals("acceptuserrequeststowatch"))
					return acceptWatches(p);
				if (qaction.equals("syncwatchusers"))
					return syncWatchUsers(p);
				if (qaction.equals("syncusertracks"))
					return syncUserTracks(p);
				if (qaction.equals("usereventcheck"))
					return userEventCheck(bundle(p));
				if (qaction.equals("saveuserlocationtowatchers"))
					return saveLocations(bundle(p));
				if (qaction.equals("useralertsrecievedstatus"))
					return ackAlerts(bundle(p));
				if (qaction.equals("postmessagereplies"))
					return postReplies(bundle(p));
				if (qaction.equals("sendemergencyalert"))
					return sendAlerts(bundle(p), false);
				if (qaction.equals("resendemergencyalert"))
					return sendAlerts(bundle(p), true);
				return status("ER", "Unknown action " + qaction);
			} catch (IllegalArgumentException e) {
				return status("ER", "Bad request: " + e.getMessage());
			}
		}
	}

	private static Map<String, Object> status(String status, String msg) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("status", status);
		r.put("msg", msg);
		return r;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> bundle(Map<String, String> p) {
		Object o = Json.parse(param(p, "Jsonbundle"));
		if (!(o instanceof Map))
			throw new IllegalArgumentException("Jsonbundle is not an object");
		return (Map<String, Object>) o;
	}

	private static String param(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : v.toString().trim();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> items(Map<String, Object> m, String key) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (m.get(key) instanceof List) {
			for (Object o : (List<Object>) m.get(key))
				if (o instanceof Map)
					list.add((Map<String, Object>) o);
		}
		return list;
	}

	/** A server time in ms, strictly increasing, that orders every event and cache time. */
	private static long tick() {
		long t = System.currentTimeMillis();
		if (t <= lastStamp)
			t = lastStamp + 1;
		lastStamp = t;
		return t;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static User findLogin(String login) {
		for (User u : users.values())
			if (u.login.equalsIgnoreCase(login))
				return u;
		return null;
	}

	private static String mobile(User u) {
		return u.phone.equals("") ? u.regPhone : u.phone;
	}

	private static int countWatchers(String id) {
		int n = 0;
		for (Watch w : watches)
			if (w.watched.equals(id) && w.flag.equals("A"))
				n++;
		return n;
	}

	private static int countTracked(String id) {
		int n = 0;
		for (Watch w : watches)
			if (w.watcher.equals(id))
				n++;
		return n;
	}

	private static Watch findWatch(String watched, String watcher) {
		for (Watch w : watches)
			if (w.watched.equals(watched) && w.watcher.equals(watcher))
				return w;
		return null;
	}

	private static void putAccount(Map<String, Object> r, User u) {
		r.put("userid", u.id);
		r.put("countofwatchers", countWatchers(u.id));
		r.put("countoftrackedusers", countTracked(u.id));
		r.put("contactaddr1", u.contact1);
		r.put("contactaddr2", u.contact2);
		r.put("contactaddr3", u.contact3);
		r.put("contactaddr4", u.contact4);
		r.put("alertshutdown", u.alertShutdown);
		r.put("alertsimchange", u.alertSimchange);
		r.put("alertmanual", u.alertManual);
		r.put("nofgroups_allowed", GROUPS_ALLOWED);
		r.put("nofwatches_allowed", WATCHES_ALLOWED);
	}

	private static Map<String, Object> login(Map<String, String> p) {
		User u = findLogin(param(p, "logname"));
		if (u == null || !u.password.equals(p.get("password")))
			return status("ER", "Invalid login name or password");
		boolean changed = param(p, "login_chngautolog").equals("Y");
		if (changed)
			u.autologin = param(p, "autologin");
		Map<String, Object> r = status("OK", "Welcome " + u.fname);
		putAccount(r, u);
		r.put("autologin_changed", changed ? "Y" : "N");
		r.put("loginname", u.login);
		r.put("fname", u.fname);
		r.put("lname", u.lname);
		r.put("email", u.email);
		r.put("isautologin", u.autologin);
		r.put("regphonenum", u.regPhone);
		r.put("dob", u.dob);
		r.put("gender", u.gender);
		return r;
	}

	/** register (new user) or updateuser (sUserID); on update only non-empty values replace. */
	private static Map<String, Object> saveUser(boolean register, Map<String, String> p) {
		String login = param(p, "logname");
		User u;
		if (register) {
			if (login.equals(""))
				return status("ER", "Login name is required");
			u = new User();
		} else {
			u = users.get(param(p, "sUserID"));
			if (u == null)
				return status("ER", "Unknown user");
		}
		User other = findLogin(login);
		if (other != null && other != u)
			return status("ER", "Login name " + login + " is already taken");
		if (register) {
			u.id = Integer.toString(++lastUserId);
			u.login = login;
			u.password = p.containsKey("password") ? p.get("password") : "";
			u.fname = param(p, "firstname");
			u.lname = param(p, "lastname");
			u.email = param(p, "email");
			u.autologin = param(p, "autologin");
			u.gender = param(p, "gender");
			u.dob = param(p, "dob");
			users.put(u.id, u);
		} else {
			u.login = login.equals("") ? u.login : login;
			u.password = (p.get("password") == null || p.get("password").equals("")) ? u.password : p.get("password");
			u.fname = keep(u.fname, param(p, "firstname"));
			u.lname = keep(u.lname, param(p, "lastname"));
			u.email = keep(u.email, param(p, "email"));
			u.autologin = keep(u.autologin, param(p, "autologin"));
			u.gender = keep(u.gender, param(p, "gender"));
			u.dob = keep(u.dob, param(p, "dob"));
		}
		u.phone = keep(u.phone, param(p, "phoneNumber"));
		u.imei = keep(u.imei, param(p, "phoneImeiNo"));
		u.sim = keep(u.sim, param(p, "simSerielNo"));
		u.country = keep(u.country, param(p, "networkCountryCode"));
		u.phoneType = keep(u.phoneType, param(p, "phoneType"));
		u.regPhone = keep(u.regPhone, param(p, "sRegPhone"));
		Map<String, Object> r = status("OK", register ? "Registered as " + u.login : "Profile updated");
		putAccount(r, u);
		return r;
	}

	private static String keep(String old, String value) {
		return value.equals("") ? (old == null ? "" : old) : value;
	}

	private static Map<String, Object> resetPassword(Map<String, String> p) {
		String login = param(p, "login_id"), email = param(p, "login_email");
		User found = null;
		if (!login.equals("") || !email.equals("")) {
			for (User u : users.values()) {
				if ((login.equals("") || u.login.equalsIgnoreCase(login))
						&& (email.equals("") || u.email.equalsIgnoreCase(email))) {
					found = u;
					break;
				}
			}
		}
		if (found == null)
			return status("ER", "No user found with that login name or email");
		String chars = "abcdefghjkmnpqrstuvwxyz23456789";
		StringBuilder pw = new StringBuilder();
		for (int i = 0; i < 8; i++)
			pw.append(chars.charAt(random.nextInt(chars.length())));
		found.password = pw.toString();
		Map<String, Object> r = status("OK", "Your new password is " + found.password);
		r.put("userid", found.id);
		r.put("passwd", found.password);
		return r;
	}

	private static String lastDigits(String phone) {
		String d = phone.replaceAll("[^0-9]", "");
		return d.length() > 10 ? d.substring(d.length() - 10) : d;
	}

	private static Map<String, Object> searchUsers(Map<String, String> p) {
		String me = param(p, "sCurrLoggedUser"), data = param(p, "sConatctData");
		String type = param(p, "sConatctType"), name = param(p, "sConatctName");
		List<Object> datas = new ArrayList<Object>();
		for (User u : users.values()) {
			if (u.id.equals(me) || data.equals(""))
				continue;
			boolean match;
			if (type.equals("P")) {
				String d = lastDigits(data);
				match = !d.equals("") && (d.equals(lastDigits(u.phone)) || d.equals(lastDigits(u.regPhone)));
			} else {
				match = data.equalsIgnoreCase(u.email);
			}
			if (match) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("userid", u.id);
				m.put("firstname", u.fname);
				m.put("lastname", u.lname);
				m.put("dob", u.dob);
				m.put("networkcountrycode", u.country);
				m.put("gender", u.gender);
				m.put("photoname", photoName(u));
				m.put("trackedusrmobno", mobile(u));
				datas.add(m);
			}
		}
		if (datas.isEmpty()) {
			Map<String, Object> r = status("nil", (name.equals("") ? data : name) + " has not registered yet");
			r.put("contactdat", data);
			r.put("contacttyp", type);
			r.put("contactnm", name);
			return r;
		}
		Map<String, Object> r = status("OK", datas.size() + " registered user(s) found");
		r.put("datas", datas);
		return r;
	}

	private static Map<String, Object> addWatches(Map<String, String> p) {
		String me = param(p, "sCurrLoggedUser");
		if (!users.containsKey(me))
			return status("ER", "Unknown user");
		Map<String, Object> r = status("OK", "");
		int added = 0, refused = 0;
		for (String id : param(p, "pipedUserIDlists").split("\\|")) {
			id = id.trim();
			if (id.equals("") || id.equals(me) || !users.containsKey(id) || r.containsKey(id))
				continue;
			if (findWatch(id, me) != null) {
				r.put(id, "add_towatch_exist");
			} else if (countTracked(me) >= WATCHES_ALLOWED) {
				refused++;
			} else {
				Watch w = new Watch();
				w.watched = id;
				w.watcher = me;
				w.requestStamp = tick();
				watches.add(w);
				r.put(id, "add_towatch_done");
				added++;
			}
		}
		if (refused > 0) {
			r.put("status", "EX");
			r.put("msg", "You can watch at most " + WATCHES_ALLOWED + " users; " + refused + " not added");
		} else {
			r.put("msg", added + " watch request(s) sent");
		}
		r.put("countoftrackedusers", countTracked(me));
		return r;
	}

	private static Map<String, Object> acceptWatches(Map<String, String> p) {
		String me = param(p, "sCurrLoggedUser");
		int accepted = 0;
		for (String id : param(p, "pipedUserIDlists").split("\\|")) {
			Watch w = findWatch(me, id.trim());
			if (w != null && w.flag.equals("R")) {
				w.flag = "A";
				w.status = "Y";
				w.acceptStamp = tick();
				accepted++;
			}
		}
		return status("OK", accepted + " request(s) accepted");
	}

	/** The wch_* fields describing user u in syncwatchusers. */
	private static Map<String, Object> watchRow(String idKey, User u, Watch w) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(idKey, u.id);
		m.put("wch_photoname", photoName(u));
		m.put("wch_app_trk_mobnum", mobile(u));
		m.put("wch_usrstatus", u.status);
		m.put("wch_name", u.fname + " " + u.lname);
		m.put("wch_network_cntrycode", u.country);
		m.put("wch_dob", u.dob);
		m.put("wch_gender", u.gender);
		m.put("wch_flag", w.flag);
		m.put("wch_status", w.status);
		m.put("save_onsrvr", "Y");
		return m;
	}

	private static Map<String, Object> syncWatchUsers(Map<String, String> p) {
		String me = param(p, "sCurrLoggedUser"), single = param(p, "singleUserIDtoSync");
		List<Object> tracked = new ArrayList<Object>(), trackers = new ArrayList<Object>();
		for (Watch w : watches) {
			if (w.watcher.equals(me) && (single.equals("") || single.equals(w.watched)))
				tracked.add(watchRow("trk_uid", users.get(w.watched), w));
			if (w.watched.equals(me) && (single.equals("") || single.equals(w.watcher)))
				trackers.add(watchRow("wch_by", users.get(w.watcher), w));
		}
		Map<String, Object> r = status("OK", "");
		r.put("lastloggeduserid", me);
		r.put("trackedusers_list", tracked);
		r.put("trackers_list", trackers);
		return r;
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, Object> syncUserTracks(Map<String, String> p) {
		String me = param(p, "sCurrLoggedUser");
		List<Track> mine = new ArrayList<Track>();
		for (Track t : tracks.values())
			if (t.by.equals(me))
				mine.add(t);
		sortByTime(mine);
		int offset = (int) Math.max(0, Math.min(number(param(p, "offset")), mine.size()));
		List<Object> rows = new ArrayList<Object>();
		for (Track t : mine.subList(offset, Math.min(offset + TRACKS_PAGE, mine.size())))
			rows.add(trackRow(t, true, "trk_typ"));
		Map<String, Object> r = status("OK", "");
		r.put("countoftracks", mine.size());
		r.put("syncing_usertracks", rows);
		return r;
	}

	/** A track as the replies list it: with or without trk_dte, its type under typeKey (none when null). */
	private static Map<String, Object> trackRow(Track t, boolean withDate, String typeKey) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("trk_tme", t.tme);
		m.put("trk_uid", t.uid);
		if (withDate)
			m.put("trk_dte", t.dte);
		m.put("trk_lat", t.lat);
		m.put("trk_lon", t.lon);
		m.put("trk_info", t.info);
		m.put("bysms", t.bysms);
		m.put("trk_done", t.done);
		m.put("trk_dteupd", t.dteupd);
		if (typeKey != null)
			m.put(typeKey, t.typ);
		m.put("sent_msg", t.sentMsg);
		m.put("recv_msg", t.recvMsg);
		return m;
	}

	private static void sortByTime(List<Track> list) {
		Collections.sort(list, new Comparator<Track>() {
			@Override
			public int compare(Track a, Track b) {
				int c = Long.compare(number(a.tme), number(b.tme));
				return c != 0 ? c : a.uid.compareTo(b.uid);
			}
		});
	}

	private static String key(String tme, String uid, String by) {
		return tme + "|" + uid + "|" + by;
	}

	/** The cache times to use: those the caller sent, else the last ones given to the user, else -1. */
	private static long[] cacheTimesOf(String me, Map<String, Object> b) {
		long[] stored = cacheTimes.get(me);
		long[] c = new long[CACHE_KEYS.length];
		for (int i = 0; i < c.length; i++) {
			if (b.containsKey(CACHE_KEYS[i]) && b.get(CACHE_KEYS[i]) != null) {
				String v = str(b, CACHE_KEYS[i]);
				c[i] = v.matches("-?[0-9]+") ? Long.parseLong(v) : -1;
			} else {
				c[i] = stored == null ? -1 : stored[i];
			}
		}
		return c;
	}

	private static void putCacheTimes(Map<String, Object> r, String me, long[] c) {
		cacheTimes.put(me, c);
		for (int i = 0; i < c.length; i++)
			r.put(CACHE_KEYS[i], c[i]);
	}

	private static List<Object> joinRequestsTo(String me, long since) {
		List<Object> list = new ArrayList<Object>();
		for (Watch w : watches) {
			if (!w.watched.equals(me) || !w.flag.equals("R") || w.requestStamp <= since)
				continue;
			User u = users.get(w.watcher);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("wch_by", u.id);
			m.put("wchr_app_trk_mobnum", mobile(u));
			m.put("wchr_usrstatus", u.status);
			m.put("wchr_name", u.fname + " " + u.lname);
			m.put("wchr_network_cntrycode", u.country);
			m.put("wchr_dob", u.dob);
			m.put("wchr_gender", u.gender);
			m.put("wch_flag", w.flag);
			m.put("wch_status", w.status);
			m.put("save_onsrvr", "Y");
			list.add(m);
		}
		return list;
	}

	private static List<Object> pendingRequestsTo(String me) {
		List<Track> pending = new ArrayList<Track>();
		for (Track t : tracks.values())
			if (t.uid.equals(me) && t.typ.equals("A") && !t.done.equals("Y"))
				pending.add(t);
		sortByTime(pending);
		List<Object> list = new ArrayList<Object>();
		for (Track t : pending) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("trk_tme", t.tme);
			m.put("trk_dte", t.dte);
			m.put("trk_by", t.by);
			m.put("sent_msg", t.sentMsg);
			list.add(m);
		}
		return list;
	}

	private static Map<String, Object> userEventCheck(Map<String, Object> b) {
		String me = str(b, "lastloggeduserid");
		if (!users.containsKey(me))
			return status("ER", "Unknown user");
		int sentMessages = 0;
		List<Map<String, Object>> asked = items(b, "users_newtrackrequest");
		int fresh = asked.size();
		asked.addAll(items(b, "users_oldtrackrequest"));
		for (int i = 0; i < asked.size(); i++) {
			Map<String, Object> e = asked.get(i);
			String uid = str(e, "trk_uid"), by = str(e, "trk_by").equals("") ? me : str(e, "trk_by");
			String k = key(str(e, "trk_tme"), uid, by);
			if (tracks.containsKey(k) || !users.containsKey(uid) || str(e, "trk_tme").equals(""))
				continue;
			Track t = new Track();
			t.tme = str(e, "trk_tme");
			t.uid = uid;
			t.by = by;
			t.dte = str(e, "trk_dte");
			t.bysms = str(e, "bysms").equals("") ? "N" : str(e, "bysms");
			t.typ = "A";
			t.sentMsg = str(e, "sent_msg");
			t.stamp = tick();
			tracks.put(k, t);
			if (i < fresh && !t.sentMsg.equals(""))
				sentMessages++;
		}

		long[] c = cacheTimesOf(me, b);
		List<Object> accepted = new ArrayList<Object>();
		for (Watch w : watches) {
			if (w.watcher.equals(me) && w.flag.equals("A") && w.acceptStamp > c[ACCEPTS]) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("trk_uid", w.watched);
				m.put("trk_accept", w.flag);
				m.put("watch_status", w.status);
				accepted.add(m);
			}
		}
		List<Track> doneList = new ArrayList<Track>(), alertList = new ArrayList<Track>();
		for (Track t : tracks.values()) {
			if (t.by.equals(me) && t.typ.equals("A") && t.done.equals("Y") && t.doneStamp > c[COMPLETES])
				doneList.add(t);
			if (t.by.equals(me) && t.typ.equals("E") && !t.acked)
				alertList.add(t);
		}
		sortByTime(doneList);
		sortByTime(alertList);
		List<Object> completed = new ArrayList<Object>(), alerts = new ArrayList<Object>();
		for (Track t : doneList)
			completed.add(trackRow(t, false, "trk_type"));
		for (Track t : alertList)
			alerts.add(trackRow(t, true, null));

		Map<String, Object> r = status("OK", "");
		r.put("lastloggeduserid", me);
		r.put("users_trackrequest_sentmessages", sentMessages);
		r.put("trackingusers_joinrequest", joinRequestsTo(me, c[JOINS]));
		r.put("pendingusers_joinrequest", accepted);
		r.put("users_trackrequestcomplete", completed);
		r.put("tracksrequest_bywatchers", pendingRequestsTo(me));
		r.put("emergency_trackalerts", alerts);
		long t = tick();
		putCacheTimes(r, me, new long[] { t, t, t, t, t });
		return r;
	}

	/** Completes a pending location request with the watched user's location (and reply). */
	private static boolean complete(Track t, Map<String, Object> e, String reply) {
		if (t == null || !t.typ.equals("A") || t.done.equals("Y"))
			return false;
		boolean stale = str(e, "isinfostale").equals("Y") || str(e, "trk_lat").equals("");
		t.lat = stale ? "-1" : str(e, "trk_lat");
		t.lon = stale ? "-1" : str(e, "trk_lon");
		t.info = stale ? "Location not available" : "";
		t.done = "Y";
		t.dteupd = now();
		t.doneStamp = tick();
		if (reply != null)
			t.recvMsg = reply;
		return true;
	}

	private static Map<String, Object> saveLocations(Map<String, Object> b) {
		String me = str(b, "lastloggeduserid");
		int n = 0;
		for (Map<String, Object> e : items(b, "locn_trackrequest"))
			if (complete(tracks.get(key(str(e, "trk_tme"), me, str(e, "trk_by"))), e, null))
				n++;
		return status("OK", n + " track request(s) completed");
	}

	private static Map<String, Object> postReplies(Map<String, Object> b) {
		String me = str(b, "lastloggeduserid");
		if (!users.containsKey(me))
			return status("ER", "Unknown user");
		List<Object> done = new ArrayList<Object>();
		for (Map<String, Object> e : items(b, "post_messagereplies")) {
			String uid = str(e, "trk_uid").equals("") ? me : str(e, "trk_uid");
			Track t = tracks.get(key(str(e, "snt_dte"), uid, str(e, "trk_by")));
			boolean ok = complete(t, e, str(e, "recv_msg"));
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("post_done", ok ? "Y" : "N");
			m.put("trk_uid", uid);
			m.put("trk_tme", str(e, "snt_dte"));
			m.put("trk_by", str(e, "trk_by"));
			done.add(m);
		}
		long[] c = cacheTimesOf(me, b);
		Map<String, Object> r = status("OK", done.size() + " reply(s) posted");
		r.put("users_postreplycomplete", done);
		r.put("trackingusers_joinrequest", joinRequestsTo(me, c[JOINS]));
		r.put("tracksrequest_bywatchers", pendingRequestsTo(me));
		long t = tick();
		c[JOINS] = t;
		c[REQUESTS] = t;
		putCacheTimes(r, me, c);
		return r;
	}

	/** sendemergencyalert (one alert, emergency_alerts lists the members) or resendemergencyalert. */
	private static Map<String, Object> sendAlerts(Map<String, Object> b, boolean resend) {
		List<Map<String, Object>> list = items(b, resend ? "resend_emergency_alerts" : "emergency_alerts");
		List<Object> statuses = new ArrayList<Object>();
		for (Map<String, Object> e : list) {
			Map<String, Object> src = resend ? e : b;
			String sender = resend && !str(e, "trk_uid").equals("") ? str(e, "trk_uid") : str(b, "lastloggeduserid");
			String member = str(e, "trk_by"), tme = str(src, "trk_tme");
			String k = key(tme, sender, member);
			boolean ok = users.containsKey(member) && users.containsKey(sender) && !tme.equals("");
			if (ok && !tracks.containsKey(k)) {
				Track t = new Track();
				t.tme = tme;
				t.uid = sender;
				t.by = member;
				t.dte = str(src, "trk_dte");
				t.lat = str(src, "trk_lat").equals("") ? "0" : str(src, "trk_lat");
				t.lon = str(src, "trk_lon").equals("") ? "0" : str(src, "trk_lon");
				t.info = str(src, "trk_info");
				t.bysms = !str(e, "bysms").equals("") ? str(e, "bysms") : (str(b, "bysms").equals("") ? "M" : str(b, "bysms"));
				t.done = "Y";
				t.dteupd = t.dte;
				t.typ = "E";
				t.sentMsg = str(src, "sent_msg");
				t.recvMsg = str(src, "recv_msg");
				t.stamp = tick();
				t.doneStamp = t.stamp;
				tracks.put(k, t);
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("alert_done", ok ? "Y" : "N");
			m.put("trk_tme", tme);
			m.put("trk_uid", sender);
			m.put("trk_by", member);
			statuses.add(m);
		}
		Map<String, Object> r = status("OK", statuses.size() + " alert(s) processed");
		r.put("emeregency_alerts_status", statuses);
		return r;
	}

	private static Map<String, Object> ackAlerts(Map<String, Object> b) {
		String me = str(b, "lastloggeduserid");
		int n = 0;
		for (Map<String, Object> e : items(b, "alerts_recievedstatus")) {
			Track t = tracks.get(key(str(e, "trk_tme"), str(e, "trk_uid"), me));
			if (t != null && t.typ.equals("E") && !t.acked) {
				t.acked = true;
				n++;
			}
		}
		return status("OK", n + " alert(s) acknowledged");
	}

	// ---------------------------------------------------------------- pdfmaker.php

	private static void sendReport(HttpExchange ex, Map<String, String> p) throws IOException {
		if (!param(p, "qaction").equals("gettrackreport")) {
			send(ex, 404, "text/plain", "Unknown report".getBytes("UTF-8"));
			return;
		}
		SimpleDateFormat in = new SimpleDateFormat("MM/dd/yyyy"), day = new SimpleDateFormat("yyyy-MM-dd");
		in.setLenient(false);
		String from, to;
		try {
			from = day.format(in.parse(param(p, "startdate")));
			to = day.format(in.parse(param(p, "enddate")));
		} catch (ParseException e) {
			send(ex, 400, "text/plain", "Dates must be MM/dd/yyyy".getBytes("UTF-8"));
			return;
		}
		String trakd = param(p, "trakdid"), trakdby = param(p, "trakdbyid");
		List<String> lines = new ArrayList<String>();
		synchronized (LOCK) {
			User watched = users.get(trakd), me = users.get(trakdby);
			lines.add("Track report");
			lines.add("User: " + (watched == null ? trakd : watched.fname + " " + watched.lname + " (" + watched.login + ")"));
			lines.add("Requested by: " + (me == null ? trakdby : me.fname + " " + me.lname + " (" + me.login + ")"));
			lines.add("Period: " + param(p, "startdate") + " to " + param(p, "enddate"));
			lines.add("");
			List<Track> list = new ArrayList<Track>();
			for (Track t : tracks.values()) {
				String d = t.dte.length() >= 10 ? t.dte.substring(0, 10) : t.dte;
				if (t.uid.equals(trakd) && t.by.equals(trakdby) && t.done.equals("Y")
						&& d.compareTo(from) >= 0 && d.compareTo(to) <= 0)
					list.add(t);
			}
			sortByTime(list);
			for (Track t : list) {
				lines.add(t.dte + "   lat " + t.lat + ", lon " + t.lon + (t.typ.equals("E") ? "   (emergency alert)" : ""));
				if (!t.info.equals(""))
					lines.add("    " + t.info);
				if (!t.sentMsg.equals("") || !t.recvMsg.equals(""))
					lines.add("    message: " + t.sentMsg + (t.recvMsg.equals("") ? "" : "  /  reply: " + t.recvMsg));
			}
			lines.add("");
			lines.add(list.size() + " track(s)");
		}
		send(ex, 200, "application/pdf", pdf(lines));
	}

	private static byte[] pdf(List<String> lines) throws IOException {
		PDDocument doc = new PDDocument();
		try {
			PDPageContentStream cs = null;
			float y = 0;
			for (String line : lines) {
				StringBuilder sb = new StringBuilder();
				for (char ch : line.toCharArray())
					sb.append((ch >= 32 && ch <= 126) || (ch >= 160 && ch <= 255) ? ch : '?');
				String text = sb.toString();
				do {
					String part = text.length() > 95 ? text.substring(0, 95) : text;
					text = text.substring(part.length());
					if (cs == null || y < 50) {
						if (cs != null) {
							cs.endText();
							cs.close();
						}
						PDPage page = new PDPage(PDRectangle.A4);
						doc.addPage(page);
						cs = new PDPageContentStream(doc, page);
						cs.beginText();
						cs.setFont(PDType1Font.HELVETICA, 10);
						y = page.getMediaBox().getHeight() - 50;
						cs.newLineAtOffset(50, y);
					}
					cs.showText(part);
					cs.newLineAtOffset(0, -14);
					y -= 14;
				} while (text.length() > 0);
			}
			cs.endText();
			cs.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		} finally {
			doc.close();
		}
	}
}

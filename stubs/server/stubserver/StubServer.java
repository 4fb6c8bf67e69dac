// Stand-in for the app's back-end server (/wss/ on www.*.example) and the map service's web API (api.map.baidu.com geocoder and place search).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 快拼后台的替身: 用户、照片、快拼、成员、举报都存在内存里, 答案由请求算出.
 * 应用通过 JVM 的 http 代理设置访问它, 所以不管主机名是什么都由它来答.
 */
public class StubServer {
	static final String HOST = "http://www.service.example";
	/** 地图上"附近"的半径(米) */
	static final double NEAR = 10000;
	/** 标签树: id, name, fid */
	static final String[][] TAGS = { { "1", "美食", "0" }, { "2", "运动", "0" }, { "3", "购物", "0" }, { "4", "娱乐", "0" },
			{ "5", "其他", "0" }, { "6", "火锅", "1" }, { "7", "烧烤", "1" }, { "8", "西餐", "1" }, { "9", "篮球", "2" },
			{ "10", "羽毛球", "2" }, { "11", "逛街", "3" }, { "12", "超市", "3" }, { "13", "电影", "4" }, { "14", "KTV", "4" }, { "15", "桌游", "5" } };
	/** 地图服务的地点数据 */
	static final Place[] PLACES = { new Place("天安门广场", "北京市东城区东长安街", 39.9055, 116.3976),
			new Place("故宫博物院", "北京市东城区景山前街4号", 39.9163, 116.3972),
			new Place("王府井百货大楼", "北京市东城区王府井大街255号", 39.9142, 116.4107),
			new Place("东方新天地", "北京市东城区东长安街1号", 39.9088, 116.4138),
			new Place("东单体育中心", "北京市东城区东单北大街甲2号", 39.9128, 116.4181),
			new Place("北京站", "北京市东城区毛家湾胡同甲13号", 39.9029, 116.4272),
			new Place("前门大街", "北京市东城区前门大街", 39.8963, 116.3979),
			new Place("国家大剧院", "北京市西城区西长安街2号", 39.9038, 116.3834),
			new Place("西单大悦城", "北京市西城区西单北大街131号", 39.9112, 116.3734),
			new Place("北海公园", "北京市西城区文津街1号", 39.9254, 116.3837),
			new Place("南锣鼓巷", "北京市东城区南锣鼓巷", 39.9371, 116.4035),
			new Place("崇文门新世界百货", "北京市东城区崇文门外大街3号", 39.8984, 116.4173) };

	record Place(String name, String addr, double lat, double lng) {
	}

	record Photo(String id, String pic) {
	}

	record Version(int code, String name, String time, String file) {
	}

	static class User {
		String uid, password, head;
		/** phone, username, sex, birthday, sign, interest, job, hometown */
		Map<String, String> f = new LinkedHashMap<>();
		double[] at;
		List<Photo> photos = new ArrayList<>();
	}

	static class Pin {
		String id, hx, owner, title, tagid, sextag, poi, address, picurl = "";
		double lat, lon;
		int usernum;
		long end;
		List<String> members = new ArrayList<>();

		long left() {
			return end - now();
		}
	}

	private final HttpServer server;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Pin> pins = new LinkedHashMap<>();
	private final List<String[]> reports = new ArrayList<>();
	private final List<Version> versions = new ArrayList<>();
	/** 它发出的文件: 路径 → 内容 */
	private final Map<String, byte[]> files = new HashMap<>();
	private int seq = 1000;

	private StubServer(int port) throws IOException {
		files.put("/ad/1.png", png(0xbe4774));
		files.put("/ad/2.png", png(0x44b5df));
		files.put("/ad/1.html", ("<html><head><meta charset=\"utf-8\"><title>快拼</title></head>"
				+ "<body><h1>快拼</h1><p>约上附近的人一起吃饭、运动、购物、娱乐。</p></body></html>").getBytes(UTF_8));
		addVersion(1, "1.0");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** 在空闲端口启动, 并让 JVM 的 http 请求都经它代理 */
	public static StubServer start() {
		try {
			StubServer s = new StubServer(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + s.port());
			// 空值才会去掉 localhost|127.* 这类默认直连的主机
			System.setProperty("http.nonProxyHosts", "");
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** 服务器上有了新版本, 带一个安装包文件 */
	public synchronized void addVersion(int versionCode, String name) {
		String path = "/download/kuaipin_" + versionCode + ".apk";
		files.put(path, ("快拼 " + name + " (" + versionCode + ")\n").repeat(64).getBytes(UTF_8));
		versions.add(new Version(versionCode, name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), HOST + path));
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).port());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			Map<String, String> p = form(uri.getRawQuery(), new HashMap<>());
			if ("POST".equals(ex.getRequestMethod()))
				form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
			String path = uri.getPath();
			Object answer;
			if (path.startsWith("/wss"))
				answer = wss(p);
			else if (path.startsWith("/geocoder/v2"))
				answer = geocoder(p);
			else if (path.startsWith("/place/v2/search"))
				answer = search(p);
			else {
				byte[] b = files.get(path);
				send(ex, b == null ? 404 : 200, b == null ? "text/plain" : contentType(path), b == null ? "not found".getBytes() : b);
				return;
			}
			send(ex, 200, "application/json; charset=utf-8", toJson(answer).getBytes(UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
		}
	}

	private Object wss(Map<String, String> p) {
		String uid = s(p, "uid");
		User me = users.get(uid);
		double[] at = pos(p.get("lat"), p.get("lon"));
		String a = s(p, "m") + "." + s(p, "a");
		// 用户的位置: list/listMap/detail 里随 uid 发来的最后的经纬度
		if (me != null && at != null && a.matches("kuaipin_v2\\.(list|listMap|detail)"))
			me.at = at;
		switch (a) {
		case "user.login": {
			User u = byPhone(s(p, "phone"));
			return u != null && u.password.equals(s(p, "password")) ? obj("RESULT", true, "user", user(u)) : obj("RESULT", false);
		}
		case "user.sign": {
			if (s(p, "phone").isEmpty() || s(p, "password").isEmpty() || s(p, "name").isEmpty())
				return obj("RESULT", false);
			if (byPhone(s(p, "phone")) != null)
				return obj("RESULT", false, "err", 4);
			User u = new User();
			u.uid = id();
			u.password = s(p, "password");
			u.f.put("phone", s(p, "phone"));
			for (String k : new String[] { "name", "sex", "birthday", "sign", "interest", "job", "hometown" })
				u.f.put(k.equals("name") ? "username" : k, s(p, k));
			addPhoto(u, p.get("picdata"));
			users.put(u.uid, u);
			return obj("RESULT", true, "userinfo", user(u));
		}
		case "user.getuser":
			return me == null ? obj("RESULT", false) : obj("RESULT", true, "userinfo", user(me));
		case "user.editUserinfo": {
			if (me == null)
				return obj("RESULT", false);
			if (p.containsKey("picdata[0]")) {
				if (me.photos.size() >= 3 || addPhoto(me, p.get("picdata[0]")) == null)
					return obj("RESULT", false);
			} else
				for (String k : new String[] { "name", "sex", "birthday", "sign", "interest", "job", "hometown" })
					if (p.containsKey(k))
						me.f.put(k.equals("name") ? "username" : k, p.get(k));
			return obj("RESULT", true, "userinfo", user(me));
		}
		case "user.getPicInfo":
			return me == null ? List.of() : images(me);
		case "user.delheadpic": {
			boolean done = me != null && me.photos.removeIf(ph -> ph.id().equals(p.get("id")));
			if (done && !me.photos.stream().anyMatch(ph -> ph.id().equals(me.head)))
				me.head = null;
			return obj("RESULT", done);
		}
		case "user.setHeadpicByPhoto": {
			boolean done = me != null && me.photos.stream().anyMatch(ph -> ph.id().equals(p.get("photoid")));
			if (done)
				me.head = p.get("photoid");
			return obj("RESULT", done);
		}
		case "kuaipin_v2.getTagList": {
			List<Object> l = new ArrayList<>();
			for (String[] t : TAGS)
				l.add(obj("id", t[0], "name", t[1], "fid", t[2]));
			return l;
		}
		case "kuaipin_v2.list": {
			String tag = s(p, "tag"), join = s(p, "uidjoin");
			List<Pin> l = new ArrayList<>();
			for (Pin k : pins.values())
				if ((join.isEmpty() ? k.left() > 0 : k.members.contains(join))
						&& (tag.isEmpty() || tag.equals(k.tagid) || tag.equals(type(k.tagid))))
					l.add(k);
			if (at == null)
				l.sort(Comparator.comparingInt((Pin k) -> Integer.parseInt(k.id)).reversed());
			else
				l.sort(Comparator.comparingDouble(k -> dist(at, k.lat, k.lon)));
			int size = num(p.get("pagesize"), 20), from = num(p.get("page"), 0) * size;
			List<Object> out = new ArrayList<>();
			for (int i = from; i < Math.min(l.size(), from + size); i++)
				out.add(pin(l.get(i), uid, at));
			return out;
		}
		case "kuaipin_v2.listMap": {
			List<Object> ks = new ArrayList<>(), us = new ArrayList<>();
			if (at != null) {
				for (Pin k : pins.values())
					if (k.left() > 0 && dist(at, k.lat, k.lon) <= NEAR)
						ks.add(pin(k, uid, at));
				for (User u : users.values())
					if (u.at != null && dist(at, u.at[0], u.at[1]) <= NEAR)
						us.add(user(u));
			}
			return obj("kuaipin", ks, "user", us);
		}
		case "kuaipin_v2.newKuaipin": {
			double[] place = pos(p.get("lat"), p.get("lon"));
			long end = time(s(p, "endtime"));
			int num = num(p.get("usernum"), 0);
			if (me == null || tag(s(p, "tag")) == null || place == null || end <= now() || num < 2 || s(p, "title").isEmpty()
					|| s(p, "sextag").isEmpty() || s(p, "address").isEmpty() || s(p, "poi").isEmpty())
				return obj("RESULT", false);
			Pin k = new Pin();
			k.id = id();
			k.hx = "1400" + k.id;
			k.owner = me.uid;
			k.title = s(p, "title");
			k.tagid = s(p, "tag");
			k.sextag = s(p, "sextag");
			k.poi = s(p, "poi");
			k.address = s(p, "address");
			k.lat = place[0];
			k.lon = place[1];
			k.usernum = num;
			k.end = end;
			k.members.add(me.uid);
			pins.put(k.id, k);
			return obj("RESULT", true, "id", k.id);
		}
		case "kuaipin_v2.detail": {
			Pin k = pins.get(s(p, "id"));
			if (k == null)
				return obj("RESULT", false);
			Map<String, Object> m = pin(k, uid, at);
			m.put("owner", user(users.get(k.owner)));
			return obj("RESULT", true, "kuaipin", m);
		}
		case "kuaipin_v2.join": {
			Pin k = pins.get(s(p, "pinid"));
			int err = me == null || k == null ? 1 : k.members.contains(me.uid) ? 5 : k.left() <= 0 ? 4
					: k.members.size() >= k.usernum ? 2
					: k.sextag.matches("[01]") && !k.sextag.equals(me.f.get("sex")) ? 3 : 0;
			if (err != 0)
				return obj("RESULT", false, "err", err);
			k.members.add(me.uid);
			return obj("RESULT", true);
		}
		case "kuaipin_v2.outside": {
			Pin k = pins.get(s(p, "pinid"));
			return obj("RESULT", k != null && k.members.remove(uid));
		}
		case "kuaipin_v2.setEndTime": {
			Pin k = pins.get(s(p, "pinid"));
			int add = num(p.get("endtime"), 0);
			if (k == null || !k.owner.equals(uid) || add == 0)
				return obj("RESULT", false);
			k.end += add;
			return obj("RESULT", true, "endtime", k.left());
		}
		case "kuaipin_v2.getUserList": {
			Pin k = pins.get(s(p, "pinid"));
			List<Object> l = new ArrayList<>();
			if (k != null)
				for (String m : k.members)
					l.add(user(users.get(m)));
			return obj("user", l);
		}
		case "kuaipin_v2.report": {
			if (pins.get(s(p, "pinid")) == null)
				return obj("RESULT", false);
			reports.add(new String[] { uid, s(p, "pinid"), s(p, "content") });
			return obj("RESULT", true);
		}
		case "kuaipin_v2.uploadpic": {
			Pin k = pins.get(s(p, "pid"));
			String url = k == null ? null : savePic(p.get("picdata"), id());
			if (url == null)
				return obj("RESULT", false);
			k.picurl = url;
			return obj("RESULT", true, "picurl", url);
		}
		case "kuaipin_v2.getAdver": {
			List<Object> l = new ArrayList<>();
			l.add(obj("picurl", HOST + "/ad/1.png", "tag", "0", "link", HOST + "/ad/1.html"));
			Pin newest = null;
			for (Pin k : pins.values())
				if (k.left() > 0)
					newest = k;
			if (newest != null)
				l.add(obj("picurl", newest.picurl.isEmpty() ? HOST + "/ad/2.png" : newest.picurl, "tag", "1", "link", newest.id));
			return l;
		}
		case "system.checkVision": {
			Version v = versions.stream().max(Comparator.comparingInt(Version::code)).get();
			return obj("RESULT", true, "vision",
					obj("id", "" + v.code(), "createtime", v.time(), "vision", v.name(), "machine", s(p, "machine"), "file", v.file()));
		}
		default:
			return obj("RESULT", false);
		}
	}

	/** 逆地理编码: 最近地点的地址, 以及由近到远的地点 */
	private Object geocoder(Map<String, String> p) {
		// No ak key is read or checked here, while the Baidu web API rejects requests without a
		// valid key.
		String[] ll = s(p, "location").split(",");
		double[] at = ll.length == 2 ? pos(ll[0], ll[1]) : null;
		if (at == null)
			return obj("status", 2, "message", "Parameter Invalid");
		// Any location gets its address from the nearest of the twelve fixed Beijing places,
		// however far off, where the Baidu geocoder resolves the real address; pois are always
		// sent, whereas Baidu sends them only when the pois parameter asks.
		List<Place> l = new ArrayList<>(List.of(PLACES));
		l.sort(Comparator.comparingDouble(pl -> dist(at, pl.lat(), pl.lng())));
		List<Object> pois = new ArrayList<>();
		for (Place pl : l.subList(0, Math.min(10, l.size())))
			pois.add(obj("addr", pl.addr(), "name", pl.name(), "point", obj("x", pl.lng(), "y", pl.lat()),
					"distance", "" + Math.round(dist(at, pl.lat(), pl.lng()))));
		return obj("status", 0, "result", obj("location", obj("lng", at[1], "lat", at[0]), "formatted_address", l.get(0).addr(), "pois", pois));
	}

	/** 地点检索: 名称或地址含有关键字的地点, 离 location 近的在前 */
	private Object search(Map<String, String> p) {
		String q = s(p, "query");
		if (q.isEmpty())
			return obj("status", 2, "message", "Parameter Invalid");
		String[] ll = s(p, "location").split(",");
		double[] at = ll.length == 2 ? pos(ll[0], ll[1]) : null;
		// Only the fixed PLACES are searched, and region, radius and paging parameters are not
		// read, while Baidu's place search limits results to the region or circle asked and
		// returns them a page at a time.
		List<Place> l = new ArrayList<>();
		for (Place pl : PLACES)
			if (pl.name().contains(q) || pl.addr().contains(q))
				l.add(pl);
		if (at != null)
			l.sort(Comparator.comparingDouble(pl -> dist(at, pl.lat(), pl.lng())));
		List<Object> res = new ArrayList<>();
		for (Place pl : l)
			res.add(obj("name", pl.name(), "address", pl.addr(), "location", obj("lat", pl.lat(), "lng", pl.lng())));
		return obj("status", 0, "message", "ok", "results", res);
	}

	private Map<String, Object> user(User u) {
		Map<String, Object> m = obj("uid", u.uid);
		m.putAll(u.f);
		m.put("constellation", star(u.f.get("birthday")));
		String pic = "";
		for (Photo ph : u.photos)
			if (ph.id().equals(u.head))
				pic = ph.pic();
		m.put("picurl", pic);
		// 积分: 参加过的快拼数
		m.put("point", "" + pins.values().stream().filter(k -> k.members.contains(u.uid)).count());
		m.put("lat", u.at == null ? "" : "" + u.at[0]);
		m.put("lon", u.at == null ? "" : "" + u.at[1]);
		m.put("images", images(u));
		return m;
	}

	private List<Object> images(User u) {
		List<Object> l = new ArrayList<>();
		for (Photo ph : u.photos)
			l.add(obj("id", ph.id(), "pic", ph.pic(), "userhead", ph.id().equals(u.head) ? "1" : "0"));
		return l;
	}

	private Map<String, Object> pin(Pin k, String uid, double[] at) {
		String[] t = tag(k.tagid);
		List<Object> icons = new ArrayList<>();
		for (String m : k.members)
			icons.add(user(users.get(m)).get("picurl"));
		return obj("id", k.id, "title", k.title, "hx_id", k.hx, "uid", k.owner, "isjoin", k.members.contains(uid) ? 1 : 0,
				"lat", "" + k.lat, "lon", "" + k.lon, "tag", type(k.tagid), "tagname", t[1], "sextag", k.sextag,
				"usernum", "" + k.usernum, "membernum", "" + k.members.size(), "poi", k.poi, "address", k.address,
				"disc", at == null ? "" : disc(dist(at, k.lat, k.lon)), "endtime", k.left(), "endtime_value", k.end,
				"icons", icons, "picurl", k.picurl);
	}

	private User byPhone(String phone) {
		for (User u : users.values())
			if (u.f.get("phone").equals(phone))
				return u;
		return null;
	}

	/** Base64 图片存为用户的照片; 还没有头像时它就是头像 */
	private Photo addPhoto(User u, String base64) {
		String id = id(), url = savePic(base64, id);
		if (url == null)
			return null;
		Photo ph = new Photo(id, url);
		u.photos.add(ph);
		if (u.head == null)
			u.head = ph.id();
		return ph;
	}

	/** 收到的 Base64 图片存为 /pic/<id>.png 或 .jpg, 返回它的 URL */
	private String savePic(String base64, String id) {
		byte[] b;
		try {
			b = base64 == null ? new byte[0] : Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (b.length == 0)
			return null;
		String path = "/pic/" + id + (b[0] == (byte) 0x89 ? ".png" : ".jpg");
		files.put(path, b);
		return HOST + path;
	}

	private String id() {
		return "" + ++seq;
	}

	static String[] tag(String id) {
		for (String[] t : TAGS)
			if (t[0].equals(id))
				return t;
		return null;
	}

	/** 标签所属的类型 id */
	static String type(String id) {
		String[] t = tag(id);
		return "0".equals(t[2]) ? t[0] : t[2];
	}

	/** 由生日算星座 */
	static String star(String birthday) {
		String[] d = birthday == null ? new String[0] : birthday.split("-");
		if (d.length < 3)
			return "";
		int month = num(d[1], 0), day = num(d[2].substring(0, Math.min(2, d[2].length())), 0);
		if (month < 1 || month > 12)
			return "";
		int[] starts = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
		String[] names = { "摩羯", "水瓶", "双鱼", "白羊", "金牛", "双子", "巨蟹", "狮子", "处女", "天秤", "天蝎", "射手", "摩羯" };
		return names[month - 1 + (day >= starts[month - 1] ? 1 : 0)] + "座";
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** "yyyy-MM-dd H:mm:ss" 转为 unix 秒, 不合格式时为 -1 */
	static long time(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd H:mm:ss").parse(s).getTime() / 1000;
		} catch (ParseException e) {
			return -1;
		}
	}

	/** 经纬度; 缺少、不是数字或为 0,0(应用未定位时的值) 时为 null */
	static double[] pos(String lat, String lon) {
		try {
			double[] at = { Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim()) };
			return at[0] == 0 && at[1] == 0 ? null : at;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** 两点间距离(米), haversine */
	static double dist(double[] at, double lat, double lon) {
		double dLat = Math.toRadians(lat - at[0]), dLon = Math.toRadians(lon - at[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static String disc(double m) {
		return m < 1000 ? Math.round(m) + "m" : String.format("%.1fkm", m / 1000);
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static String s(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** 解析 x-www-form-urlencoded (查询串或表单) */
	static Map<String, String> form(String s, Map<String, String> into) {
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty())
					into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		return into;
	}

	static String toJson(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o == null)
			return "null";
		if (o instanceof Map<?, ?> m) {
			for (Map.Entry<?, ?> e : m.entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(toJson(e.getKey().toString())).append(':').append(toJson(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (o instanceof Collection<?> c) {
			for (Object e : c)
				sb.append(sb.length() == 0 ? "[" : ",").append(toJson(e));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		sb.append('"');
		for (char ch : o.toString().toCharArray())
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		return sb.append('"').toString();
	}

	/** 文件的内容类型 */
	static String contentType(String path) {
		return path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
				: path.endsWith(".html") ? "text/html; charset=utf-8" : "application/vnd.android.package-archive";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** 一张单色的小 PNG, 作广告图 */
	static byte[] png(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}

package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the two servers that can't be had here: the house-transfer API (one address a city,
 * /house/{cityId}/) and the softtools API (/soft/ClientInterface.aspx, showimage.aspx, the apps'
 * icons and APKs). It keeps its data in memory, built at start-up with times relative to the
 * start, checks what it is sent and answers from that. Loopback only.
 */
public class StubServer {
	static final String[] CITIES = { "北京", "上海", "广州" };
	/** Per city: district name, then its plates. */
	static final String[][][] AREAS = {
			{ { "朝阳", "国贸", "望京", "三里屯" }, { "海淀", "中关村", "五道口", "西二旗" }, { "东城", "东直门", "王府井" } },
			{ { "浦东", "陆家嘴", "张江", "世纪公园" }, { "徐汇", "徐家汇", "田林" }, { "静安", "静安寺", "南京西路" } },
			{ { "天河", "珠江新城", "体育中心" }, { "越秀", "北京路", "东山口" }, { "海珠", "江南西", "客村" } } };
	static final int HOUSES_PER_CITY = 60;
	static final int AREA_PAGE_SIZE = 8;
	static final String XOR_KEY = "house";

	final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	final List<Map<String, String>> houses = new ArrayList<Map<String, String>>();
	/** Per city: rows of {code, name, parent code or -1}. */
	final List<List<String[]>> areas = new ArrayList<List<String[]>>();
	final Map<String, String[]> users = new HashMap<String, String[]>();
	final Map<String, String> tokens = new HashMap<String, String>();
	public final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
	public final Map<String, String> appStates = new HashMap<String, String>();
	/** Every house-API request's form, with its city under "city", for a test to read. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	final List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
	private final HttpServer server;
	private final String base;

	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		buildData(System.currentTimeMillis());
		server.createContext("/house/", this::houseApi);
		server.createContext("/soft/", this::softApi);
		server.start();
	}

	/** The address that TransferConfig.SERVER_HOST is set to. */
	public String houseHost() {
		return base;
	}

	/** The address that SoftUtils.SERVER_URL is set to. */
	public String softUrl() {
		return base + "soft/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = new StubServer(Integer.parseInt(args[0]));
		System.out.println("stand-in server at " + stub.houseHost());
	}

	private void buildData(long start) {
		for (int city = 0; city < CITIES.length; city++) {
			List<String[]> cityAreas = new ArrayList<String[]>();
			List<String[]> plates = new ArrayList<String[]>();
			for (int d = 0; d < AREAS[city].length; d++) {
				String district = String.valueOf((city + 1) * 100 + d + 1);
				cityAreas.add(new String[] { district, AREAS[city][d][0], "-1" });
				for (int p = 1; p < AREAS[city][d].length; p++) {
					String[] plate = { district + p, AREAS[city][d][p], district, AREAS[city][d][0] };
					cityAreas.add(plate);
					plates.add(plate);
				}
			}
			areas.add(cityAreas);
			for (int i = 0; i < HOUSES_PER_CITY; i++) {
				boolean sale = i % 2 == 0;
				String[] plate = plates.get(i % plates.size());
				int rooms = 1 + i % 4;
				Map<String, String> h = new LinkedHashMap<String, String>();
				h.put("city", String.valueOf(city + 1));
				h.put("id", String.valueOf((city + 1) * 1000 + i));
				h.put("s", sale ? "1" : "3");
				h.put("tt", plate[1] + (sale ? "出售" : "出租") + rooms + "室");
				h.put("p", i % 10 == 9 ? "0" : String.valueOf(sale ? 80 + i * 15 : 2000 + i * 300));
				h.put("r", String.valueOf(rooms));
				h.put("h", String.valueOf(i % 3));
				h.put("a", String.valueOf(40 + i * 5));
				h.put("fl", String.valueOf(1 + i % 5));
				h.put("f", String.valueOf(6 + i % 20));
				h.put("pf", String.valueOf(1 + i % 6));
				h.put("ct", format.format(new Date(start - (2 + i * i / 3L) * 3600 * 1000)));
				h.put("bc", plate[2]);
				h.put("bn", plate[3]);
				h.put("sc", plate[0]);
				h.put("ad", CITIES[city] + plate[3] + "区" + plate[1] + "路" + (i + 1) + "号");
				h.put("bt", String.valueOf(1995 + i % 25));
				h.put("ci", "c" + plate[0]);
				h.put("cn", plate[1] + "花园");
				h.put("dt", "交通便利，配套齐全，随时看房。");
				h.put("dm", sale ? "" : (i % 4 == 1 ? "整租" : "合租"));
				h.put("em", "床、衣柜、空调、热水器");
				h.put("et", "商品房");
				h.put("ft", "精装");
				h.put("hn", "FY" + h.get("id"));
				h.put("ho", String.valueOf(1 + i % 10));
				h.put("pt", String.valueOf(1 + i % 4));
				h.put("ht", String.valueOf(1 + i % 5));
				h.put("contact", (i % 2 == 0 ? "王先生" : "李女士"));
				h.put("phone", "1381234" + String.format("%04d", (city + 1) * 1000 + i));
				houses.add(h);
			}
		}
		houses.sort(Comparator.comparing((Map<String, String> h) -> h.get("ct")).reversed());
		users.put("zhangsan", new String[] { "123456", "13800000000" });
		String[][] appData = { { "1", "房管家", "com.peldevex.housetransfer", "租房买房好帮手", "2" },
				{ "2", "记账本", "com.sybenix.ledger", "每天记一笔，花钱心里有数", "3" },
				{ "3", "天气通", "com.sybenix.weather", "全国城市天气预报", "5" } };
		for (String[] a : appData) {
			Map<String, String> app = new LinkedHashMap<String, String>();
			app.put("appId", a[0]);
			app.put("appName", a[1]);
			app.put("apkName", a[2] + ".apk");
			app.put("appPackageName", a[2]);
			app.put("appInfo", a[3]);
			app.put("appUrl", softUrl() + "apk/" + a[2] + ".apk");
			app.put("appIconUrl", softUrl() + "icon/" + a[0] + ".png");
			app.put("imgids", a[0] + "1," + a[0] + "2");
			app.put("appVersionCode", a[4]);
			apps.add(app);
		}
	}

	// ---------------------------------------------------------------- house-transfer API

	private void houseApi(HttpExchange ex) throws IOException {
		String city = ex.getRequestURI().getPath().split("/")[2];
		Map<String, String> q = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		q.put("city", city);
		requests.add(q);
		String type = q.getOrDefault("type", "");
		StringBuilder body = new StringBuilder();
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		attrs.put("t", type);
		String message = "";
		String userid = q.getOrDefault("userid", "");
		boolean tokenChecked = Arrays.asList("4", "5", "6", "9", "10").contains(type);
		if (tokenChecked && !userid.isEmpty() && !q.getOrDefault("token", "").equals(tokens.get(userid))) {
			attrs.put("r", "-1");
			message = "登录已失效，请重新登录";
		} else if (("6".equals(type) || "9".equals(type) || "10".equals(type)) && userid.isEmpty()) {
			attrs.put("r", "0");
			message = "请先登录";
		} else {
			switch (type) {
			case "0":
				if (!userid.isEmpty() && q.getOrDefault("token", "").equals(tokens.get(userid))
						&& q.getOrDefault("auth", "").equals(tokens.get(userid + "#auth"))) {
					userAttrs(attrs, userid, false);
				} else {
					attrs.put("r", "-1");
					message = "登录已失效，请重新登录";
				}
				break;
			case "1": {
				String name = q.getOrDefault("loginName", "");
				String[] user = users.get(name);
				if (user != null && user[0].equals(decode(q.getOrDefault("password", "")))) {
					userAttrs(attrs, name, true);
				} else {
					attrs.put("r", "0");
					message = "用户名或密码错误";
				}
				break;
			}
			case "2":
				if (users.containsKey(userid)) {
					attrs.put("r", "0");
					message = "该用户名已被注册";
				} else {
					users.put(userid, new String[] { decode(q.getOrDefault("password", "")), q.get("mobile") });
					userAttrs(attrs, userid, true);
				}
				break;
			case "3":
				areaList(city, q, attrs, body);
				break;
			case "4":
				houseList(city, q, attrs, body);
				break;
			case "5":
			case "6": {
				Map<String, String> h = findHouse(city, q.get("houseid"));
				if (h == null) {
					attrs.put("r", "0");
					message = "房源不存在";
				} else if (type.equals("5")) {
					attrs.put("r", "1");
					body.append(element("houseinfo", h, "ad", "a", "bc", "bn", "bt", "ci", "cn", "ct", "dt", "dm", "em",
							"et", "fl", "ft", "f", "h", "id", "hn", "ho", "pt", "p", "pf", "r", "tt", "ht"));
				} else {
					attrs.put("r", "1");
					attrs.put("c", h.get("contact"));
					attrs.put("p", h.get("phone"));
				}
				break;
			}
			case "7":
				if (q.getOrDefault("contents", "").isEmpty()) {
					attrs.put("r", "0");
					message = "反馈内容不能为空";
				} else {
					feedbacks.add(q);
					attrs.put("r", "1");
					message = "感谢您的反馈";
				}
				break;
			case "9":
				pushState(city, q, attrs);
				break;
			case "10":
				pushList(city, q, attrs, body);
				break;
			default:
				attrs.put("r", "0");
				message = "未知的请求类型";
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root");
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			xml.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		}
		xml.append('>').append(escape(message)).append(body).append("</root>");
		send(ex, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8), false);
	}

	private void userAttrs(Map<String, String> attrs, String userid, boolean newToken) {
		if (newToken) {
			tokens.put(userid, UUID.randomUUID().toString());
			tokens.put(userid + "#auth", UUID.randomUUID().toString());
		}
		attrs.put("r", "1");
		attrs.put("u", userid);
		attrs.put("a", tokens.get(userid + "#auth"));
		attrs.put("tk", tokens.get(userid));
		attrs.put("s", "0");
	}

	/** Tests call this to make the server refuse a user's token, as after it has expired. */
	public void expireToken(String userid) {
		tokens.put(userid, "expired");
	}

	private void areaList(String city, Map<String, String> q, Map<String, String> attrs, StringBuilder body) {
		List<String[]> cityAreas = areas.get(Integer.parseInt(city) - 1);
		int page = Integer.parseInt(q.getOrDefault("pageNo", "0"));
		int from = Math.min(page * AREA_PAGE_SIZE, cityAreas.size());
		int to = Math.min(from + AREA_PAGE_SIZE, cityAreas.size());
		for (String[] area : cityAreas.subList(from, to)) {
			Map<String, String> a = new HashMap<String, String>();
			a.put("c", area[0]);
			a.put("n", area[1]);
			a.put("b", area[2]);
			body.append(area[2].equals("-1") ? element("b", a, "c", "n") : element("s", a, "c", "n", "b"));
		}
		attrs.put("r", "1");
		attrs.put("e", to >= cityAreas.size() ? "1" : "0");
		attrs.put("tm", format.format(new Date()));
	}

	private void houseList(String city, Map<String, String> q, Map<String, String> attrs, StringBuilder body) {
		String stype = "1".equals(q.get("rentorsale")) ? "1" : "3";
		String big = q.getOrDefault("bigAreaCode", "-1");
		String small = q.getOrDefault("smallAreaCode", "-1");
		String startDate = q.getOrDefault("startDate", "");
		String endDate = q.getOrDefault("endDate", "");
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> h : houses) {
			if (h.get("city").equals(city) && h.get("s").equals(stype)
					&& (big.equals("-1") || big.isEmpty() || h.get("bc").equals(big))
					&& (small.equals("-1") || small.isEmpty() || h.get("sc").equals(small))
					&& (startDate.isEmpty() || h.get("ct").compareTo(startDate) >= 0)
					&& (endDate.isEmpty() || h.get("ct").compareTo(endDate) <= 0)) {
				found.add(h);
			}
		}
		int limit = Math.max(1, Integer.parseInt(q.getOrDefault("limit", "20")));
		int from = Math.min(Integer.parseInt(q.getOrDefault("pageNo", "0")) * limit, found.size());
		int to = Math.min(from + limit, found.size());
		page(found.subList(from, to), body, attrs);
		attrs.put("r", "1");
		attrs.put("tl", String.valueOf(found.size()));
		attrs.put("e", to >= found.size() ? "1" : "0");
	}

	private void pushState(String city, Map<String, String> q, Map<String, String> attrs) {
		String leave = q.getOrDefault("leavetime", "");
		int fresh = 0;
		String newestSale = "", newestRent = "";
		for (Map<String, String> h : houses) {
			if (!h.get("city").equals(city)) {
				continue;
			}
			if (!leave.isEmpty() && h.get("ct").compareTo(leave) > 0) {
				fresh++;
			}
			if (h.get("s").equals("1") && newestSale.isEmpty()) {
				newestSale = h.get("ct");
			}
			if (h.get("s").equals("3") && newestRent.isEmpty()) {
				newestRent = h.get("ct");
			}
		}
		attrs.put("r", "1");
		attrs.put("fh", String.valueOf(fresh));
		attrs.put("sht", newestSale);
		attrs.put("rht", newestRent);
		attrs.put("mht", newestSale.compareTo(newestRent) > 0 ? newestSale : newestRent);
		attrs.put("lt", format.format(new Date()));
	}

	private void pushList(String city, Map<String, String> q, Map<String, String> attrs, StringBuilder body) {
		List<Map<String, String>> cityHouses = new ArrayList<Map<String, String>>();
		for (Map<String, String> h : houses) {
			if (h.get("city").equals(city)) {
				cityHouses.add(h);
			}
		}
		int from = 0;
		String last = q.getOrDefault("lasthouseId", "");
		for (int i = 0; i < cityHouses.size(); i++) {
			if (cityHouses.get(i).get("id").equals(last)) {
				from = i + 1;
			}
		}
		int to = Math.min(from + Math.max(1, Integer.parseInt(q.getOrDefault("limit", "10"))), cityHouses.size());
		List<Map<String, String>> shown = cityHouses.subList(from, to);
		page(shown, body, attrs);
		attrs.put("r", "1");
		attrs.put("e", to >= cityHouses.size() ? "1" : "0");
		attrs.put("lt", shown.isEmpty() ? "" : shown.get(shown.size() - 1).get("ct"));
		attrs.put("rt", format.format(new Date()));
	}

	private void page(List<Map<String, String>> shown, StringBuilder body, Map<String, String> attrs) {
		for (Map<String, String> h : shown) {
			body.append(element("h", h, "a", "ct", "fl", "f", "h", "id", "p", "pf", "r", "s", "tt"));
		}
		attrs.put("ld", shown.isEmpty() ? "" : shown.get(shown.size() - 1).get("id"));
	}

	private Map<String, String> findHouse(String city, String id) {
		for (Map<String, String> h : houses) {
			if (h.get("city").equals(city) && h.get("id").equals(id)) {
				return h;
			}
		}
		return null;
	}

	/** The client sends each UTF-8 byte of a password XOR the key, as two hex digits. */
	static String decode(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ XOR_KEY.charAt(i % XOR_KEY.length()));
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- softtools API

	private void softApi(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("ClientInterface.aspx")) {
			Map<String, String> q = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String xml;
			if ("56".equals(q.get("type"))) {
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root result=\"1\">");
				for (Map<String, String> app : apps) {
					sb.append(element("app", app, app.keySet().toArray(new String[0])));
				}
				xml = sb.append("</root>").toString();
			} else if ("57".equals(q.get("type")) && q.get("Appid") != null) {
				appStates.put(q.get("Appid"), q.get("appstate"));
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root result=\"1\"></root>";
			} else {
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root result=\"0\">未知的请求类型</root>";
			}
			send(ex, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8), true);
		} else if (path.endsWith("showimage.aspx") || path.contains("/icon/")) {
			String id = path.contains("/icon/") ? path.substring(path.lastIndexOf('/') + 1).replace(".png", "")
					: ex.getRequestURI().getQuery().replace("id=", "");
			send(ex, "image/png", image(Math.abs(id.hashCode()), path.contains("/icon/") ? 48 : 160), false);
		} else if (path.contains("/apk/")) {
			byte[] apk = new byte[30000 + path.length()];
			for (int i = 0; i < apk.length; i++) {
				apk[i] = (byte) (i * 31 + path.length());
			}
			send(ex, "application/vnd.android.package-archive", apk, false);
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}

	private static byte[] image(int seed, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size * 3 / 2 > 72 ? size * 3 / 2 : size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((seed * 97 % 360) / 360f, 0.6f, 0.8f)));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, String> form(String body) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static String element(String tag, Map<String, String> values, String... keys) {
		StringBuilder sb = new StringBuilder("<").append(tag);
		for (String k : keys) {
			sb.append(' ').append(k).append("=\"").append(escape(values.get(k))).append('"');
		}
		return sb.append("/>").toString();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, String contentType, byte[] data, boolean gzip) throws IOException {
		if (gzip) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(zipped);
			gz.write(data);
			gz.close();
			data = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(200, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}

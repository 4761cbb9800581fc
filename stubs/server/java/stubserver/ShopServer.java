/*
 * Stand-in for the shop server: the shop's web API (/api/v2/...), its image hosts and Google's
 * reverse geocoder, none of which can be reached here. Plain JDK HTTP(S) server on 127.0.0.1:80
 * and :443, answering whatever the Host header names. Catalogue, areas, coupons and settings come
 * from /shop-data.json; users, one-time passwords, api keys, addresses, orders and suggestions are
 * its own state, kept in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShopServer {

	/** A placed order as the server keeps it. */
	public static class Order {
		public String id, phone, name, email, address, landmark, locationShow, deliveryTime;
		public int locationId, couponId, totalAmount, deliveryCharges, couponDiscount, finalAmount, deliveryMin;
		public boolean tomorrow, open = true, dispatched;
		public String status;
		/** As the app sent them: products ("id::qty,..."), bring_change_of. */
		public String products, bringChangeOf;
		/** Each answer the customer sent through send_order_status: "yes [...]" or "no [7 , 9 ]". */
		public final List<String> answers = new ArrayList<String>();
		public long placedAt;
		JSONArray carts = new JSONArray(); // {service_id, service_name, products[] {product fields + quantity}}
	}

	static class User {
		String phone, name, email, apiKey;
		List<String[]> addresses = new ArrayList<String[]>();
	}

	private static boolean started;
	/** While true, as a server that is down, every request is answered with 500 (reset() clears it). */
	public static volatile boolean down;
	private static JSONObject data;
	private static final Map<Integer, JSONObject> products = new LinkedHashMap<Integer, JSONObject>();
	private static final Map<String, String> pendingOtp = new LinkedHashMap<String, String>();
	private static final Map<String, String> issuedOtp = new LinkedHashMap<String, String>();
	/** The app_id (GCM registration id) each phone's last OTP request came with: where pushes go. */
	private static final Map<String, String> appIds = new LinkedHashMap<String, String>();
	private static final Map<String, User> users = new LinkedHashMap<String, User>();
	private static final List<Order> orders = new ArrayList<Order>();
	private static final List<Map<String, String>> suggestions = new ArrayList<Map<String, String>>();
	private static int orderSeq;
	private static final SecureRandom random = new SecureRandom();

	// ---------------------------------------------------------------- start, state for tests

	public static synchronized void start() {
		if (started) return;
		try {
			reset();
			ExecutorService pool = Executors.newFixedThreadPool(6, r -> {
				Thread t = new Thread(r, "shop-stand-in");
				t.setDaemon(true);
				return t;
			});
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", ShopServer::handle);
			http.setExecutor(pool);
			http.start();
			String ksPath = System.getProperty("stub.keystore");
			if (ksPath != null) {
				char[] pw = System.getProperty("stub.keystore.password", "").toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
				try (InputStream in = new FileInputStream(ksPath)) {
					ks.load(in, pw);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
				kmf.init(ks, pw);
				SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
				ctx.init(kmf.getKeyManagers(), null, null);
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ctx));
				https.createContext("/", ShopServer::handle);
				https.setExecutor(pool);
				https.start();
			} else {
				System.out.println("[shop stand-in] no -Dstub.keystore given: HTTPS (port 443) is off");
			}
			started = true;
			System.out.println("[shop stand-in] serving on 127.0.0.1:80" + (ksPath != null ? " and :443" : ""));
		} catch (Exception e) {
			throw new IllegalStateException("shop stand-in could not start", e);
		}
	}

	/** Back to the data file's state: no users, codes, orders or suggestions. */
	public static synchronized void reset() {
		try (InputStream in = ShopServer.class.getResourceAsStream("/shop-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			products.clear();
			JSONArray all = data.getJSONArray("products");
			for (int i = 0; i < all.length(); i++) products.put(all.getJSONObject(i).getInt("id"), all.getJSONObject(i));
			JSONArray offers = data.getJSONArray("offers");
			for (int i = 0; i < offers.length(); i++) {
				JSONArray op = offers.getJSONObject(i).getJSONArray("products");
				for (int j = 0; j < op.length(); j++) products.put(op.getJSONObject(j).getInt("id"), op.getJSONObject(j));
			}
		} catch (Exception e) {
			throw new IllegalStateException("shop-data.json unreadable", e);
		}
		pendingOtp.clear();
		issuedOtp.clear();
		appIds.clear();
		users.clear();
		orders.clear();
		suggestions.clear();
		orderSeq = 1000;
		down = false;
	}

	/** The last one-time password issued for this phone (also printed), or null. */
	public static synchronized String lastOtp(String phone) {
		return issuedOtp.get(phone);
	}

	/** The app_id the last OTP request for this phone came with, or null. */
	public static synchronized String appId(String phone) {
		return appIds.get(phone);
	}

	/** The suggestions received, each {suggestion, comments, email, location_id}. */
	public static synchronized List<Map<String, String>> suggestions() {
		return new ArrayList<Map<String, String>>(suggestions);
	}

	/** Every order placed, open or closed, oldest first. */
	public static synchronized List<Order> orders() {
		return new ArrayList<Order>(orders);
	}

	/** The shop sends an order out: Order Status then asks the customer whether it arrived. */
	public static synchronized void dispatch(String orderId) {
		for (Order o : orders) if (o.id.equals(orderId)) o.dispatched = true;
	}

	/** The shop publishes a newer app version (settings.version_no); reset() restores the file's. */
	public static synchronized void setLatestVersion(int versionNo) throws Exception {
		data.getJSONObject("settings").put("version_no", versionNo);
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) {
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			String path = ex.getRequestURI().getPath();
			Object[] reply;
			try {
				reply = down ? new Object[] {500, new JSONObject().put("error", "Server down")}
						: route(ex.getRequestMethod(), path, q, ex.getRequestURI().getRawQuery());
			} catch (Exception e) {
				e.printStackTrace();
				reply = new Object[] {500, new JSONObject().put("error", "Server error")};
			}
			int code = (Integer) reply[0];
			byte[] body;
			String type;
			if (reply[1] instanceof byte[]) {
				body = (byte[]) reply[1];
				type = "image/png";
			} else if (reply[1] instanceof JSONObject) {
				body = ascii(reply[1].toString()).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=utf-8";
			} else {
				body = reply[1].toString().getBytes(StandardCharsets.UTF_8);
				type = "text/plain; charset=utf-8";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static Object[] route(String method, String path, Map<String, String> q, String rawQuery) throws Exception {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		if (p.equals("/maps/api/geocode/json")) return geocode(q);
		if (!p.startsWith("/api/")) {
			return "GET".equalsIgnoreCase(method) ? new Object[] {200, png(path)} : reply(404, "Not found");
		}
		synchronized (ShopServer.class) {
			switch (p.substring(p.lastIndexOf('/') + 1)) {
				case "available_services": return availableServices(q);
				case "save_suggestion": return saveSuggestion(q);
				case "products_per_cat": return productsPerCat(q);
				case "get_store_product": return storeProducts(q, rawQuery);
				case "offer_product": return offerProducts(q);
				case "apply_coupon_code": return applyCoupon(q);
				case "get_otp": return getOtp(q);
				case "check_otp_sync_address": return checkOtp(q);
				case "place_order": return placeOrder(q);
				case "order_status": return orderStatus(q);
				case "send_order_status": return sendOrderStatus(q);
				case "get_past_orders": return pastOrders(q);
				default: return reply(404, new JSONObject().put("error", "Not found"));
			}
		}
	}

	// ---------------------------------------------------------------- endpoints

	private static Object[] availableServices(Map<String, String> q) throws Exception {
		JSONObject area = areaAt(num(q.get("lat")), num(q.get("lng")));
		JSONObject settings = data.getJSONObject("settings");
		JSONObject r = new JSONObject()
				.put("settings", new JSONObject().put("version_no", settings.getInt("version_no")).put("time_slots", settings.getString("time_slots")))
				.put("current_location_id", area == null ? 0 : area.getInt("id"));
		JSONArray objects = new JSONArray();
		if (area != null) {
			JSONArray ids = area.getJSONArray("services");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject svc = new JSONObject(service(ids.getInt(i)).toString());
				boolean soon = (Boolean) svc.remove("coming_soon");
				objects.put(new JSONObject().put("isComingSoon", soon).put("service", svc));
			}
			JSONObject offer = offer(area.optInt("offer_id", -1));
			if (offer != null) {
				r.put("offer", new JSONObject().put("id", offer.getInt("id")).put("name", offer.getString("name")).put("image", offer.getString("image")));
			}
		}
		return reply(200, r.put("objects", objects));
	}

	private static Object[] saveSuggestion(Map<String, String> q) throws Exception {
		if (q.getOrDefault("suggestion", "").trim().isEmpty()) return reply(400, "A suggestion is needed");
		Map<String, String> s = new LinkedHashMap<String, String>();
		for (String k : new String[] {"suggestion", "comments", "email", "location_id"}) s.put(k, q.getOrDefault(k, ""));
		suggestions.add(s);
		return reply(201, "done");
	}

	private static Object[] productsPerCat(Map<String, String> q) throws Exception {
		JSONArray objects = new JSONArray();
		int svc = (int) num(q.get("service"));
		if (serves(areaById(q.get("location")), svc)) {
			for (String c : q.getOrDefault("category_ids", "").split(",")) {
				JSONObject cat = category(svc, (int) num(c));
				if (cat == null) continue;
				List<Integer> subs = new ArrayList<Integer>();
				JSONArray ch = cat.getJSONArray("children");
				for (int i = 0; i < ch.length(); i++) subs.add(ch.getJSONObject(i).getInt("id"));
				JSONArray list = new JSONArray();
				for (JSONObject p : products.values()) {
					if (list.length() < data.getInt("products_per_category") && subs.contains(p.optInt("sub"))) list.put(product(p));
				}
				objects.put(new JSONObject().put("id", cat.getInt("id")).put("products", list));
			}
		}
		return reply(200, new JSONObject().put("objects", objects));
	}

	/** One subcategory of a service (category=), or a keyword search across the area's stores. */
	private static Object[] storeProducts(Map<String, String> q, String rawQuery) throws Exception {
		JSONObject area = areaById(q.get("location"));
		String keyword = q.get("keyword") == null ? null : q.get("keyword").trim().toLowerCase(Locale.ENGLISH);
		int sub = (int) num(q.get("category")), svc = (int) num(q.get("service"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject p : products.values()) {
			boolean match = keyword != null
					? !keyword.isEmpty() && p.getString("name").toLowerCase(Locale.ENGLISH).contains(keyword)
					: p.optInt("sub") == sub && p.getInt("service_id") == svc;
			if (match && serves(area, p.getInt("service_id"))) found.add(p);
		}
		int limit = q.containsKey("limit") ? (int) num(q.get("limit")) : data.getInt("page_size");
		int offset = Math.max(0, (int) num(q.get("offset")));
		if (limit <= 0) limit = data.getInt("page_size");
		JSONArray page = new JSONArray();
		for (int i = offset; i < found.size() && i < offset + limit; i++) page.put(product(found.get(i)));
		StringBuilder base = new StringBuilder("/api/v2/get_store_product/?");
		for (String part : (rawQuery == null ? "" : rawQuery).split("&")) {
			if (!part.isEmpty() && !part.startsWith("limit=") && !part.startsWith("offset=")) base.append(part).append('&');
		}
		JSONObject meta = new JSONObject().put("limit", limit).put("offset", offset).put("total_count", found.size())
				.put("next", offset + limit < found.size() ? base + "limit=" + limit + "&offset=" + (offset + limit) : JSONObject.NULL)
				.put("previous", offset > 0 ? base + "limit=" + limit + "&offset=" + Math.max(0, offset - limit) : JSONObject.NULL);
		return reply(200, new JSONObject().put("meta", meta).put("objects", page));
	}

	private static Object[] offerProducts(Map<String, String> q) throws Exception {
		JSONObject offer = offer((int) num(q.get("offer_id")));
		JSONArray list = new JSONArray();
		String status;
		if (offer == null) {
			status = "This offer is no longer available";
		} else {
			JSONArray op = offer.getJSONArray("products");
			for (int i = 0; i < op.length(); i++) list.put(product(op.getJSONObject(i)));
			status = list.length() == 0 ? "Sorry, nothing is left in " + offer.getString("name") + " right now" : "";
		}
		return reply(200, new JSONObject().put("status", status).put("object", list));
	}

	private static Object[] applyCoupon(Map<String, String> q) throws Exception {
		Map<Integer, Integer> totals = new LinkedHashMap<Integer, Integer>();
		for (String part : q.getOrDefault("service_vs_total", "").split(";;")) {
			String[] kv = part.split(":");
			if (kv.length == 2) totals.put((int) num(kv[0]), (int) num(kv[1]));
		}
		User user = user(q.get("username"), q.get("api_key"));
		Object[] c = coupon(q.getOrDefault("code", ""), totals, user);
		JSONObject objects = new JSONObject().put("discount", c[1] == null ? 0 : (Integer) c[1]).put("id", c[1] == null ? 0 : (Integer) c[0]);
		return reply(200, new JSONObject().put("status", c[2]).put("objects", objects));
	}

	private static Object[] getOtp(Map<String, String> q) throws Exception {
		String phone = q.getOrDefault("username", "").trim();
		if (!phone.matches("\\d{10}")) return reply(400, new JSONObject().put("status", "Please give a 10-digit phone number"));
		String otp = String.format("%06d", random.nextInt(1000000));
		pendingOtp.put(phone, otp);
		issuedOtp.put(phone, otp);
		appIds.put(phone, q.getOrDefault("app_id", ""));
		System.out.println("[shop stand-in] OTP for " + phone + ": " + otp);
		return reply(200, new JSONObject().put("status", "Done").put("message", "OTP sent to +91-" + phone));
	}

	private static Object[] checkOtp(Map<String, String> q) throws Exception {
		String phone = q.getOrDefault("username", "").trim();
		String otp = pendingOtp.get(phone);
		if (otp == null || !otp.equals(q.getOrDefault("otp", "").trim())) {
			return reply(200, new JSONObject().put("status", "OTP is not correct"));
		}
		pendingOtp.remove(phone);
		User u = users.get(phone);
		if (u == null) {
			u = new User();
			u.phone = phone;
			byte[] key = new byte[16];
			random.nextBytes(key);
			StringBuilder hex = new StringBuilder();
			for (byte b : key) hex.append(String.format("%02x", b));
			u.apiKey = hex.toString();
			users.put(phone, u);
		}
		if (!q.getOrDefault("name", "").trim().isEmpty()) u.name = q.get("name").trim();
		if (!q.getOrDefault("email", "").trim().isEmpty()) u.email = q.get("email").trim();
		JSONArray fields = new JSONArray();
		for (String[] a : u.addresses) fields.put(address(a[0], a[1], a[2]));
		return reply(200, new JSONObject().put("status", "verified").put("api_key", u.apiKey).put("fields", fields));
	}

	private static Object[] placeOrder(Map<String, String> q) throws Exception {
		User u = user(q.get("phone_number"), q.get("api_key"));
		if (u == null) return reply(200, "Please verify your phone number again");
		JSONObject area = areaById(q.get("location_id"));
		if (area == null) return reply(200, "We do not deliver to this location yet");
		if (q.getOrDefault("address", "").trim().isEmpty()) return reply(200, "Please add a delivery address");
		Order o = new Order();
		Map<Integer, JSONObject> carts = new LinkedHashMap<Integer, JSONObject>();
		Map<Integer, Integer> totals = new LinkedHashMap<Integer, Integer>();
		for (String part : q.getOrDefault("products", "").split(",")) {
			if (part.trim().isEmpty()) continue;
			String[] iq = part.split("::");
			JSONObject p = products.get((int) num(iq[0]));
			int qty = iq.length > 1 ? (int) num(iq[1]) : 0;
			if (p == null) return reply(200, "Sorry, an item in your cart is no longer sold");
			int sid = p.getInt("service_id");
			if (!serves(area, sid) && area.optInt("offer_id", -1) != sid) {
				return reply(200, p.getString("name") + " is not sold at this location");
			}
			if (qty < 1 || qty > p.getInt("max_buy")) {
				return reply(200, "You can order 1 to " + p.getInt("max_buy") + " of " + p.getString("name"));
			}
			int price = (int) num(p.getString("price")), off = (int) num(p.getString("discount"));
			int unit = off > 0 && off < price ? price - off : price;
			totals.merge(sid, unit * qty, Integer::sum);
			JSONObject cart = carts.get(sid);
			if (cart == null) {
				JSONObject svc = service(sid);
				String name = svc != null ? svc.getString("name") : offer(sid).getString("name");
				cart = new JSONObject().put("service_id", sid).put("service_name", name).put("products", new JSONArray());
				carts.put(sid, cart);
				if (svc != null) o.deliveryMin = Math.max(o.deliveryMin, svc.getInt("delivery_time_min"));
			}
			cart.getJSONArray("products").put(product(p).put("quantity", qty));
		}
		if (carts.isEmpty()) return reply(200, "Your cart is empty");
		if (o.deliveryMin == 0) o.deliveryMin = 60; // offer items only: the app's offer service says 60
		Map<Integer, Integer> shopTotals = new LinkedHashMap<Integer, Integer>();
		for (Map.Entry<Integer, Integer> t : totals.entrySet()) {
			o.totalAmount += t.getValue();
			JSONObject svc = service(t.getKey());
			if (svc == null) continue; // offer items: no delivery charge, no coupon
			shopTotals.put(t.getKey(), t.getValue());
			if (t.getValue() < svc.getInt("delivery_min_amount")) o.deliveryCharges += svc.getInt("delivery_charges");
		}
		o.couponId = (int) num(q.getOrDefault("coupon_id", "-1"));
		if (o.couponId > 0) {
			Object[] c = coupon(couponCode(o.couponId), shopTotals, u);
			if (c[1] == null) return reply(200, c[2]);
			o.couponDiscount = (Integer) c[1];
		}
		o.finalAmount = o.totalAmount + o.deliveryCharges - o.couponDiscount;
		o.id = "ZZ" + (++orderSeq);
		o.phone = u.phone;
		o.name = q.getOrDefault("userName", "");
		o.email = q.getOrDefault("email", "");
		o.address = q.get("address").trim();
		o.landmark = q.getOrDefault("landmark", "").trim();
		o.locationShow = q.getOrDefault("location_show", "").trim();
		o.locationId = area.getInt("id");
		o.deliveryTime = q.getOrDefault("delivery_time", "");
		o.products = q.get("products");
		o.bringChangeOf = q.getOrDefault("bring_change_of", "");
		o.tomorrow = !o.deliveryTime.isEmpty();
		o.placedAt = System.currentTimeMillis();
		o.status = o.tomorrow ? "Order placed: delivery tomorrow, " + o.deliveryTime : "Order placed: arriving in about " + o.deliveryMin + " minutes";
		o.carts = new JSONArray(carts.values());
		orders.add(o);
		boolean known = false;
		for (String[] a : u.addresses) {
			known |= a[0].equalsIgnoreCase(o.address) && a[1].equalsIgnoreCase(o.landmark) && a[2].equalsIgnoreCase(o.locationShow);
		}
		if (!known) u.addresses.add(new String[] {o.address, o.landmark, o.locationShow});
		return reply(200, new JSONObject().put("status", "done").put("order_id", o.id).put("total_amount", o.totalAmount)
				.put("delivery_charges", o.deliveryCharges).put("discount", o.couponDiscount).put("final_amount", o.finalAmount));
	}

	private static Object[] orderStatus(Map<String, String> q) throws Exception {
		User u = user(q.get("username"), q.get("api_key"));
		JSONArray list = new JSONArray();
		for (Order o : orders) {
			if (u == null || !o.open || !o.phone.equals(u.phone)) continue;
			boolean due = o.dispatched || (!o.tomorrow && System.currentTimeMillis() >= o.placedAt + o.deliveryMin * 60000L);
			boolean ask = due && o.answers.isEmpty();
			list.put(new JSONObject().put("id", o.id).put("status", ask ? "Your order is out for delivery" : o.status)
					.put("total_amount", o.totalAmount).put("delivery_charges", o.deliveryCharges).put("discount", o.couponDiscount)
					.put("final_amount", o.finalAmount).put("show_popup", ask)
					.put("address", address(o.address, o.landmark, o.locationShow)).put("carts", o.carts));
		}
		return reply(200, new JSONObject().put("status", u == null ? "Please verify your phone number" : "").put("objects", list));
	}

	private static Object[] sendOrderStatus(Map<String, String> q) throws Exception {
		String answer = q.getOrDefault("status", "");
		for (Order o : orders) {
			if (!o.id.equals(q.get("order_id")) || !o.phone.equals(q.getOrDefault("contact", "").trim())) continue;
			if (!answer.equals("yes") && !answer.equals("no")) return reply(400, "status must be yes or no");
			o.answers.add(answer + " " + q.getOrDefault("services", ""));
			if (answer.equals("yes")) {
				o.open = false;
				o.status = "Delivered";
			} else {
				o.status = "Sorry! We are looking into the items you did not get";
			}
			return reply(202, "recorded");
		}
		return reply(404, "Unknown order");
	}

	private static Object[] pastOrders(Map<String, String> q) throws Exception {
		User u = user(q.get("username"), q.get("api_key"));
		JSONArray list = new JSONArray();
		SimpleDateFormat fmt = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
		for (int i = orders.size() - 1; i >= 0; i--) {
			Order o = orders.get(i);
			if (u == null || o.open || !o.phone.equals(u.phone)) continue;
			JSONArray carts = new JSONArray();
			for (int c = 0; c < o.carts.length(); c++) {
				JSONObject cart = o.carts.getJSONObject(c);
				JSONArray items = new JSONArray();
				JSONArray ps = cart.getJSONArray("products");
				for (int k = 0; k < ps.length(); k++) {
					JSONObject p = ps.getJSONObject(k);
					String size = p.getString("size");
					int sp = size.indexOf(' ');
					JSONObject inner = new JSONObject().put("image", p.getString("image"))
							.put("product", new JSONObject().put("name", p.getString("name")))
							.put("size", new JSONObject().put("magnitude", sp < 0 ? size : size.substring(0, sp)).put("unit", sp < 0 ? "" : size.substring(sp + 1)));
					items.put(new JSONObject().put("quantity", p.getInt("quantity")).put("product", new JSONObject()
							.put("id", p.getInt("id")).put("price", p.getString("price")).put("discount", p.getString("discount"))
							.put("max_buy", p.getInt("max_buy")).put("display_order", k + 1).put("product", inner)));
				}
				carts.put(new JSONObject().put("service_id", cart.getInt("service_id")).put("service_name", cart.getString("service_name")).put("products", items));
			}
			list.put(new JSONObject().put("id", o.id).put("status", 1).put("final_amount", o.finalAmount)
					.put("order_status", fmt.format(new Date(o.placedAt)))
					.put("address", address(o.address, o.landmark, o.locationShow)).put("carts", carts));
		}
		return reply(200, new JSONObject().put("status", u == null ? "Please verify your phone number" : "").put("objects", list));
	}

	/**
	 * Google's reverse geocoder gives each result address_components, geometry and place_id
	 * besides formatted_address. Here, at most one result comes back, holding only
	 * formatted_address and the type "route". It is taken from the first data area whose latitude
	 * and longitude box holds the point.
	 */
	private static Object[] geocode(Map<String, String> q) throws Exception {
		// A latlng that is missing or does not split into two parts gives ZERO_RESULTS here, where
		// Google's geocoder answers INVALID_REQUEST.
		String[] ll = q.getOrDefault("latlng", "").split(",");
		JSONObject area = null;
		synchronized (ShopServer.class) {
			if (ll.length == 2) area = areaAt(num(ll[0]), num(ll[1]));
		}
		JSONArray results = new JSONArray();
		if (area != null) {
			results.put(new JSONObject().put("formatted_address", area.getString("formatted_address"))
					.put("types", new JSONArray().put("route")));
		}
		// as Google's geocoder answers: UTF-8, letters beyond ASCII not escaped
		return reply(200, new JSONObject().put("results", results).put("status", area != null ? "OK" : "ZERO_RESULTS").toString());
	}

	/** A small solid-colour PNG; the colour follows the path, so different images differ. */
	private static byte[] png(String path) throws Exception {
		int h = path.hashCode();
		int rgb = 0x404040 | (h & 0xBFBFBF);
		BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 24; x++) for (int y = 0; y < 24; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- rules and look-ups

	/** {coupon id, discount or null when refused, status text}. totals: shop service id to its cart total. */
	private static Object[] coupon(String code, Map<Integer, Integer> totals, User user) throws Exception {
		JSONArray all = data.getJSONArray("coupons");
		for (int i = 0; i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			String name = c.getString("code");
			if (!name.equalsIgnoreCase(code.trim())) continue;
			int id = c.getInt("id");
			if (LocalDate.now().isAfter(LocalDate.parse(c.getString("valid_till")))) return new Object[] {id, null, name + " has expired"};
			if (user == null) return new Object[] {id, null, "Please verify your phone number first"};
			if (c.optBoolean("first_order")) {
				for (Order o : orders) if (o.phone.equals(user.phone)) return new Object[] {id, null, name + " is only for your first order"};
			}
			int base = 0;
			String what = "items";
			if (c.has("service_id")) {
				base = totals.getOrDefault(c.getInt("service_id"), 0);
				what = service(c.getInt("service_id")).getString("name") + " items";
			} else {
				for (int t : totals.values()) base += t;
			}
			int min = c.optInt("min_total");
			if (base <= 0 || base < min) return new Object[] {id, null, "Add " + what + " worth \u20B9" + Math.max(min, 1) + " or more to use " + name};
			int discount = c.getString("type").equals("flat") ? Math.min(c.getInt("value"), base) : base * c.getInt("value") / 100;
			if (c.has("max_discount")) discount = Math.min(discount, c.getInt("max_discount"));
			if (discount <= 0) return new Object[] {id, null, name + " does not apply to this cart"};
			return new Object[] {id, discount, name + " applied: \u20B9" + discount + " off"};
		}
		return new Object[] {0, null, "Promo code is not valid"};
	}

	private static String couponCode(int id) throws Exception {
		JSONArray all = data.getJSONArray("coupons");
		for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i).getString("code");
		return "";
	}

	/** The verified user with this phone, when the api key is the one bound to it. */
	private static User user(String phone, String apiKey) throws Exception {
		User u = users.get(phone == null ? "" : phone.trim());
		return u != null && u.apiKey.equals(apiKey) ? u : null;
	}

	private static JSONObject areaAt(double lat, double lng) throws Exception {
		JSONArray areas = data.getJSONArray("areas");
		for (int i = 0; i < areas.length(); i++) {
			JSONObject a = areas.getJSONObject(i);
			if (lat >= a.getDouble("lat_min") && lat <= a.getDouble("lat_max") && lng >= a.getDouble("lng_min") && lng <= a.getDouble("lng_max")) return a;
		}
		return null;
	}

	private static JSONObject areaById(String id) throws Exception {
		JSONArray areas = data.getJSONArray("areas");
		for (int i = 0; i < areas.length(); i++) if (areas.getJSONObject(i).getInt("id") == (int) num(id)) return areas.getJSONObject(i);
		return null;
	}

	/** Whether the area has this service and it is open for orders (not coming soon). */
	private static boolean serves(JSONObject area, int serviceId) throws Exception {
		if (area == null) return false;
		JSONArray ids = area.getJSONArray("services");
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getInt(i) == serviceId) return !service(serviceId).getBoolean("coming_soon");
		}
		return false;
	}

	private static JSONObject service(int id) throws Exception {
		JSONArray all = data.getJSONArray("services");
		for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
		return null;
	}

	private static JSONObject category(int serviceId, int id) throws Exception {
		JSONObject svc = service(serviceId);
		JSONArray cats = svc == null ? new JSONArray() : svc.getJSONArray("category");
		for (int i = 0; i < cats.length(); i++) if (cats.getJSONObject(i).getInt("id") == id) return cats.getJSONObject(i);
		return null;
	}

	private static JSONObject offer(int id) throws Exception {
		JSONArray all = data.getJSONArray("offers");
		for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
		return null;
	}

	/** The product as the app reads it. */
	private static JSONObject product(JSONObject p) throws Exception {
		JSONObject r = new JSONObject();
		for (String k : new String[] {"id", "name", "image", "size", "price", "discount", "max_buy", "service_id"}) r.put(k, p.get(k));
		return r;
	}

	private static JSONObject address(String address, String landmark, String locationShow) throws Exception {
		return new JSONObject().put("address", address).put("landmark", landmark).put("location_show", locationShow);
	}

	// ---------------------------------------------------------------- small helpers

	private static Object[] reply(int code, Object body) {
		return new Object[] {code, body};
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (raw == null) return m;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** JSON text with every non-ASCII character escaped, so any charset reading it gets the same text. */
	private static String ascii(String json) {
		StringBuilder b = new StringBuilder(json.length());
		for (char ch : json.toCharArray()) {
			if (ch < 0x80) b.append(ch);
			else b.append(String.format("\\u%04x", (int) ch));
		}
		return b.toString();
	}
}

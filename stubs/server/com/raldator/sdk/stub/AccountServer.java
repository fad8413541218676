/*
 * Stand-in for the SDK's account server, which can't be had here. A small HTTP server on
 * 127.0.0.1 that answers every call the SDK makes (see README) from what it keeps in memory,
 * for one game id and key: accounts with passwords, tokens, guests, phone numbers with SMS
 * codes, bound phones and ID cards, roles, gifts and pay orders. It checks every sign with the
 * key. The SMS gateway is not rebuilt: each code is printed and handed to smsCode(). Payments
 * take no money: the balance for "yxpay" is empty unless a test's own call credits it.
 * startTls() opens its entrance for the SDK's fixed https host: a proxy port that takes the
 * JVM's CONNECT, ends TLS with a certificate that keytool makes for that host, and hands the
 * requests on to this server.
 */
package com.raldator.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountServer {

	/** The fields each call signs, in order, before the key; "inv" only when it is sent. */
	private static final Map<String, String[]> SIGNED = new HashMap<String, String[]>();
	static {
		SIGNED.put("/api.html", new String[] { "game", "time", "inv" });
		SIGNED.put("/tourist.html", new String[] { "game", "time", "device", "inv" });
		SIGNED.put("/sign.html", new String[] { "game", "userid", "time", "device", "token" });
		SIGNED.put("/login.html", new String[] { "game", "user", "time", "device" });
		SIGNED.put("/register.html", new String[] { "game", "user", "time", "device", "inv" });
		SIGNED.put("/verify.html", new String[] { "game", "time", "mobile" });
		SIGNED.put("/note.html", new String[] { "game", "mobile", "time" });
		SIGNED.put("/mobile.html", new String[] { "game", "mobile", "code", "time", "device", "inv" });
		SIGNED.put("/bind.html", new String[] { "game", "userid", "mobile", "code", "time", "device" });
		SIGNED.put("/card.html", new String[] { "game", "userid", "name", "card", "time" });
		SIGNED.put("/npay.html", new String[] { "game", "userid", "server", "money", "pay", "order", "time" });
		SIGNED.put("/role.html", new String[] { "game", "user", "server", "role", "level", "less", "time" });
		SIGNED.put("/package.html", new String[] { "game", "userid", "time" });
		SIGNED.put("/gift.html", new String[] { "game", "userid", "id", "time" });
		SIGNED.put("/kf.html", new String[] { "game", "time" });
	}

	private static final String[][] GIFTS = { { "1", "新手礼包", "金币×1000，体力×50" }, { "2", "每日礼包", "钻石×20" },
			{ "3", "公测礼包", "坐骑体验卡×1" } };

	private static class Account {
		String userid, user, pass, token, mobile, realName, card;
		double balance;
		final Map<String, String> giftCodes = new HashMap<String, String>();
	}

	// Settings: the update the login answers offer, and what the server asks of an account.
	public int version = 123;
	public String edition = "1.2.3";
	public String download = "";
	public String force = "0";
	/** auth 1: the account has no ID card and real names are required (also before paying). */
	public boolean askRealName = false;
	/** auth 2: the account has no bound phone and binding is asked for. */
	public boolean askPhone = false;
	/** The notice the login answers carry, null for none. */
	public String notice = null;
	/** Routes alipay and weixin through the Heepay plugin. */
	public boolean heepay = false;
	public String service = "客服QQ：800000001";

	public final List<Map<String, String>> roles = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
	public final List<String> calls = new ArrayList<String>();

	private final String game, key;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, String> guests = new HashMap<String, String>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Random random = new Random();
	private int nextId = 10001;
	private HttpServer server;
	private String address;
	private ServerSocket tunnel;
	private SSLContext tls;

	public AccountServer(String game, String key) {
		this.game = game;
		this.key = key;
	}

	/** Starts on a free port of 127.0.0.1 and returns its address, http://127.0.0.1:port. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		address = "http://127.0.0.1:" + server.getAddress().getPort();
		return address;
	}

	/**
	 * Opens the TLS entrance for host on a free port of 127.0.0.1 and returns the port, for the
	 * JVM's https.proxyHost / https.proxyPort. The certificate is made once per host and kept in
	 * the temporary folder.
	 */
	public int startTls(String host) throws Exception {
		char[] password = "stand-in".toCharArray();
		File store = new File(System.getProperty("java.io.tmpdir"), "stand-in-" + host + ".p12");
		if (!store.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
					store.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in", "-alias", "stand-in", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (!tunnel.isClosed()) {
				try {
					Socket client = tunnel.accept();
					daemon(() -> relay(client));
				} catch (IOException e) {
				}
			}
		});
		return tunnel.getLocalPort();
	}

	/** Client sockets that trust this stand-in's certificate alone. */
	public SSLSocketFactory clientSockets() {
		return tls.getSocketFactory();
	}

	public void stop() {
		server.stop(0);
		if (tunnel != null) {
			try {
				tunnel.close();
			} catch (IOException e) {
			}
		}
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	/** Answers one CONNECT, ends TLS and copies the plain requests and answers both ways. */
	private void relay(Socket client) {
		try (Socket c = client; Socket plain = new Socket("127.0.0.1", server.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			for (int last = 0, b; last != 0x0d0a0d0a; last = last << 8 | b) {
				if ((b = in.read()) < 0) {
					return;
				}
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), false);
			ssl.setUseClientMode(false);
			daemon(() -> copy(ssl, plain));
			copy(plain, ssl);
		} catch (IOException e) {
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
		}
		try {
			to.shutdownOutput();
		} catch (IOException | UnsupportedOperationException e) {
		}
	}

	/** The last SMS code sent to a number, as the SMS gateway would deliver it. */
	public synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	/** For tests: credits the balance that "yxpay" spends. */
	public synchronized void credit(String user, double money) {
		accounts.get(user).balance += money;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
		calls.add(path);
		String body;
		String type = "application/json; charset=utf-8";
		if (path.endsWith(".html") && !SIGNED.containsKey(path)) {
			body = "<html><head><meta charset=\"utf-8\"></head><body><h3>" + path.substring(1) + "</h3>"
					+ (path.equals("/wxpay.html") ? "<a href=\"pay_success.html\">已支付</a>" : "") + "</body></html>";
			type = "text/html; charset=utf-8";
		} else {
			JSONObject answer;
			try {
				answer = answer(path, p);
			} catch (Exception e) {
				answer = error("请求参数错误");
			}
			body = answer.toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(SIGNED.containsKey(path) || type.startsWith("text") ? 200 : 404, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject answer(String path, Map<String, String> p) throws Exception {
		if (!SIGNED.containsKey(path)) {
			return error("接口不存在");
		}
		String device = null;
		if (p.containsKey("device")) {
			device = new JSONObject(decrypt(p.get("device"))).getString("device");
		}
		StringBuilder text = new StringBuilder();
		for (String field : SIGNED.get(path)) {
			if (field.equals("inv") && !p.containsKey("inv")) {
				continue;
			}
			text.append(field.equals("device") ? device : p.get(field));
		}
		if (!game.equals(p.get("game")) || !md5(text + key).equals(p.get("sign"))) {
			return error("签名错误");
		}
		String mobile = p.get("mobile");
		Account acc = p.containsKey("userid") ? byId(p.get("userid")) : null;
		switch (path) {
		case "/api.html":
			return ok(address).put("name", "Raldator");
		case "/tourist.html":
			if (!guests.containsKey(device)) {
				Account guest = create(null);
				guest.user = "游客" + guest.userid;
				guests.put(device, guest.user);
				accounts.put(guest.user, guest);
			}
			return login(accounts.get(guests.get(device)));
		case "/sign.html":
			if (acc == null || !acc.token.equals(p.get("token"))) {
				return error("登录已过期，请重新登录");
			}
			return login(acc);
		case "/login.html":
			Account named = accounts.get(p.get("user"));
			if (named == null) {
				named = byMobile(p.get("user"));
			}
			if (named == null || named.pass == null || !named.pass.equals(decrypt(p.get("pass")))) {
				return error("账号或密码错误");
			}
			return login(named);
		case "/register.html":
			if (accounts.containsKey(p.get("user"))) {
				return error("该账号已被注册");
			}
			Account created = create(p.get("user"));
			created.pass = decrypt(p.get("pass"));
			return login(created);
		case "/verify.html":
			Account owner = byMobile(mobile);
			return ok(owner == null ? "register" : owner.pass != null ? "pwd" : "code");
		case "/note.html":
			if ("1".equals(p.get("bind")) && byMobile(mobile) != null) {
				return error("该手机号已被绑定");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(mobile, code);
			System.out.println("[短信] " + mobile + " 验证码：" + code);
			return ok("短信已发送");
		case "/mobile.html":
			if (!takeCode(mobile, p.get("code"))) {
				return error("验证码错误");
			}
			Account holder = byMobile(mobile);
			if (holder == null) {
				holder = create(mobile);
				holder.mobile = mobile;
			}
			return login(holder);
		case "/bind.html":
			if (acc == null) {
				return error("用户不存在");
			}
			if (byMobile(mobile) != null) {
				return error("该手机号已被绑定");
			}
			if (!takeCode(mobile, p.get("code"))) {
				return error("验证码错误");
			}
			acc.mobile = mobile;
			return login(acc);
		case "/card.html":
			if (acc == null) {
				return error("用户不存在");
			}
			if (!p.get("card").matches("\\d{17}[\\dXx]")) {
				return error("身份证号码不正确");
			}
			acc.realName = p.get("name");
			acc.card = p.get("card");
			return ok("认证成功");
		case "/npay.html":
			return pay(acc, p);
		case "/role.html":
			roles.add(p);
			return ok("上传成功");
		case "/package.html":
			JSONArray list = new JSONArray();
			for (String[] gift : GIFTS) {
				list.put(new JSONObject().put("id", gift[0]).put("name", gift[1]).put("content", gift[2]));
			}
			return new JSONObject().put("code", "success").put("msg", list);
		case "/gift.html":
			if (acc == null) {
				return error("用户不存在");
			}
			if (!acc.giftCodes.containsKey(p.get("id"))) {
				acc.giftCodes.put(p.get("id"), Long.toString(Math.abs(random.nextLong()), 36).toUpperCase().substring(0, 8));
			}
			return ok(acc.giftCodes.get(p.get("id")));
		default:
			return ok(service);
		}
	}

	private JSONObject pay(Account acc, Map<String, String> p) throws Exception {
		if (acc == null) {
			return error("用户不存在");
		}
		if (askRealName && acc.card == null) {
			return ok("").put("auth", 1);
		}
		String order = "RD" + (orders.size() + 1);
		Map<String, String> record = new HashMap<String, String>(p);
		record.put("no", order);
		orders.add(record);
		String way = p.get("pay");
		if (way.equals("yxpay")) {
			double money = Double.parseDouble(p.get("money"));
			if (acc.balance < money) {
				return error("余额不足");
			}
			acc.balance -= money;
			return ok("支付成功").put("auth", 0);
		}
		JSONObject answer = ok("").put("auth", 0);
		if (heepay) {
			return answer.put("pay", "heepay").put("url", "HP" + order).put("agent", "1664502").put("order", order);
		}
		if (way.equals("alipay")) {
			return answer.put("pay", "alipay_app").put("url", "out_trade_no=" + order + "&total_amount=" + p.get("money"));
		}
		return answer.put("pay", "swiftwap_weixin").put("url", address + "/wxpay.html?order=" + order);
	}

	private Account create(String user) {
		Account acc = new Account();
		acc.userid = String.valueOf(nextId++);
		acc.user = user;
		acc.token = md5(acc.userid + random.nextLong());
		if (user != null) {
			accounts.put(user, acc);
		}
		return acc;
	}

	private Account byId(String userid) {
		for (Account acc : accounts.values()) {
			if (acc.userid.equals(userid)) {
				return acc;
			}
		}
		return null;
	}

	private Account byMobile(String mobile) {
		for (Account acc : accounts.values()) {
			if (mobile != null && mobile.equals(acc.mobile)) {
				return acc;
			}
		}
		return null;
	}

	private boolean takeCode(String mobile, String code) {
		if (code == null || !code.equals(smsCodes.get(mobile))) {
			return false;
		}
		smsCodes.remove(mobile);
		return true;
	}

	private JSONObject login(Account acc) throws Exception {
		String time = String.valueOf(System.currentTimeMillis());
		int auth = askRealName && acc.card == null ? 1 : askPhone && acc.mobile == null ? 2 : 0;
		JSONObject answer = ok(acc.token).put("userid", acc.userid).put("user", acc.user).put("time", time)
				.put("sign", md5(acc.userid + acc.token + time + key)).put("version", version).put("download", download)
				.put("edition", edition).put("force", force).put("auth", auth);
		return notice == null ? answer : answer.put("notice", notice);
	}

	private static JSONObject ok(String msg) throws Exception {
		return new JSONObject().put("code", "success").put("msg", msg);
	}

	private static JSONObject error(String msg) {
		try {
			return new JSONObject().put("code", "error").put("msg", msg);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(key).getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(md5(game).substring(8, 24).getBytes(StandardCharsets.UTF_8)));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> params(String text) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

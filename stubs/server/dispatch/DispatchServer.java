/*
 * Stand-in for the courier company's dispatch web service, which the app reaches through the web
 * service URL of its preferences (?command=NAME&...). It is not that server: a small HTTP server on
 * 127.0.0.1 that keeps drivers, their companies' settings and their orders in memory, loaded from a
 * plain data file (stubs/dispatch-data.txt by default), and answers each command from that state in
 * the XML shape the app reads. Started in-process by the tests and by the README's start command.
 * It also answers, on ports 80 and 443 of 127.0.0.1 (stubs/hosts points the names there), the hosts
 * the app names itself: the preferences download by company, and the update check with its APK. The
 * TLS certificate is the one in the trust store that the build makes with keytool.
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer {

	public static final Path DEFAULT_DATA = Path.of("stubs", "dispatch-data.txt");
	private static final String APK_PATH = "/app/android/";
	private static final String OK = "<response code=\"0\"/>";
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	/** Every record of the data file, each a kind and its fields, changed by the commands. */
	private final List<Map<String, String>> records = new ArrayList<>();
	private final Map<String, byte[]> signatures = new LinkedHashMap<>();
	private final Map<String, byte[]> attachments = new LinkedHashMap<>();
	private final HttpServer server;
	private final HttpServer http;
	private final HttpsServer https;
	private int versionChecks;

	private DispatchServer(Path data, int port) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] parts = line.split("\\|");
			Map<String, String> record = new LinkedHashMap<>();
			record.put("kind", parts[0].trim());
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				record.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
			}
			records.add(record);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::handle);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https.createContext("/", this::handle);
	}

	/** The server side of TLS, from the key pair of the trust store the app's runs are given. */
	private static SSLContext tls() throws IOException {
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Loads the data file and serves it on a free port of 127.0.0.1. */
	public static DispatchServer start(Path data) throws IOException {
		return start(data, 0);
	}

	/** The same on the given port (0 for a free one), as when the server comes back up. */
	public static DispatchServer start(Path data, int port) throws IOException {
		DispatchServer stub = new DispatchServer(data, port);
		stub.server.start();
		stub.http.start();
		stub.https.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
		http.stop(0);
		https.stop(0);
	}

	/** The web service URL to enter in the app's preferences. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/service.asp";
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** How many update checks have been answered. */
	public synchronized int versionChecks() {
		return versionChecks;
	}

	/** The first record of that kind whose field has that value, or null. */
	public synchronized Map<String, String> find(String kind, String field, String value) {
		for (Map<String, String> record : records)
			if (record.get("kind").equals(kind) && value.equals(record.get(field)))
				return record;
		return null;
	}

	private synchronized List<Map<String, String>> all(String kind, String field, String value) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> record : records)
			if (record.get("kind").equals(kind) && (field == null || value.equals(record.get(field))))
				found.add(record);
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		String path = exchange.getRequestURI().getPath();
		Map<String, String> update = find("update", "kind", "update");
		Path apk = Path.of(update.get("apk"));
		byte[] bytes;
		if (path.equals(APK_PATH + apk.getFileName())) {
			bytes = Files.readAllBytes(apk);
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		} else {
			String body;
			synchronized (this) {
				if (path.equals(APK_PATH + "getCurrentVersion.aspx"))
					versionChecks++;
				body = path.equals(APK_PATH + "getCurrentVersion.aspx")
						? "<result version=\"" + update.get("version") + "\" url=\"http://apps.vendor.example" + APK_PATH
								+ apk.getFileName() + "\"/>"
						: answer(params);
			}
			bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		}
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private String answer(Map<String, String> params) {
		String command = params.getOrDefault("command", "");
		Map<String, String> driver = find("driver", "num", params.getOrDefault("drivernum", ""));
		switch (command) {
		case "login":
			return login(params.getOrDefault("drivername", ""), params.getOrDefault("password", ""));
		case "getprefs": {
			Map<String, String> company = find("company", "id", params.getOrDefault("company", ""));
			if (company == null)
				return error("Unknown company " + params.get("company"));
			StringBuilder reply = new StringBuilder("<response code=\"0\"");
			settings(company, reply);
			return reply.append("/>").toString();
		}
		case "getorderscount":
			if (driver == null)
				return error("Unknown driver");
			return "<response code=\"0\" dispatched=\"" + count(driver, "dispatched") + "-" + count(driver, "accepted")
					+ "\" pickedup=\"" + count(driver, "pickedup") + "\" delivered=\"" + count(driver, "delivered")
					+ "\"/>";
		case "getdispatchedlist":
			return list(driver, "dispatched", "accepted");
		case "getpickuplist":
			return list(driver, "pickedup");
		case "getdeliveredlist":
			return list(driver, "delivered");
		case "getallorderslist":
			if (driver == null || !driver.get("password").equals(params.get("password")))
				return error("Invalid driver number or password");
			return list(driver);
		case "orderdetails": {
			Map<String, String> order = order(driver, params.get("ordernum"));
			if (order == null)
				return error("Order " + params.get("ordernum") + " is not yours");
			StringBuilder html = new StringBuilder("<b>Order ").append(order.get("num")).append("</b>");
			for (Map.Entry<String, String> field : order.entrySet())
				if (!List.of("kind", "num", "driver", "packages").contains(field.getKey()))
					html.append("<br>").append(field.getKey()).append(": ").append(field.getValue());
			for (String[] item : packages(order))
				html.append("<br>").append(item[2]).append(": ").append(item[1]);
			if (!params.containsKey("password"))
				return "<response code=\"0\"><![CDATA[" + html + "]]></response>";
			// the all-orders screen signs in with the password and gets a receipt to print
			if (!driver.get("password").equals(params.get("password")))
				return error("Invalid driver number or password");
			String company = find("company", "id", driver.get("company")).getOrDefault("CompanyName", "");
			String receipt = company + " receipt<br>Order " + order.get("num") + "<br>To: " + order.get("delivery")
					+ "<br>POD: " + order.getOrDefault("pod", "") + "<br>Driver: " + driver.get("name");
			return "<orderdetails><response code=\"0\"><![CDATA[" + html + "<br>]]></response><printreceipt>"
					+ escape(receipt) + "</printreceipt></orderdetails>";
		}
		case "acceptorder":
		case "rejectorder": {
			List<Map<String, String>> orders = orders(driver, params.get("ordernum"));
			for (Map<String, String> order : orders)
				if (!isOpen(order))
					return error("Order " + order.get("num") + " is " + order.get("state"));
			for (Map<String, String> order : orders)
				order.put("state", command.equals("acceptorder") ? "accepted" : "rejected");
			return OK;
		}
		case "pickuparrival":
		case "deliveryarrival":
		case "deliveryrefused":
			if (noRights(driver))
				return error("FAILED");
			for (Map<String, String> order : orders(driver, params.get("ordernum")))
				if (command.equals("deliveryrefused"))
					order.put("state", "refused");
				else
					order.put(command.equals("pickuparrival") ? "pickupArrival" : "deliveryArrival", now());
			return OK;
		case "markasdelivered": {
			List<Map<String, String>> orders = orders(driver, params.get("ordernum"));
			for (Map<String, String> order : orders)
				if (!order.get("state").equals("pickedup") && !order.get("state").equals("delivered"))
					return "<response code=\"0\" return=\"FAILED\"/>";
			if (orders.isEmpty())
				return "<response code=\"0\" return=\"FAILED\"/>";
			for (Map<String, String> order : orders) {
				order.put("state", "delivered");
				order.put("deliveredAt", now());
				order.put("pod", params.getOrDefault("pod", ""));
			}
			return "<response code=\"0\" return=\"OK\"/>";
		}
		case "updatepod": {
			List<Map<String, String>> orders = orders(driver, params.get("ordernum"));
			if (orders.isEmpty())
				return error("No order " + params.get("ordernum"));
			for (Map<String, String> order : orders)
				order.put("pod", params.getOrDefault("pod", ""));
			return OK;
		}
		case "createreturnorder": {
			if (noRights(driver))
				return error("FAILED");
			List<Map<String, String>> orders = orders(driver, params.get("ordernum"));
			if (orders.isEmpty())
				return error("No order " + params.get("ordernum"));
			Map<String, String> original = orders.get(0);
			int num = 0;
			for (Map<String, String> order : all("order", null, null))
				num = Math.max(num, Integer.parseInt(order.get("num")));
			Map<String, String> ret = new LinkedHashMap<>();
			ret.put("kind", "order");
			ret.put("num", String.valueOf(num + 1));
			ret.put("driver", driver.get("num"));
			ret.put("state", "dispatched");
			ret.put("pickup", original.get("delivery"));
			ret.put("delivery", original.get("pickup"));
			ret.put("packages", packages(original).get(0)[0] + ":" + params.get("pcs"));
			ret.put("weight", params.get("weight"));
			ret.put("returnOf", params.get("ordernum"));
			records.add(ret);
			return "<response code=\"0\" description=\"Return order " + (num + 1) + " created\"/>";
		}
		case "markaspickup": {
			List<Map<String, String>> orders = orders(driver, params.get("ordernum"));
			String pop = params.getOrDefault("pop", "");
			// the POP screen after a scan sends the orders that were just picked up again, with the POP
			for (Map<String, String> order : orders)
				if (!isOpen(order) && (pop.isEmpty() || !order.get("state").equals("pickedup")))
					return "<response code=\"0\" return=\"FAILED\"/>";
			if (orders.isEmpty())
				return "<response code=\"0\" return=\"FAILED\"/>";
			for (Map<String, String> order : orders) {
				if (isOpen(order)) {
					order.put("state", "pickedup");
					order.put("pickedUpAt", now());
				}
				if (!pop.isEmpty())
					order.put("pop", pop);
			}
			return "<response code=\"0\" return=\"OK\"/>";
		}
		case "savewaybill": {
			List<Map<String, String>> orders = orders(driver, params.get("ordernum"));
			String[] waybills = params.getOrDefault("waybill", "").split(",");
			if (orders.isEmpty() || waybills.length != orders.size())
				return error("One waybill number is needed for each order");
			for (int i = 0; i < waybills.length; i++)
				orders.get(i).put("waybill", waybills[i]);
			return OK;
		}
		case "capturesignature":
		case "capturesignatureforpickup": {
			byte[] png = Base64.getDecoder().decode(params.getOrDefault("signature", ""));
			if (png.length < 8 || !Arrays.equals(Arrays.copyOf(png, 8), PNG_SIGNATURE))
				return error("The signature is not a PNG image");
			List<Map<String, String>> orders = orders(driver, params.get("ordernum"));
			if (orders.isEmpty())
				return error("No order " + params.get("ordernum"));
			String kind = command.equals("capturesignature") ? "delivery" : "pickup";
			for (Map<String, String> order : orders) {
				signatures.put(order.get("num") + "/" + kind, png);
				order.put(kind + "Signature", png.length + " byte PNG");
			}
			return OK;
		}
		case "getorderpackagedetails": {
			Map<String, String> order = find("order", "num", params.getOrDefault("ordernum", ""));
			if (order == null)
				order = find("order", "waybill", params.getOrDefault("ordernum", ""));
			if (order == null)
				return error("No order " + params.get("ordernum"));
			StringBuilder reply = new StringBuilder("<response code=\"0\">");
			for (String[] item : packages(order))
				reply.append("<package typeid=\"").append(item[0]).append("\" qty=\"").append(item[1])
						.append("\" description=\"").append(escape(item[2])).append("\"/>");
			return reply.append("</response>").toString();
		}
		case "transferorder": {
			if (noRights(driver))
				return error("FAILED");
			Map<String, String> to = find("driver", "num", params.getOrDefault("transferto", ""));
			if (to == null)
				return error("Unknown driver " + params.get("transferto"));
			List<Map<String, String>> orders = orders(driver, params.get("ordernum"));
			if (orders.isEmpty())
				return error("No order " + params.get("ordernum"));
			for (Map<String, String> order : orders)
				order.put("driver", to.get("num"));
			return OK;
		}
		case "getpackagetypes": {
			StringBuilder reply = new StringBuilder("<response code=\"0\">");
			for (Map<String, String> type : all("packagetype", null, null))
				reply.append("<package id=\"").append(type.get("id")).append("\" description=\"")
						.append(escape(type.get("description"))).append("\"/>");
			return reply.append("</response>").toString();
		}
		case "changepcs":
		case "changeweight":
		case "changewaitingtime":
		case "addnote": {
			if (noRights(driver))
				return error("FAILED");
			List<Map<String, String>> orders = orders(driver, params.get("ordernum"));
			if (orders.isEmpty())
				return error("No order " + params.get("ordernum"));
			for (Map<String, String> order : orders)
				change(order, command, params);
			return "<response code=\"0\" description=\"Saved\"/>";
		}
		case "liststops": {
			if (driver == null)
				return error("Unknown driver");
			return "<response code=\"0\"><![CDATA[" + stops(driver, params.getOrDefault("listtype", "0")) + "]]></response>";
		}
		case "getdriverstatus":
			return driver == null ? error("Unknown driver") : "<response code=\"" + driver.getOrDefault("status", "1") + "\"/>";
		case "changedriverstatus":
			if (driver == null)
				return error("Unknown driver");
			driver.put("status", params.get("status"));
			driver.put("location", params.get("location"));
			return OK;
		case "driverreport": {
			StringBuilder reply = new StringBuilder("<response code=\"0\">");
			for (Map<String, String> report : all("report", null, null))
				reply.append("<report name=\"").append(escape(report.get("name"))).append("\" SP=\"")
						.append(report.get("SP")).append("\"/>");
			return reply.append("</response>").toString();
		}
		case "viewreport": {
			String report = driver == null ? null : report(driver, params.getOrDefault("SP", ""));
			return report == null ? error("No report " + params.get("SP"))
					: "<response code=\"0\"><![CDATA[" + report + "]]></response>";
		}
		case "gethelptext":
			return "<response code=\"0\"><![CDATA[" + find("help", "kind", "help").get("text").replace("\\n", "\n")
					+ "]]></response>";
		case "postchatmessage": {
			if (find("order", "num", params.getOrDefault("orderno", "")) == null)
				return error("No order " + params.get("orderno"));
			Map<String, String> chat = new LinkedHashMap<>();
			chat.put("kind", "chat");
			chat.put("order", params.get("orderno"));
			chat.put("sender", params.get("sender"));
			chat.put("text", params.get("text"));
			records.add(chat);
			return OK;
		}
		case "attachmentcategories": {
			StringBuilder reply = new StringBuilder("<response code=\"0\">");
			for (Map<String, String> category : all("attachmentcategory", null, null))
				reply.append("<attachmentCategory description=\"").append(escape(category.get("description"))).append("\"/>");
			return reply.append("</response>").toString();
		}
		case "attachmentadd": {
			if (driver == null || !driver.get("password").equals(params.get("password")))
				return error("Invalid driver number or password");
			if (noRights(driver))
				return error("FAILED");
			Map<String, String> order = order(driver, params.get("ordernum"));
			byte[] image = Base64.getDecoder().decode(params.getOrDefault("data", ""));
			if (order == null)
				return error("No order " + params.get("ordernum"));
			if (image.length < 3 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8 || (image[2] & 0xff) != 0xff)
				return error("The attachment is not a JPEG image");
			Map<String, String> attachment = new LinkedHashMap<>();
			attachment.put("kind", "attachment");
			attachment.put("order", order.get("num"));
			attachment.put("category", params.get("category"));
			attachment.put("name", params.get("dataname"));
			records.add(attachment);
			attachments.put(params.get("dataname"), image);
			return OK;
		}
		case "driverlocation": {
			if (driver == null)
				return error("Unknown driver");
			Map<String, String> position = new LinkedHashMap<>();
			position.put("kind", "position");
			position.put("driver", driver.get("num"));
			position.put("lat", params.get("lat"));
			position.put("lon", params.get("lon"));
			position.put("at", now());
			records.add(position);
			return OK;
		}
		default:
			return error("Unknown command " + command);
		}
	}

	/**
	 * The driver's open stops, a line each: pickups of the orders to pick up, deliveries of those
	 * picked up; sorted by order number (list type 0, 1), or by the city (2 pickup, 3 delivery) or
	 * postal code (4 pickup, 5 delivery) of their address "street, city, postal code".
	 */
	private String stops(Map<String, String> driver, String listType) {
		int type = Integer.parseInt(listType);
		List<Map<String, String>> open = new ArrayList<>();
		for (Map<String, String> order : all("order", "driver", driver.get("num")))
			if (isOpen(order) || order.get("state").equals("pickedup"))
				open.add(order);
		open.sort(Comparator.comparing((Map<String, String> order) -> type < 2 ? order.get("num")
				: part(order.get(type % 2 == 0 ? "pickup" : "delivery"), type < 4 ? 1 : 2))
				.thenComparing(order -> order.get("num")));
		StringBuilder text = new StringBuilder();
		for (Map<String, String> order : open)
			text.append(order.get("num")).append(isOpen(order) ? " Pick up: " + order.get("pickup")
					: " Deliver: " + order.get("delivery")).append('\n');
		return text.toString();
	}

	private static String part(String address, int index) {
		String[] parts = address.split(",");
		return parts.length > index ? parts[index].trim() : "";
	}

	/** A report of the driver's orders, or null for an unknown one. */
	private String report(Map<String, String> driver, String sp) {
		List<Map<String, String>> orders = all("order", "driver", driver.get("num"));
		StringBuilder text = new StringBuilder();
		switch (sp) {
		case "orders_by_state": {
			Map<String, Integer> counts = new TreeMap<>();
			for (Map<String, String> order : orders)
				counts.merge(order.get("state"), 1, Integer::sum);
			counts.forEach((state, n) -> text.append(state).append(": ").append(n).append('\n'));
			return text.toString();
		}
		case "delivered_orders":
			for (Map<String, String> order : orders)
				if (order.get("state").equals("delivered"))
					text.append(order.get("num")).append(" to ").append(order.get("delivery")).append(", POD ")
							.append(order.getOrDefault("pod", "")).append('\n');
			return text.toString();
		case "weight_on_board": {
			BigDecimal weight = BigDecimal.ZERO;
			for (Map<String, String> order : orders)
				if (order.get("state").equals("pickedup"))
					weight = weight.add(new BigDecimal(order.getOrDefault("weight", "0")));
			return "Weight on board: " + weight.toPlainString();
		}
		default:
			return null;
		}
	}

	private static void change(Map<String, String> order, String command, Map<String, String> params) {
		switch (command) {
		case "changepcs": {
			String[] types = params.get("packagetype").split(",");
			String[] pieces = params.get("pcs").split(",");
			StringBuilder packages = new StringBuilder();
			for (int i = 0; i < types.length; i++)
				packages.append(i == 0 ? "" : ",").append(types[i]).append(':').append(pieces[i]);
			order.put("packages", packages.toString());
			break;
		}
		case "changeweight":
			order.put("weight", params.get("weight"));
			break;
		case "changewaitingtime":
			order.put("pickupWait", params.get("pickuptime"));
			order.put("deliveryWait", params.get("deliverytime"));
			break;
		default:
			String notes = order.get("notes");
			order.put("notes", (notes == null ? "" : notes + " / ") + params.get("notetext"));
		}
	}

	/** The signatures kept as PNG images, by order number and "/pickup" or "/delivery". */
	public synchronized byte[] signature(String key) {
		return signatures.get(key);
	}

	/** An attachment's image as uploaded, by its name. */
	public synchronized byte[] attachment(String name) {
		return attachments.get(name);
	}

	private static boolean noRights(Map<String, String> driver) {
		return driver != null && "none".equals(driver.get("rights"));
	}

	private static String now() {
		return LocalTime.now().withNano(0).toString();
	}

	private static boolean isOpen(Map<String, String> order) {
		return order.get("state").equals("dispatched") || order.get("state").equals("accepted");
	}

	/** The driver's orders of a comma list; empty when one of them is not his. */
	private List<Map<String, String>> orders(Map<String, String> driver, String nums) {
		List<Map<String, String>> orders = new ArrayList<>();
		for (String num : (nums == null ? "" : nums).split(",")) {
			Map<String, String> order = order(driver, num.trim());
			if (order == null)
				return new ArrayList<>();
			orders.add(order);
		}
		return orders;
	}

	/** An order's packages: type id, quantity and the type's description. */
	private List<String[]> packages(Map<String, String> order) {
		List<String[]> items = new ArrayList<>();
		for (String item : order.getOrDefault("packages", "").split(",")) {
			if (item.isEmpty())
				continue;
			String[] pair = item.split(":");
			items.add(new String[] { pair[0], pair[1], find("packagetype", "id", pair[0]).get("description") });
		}
		return items;
	}

	/** The driver's order of that number, or of that waybill number, or null. */
	private Map<String, String> order(Map<String, String> driver, String num) {
		Map<String, String> order = find("order", "num", num == null ? "" : num);
		if (order == null && driver != null && num != null)
			for (Map<String, String> own : all("order", "driver", driver.get("num")))
				if (num.equals(own.get("waybill")))
					order = own;
		return driver == null || order == null || !driver.get("num").equals(order.get("driver")) ? null : order;
	}

	/** The driver's orders in either state; dispatched ones are to be picked up, the others delivered. */
	private String list(Map<String, String> driver, String... states) {
		if (driver == null)
			return error("Unknown driver");
		StringBuilder reply = new StringBuilder("<response code=\"0\">");
		for (Map<String, String> order : all("order", "driver", driver.get("num"))) {
			if (states.length > 0 && !List.of(states).contains(order.get("state")))
				continue;
			boolean toPickUp = isOpen(order);
			String place = order.get(toPickUp ? "pickup" : "delivery");
			reply.append("<order num=\"").append(order.get("num")).append("\" address=\"")
					.append(escape("<b>" + order.get("num") + "</b> " + (toPickUp ? "Pick up at " : "Deliver to ") + place))
					.append("\" mapAddress=\"").append(escape(place)).append("\"/>");
		}
		return reply.append("</response>").toString();
	}

	private String login(String driverNo, String password) {
		Map<String, String> driver = find("driver", "num", driverNo);
		if (driver == null || !driver.get("password").equals(password))
			return error("Invalid driver number or password");
		StringBuilder reply = new StringBuilder("<response code=\"0\" description=\"Welcome ")
				.append(escape(driver.get("name"))).append('"');
		settings(find("company", "id", driver.get("company")), reply);
		return reply.append("/>").toString();
	}

	/** A company's settings as the reply attributes that login and getprefs carry. */
	private void settings(Map<String, String> company, StringBuilder reply) {
		reply.append(" URL=\"").append(escape(url())).append('"');
		for (Map.Entry<String, String> setting : company.entrySet())
			if (!setting.getKey().equals("kind") && !setting.getKey().equals("id"))
				reply.append(' ').append(setting.getKey()).append("=\"").append(escape(setting.getValue())).append('"');
	}

	private int count(Map<String, String> driver, String state) {
		int n = 0;
		for (Map<String, String> order : all("order", "driver", driver.get("num")))
			if (state.equals(order.get("state")))
				n++;
		return n;
	}

	private static String error(String description) {
		return "<response code=\"1\" description=\"" + escape(description) + "\"/>";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

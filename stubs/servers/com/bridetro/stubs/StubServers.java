// Stands in for the two servers the app talks to, on 127.0.0.1 only: the barcode image server
// behind Global.remoteBitmapUrl (PNG of a code) and the backend behind Global.remoteAPIUrl (push
// registration of passes, share image, pass template with short URL, short links and pass downloads).
package com.bridetro.stubs;

import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * Runs one HTTP server on the loopback address that plays both the barcode image server and the
 * backend, serving the .pkpass files of one folder. start() binds a free port, builds bitmapUrl
 * and apiUrl from it, routes four path prefixes to the handlers and runs them on a cached thread
 * pool; stop() ends both. findPass, which opens every archive's pass.json, finds passes by serial
 * number for the share image, template and short link routes. The short link redirects to
 * /passes/, which download serves. Push registrations live in a list shared across handler
 * threads, and every handler answers through send, which closes the exchange.
 */
public class StubServers {

	private static final String TAG = "StubServers";
	/**
	 * Order is preference: a pass holding a thumbnail and a logo but no strip shares its
	 * thumbnail.
	 */
	private static final String[] SHARE_IMAGES = { "strip@2x.png", "thumbnail@2x.png", "logo@2x.png" };

	public int port;
	public String bitmapUrl;
	public String apiUrl;
	/** Bodies of the /gcmRegisterPass requests not yet deleted: registrationId, passTypeIdentifier, serialNumber. */
	public final List<JSONObject> registrations = new CopyOnWriteArrayList<JSONObject>();

	private final File passFolder;
	private HttpServer server;
	private ExecutorService executor;

	private StubServers(File passFolder) {
		this.passFolder = passFolder;
	}

	public static StubServers start(File passFolder) throws IOException {
		StubServers s = new StubServers(passFolder);
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The chosen port is read back after binding; every URL handed out embeds it.
		s.port = s.server.getAddress().getPort();
		s.bitmapUrl = "http://127.0.0.1:" + s.port + "/bitmaps/";
		s.apiUrl = "http://127.0.0.1:" + s.port + "/UserService.svc";
		// HttpServer picks the longest matching context, so "/" only gets what the other three
		// miss, such as "/SN1".
		s.server.createContext("/bitmaps/", s::barcode);
		s.server.createContext("/UserService.svc/", s::backend);
		s.server.createContext("/passes/", s::download);
		s.server.createContext("/", s::shortLink);
		// Handlers run concurrently, which is why registrations is a copy-on-write list.
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		Log.i(TAG, "serving " + passFolder + " on port " + s.port);
		return s;
	}

	public void stop() {
		// A delay of 0 does not wait for exchanges in progress; shutdownNow then interrupts their
		// threads.
		server.stop(0);
		executor.shutdownNow();
	}

	/** The short link of the pass with this serial number. */
	public String shortUrl(String serial) {
		// The handler ignores the host and reads only the path, so serial "A B/1" becomes
		// "/A%20B%2F1", which getPath() decodes back to "/A B/1".
		return "http://short.example:" + port + "/" + enc(serial);
	}

	// GET /bitmaps/<formatTag>/<text>/<hScale>/<vScale>
	private void barcode(HttpExchange ex) throws IOException {
		// getPath() is already decoded, and a limit of -1 keeps trailing empty parts.
		String[] p = ex.getRequestURI().getPath().substring("/bitmaps/".length()).split("/", -1);
		Log.i(TAG, "barcode image " + Arrays.toString(p));
		BarcodeFormat format = p[0].equals("pdf417") ? BarcodeFormat.PDF_417
				: p[0].equals("azteccode") ? BarcodeFormat.AZTEC : p[0].equals("qrcode") ? BarcodeFormat.QR_CODE : null;
		// The four parts are tag, text, horizontal scale and vertical scale; unknown tags get 404.
		if (format == null || p.length < 4) {
			send(ex, 404, null, null);
			return;
		}
		try {
			// The text is everything between the tag and the two scales, so "qrcode/a/b/2/3"
			// encodes "a/b" with h=2 and v=3.
			String text = String.join("/", Arrays.copyOfRange(p, 1, p.length - 2));
			int h = Integer.parseInt(p[p.length - 2]), v = Integer.parseInt(p[p.length - 1]);
			// A size of 0×0 leaves the matrix at the writer's minimum, so h and v alone set the
			// scale.
			BitMatrix m = new MultiFormatWriter().encode(text, format, 0, 0);
			// A 25×25 matrix with h=2 and v=3 gives a 50×75 image; a zero or negative scale throws
			// and becomes a 400.
			BufferedImage img = new BufferedImage(m.getWidth() * h, m.getHeight() * v, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < img.getHeight(); y++) {
				for (int x = 0; x < img.getWidth(); x++) {
					// Each pixel maps back to its cell (x/h, y/v), and set cells are drawn black.
					img.setRGB(x, y, m.get(x / h, y / v) ? 0x000000 : 0xFFFFFF);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			send(ex, 200, "image/png", png.toByteArray());
		} catch (Exception e) {
			Log.i(TAG, "barcode image failed: " + e);
			send(ex, 400, null, null);
		}
	}

	// /UserService.svc/gcmRegisterPass, /gcmDeletePass, /getShareImage?serialnumber=SN, /getPassTemplatebySN/SN
	private void backend(HttpExchange ex) throws IOException {
		// The remainder starts with "/", matching the routes below.
		String path = ex.getRequestURI().getPath().substring("/UserService.svc".length());
		String method = ex.getRequestMethod();
		Log.i(TAG, "backend " + method + " " + ex.getRequestURI());
		try {
			if (method.equals("POST") && path.equals("/gcmRegisterPass")) {
				// The body is stored as sent, with no check for duplicates, so posting twice keeps
				// two entries.
				registrations.add(new JSONObject(body(ex)));
				Log.i(TAG, "registered " + registrations);
				send(ex, 200, "application/json", "true".getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("DELETE") && path.equals("/gcmDeletePass")) {
				JSONObject req = new JSONObject(body(ex));
				// The loop walks a snapshot, so removing inside it is allowed; only the first
				// entry whose registrationId and serialNumber match is removed, and
				// passTypeIdentifier is not compared.
				for (JSONObject r : registrations) {
					if (r.optString("registrationId").equals(req.optString("registrationId"))
							&& r.optString("serialNumber").equals(req.optString("serialNumber"))) {
						registrations.remove(r);
						Log.i(TAG, "deleted registration of " + req.optString("serialNumber"));
						send(ex, 200, "application/json", "true".getBytes(StandardCharsets.UTF_8));
						return;
					}
				}
				send(ex, 404, null, null);
			} else if (method.equals("GET") && path.equals("/getShareImage")) {
				String query = ex.getRequestURI().getQuery();
				// Only a leading "serialnumber=" is stripped, so any further parameters stay in
				// the serial; a request without a query looks up an empty serial.
				String serial = query == null ? "" : query.replaceFirst("^serialnumber=", "");
				byte[] png = null;
				File pass = findPass(serial);
				if (pass != null) {
					try (ZipFile zip = new ZipFile(pass)) {
						for (String name : SHARE_IMAGES) {
							ZipEntry e = zip.getEntry(name);
							// The png == null test keeps the first image found in SHARE_IMAGES
							// order.
							if (png == null && e != null) {
								png = read(zip.getInputStream(e));
							}
						}
					}
				}
				// With no image this sends 404 and, because the body is null, no Content-Type.
				send(ex, png == null ? 404 : 200, "image/png", png);
			} else if (method.equals("GET") && path.startsWith("/getPassTemplatebySN/")) {
				String serial = path.substring("/getPassTemplatebySN/".length());
				if (findPass(serial) == null) {
					send(ex, 404, null, null);
				} else {
					// The reply is a one-element array: [{"ShortUrl": "<shortUrl(serial)>"}].
					JSONArray a = new JSONArray().put(new JSONObject().put("ShortUrl", shortUrl(serial)));
					send(ex, 200, "application/json", a.toString().getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(ex, 404, null, null);
			}
		} catch (Exception e) {
			// Malformed JSON bodies and failures to read a zip end here as 400.
			Log.i(TAG, "backend failed: " + e);
			send(ex, 400, null, null);
		}
	}

	// GET http://short.example:PORT/<serial> -> 302 to http://shortlink.example:PORT/passes/<file>
	private void shortLink(HttpExchange ex) throws IOException {
		// The path is decoded and stripped of its leading "/"; a request for "/" looks up an empty
		// serial.
		File pass = findPass(ex.getRequestURI().getPath().substring(1));
		Log.i(TAG, "short link " + ex.getRequestURI() + " -> " + pass);
		if (pass == null) {
			send(ex, 404, null, null);
			return;
		}
		// The redirect keeps the port but names another host; download decodes the encoded file
		// name through getPath().
		ex.getResponseHeaders().set("Location", "http://shortlink.example:" + port + "/passes/" + enc(pass.getName()));
		send(ex, 302, null, null);
	}

	// GET /passes/<file>.pkpass
	private void download(HttpExchange ex) throws IOException {
		File f = new File(passFolder, ex.getRequestURI().getPath().substring("/passes/".length()));
		Log.i(TAG, "download " + f);
		// A missing file and a directory both give 404.
		if (!f.isFile()) {
			send(ex, 404, null, null);
			return;
		}
		send(ex, 200, "application/vnd.apple.pkpass", Files.readAllBytes(f.toPath()));
	}

	/** The .pkpass in the folder whose pass.json has this serialNumber, or null. */
	private File findPass(String serial) {
		// Every archive is opened on every lookup; listFiles has no fixed order, so when two
		// passes share a serial, either may be returned.
		for (File f : passFolder.listFiles()) {
			if (!f.getName().endsWith(".pkpass")) {
				continue;
			}
			// An archive without pass.json makes getInputStream throw; that case and bad JSON are
			// logged, and the file is skipped.
			try (ZipFile zip = new ZipFile(f)) {
				ZipEntry e = zip.getEntry("pass.json");
				String json = new String(read(zip.getInputStream(e)), StandardCharsets.UTF_8);
				if (serial.equals(new JSONObject(json).optString("serialNumber"))) {
					return f;
				}
			} catch (Exception e) {
				Log.i(TAG, "unreadable pass " + f + ": " + e);
			}
		}
		return null;
	}

	private static String enc(String s) {
		try {
			// URLEncoder does form encoding, so a literal "+" has already become %2B and only
			// spaces are turned from "+" into %20: "A B+C" becomes "A%20B%2BC".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
	}

	private static byte[] read(InputStream in) throws IOException {
		// The stream is closed even on failure, including request bodies.
		try (InputStream i = in) {
			return i.readAllBytes();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		// Content-Type is set only when both a type and a body are given.
		if (type != null && body != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		// A length of -1 announces no body; 0 would mean a chunked body of any length.
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		// Closing ends the exchange, which bodyless replies need because no output stream is
		// closed for them.
		ex.close();
	}
}

/*
 * Stand-in for the app's REST server, which can't be had here: a small working replacement on
 * com.sun.net.httpserver, listening on 127.0.0.1 at the port that the manifest's RESTFUL_APIURL
 * names. It checks appkey and crc as RestClient signs them, answers album.album_list,
 * album.pic_list, album.home_slide and album.recommand_album from one data file (the system
 * property stub.data, stubs/api/data.json by default), PAGE_SIZE items a page, and serves the
 * pictures in the pics folder beside that file. A wrong key or crc, or an unknown api, gets
 * {"error": "..."}.
 */
package com.brisanix.stub;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brisanix.util.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call to the api path is counted, its query decoded into a key-sorted map, and answer()
 * removes crc, joins the remaining pairs as key=value with & in that order, and accepts the call
 * only when appkey matches and FileUtils.getSHA1Str of the joined text plus the secret equals crc.
 * It then builds the api's full item list and returns one page of it with count and more: page 2
 * of 14 items gives items 6 to 11 and more true, as 12 < 14. Picture requests keep only the path's
 * last name inside pics, anything but a file there gets an empty 404, and every response closes
 * its connection.
 */
public class ApiServer {
	public static final int PAGE_SIZE = 6;

	private final HttpServer server;
	private final String appKey;
	private final String secret;
	private final JSONObject data;
	private final File picDir;
	private final AtomicInteger apiRequests = new AtomicInteger();

	public ApiServer(String apiUrl, String appKey, String secret, File dataFile) throws Exception {
		this.appKey = appKey;
		this.secret = secret;
		this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		this.picDir = new File(dataFile.getAbsoluteFile().getParentFile(), "pics");
		URI uri = URI.create(apiUrl);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), this::api);
		server.createContext("/pics/", this::picture);
		server.start();
	}

	/** the server that the app's manifest names, with the app's key and secret */
	public static ApiServer forApp(Context context) throws Exception {
		Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData;
		return new ApiServer(meta.getString("RESTFUL_APIURL"), meta.getString("RESTFUL_APPKEY"),
				meta.getString("RESTFUL_APPSECRET"), new File(System.getProperty("stub.data", "stubs/api/data.json")));
	}

	public void stop() {
		server.stop(0);
	}

	/** how many api calls have come in */
	public int apiRequests() {
		return apiRequests.get();
	}

	private void api(HttpExchange ex) throws IOException {
		apiRequests.incrementAndGet();
		Map<String, String> params = new TreeMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		JSONObject reply;
		try {
			reply = answer(params, "http://" + ex.getRequestHeaders().getFirst("Host") + "/pics/");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject answer(Map<String, String> params, String media) throws JSONException {
		String crc = params.remove("crc");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			signed.append(signed.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		if (!appKey.equals(params.get("appkey"))) {
			return new JSONObject().put("error", "wrong appkey");
		}
		if (!FileUtils.getSHA1Str(signed + secret).equals(crc)) {
			return new JSONObject().put("error", "wrong crc");
		}
		String api = String.valueOf(params.get("api"));
		JSONObject reply = new JSONObject();
		JSONArray items = new JSONArray();
		JSONArray albums = data.getJSONArray("albums");
		if (api.equals("album.album_list")) {
			for (int i = 0; i < albums.length(); i++) {
				JSONObject album = albums.getJSONObject(i);
				JSONArray pictures = album.getJSONArray("pictures");
				items.put(new JSONObject().put("albumid", album.getInt("albumid")).put("name", album.getString("name"))
						.put("cnt", pictures.length()).put("img_url", media + pictures.getString(0)));
			}
		} else if (api.equals("album.pic_list")) {
			String albumid = params.get("albumid");
			for (int i = 0; i < albums.length(); i++) {
				JSONObject album = albums.getJSONObject(i);
				if (albumid == null || albumid.equals(album.getString("albumid"))) {
					JSONArray pictures = album.getJSONArray("pictures");
					for (int j = 0; j < pictures.length(); j++) {
						items.put(new JSONObject().put("albumid", album.getInt("albumid"))
								.put("img_url", media + pictures.getString(j)));
					}
				}
			}
		} else if (api.equals("album.home_slide")) {
			reply.put("media", media);
			items = data.getJSONArray("slides");
		} else if (api.equals("album.recommand_album")) {
			reply.put("media", media);
			JSONArray recommend = data.getJSONArray("recommend");
			for (int i = 0; i < recommend.length(); i++) {
				for (int j = 0; j < albums.length(); j++) {
					JSONObject album = albums.getJSONObject(j);
					if (album.getInt("albumid") == recommend.getInt(i)) {
						items.put(new JSONObject().put("albumid", album.getInt("albumid")).put("name", album.getString("name"))
								.put("url", album.getJSONArray("pictures").getString(0)));
					}
				}
			}
		} else {
			return new JSONObject().put("error", "unknown api: " + api);
		}
		int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
		JSONArray pageItems = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, items.length()); i++) {
			pageItems.put(items.get(i));
		}
		return reply.put("count", items.length()).put("more", page * PAGE_SIZE < items.length())
				.put("items", pageItems);
	}

	private void picture(HttpExchange ex) throws IOException {
		File file = new File(picDir, new File(ex.getRequestURI().getPath()).getName());
		if (file.isFile()) {
			send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// no keep-alive: a client's pooled connection must not outlive a stopped server
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}

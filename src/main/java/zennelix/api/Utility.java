/*
 * Sends HTTP requests to the app's backend and turns each reply into the requested type with Gson.
 * Every public request method goes through send. send swaps the URL's host for AppUtils.host, adds
 * the token header, and returns the raw body or throws on any status other than 200. sendPut
 * returns that body unparsed, and isWeak is a local check that makes no request.
 */
package zennelix.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;

import cn.dalmevel.client.AppUtils;

/**
 * 接口请求工具：按方法名发送请求，带上登录凭证，返回内容用 Gson 解析为给定类型
 */
public class Utility {

	/**
	 * GET 请求
	 */
	public static Object sendGet(String token, String url, Type t) throws Exception {
		return new Gson().fromJson(new String(send(token, url, "GET", null, null), "UTF-8"), t);
	}

	/**
	 * POST 请求，body 以 JSON 发送（byte[] 原样发送）
	 */
	public static Object sendPost(String token, String url, Object body, Type t) throws Exception {
		// A byte array body goes out as octet-stream and any other non-null body as Gson JSON. A
		// null body sends nothing and sets no content type.
		byte[] data = null;
		String type = "application/json;charset=utf-8";
		if (body instanceof byte[]) {
			data = (byte[]) body;
			type = "application/octet-stream";
		} else if (body != null) {
			data = new Gson().toJson(body).getBytes("UTF-8");
		}
		return new Gson().fromJson(new String(send(token, url, "POST", data, type), "UTF-8"), t);
	}

	/**
	 * POST 请求，无内容
	 */
	public static <T> T sendPost(String token, String url, Class<T> cls) throws Exception {
		return new Gson().fromJson(new String(send(token, url, "POST", null, null), "UTF-8"), cls);
	}

	/**
	 * DELETE 请求
	 */
	public static <T> T sendDelete(String token, String url, Class<T> cls) throws Exception {
		return new Gson().fromJson(new String(send(token, url, "DELETE", null, null), "UTF-8"), cls);
	}

	/**
	 * PUT 请求，返回文件内容
	 */
	public static byte[] sendPut(String token, String url) throws Exception {
		return send(token, url, "PUT", null, null);
	}

	/**
	 * 表单上传：params 为普通字段，files 为字段名与文件路径
	 */
	public static Object sendForm(String token, String url, Map params, Map files, Type t) throws Exception {
		// A random UUID is the multipart boundary. The whole body, file bytes included, is built
		// in memory before anything is sent.
		String boundary = UUID.randomUUID().toString();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Object key : params.keySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
						+ params.get(key) + "\r\n").getBytes("UTF-8"));
			}
		}
		if (files != null) {
			for (Object key : files.keySet()) {
				File file = new File(String.valueOf(files.get(key)));
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(AppUtils.readAll(new FileInputStream(file)));
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		// The closing boundary ends with two extra dashes, which mark the end of the form.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		byte[] result = send(token, url, "POST", out.toByteArray(), "multipart/form-data; boundary=" + boundary);
		return new Gson().fromJson(new String(result, "UTF-8"), t);
	}

	/**
	 * 密码是否过于简单：少于6位，或全为数字，或全为字母
	 */
	public static boolean isWeak(String pwd) {
		// For example, "abc12" is weak by length, "123456" because it is all digits and "abcdef"
		// because it is all letters, while "abc123" passes.
		return pwd.length() < 6 || pwd.matches("[0-9]+") || pwd.matches("[A-Za-z]+");
	}

	private static byte[] send(String token, String url, String method, byte[] body, String type) throws Exception {
		// 接口地址的路径与参数不变，服务器为应用的后台地址
		URL u = new URL(url);
		// getFile keeps the path and the query. A url whose path is /api/x?a=1, on any host,
		// becomes AppUtils.host + "/api/x?a=1".
		String target = AppUtils.host + u.getFile();
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			if (token != null) {
				// With a null token, the request carries no Authorization header at all.
				conn.setRequestProperty("Authorization", "Token " + token);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			int code = conn.getResponseCode();
			// Any code other than 200, even another 2xx, becomes an exception with the code in its
			// message. The finally block still disconnects.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("请求失败：" + code);
			}
			return AppUtils.readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}

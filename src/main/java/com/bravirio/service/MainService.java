/*
 * Sends form requests to remote HTTP endpoints and returns each response body as a string, plus
 * helpers that fetch an image or raw page text. Each public request method puts its arguments into
 * a parameter map and passes it, with an endpoint and a character set, to sendGETRequest or
 * sendPOSTRequest. Those encode the parameters, attach the saved cookie, store any new cookie from
 * the response, and decode the body with changeInputToString. The static sessionId is shared by
 * every call, so a cookie set by one response, such as login's, is sent on later requests.
 * Failures are printed and become an empty string, or null for the bitmap.
 */
package com.bravirio.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MainService {
	private static final String M_URL = "http://mm.school.example:8080/";
	/**
	 * Holds only the name=value part of the last Set-Cookie header seen; it stays null until a
	 * response sets one.
	 */
	private static String sessionId;
	/**
	 * Returns the server's raw reply, or "" when the request throws or the status is not 200.
	 */
	public static String login(String yhm, String pwd) {
		// 执行登录函数地址
		String serverUrl = "http://hd.school.example/adk-web/login.asp";
		String sendResult = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("yhm", yhm);
		params.put("pass", pwd);
		try {
			// The same charset is used to encode the parameters and to decode the reply.
			sendResult = sendGETRequest(params, serverUrl, "gb2312");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendResult;
	}
	/**
	 * The image travels as a plain string field in a UTF-8 form POST.
	 */
	public static String uploadFace(String usid, String bitmap) {
		String serverUrl = M_URL + "jxzg-teacher/uploadFace";
		String sendResult = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("usid", usid);
		params.put("faceImg", bitmap);
		try {
			sendResult = sendPOSTRequest(params, serverUrl, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendResult;
	}

	/**
	 * ifxx is sent as decimal text; a null Long becomes the text "null" through String.valueOf.
	 */
	public static String getMsg(String tel, String uid, Long ifxx) {
		// 返回列表数据函数地址
		String serverUrl = "http://hd.school.example/adk-web/msg.asp";
		String sendResult = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("tel", tel);
		params.put("usid", uid);
		params.put("ifxx", String.valueOf(ifxx));
		try {
			sendResult = sendGETRequest(params, serverUrl, "gb2312");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendResult;
	}

	/**
	 * The paging values are passed through as decimal strings.
	 */
	public static String getBBSList(String sid, int firstResult, int maxResult) {
		// 返回列表数据函数地址
		String serverUrl = "http://hd.school.example/adk-web/bbslist.asp";
		String sendResult = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("sid", sid);
		params.put("firstResult", String.valueOf(firstResult));
		params.put("maxResult", String.valueOf(maxResult));
		try {
			sendResult = sendGETRequest(params, serverUrl, "gb2312");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendResult;
	}

	/**
	 * Posted as a GB2312 form; the int fields face and sf are sent as decimal text.
	 */
	public static String addBBS(String sid, String cid, String usid,
			String uname, String title, String info, int face, int sf) {
		String serverUrl = "http://hd.school.example/adk-web/addbbs.asp";
		String sendResult = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("sid", sid);
		params.put("cid", cid);
		params.put("usid", usid);
		params.put("uname", uname);
		params.put("title", title);
		params.put("info", info);
		params.put("face", String.valueOf(face));
		params.put("sf", String.valueOf(sf));
		try {
			sendResult = sendPOSTRequest(params, serverUrl, "gb2312");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendResult;
	}

	/**
	 * Same fields as addBBS plus id, posted the same way.
	 */
	public static String replyBBS(String id, String sid, String cid,
			String usid, String uname, String title, String info, int face,
			int sf) {
		String serverUrl = "http://hd.school.example/adk-web/replybbs.asp";
		String sendResult = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		params.put("sid", sid);
		params.put("cid", cid);
		params.put("usid", usid);
		params.put("uname", uname);
		params.put("title", title);
		params.put("info", info);
		params.put("face", String.valueOf(face));
		params.put("sf", String.valueOf(sf));
		try {
			sendResult = sendPOSTRequest(params, serverUrl, "gb2312");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendResult;
	}

	public static String getBBSContent(int id, int firstResult, int maxResult) {
		// 返回列表数据函数地址
		String serverUrl = "http://hd.school.example/adk-web/bbscontent.asp";
		String sendResult = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		params.put("firstResult", String.valueOf(firstResult));
		params.put("maxResult", String.valueOf(maxResult));
		try {
			sendResult = sendGETRequest(params, serverUrl, "gb2312");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendResult;
	}
	/**
	 * Unlike the GB2312 endpoints above, this one encodes and decodes as UTF-8.
	 */
	public static String getXttz(long usid, int firstResult, int maxResult) {
		// 返回列表数据函数地址
		String serverUrl = M_URL + "jxzg-teacher/getXttz";
		String sendResult = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("usid", String.valueOf(usid));
		params.put("firstResult", String.valueOf(firstResult));
		params.put("maxResult", String.valueOf(maxResult));
		try {
			sendResult = sendGETRequest(params, serverUrl, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendResult;
	}
	/**
	 * Returns null if any step throws or if BitmapFactory cannot decode the stream; only a
	 * 6-second connect timeout is set, with no read timeout.
	 */
	public static Bitmap getHttpBitmap(String url) {
		Bitmap bitmap = null;
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private static String sendGETRequest(Map<String, String> params,
			String serverUrl, String coder) throws Exception {
		String result = "";
		StringBuilder sb = new StringBuilder(serverUrl);
		sb.append("?");
		// Parameter order follows HashMap iteration, not the order of the put calls.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey()).append("=");
			sb.append(URLEncoder.encode(entry.getValue(), coder));
			sb.append("&");
		}
		// Drops the trailing "&", so {yhm=a, pass=b} gives serverUrl?yhm=a&pass=b in some order;
		// every caller passes at least one parameter.
		sb.deleteCharAt(sb.length() - 1);
		URL url = new URL(sb.toString());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// The cookie must be set before the header read below, because reading a header makes the
		// connection send the request.
		if(sessionId!=null){
			conn.setRequestProperty("cookie",sessionId );
		}
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("GET");
		final String cookieval = conn.getHeaderField("set-cookie");
		if (cookieval != null){
			int end = cookieval.indexOf(";");
			// Keeps text up to the first ";", so "SID=abc; path=/" is stored as "SID=abc"; a
			// header with no ";" is stored whole.
			sessionId = end >= 0 ? cookieval.substring(0, end) : cookieval;
		}
		// Any other status leaves result as "" and the body is not read.
		if (conn.getResponseCode() == 200) {
			InputStream is = conn.getInputStream();
			result = changeInputToString(is, coder);
		}
		return result;
	}

	private static String sendPOSTRequest(Map<String, String> params,
			String serverUrl, String coder) throws Exception {
		String result = "";
		StringBuilder sb = new StringBuilder("");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey()).append("=");
			sb.append(URLEncoder.encode(entry.getValue(), coder));
			sb.append("&");
		}
		sb.deleteCharAt(sb.length() - 1);
		// URLEncoder output is plain ASCII, so the default charset gives the same bytes that the
		// Content-Length below counts.
		byte[] data = sb.toString().getBytes();
		URL url = new URL(serverUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 设置超时时间
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(30000);
		
		conn.setDoInput(true);
		conn.setDoOutput(true);
		//不使用缓存
		conn.setUseCaches(false);
		// 设置请求方式
		conn.setRequestMethod("POST");	
		conn.setInstanceFollowRedirects(true);
		// 设置请求属性
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length",String.valueOf(data.length));
		if(sessionId!=null){
			conn.setRequestProperty("cookie",sessionId );
		}
		// Request properties have to be set before connect, and the body is written after it.
		conn.connect();
		// 获取URLConnection对象对应的输出流
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		// 发送请求参数
		dos.write(data, 0, data.length);
		dos.flush();
		dos.close();
	
		// The cookie is read only after the body is sent, so this request used the cookie from the
		// previous response.
		final String cookieval = conn.getHeaderField("set-cookie");
		if (cookieval != null) {
			int end = cookieval.indexOf(";");
			sessionId = end >= 0 ? cookieval.substring(0, end) : cookieval;
		}
	
		if (conn.getResponseCode() == 200) {
			InputStream is = conn.getInputStream();
			result = changeInputToString(is, coder);
		}
		return result;
	}

	/**
	 * Reads the whole stream into memory in 1024-byte chunks, then decodes it with the given
	 * charset; a null stream gives "", and a read failure gives "" after both streams are closed.
	 */
	private static String changeInputToString(InputStream inputStream,
			String encode) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		String result = "";
		if (inputStream != null) {
			try {
				int len = 0;
				while ((len = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, len);
				}
				result = new String(outputStream.toByteArray(), encode);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Uses a plain connection with no cookie and no timeouts, and returns "" if opening or reading
	 * fails.
	 */
	public static String getTextCode(String webPage, String coder) {
		String html = "";
		try {
			URL url = new URL(webPage);
			URLConnection conn = url.openConnection();
			// reads the page in the given encoding and closes the stream
			html = changeInputToString(conn.getInputStream(), coder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}
}

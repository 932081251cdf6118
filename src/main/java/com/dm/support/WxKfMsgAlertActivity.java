/*
 * Shows the WeChat customer-service screen. onCreate opens one customer's chat when the intent
 * carries a "user" JSON extra, and otherwise opens the shared customer list fragment. Static state
 * links the screen to callers elsewhere: isShowWxCFCount is true from onCreate until onDestroy,
 * and reflushData asks the list fragment to reload through a Handler made in onCreate. onDestroy
 * broadcasts a "wx" notice and drops the fragment. uploadFile is a standalone helper that posts
 * one file as multipart form data over HTTPS and returns the response body.
 */
package com.dm.support;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.elvator.support.ui.CommonListActivity;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.R;
import com.dm.mmc.WXCSFragment;
import com.dm.mmc.WxChatFragment;
import com.dm.mms.entity.WxMpUser;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class WxKfMsgAlertActivity extends CommonListActivity {

	/**
	 * 是否显示微信未读消息
	 */
	public static boolean isShowWxCFCount;

	/**
	 * Static, so it outlives one screen; it is created only when null and cleared in onDestroy, so
	 * a later screen builds a new one.
	 */
	private static WXCSFragment wxcsFragment;
	private static Handler reflushDataHandler;
	/**
	 * Reloads the list with queryWxMpUser(1) only while a fragment exists; after onDestroy it does
	 * nothing.
	 */
	private static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (wxcsFragment != null)
				wxcsFragment.queryWxMpUser(1);
		}
	};

	/**
	 * 刷新微信客服列表
	 */
	public static void reflushData() {
		// Needs onCreate to have run at least once, since the handler is assigned there; the
		// reload runs on the handler's thread, not the caller's.
		reflushDataHandler.post(runnable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaced on every onCreate, so reflushData posts to the thread of the newest screen.
		reflushDataHandler = new Handler();

		if (null == wxcsFragment) {
			wxcsFragment = new WXCSFragment(this);
		}

		// Opened for one customer (action_show_chat of the customer list): that customer's chat.
		String user = getIntent().getStringExtra("user");
		if (user != null) enter(new WxChatFragment(this, JSON.parseObject(user, WxMpUser.class)));
		else
		enter(wxcsFragment);

		isShowWxCFCount = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Sent on each destroy with type "wx", whichever fragment was shown.
		Intent intent = new Intent();
		intent.setAction("com.dm.mmc.service.UmNotificationHandleService");
		intent.putExtra("type", "wx");
		sendBroadcast(intent);

		isShowWxCFCount = false;

		wxcsFragment = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.string.open_photo) {
			File f = new File(WxChatFragment.imgPath);
			if (f.exists()) {
				f.length();
			}
		}
	}


	/**
	 * 上传文件
	 *
	 * @param file       要上传的文件
	 * @param RequestURL 上传地址
	 * @return 服务器返回的内容，文件为空时返回 null
	 */
	public synchronized static String uploadFile(File file, String RequestURL)
			throws Exception {

		String result = null;

		// The same random boundary must appear in the Content-Type header and in every delimiter
		// below; a UUID makes a clash with the file bytes unlikely.
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型

		URL url = new URL(RequestURL.replace("http://", "https://"));
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setReadTimeout(20 * 1000); // 读取超时
		conn.setConnectTimeout(20 * 1000);
		conn.setDoInput(true); // 允许输入
		conn.setDoOutput(true); // 允许输出
		conn.setUseCaches(false); // 不允许使用缓存
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "utf-8");
		conn.setRequestProperty("connection", "keep-alive");
		conn.setRequestProperty("Content-Type", CONTENT_TYPE
				+ ";boundary=" + BOUNDARY);

		// With a null file nothing is written or read and null is returned.
		if (file != null) {
			/** * 当文件不为空，把文件包装并且上传 */
			OutputStream outputStream = conn.getOutputStream();

			DataOutputStream dos = new DataOutputStream(outputStream);
			StringBuffer sb = new StringBuffer();
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINE_END);
			/**
			 * name 为表单字段名 file
			 * filename是文件的名字，包含后缀名的 比如:abc.png
			 */

			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"" + LINE_END);
			sb.append("Content-Type: application/octet-stream; charset=utf-8"
					+ LINE_END);
			sb.append(LINE_END);

			// The part header is already built at this point, so it keeps the original filename
			// even when the body carries the compressed copy.
			if (!file.getName().contains("tmp")) {
				// 文件名不含tmp时先压缩图片，失败则上传原文件
				try {
					file = new Compressor(DmBTSPPApplication.getContext())
							.compressToFile(file);
				} catch (Exception e) {

				}
			}
			// Part headers go out before the file bytes, which are copied in 1 KB chunks.
			dos.write(sb.toString().getBytes());

			InputStream is = new FileInputStream(file);
			try {
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
			} finally {
				is.close();
			}
			// A CRLF ends the file part, then the closing delimiter follows, e.g.
			// "--<uuid>--\r\n".
			dos.write(LINE_END.getBytes());
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
					.getBytes();
			dos.write(end_data);
			dos.flush();
			/**
			 * 获取响应码 200=成功 当响应成功，获取响应的流
			 */
			int res = conn.getResponseCode();
			// Any status other than 200 throws instead of returning; toString() decodes the body
			// with the platform default charset.
			if (res == HttpURLConnection.HTTP_OK) {
				InputStream input = conn.getInputStream();
				ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
				int readCount;
				byte[] buffer = new byte[1024];
				while ((readCount = input.read(buffer)) != -1) {
					responseBytes.write(buffer, 0, readCount);
				}
				result = responseBytes.toString();
				input.close();
				conn.disconnect();
			} else {
				throw new Exception("网络连接失败!");
			}
		}
		return result;
	}

}

/*
 * Persists the message list as one pretty-printed JSON array in a file named dmpush at the root of
 * external storage. Each write rewrites the whole file and each read parses all of it. Neither
 * method checks isSdCardExist; failures surface only as false from writeContent or null from
 * getContent.
 */
package com.elvator.push;

import android.os.Environment;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class PushDb {
	private static final String dbFile = "dmpush";

	public static boolean isSdCardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 默认的消息文件路径
	 */
	public static String getDefaultFilePath() {
		File f = new File(Environment.getExternalStorageDirectory(), dbFile);
		return f.getAbsolutePath();
	}

	/**
	 * 将列表写入本地文件
	 */
	public static boolean writeContent(List<PushMessage> l) {

		try {
			// Serialized before the file is opened, so a serialization failure leaves the existing
			// file intact; opening the stream truncates it.
			String writestr = JSON.toJSONString(l, true);
			OutputStream outputStream = new FileOutputStream(
					getDefaultFilePath());
			try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					outputStream, "UTF-8");
			BufferedWriter bufferedWriter = new BufferedWriter(
					outputStreamWriter);

			bufferedWriter.write(writestr);
			// Closing the buffered writer flushes the text; the finally block then closes the
			// underlying stream again.
			bufferedWriter.close();
			return true;
			} finally {
				outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 从文件中读取消息内容
	 * 
	 * @return 所有消息或者 null
	 */
	public static List<PushMessage> getContent() {

		try {
			StringBuffer sb = new StringBuffer();
			InputStream inputStream = new FileInputStream(getDefaultFilePath());
			try {
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));
			String line = bufferedReader.readLine();
			while (line != null) {
				// Lines are rejoined with newlines; the trailing one is whitespace to the JSON
				// parser.
				sb.append(line + "\n");
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
			inputStream.close();
			return JSON.parseArray(sb.toString(), PushMessage.class);
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			// A missing file, an I/O error and unparsable JSON all yield null, so callers cannot
			// tell an absent file from a corrupt one.
			return null;
		}
	}

}

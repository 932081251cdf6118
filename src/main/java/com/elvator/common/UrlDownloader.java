/*
 * Downloads one URL into mPath/mFileName on its own thread and reports progress, completion and
 * failure to a Handler using the MSG_DL_ codes. run follows up to three redirects by rewriting
 * mAddr, then streams the body to the file while counting bytes in mSize. A socket timeout after
 * new bytes arrived reconnects with a Range header starting at mSize. Progress messages are sent
 * only when a content length was passed in.
 */
package com.elvator.common;

import android.os.Handler;

import com.elvator.support.file.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UrlDownloader extends Thread {
	/**
	 * Number of progress steps: the known length is split into this many chunks.
	 */
	final int mDlStatusReportPeriod = 10;
	private String mAddr;
	private String mFileName;
	private String mPath;
	private boolean isSuccess = false;
	private long mSize = 0;

	/**
	 * -1 means the length is unknown; mContentDlReportSize then stays -1 and no progress message
	 * is sent.
	 */
	private int mContentLength = -1; 
	private int mContentDlReportSize = -1; 
	private int mContentDlProgress = -1;
	private Handler mContentDlHandler = null;

	public UrlDownloader(String addr, String path, String filename, Handler handler) {
		this.mAddr = addr;
		this.mPath = path;
		this.mFileName = filename;
		this.mContentDlHandler = handler;
	}

	public UrlDownloader(String addr, String path, String filename, Handler handler, int contentLength) {
		this( addr, path, filename, handler );
		this.mContentLength = contentLength;
	}

	@Override
	public void run() {
		BufferedInputStream  in = null;
		BufferedOutputStream fout = null;
		boolean isResumeNeeded = false;
		byte[] buf = new byte[8192];
		int len = 0;
		// Byte count at the last resume; a later timeout resumes only if mSize has grown past it,
		// so a retry that makes no progress ends the download.
		long resumeSize = -1;
		int redirectNum = 0;
		HttpURLConnection con = null;

		// a timeout that made progress restarts the download with a Range request
		while ( true ) {
			try {
				// Loops again only for redirects, through continue; every other outcome breaks out
				// after one request.
				while ( true ) {
					URL url = new URL(mAddr);
					con = (HttpURLConnection)url.openConnection();
					if (con != null) {
						con.setConnectTimeout(5000);
						con.setUseCaches(false);
						if ( isResumeNeeded ){
							// Requests the bytes from mSize onward; for example, after 4096 bytes
							// are written the header is bytes=4096-.
							con.setRequestProperty("Range", String.format("bytes=%d-", mSize));
						}

						int respCode = con.getResponseCode();
						if ( respCode == 200 || respCode == 206) {
							File path = new File(mPath);
							if (!path.exists()) path.mkdirs();

							//notify the status
							if ( mContentLength > 0 )
								mContentDlReportSize = mContentLength/mDlStatusReportPeriod;

							//get input
							in = new BufferedInputStream(con.getInputStream(), 8192);

							//get output
							if (  fout == null || respCode == 200) {
								// A 200 response, or the first response, restarts the file at byte
								// zero; a 206 while a stream is open appends to what is already
								// written.
								FileUtil.close(fout);
								mSize = 0;
								fout = new BufferedOutputStream(new FileOutputStream(new File(mPath, mFileName)));
							}
							//read content and write into the output, then notify the UI to update the progress
							while ( (len = in.read(buf)) != -1) {
								mSize += len;
								fout.write(buf, 0, len);
								if ( mContentDlReportSize > 0 ) {
									// Example: a length of 1000 gives a step size of 100, so at
									// 350 bytes progress is 3 and the message reports 30, sent
									// once per step change.
									int progress = (int)mSize/mContentDlReportSize;
									if ( mContentDlProgress != progress )
									{
										mContentDlProgress = progress;
										notifyToClient(MSG_DL_PROGRESS, mContentDlProgress*mDlStatusReportPeriod, -1, null);
									}
								}
							}

							in.close();
							fout.close();
							isSuccess = true;
							notifyToClient(MSG_DL_FINISHED, isSuccess?1 : 0, -1, "Success to download file as " + mPath+"/"+mFileName);
						} else if (respCode == 301 || respCode == 302 || respCode == 303 || respCode == 307 ) {
							//handle redirect
							if ( redirectNum < 3 ) {
								// Once three redirects have been followed, the next one is
								// reported as a failure; a relative Location resolves against the
								// current URL, and a missing one retries the same address.
								redirectNum++;
								String location = con.getHeaderField("Location");
								if ( location != null ) mAddr = new URL(url, location).toString();
								con.disconnect();
								continue;
							} 
							else {
								notifyToClient(MSG_DL_FAILED,  -1, -1, "Error Code: "+respCode);
							}
						} else {
							notifyToClient(MSG_DL_FAILED, -1, -1, "Error Code: "+respCode);
						}
						con.disconnect();
					}
					break;
				}
				FileUtil.close(fout);
				isSuccess = true;
				return;
			} catch ( MalformedURLException e ) {
				isSuccess = false;
				notifyToClient(MSG_DL_FAILED, -1, -1, e.getMessage());
			} catch ( SocketTimeoutException e ) {
				if ( mSize > resumeSize ) {
					resumeSize = mSize;
					isResumeNeeded = true;
					FileUtil.close(in);
					if ( con != null ) con.disconnect();
					continue;
				}
				else {
					isSuccess = false;
					notifyToClient(MSG_DL_FAILED, -1, -1, e.getMessage());
				}
			} catch ( Exception e ) {
				isSuccess = false;
				notifyToClient(MSG_DL_FAILED, -1, -1, e.getMessage());
			}
			// Reached on failure paths, which close both streams and the connection before the
			// thread ends.
			FileUtil.close(in);
			FileUtil.close(fout);
			if ( con != null ) con.disconnect();
			return;
		}
	}

	/**
	 * Puts the status code in what, the data in arg1 and arg2 and the text in obj; nothing is sent
	 * when no handler was given.
	 */
	void notifyToClient( int statusCode, int statusData, int subStatusdata, Object msg ) {
		if ( this.mContentDlHandler != null )
			mContentDlHandler.obtainMessage(statusCode, statusData, subStatusdata, msg).sendToTarget();
	}  

	public static final int MSG_DL_FINISHED = 1;
	public static final int MSG_DL_PROGRESS = 2;
	public static final int MSG_DL_FAILED = 3;

}

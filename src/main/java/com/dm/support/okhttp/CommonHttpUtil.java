/*
 * Uploads a local file as a multipart form post to an attachment endpoint, and downloads a URL
 * into a directory, reporting each outcome through the two callback interfaces. Upload by path
 * checks the file, then hands off to upload by File, which uses the shared client from
 * OkHttpUtils. Download builds its own client. Network results reach the callbacks on OkHttp's
 * background thread. Early failures, and download's existing-file case, call back at once on the
 * caller's thread. getMediaTypeBySuffix picks one of the media type constants from a file
 * extension.
 */
package com.dm.support.okhttp;

import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.support.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CommonHttpUtil {

    /**
     * Joined to the base URL by plain string concatenation, so the base must end with a slash.
     */
    private static final String uploadUrl = "api/attachment/upload.do";

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    public static final MediaType MEDIA_TYPE_XML = MediaType.parse("application/xml");
    public static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    public static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
    public static final MediaType MEDIA_TYPE_GIF = MediaType.parse("image/gif");

    public interface HttpUploadCallback {
        void onSuccess(String res);

        void onFail(String res);
    }

    public interface HttpDownloadCallback {
        void onSuccess(File file);

        void onFail(String res);
    }

    /**
     * A missing path or a directory fails at once on the calling thread, and no request is made.
     */
    public static void upload(String name, String filePath, MediaType type, final HttpUploadCallback callback) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            upload(name, file, type, callback);
        } else {
            callback.onFail("需要上传的文件无法访问！");
        }
    }

    public static void upload(String name, File file, MediaType type, final HttpUploadCallback callback) {
        // Debug builds use a fixed base URL; other builds use the account service address from
        // preferences, e.g. a base ending in "mml/" gives "mml/api/attachment/upload.do".
        String url = (MMCUtil.isDebug ? "https://staging.host.example/mml/" : PreferenceCache.getAccountService(DmBTSPPApplication.getContext())) + uploadUrl;
        // Shared client, so its interceptors and its 10-second connect, read and write timeouts
        // also apply to this upload.
        OkHttpClient okHttpClient = OkHttpUtils.get();
        RequestBody fileBody = RequestBody.create(type, file);
        // The token travels as a form field, and the file part uses the given name as its
        // filename.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", MemCache.getToken())
                .addFormDataPart("name", name)
                .addFormDataPart("file", name, fileBody)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors, timeouts and cancellations land here as the exception's text.
                callback.onFail(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // Only a 2xx response with a body counts as success; string() reads the whole body
                // and closes it.
                if (response.isSuccessful() && body != null) {
                    try {
                        callback.onSuccess(body.string());
                    } catch (IOException e) {
                        callback.onFail("文件上传失败！" + e.toString());
                    }
                } else {
                    // Closing the unread body releases the connection before the failure is
                    // reported.
                    if (body != null) {
                        body.close();
                    }
                    callback.onFail("文件上传失败！");
                }
            }
        });


    }

    public static void download(final String url, final String savePath, HttpDownloadCallback callback) {
        // The local name comes from the URL alone, so any URL mapping to the same name reuses one
        // file.
        String fName = FileUtil.getGetUrlFileName(url);
        final File downloadFile = new File(savePath, fName);

        // An existing file is reported as success without any request and without checking its
        // contents.
        if (downloadFile.exists() && downloadFile.isFile()) {
            callback.onSuccess(downloadFile);
            return;
        }


        if (!FileUtil.preCreateCheck(downloadFile)) {
            callback.onFail("文件写入失败！");
            return;
        }

        // A fresh client, so the shared token interceptor, logger and timeouts do not apply;
        // "Connection: close" asks the server not to keep the connection open.
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Connection", "close")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the stream whatever the outcome; a null resource is
                // allowed and skipped on close.
                try (InputStream bs = response.body() != null ? response.body().byteStream() : null) {
                    if (bs == null) {
                        callback.onFail("没有获取到下载资源！");
                        return;
                    }
                    // A non-2xx status is reported with its code, e.g. 404 appended to the
                    // message, and nothing is written.
                    if (!response.isSuccessful()) {
                        callback.onFail("文件下载失败！" + response.code());
                        return;
                    }
                    // Copies in 2048-byte chunks; success is reported only after every byte is
                    // written and flushed.
                    try (FileOutputStream fs = new FileOutputStream(downloadFile)) {
                        byte[] buf = new byte[2048];
                        int len;
                        while ((len = bs.read(buf)) != -1) {
                            fs.write(buf, 0, len);
                        }
                        fs.flush();
                        callback.onSuccess(downloadFile);
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown by callback.onSuccess, deletes the file
                    // and then calls onFail.
                    downloadFile.delete();
                    callback.onFail(e.toString());
                }
            }

        });

    }


    /**
     * Matching is exact and case-sensitive, so ".PNG" gets JSON, and a null suffix throws
     * NullPointerException.
     */
    public static MediaType getMediaTypeBySuffix(String suffix) {
        // 根据文件后缀返回对应的MediaType，未知后缀按json处理
        switch (suffix) {
            case ".png":
                return MEDIA_TYPE_PNG;
            case ".jpg":
            case ".jpeg":
                return MEDIA_TYPE_JPG;
            case ".gif":
                return MEDIA_TYPE_GIF;
            case ".xml":
                return MEDIA_TYPE_XML;
            default:
                return MEDIA_TYPE_JSON;
        }
    }

}

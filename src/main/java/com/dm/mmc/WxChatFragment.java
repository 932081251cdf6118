/*
 * Shows the chat history with one WeChat follower as a list, with three command rows on top for
 * sending text, an image or a voice message. When no items are held yet, or bNeedUpdate is set,
 * fillListView starts loadWxChat, which fetches the history, stores it and asks for a refresh.
 * Once items are held, fillListView renders rows instead. Text and image sends run on worker
 * threads that call WxKfMsgAlertActivity.uploadFile and report back through Handlers. Clicking a
 * voice or image row reuses a file from the activity cache dir if one is there, otherwise
 * downloads it, then plays it or opens an image viewer. The fields mediaId and content carry state
 * between click and input callbacks, worker runnables and handlers, and the static openId and
 * bNeedUpdate are shared by every instance.
 */
package com.dm.mmc;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.WxChatItem;
import com.dm.mms.entity.WxMpUser;
import com.dm.support.ShowWXImageActivity;
import com.dm.support.WxKfMsgAlertActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 
 * <p>Title:微信聊天记录 </p>
 */
public class WxChatFragment extends CommonListFragment {
    
    /**
     * Static flag shared by all instances: it is set after an image is sent, so the next
     * fillListView refetches history instead of rendering chatItems. It is cleared as soon as the
     * reload is started, not when the reload finishes.
     */
    public static boolean bNeedUpdate=false;
    
    public static String imgPath;
    
    /**
     * Null until loadWxChat succeeds, and that null is what makes fillListView start a load; a
     * successfully sent text message is inserted locally at index 0.
     */
    private List<WxChatItem> chatItems;
    
    private WxMpUser user;
    /**
     * Static copy of the current user's open id, overwritten by each constructor call; the image
     * and voice upload URLs read it, while the text send and media download read user.getOpenId()
     * directly.
     */
    public static String openId;

    /**
     * The user must be non-null because its open id is read immediately.
     */
    public WxChatFragment(CommonListActivity activity, WxMpUser user) {
        super(activity);
        this.user = user;
        openId = this.user.getOpenId();
    }
       
    @Override
    public void fillListView(List<ListItem> items) {
        // Each call either starts a reload or renders, never both; a reload adds nothing to items
        // on this pass, and rows appear only after onSuccess stores chatItems and calls
        // refreshListView.
        if(bNeedUpdate || chatItems == null){
            loadWxChat();
            bNeedUpdate=false;
        } else {
            // The three command rows come before the chat rows, and their string ids match the
            // cases switched on in onCmdItemClicked.
            items.add(new MmcListItem(R.string.wxsendmsg, mActivity.getString(R.string.wxsendmsg)));
            items.add(new MmcListItem(R.string.wxsendimg, mActivity.getString(R.string.wxsendimg)));
            items.add(new MmcListItem(R.string.wxsendvoice, mActivity.getString(R.string.wxsendvoice)));
            // One builder is reused for every item and emptied after each row, so each label
            // starts blank.
            StringBuilder sb = new StringBuilder();
            for(WxChatItem item : chatItems){
                if(item.isSent()){
                    sb.append("我");
                }else{
                    // A received message is labelled with the name of the user's first linked
                    // customer when that name is non-empty, and otherwise with the nickname; for
                    // example, a customer list holding one entry with an empty name falls back to
                    // the nickname.
                    if(user.getCustomerList() != null && user.getCustomerList().size() > 0 
                            && !TextUtils.isEmpty(user.getCustomerList().get(0).getName())){
                        sb.append(user.getCustomerList().get(0).getName());
                    }else{
                        sb.append(user.getNickName());
                    }
                }
                sb.append("：");
                // Voice and image entries show a fixed tap hint instead of their content, because
                // the media is only fetched when the row is clicked.
                if(item.isVoice()){
                    sb.append("语音消息，请点击播放。");
                }else if(item.isImage()){
                    sb.append("图片消息，请点击查看。");
                }else{
                    sb.append(item.getContent());
                }
                // The label, the formatted date as description and their concatenation as speak
                // string are written onto the WxChatItem itself, which is then added as the row,
                // so onDataItemClicked receives this same object.
                item.setItem(sb.toString());
                item.setDescription(item.getFormatDateInfo());
                item.setSpeakString(item.getItem() + item.getDescription());
                sb.delete(0, sb.length());
                items.add(item);    
            }
        }
    }
    
    //聊天窗口执行命令
    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        switch (cmdItem.cmdStrId) {
        case R.string.wxsendmsg:
            // The dialog is prefilled with content, so text from a failed send is offered again;
            // content is cleared only on success in handlerSendMsg. Input longer than 255
            // characters is rejected before any network call.
            MmcInputDialog.openInput(this, "请输入微信消息内容", content, 
                    InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                        @Override
                        public void onInput(String result) {
                            if(result.length() > 255){
                                MMCUtil.syncPrompt("消息内容长度不能超过255个文字");
                                return;
                            }
                            // Must be set before the thread starts, because sendWxMessage reads
                            // content on the worker thread and handlerSendMsg reads it again on
                            // success.
                            content = result;
                            //发送到微信公众号后台
                            Thread thread=new Thread(sendWxMessage);
                            thread.start();
                        }
            });
            break;
        case R.string.wxsendimg:
            // The picker's callback receives the chosen file path as its request object, returns
            // to this fragment, then uploads on a new thread.
            mActivity.enter(new WXImageFinderFragment(mActivity, new CommonListFragment.RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object request) {
                    String path = (String)request;
                    mActivity.back();
                    new Thread() {
                        public void run() {
                            Message msg = new Message();
                            String sUpdateFileUrl = null;
                            try {
                                // Same customer-service endpoint as the text and voice sends, but
                                // without a content parameter; the picked file is what gets passed
                                // to uploadFile.
                                sUpdateFileUrl = MMCUtil.WXCS_KF
                                        + "?" + "&token="
                                        + MemCache.getToken() + "&openid="
                                        + openId;
                                File file = new File(path);
                                String responseStr = WxKfMsgAlertActivity.uploadFile(file, sUpdateFileUrl);
                                // If uploadFile returns null, msg.obj stays null and
                                // syncForceHandler shows nothing.
                                if(responseStr != null){
                                    JSONObject jsonObject = JSON.parseObject(responseStr);
                                    int code = jsonObject.getIntValue("code");
                                    // A code of 200 in the JSON body marks success: bNeedUpdate is
                                    // set and a refresh is posted, so fillListView refetches the
                                    // history, now including the image. Any other code shows the
                                    // server's result text.
                                    if (code == 200) {
                                        msg.obj = "图片发送成功!";
                                        bNeedUpdate=true;
                                        reflushHandler.sendEmptyMessage(0);
                                    } else {                                                    
                                        msg.obj = jsonObject.getString("result");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                msg.obj = "网络访问错误!";
                            }
                            syncForceHandler.sendMessage(msg);
                        };
                    }.start();
                    
                }
            }));
            break;
        case R.string.wxsendvoice:
            // Voice sending is handed to the dialog with the same upload URL, built from the
            // current token and openId.
            WxVoiceMsgSendDialog.openWxVoiceMsgSendDialog(this, MMCUtil.WXCS_KF
                    + "?&token=" + MemCache.getToken() + "&openid=" + openId);
            break;

        default:
            break;
        }
    }

    /**
     * Runs refreshListView on the main thread on behalf of worker threads.
     */
    private Handler reflushHandler=new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            refreshListView();
        };
    };
    
    /**
     * Shows a String msg.obj as a forced prompt on the main thread; a message whose obj is null or
     * not a String is ignored.
     */
    private Handler syncForceHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            if (msg.obj instanceof String) {
                MMCUtil.syncForcePrompt((String) msg.obj);
            }
        };
    };

    //聊天界面选择listviewitem
    @Override
    public void onDataItemClicked(ListItem listItem) {
        if(listItem instanceof WxChatItem){
            MMCUtil.syncPrompt("");
            WxChatItem item = (WxChatItem)listItem;
            
            //下载微信多媒体文件
            mediaId = item.getMediaId();
            if(item.isVoice() || item.isImage()){
                //检查是否有缓存文件
                String path = findMediaFile(item.getMediaId());
                if(path != null){
                    showMedia(path);
                }else{
                    //从网上下载
                    Thread thread = new Thread(downloadMediaFileRunnable);
                    thread.start();
                }
            }else{
                // Text items are prompted with their speak string, which holds the sender label,
                // the content and the date.
                MMCUtil.syncPrompt(item.getSpeakString());
            }
        }
    }
    
    /**
     * 查询预聊天窗口
     */
    public void loadWxChat() {
        if (user == null) {
            mActivity.back();
        }
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "查询微信消息");
        // 微信账号ID
        dialog.setHeader("openid", user.getOpenId() + "");
        dialog.request(MMCUtil.WXCS_QUERYKFLIST, new AsyncPostDialog.IAsyncPostTask() {
            private QueryResponse<WxChatItem> response = null;

            @Override
            public int handleResponse(String responseString) throws Exception {
                try {
                    response = JSON.parseObject(responseString,
                            new TypeReference<QueryResponse<WxChatItem>>() {
                            });
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

            @Override
            public boolean onSuccess() {
                MMCUtil.syncForcePrompt("查询成功");
                // Replacing chatItems with a non-null list makes the next fillListView render rows
                // instead of reloading.
                chatItems = response.getItems();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // The finally leaves this fragment on every failure, whether or not a server
                // message was shown; the method returns true only when the server's result text
                // was prompted.
                try {
                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                } finally {
                    mActivity.back();
                }
                return false;
            }

        });
    }
    
    /**
     * The text is URL-encoded as UTF-8 into the query, and an empty temp file is passed to
     * uploadFile as the file argument; the temp file is deleted whether or not the upload throws.
     */
    private Runnable sendWxMessage = new Runnable() {
        @Override
        public void run() {
            try {
                String url = MMCUtil.WXCS_KF+"?token="+MemCache.getToken()+"&openid="+user.getOpenId()+"&content="+URLEncoder.encode(content, "UTF-8");
                File file = File.createTempFile("tempfile", ".tmp");
                String response;
                try {
                    response = WxKfMsgAlertActivity.uploadFile(file, url);
                } finally {
                    file.delete();
                }
                // A non-null response always ends in a handler message: what 1 on code 200,
                // otherwise what 0 with the server's result under the "info" key. Only a null
                // response or an exception reaches the network-failure prompt below.
                if(response != null){
                    JSONObject jsonObject = JSON.parseObject(response);
                    int code = jsonObject.getIntValue("code");
                    if(code == 200){
                        handlerSendMsg.sendEmptyMessage(1);
                    }else{
                        Bundle bundle = new Bundle();
                        bundle.putString("info", jsonObject.getString("result"));
                        Message message = new Message();
                        message.what = 0;
                        message.setData(bundle);
                        handlerSendMsg.sendMessage(message);
                    }
                    return;
                }
            } catch (Exception e) {
                Log.d("DM_DEBUG", e.toString(), e);
            }
            MMCUtil.syncPrompt("网络连接失败");
        }
    };
    
    /**
     * Created without an explicit Looper, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    private Handler handlerSendMsg = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            // On success the sent text is shown locally as a sent, read item at the top without
            // refetching, then content is cleared so the next input dialog opens empty.
            case 1:
                MMCUtil.syncPrompt("发送成功！");
                WxChatItem item = new WxChatItem();
                item.setSent(true);
                item.setContent(content);
                item.setCdate(new Date());
                item.setRead(true);
                chatItems.add(0, item);
                content = "";
                refreshListView();
                break;

            default:
                // Info defaults to an empty string, so without a bundle the prompt is just the
                // failure text.
                String info = "";
                Bundle bundle = msg.getData();
                if(bundle != null){
                    info = bundle.getString("info");
                }
                MMCUtil.syncPrompt("消息发送失败！"+info);
                break;
            }
        }
    };
    
    /**
     * Fetches the media for the current mediaId by POST, with 5-second connect and read timeouts,
     * saves it into the cache dir and reports the path or a failure to handlerDownload.
     */
    private Runnable downloadMediaFileRunnable = new Runnable() {
        public void run() {
            HttpClient httpClient = null;
            try {
                String url = MMCUtil.WXCS_MEDIA + "?token=" + MemCache.getToken() + "&mediaid="
                        + mediaId + "&openid=" + user.getOpenId();

                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);  
                HttpConnectionParams.setSoTimeout(httpParameters, 5000);  
                httpClient = initHttpClient(httpParameters);
                final HttpPost httpPost = new HttpPost(url);
                httpPost.addHeader("Content-Type", "text/xml");
                httpPost.setParams(httpParameters);
                final HttpResponse response = httpClient.execute(httpPost);
                final int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    // The extension is everything from the last dot of the header's string form;
                    // for a header string ending in filename=voice.amr, format is ".amr" and the
                    // file becomes mediaId + ".amr".
                    Header[] headers = response.getHeaders("content-disposition");
                    // A 200 response without this header is thrown as a missing or expired file
                    // and falls through to the failure path.
                    if (headers.length == 0) {
                        throw new Exception("没有找到文件或文件已失效");
                    }
                    String s = headers[0].toString();// ---获取头信息的下载方式
                    String format = s.substring(s.lastIndexOf("."));

                    InputStream in = response.getEntity().getContent();
                    File cacheDir = mActivity.getCacheDir();
                    // This name is what lets findMediaFile match the file on later clicks.
                    File tmpfile = new File(cacheDir, mediaId + format);
                    FileOutputStream fout = null;
                    try {
                        fout = new FileOutputStream(tmpfile);
                        byte[] buffer = new byte[1024];
                        int n = 0;
                        // Copies in 1 KB chunks until read returns zero or less.
                        while((n = in.read(buffer)) > 0){
                            fout.write(buffer, 0, n);
                        }
                        fout.flush();
                    } finally {
                        // The nested finally closes the output stream first, and still closes the
                        // input stream if closing the output throws.
                        try {
                            if (fout != null) {
                                fout.close();
                            }
                        } finally {
                            in.close();
                        }
                    }
                    
                    //通知处理
                    Bundle bundle = new Bundle();
                    bundle.putString("mediapath", tmpfile.getAbsolutePath());
                    Message message = new Message();
                    message.what = 1;
                    message.setData(bundle);
                    handlerDownload.sendMessage(message);
                    return;
                }
            } catch (Exception e) {
                Log.d("DM_DEBUG", e.toString(), e);
            } finally {
                if (httpClient != null) {
                    // Runs on every path and releases the connections of this client, which is
                    // built fresh for each download.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            // Reached on a non-200 status or any exception: mediaId is cleared and the handler
            // gets what 0.
            mediaId = "";
            handlerDownload.sendEmptyMessage(0);
        };
    };
    
    private MediaPlayer mediaPlayer;
    /**
     * A what-1 message carries the saved path; a missing or zero-length file is reported as
     * expired media instead of being shown, and any other what is a failed download.
     */
    private Handler handlerDownload = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            if(msg.what == 1){
                String mediaPath = msg.getData().getString("mediapath");
                File file = new File(mediaPath);
                if (!file.exists() || file.length() == 0) {
                    MMCUtil.syncPrompt("多媒体文件已失效！");
                    mediaId = "";
                    return;
                }
                //取到文件通知显示
                showMedia(mediaPath);
            }else{
                MMCUtil.syncPrompt("多媒体文件已失效！");
                mediaId = "";
            }
        }
    };
    
    /**
     * Returns the first cache file whose name contains the id, or null; the match is by substring,
     * so any cached name containing the id counts.
     */
    private String findMediaFile(String mediaId){
        File cacheDir = mActivity.getCacheDir();
        File[] childs = cacheDir.listFiles();
        for(File child : childs){
            if(child.getName().contains(mediaId)){
                return child.getAbsolutePath();
            }
        }
        return null;
    }
    
    /**
     * Chooses by path: any path containing ".amr" is played as audio, and anything else is passed
     * to ShowWXImageActivity as the mediaPath extra. An IOException, for example from
     * setDataSource, is shown as expired media.
     */
    private void showMedia(String path){
        try{
            if(path.contains(".amr")){
                // The previous player is stopped if still playing, and always released.
                if(mediaPlayer != null){
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(path);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Playback begins only once asynchronous preparation completes; the listener then
                // starts the player and clears mediaId.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        mediaId = "";
                    }
                });
            }else{
                //打开另外一个activity
                Intent intent = new Intent(mActivity, ShowWXImageActivity.class);
                intent.putExtra("mediaPath", path);
                mActivity.startActivity(intent);
            }
        }catch(IOException e){
            e.printStackTrace();
            MMCUtil.syncPrompt("多媒体文件已失效！");
        }
    }
    
    /**
     * Builds a client using HTTP/1.1 and a UTF-8 content charset, plain sockets on port 80 and
     * SSLSocketFactoryImp on port 443, over a thread-safe connection manager. The keystore handed
     * to the factory is empty because it is loaded from null. If any step throws, a
     * DefaultHttpClient with the same params is returned.
     */
    public static HttpClient initHttpClient(HttpParams params) {
        try 
        {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            trustStore.load(null, null);
 
            SSLSocketFactory sf = new SSLSocketFactoryImp(trustStore);
 
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
 
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
 
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, registry);
 
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) 
        {
            return new DefaultHttpClient(params);
        }
    }
 
    /**
     * 重写ssl实现
     */
    public static class SSLSocketFactoryImp extends SSLSocketFactory 
    {
        /**
         * Initialized with null key managers, trust managers and random, so JSSE uses the platform
         * defaults; both createSocket overrides take their sockets from this context's factory
         * instead of the superclass's.
         */
        final SSLContext sslContext = SSLContext.getInstance("TLS");
 
        public SSLSocketFactoryImp(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException 
        {
            super(truststore);
 
            // 使用系统默认的证书校验
            sslContext.init(null, null, null);
        }
 
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException 
        {
            // Layers TLS over an already connected socket for the given host and port; autoClose
            // decides whether closing the TLS socket also closes the underlying one.
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }
 
        @Override
        public Socket createSocket() throws IOException 
        {
            return sslContext.getSocketFactory().createSocket();
        }
    }
    
    /**
     * Media id of the item last clicked; cleared to an empty string after playback starts or when
     * the download or file check fails.
     */
    private String mediaId;
    /**
     * Text of the pending outgoing message, shared by the input dialog, the sendWxMessage thread
     * and the success handler.
     */
    private String content;
    @Override
    public String getPromptText() {
        return "微信消息";
    }

}

/*
 * Offers two options for one employee's head icon: view it or replace it. Viewing downloads the
 * current icon URL into the app cache dir and opens the file in ShowWXImageActivity. Replacing
 * runs as a chain: permission check, system image picker, onActivityResult, compression, upload
 * under a generated name, then an API call that stores the returned URL. On success, the employee
 * object is updated, a cached file named after the new URL is deleted, and the caller's handler
 * receives the URL.
 */
package com.dm.mmc;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.Employee;
import com.dm.support.FileUtil;
import com.dm.support.ShowWXImageActivity;
import com.dm.support.okhttp.CommonHttpUtil;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.EmployeeModel;
import com.dm.ui.base.pc.PermissionCheck;
import com.dm.ui.base.pc.PermissionCheckListener;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 员工选项
 */
public class WeChatEmployeeDetailOptionFragment extends CommonListFragment {

    /**
     * The employee whose icon is shown and changed; its iconUrl is set in place after a successful
     * update.
     */
    private final Employee employee;

    public WeChatEmployeeDetailOptionFragment(CommonListActivity activity, RefreshRequestHandler handler, Employee employee) {
        super(activity, handler);
        this.employee = employee;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Row ids 0 and 1 are the values onCmdItemClicked dispatches on.
        listModel.add(new MmcListItem(0, "查看头像"));
        listModel.add(new MmcListItem(1, "修改头像"));
    }

    /**
     * Bound to the main looper, so errors posted from the upload callback are shown on the main
     * thread.
     */
    private final Handler alertHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MMCUtil.syncForcePrompt((String) msg.obj);
        }
    };

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        if (cmdItem.cmdStrId == 0) {
            showEmployeeHeadIcon();
        } else if (cmdItem.cmdStrId == 1) {

            selectImage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 3855 is the request code enterSystemImageCollage starts the picker with; any other code
        // goes to the base class.
        if (requestCode == 3855) {
            String filePath = FileUtil.getImageIntentFilePath(mActivity, data);
            uploadEmployeeHeadIcon(filePath);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getPromptText() {
        return null;
    }

    private void updateEmployeeHead(final String iconUrl) {

        // An empty URL means the upload gave no usable result, so no update request is sent.
        if (TextUtils.isEmpty(iconUrl)) {
            MMCUtil.syncPrompt("图片上传失败！");
            return;
        }

        // Builds the employee API model with its progress display turned off.
        EmployeeModel model = ApiModel.Builder.getInstance(EmployeeModel.class).progress(false).get();

        model.updateEmployeeHeadIcon(employee.getId(), iconUrl, new DefaultApiCallback<ApiResponse>() {
            @Override
            public void syncSuccess() {
                MMCUtil.syncPrompt("修改成功！");
                employee.setIconUrl(iconUrl);

                // 删除原有的缓存图片
                String cachePath = FileUtil.getAppCacheDir(mActivity).getAbsolutePath();
                String cacheImageName = FileUtil.getGetUrlFileName(iconUrl);
                // Deletes the cached copy so a later view does not reuse an older file stored
                // under this name.
                new File(cachePath, cacheImageName).delete();
                // Passes the new URL to the caller's refresh handler before this list redraws.
                handler.onRefreshRequest(iconUrl);

                refreshListView();
            }

            @Override
            public void syncFailed(String errInfo) {
                MMCUtil.syncPrompt(errInfo);
            }
        });
    }

    private void uploadEmployeeHeadIcon(String filePath) {

        // Rejects an empty path and any path that is not a regular file before compressing or
        // uploading.
        if (TextUtils.isEmpty(filePath)) {
            MMCUtil.syncPrompt("文件无法访问！");
            return;
        }

        File imageFile = new File(filePath);
        if (!imageFile.isFile()) {
            MMCUtil.syncPrompt("选择的文件格式错误！");
            return;
        }

        // 图片压缩
        try {
            // If compression throws, the error is logged and the uncompressed file is uploaded
            // instead.
            imageFile = new Compressor(mActivity).compressToFile(imageFile);
        } catch (Exception e) {
            Log.d("DM_DEBUG", "图片压缩失败...", e);
        }

        // The suffix is taken from the original path, so it is kept even if compression produces a
        // different file.
        String suffix = FileUtil.getFileSuffix(filePath);
        // For example, server id 2, store 15, employee 7 and suffix .png give
        // server_2_store_15_employee_7_head.png. An empty suffix becomes .tmp.
        String fileName = String.format(Locale.CHINA,
                "server_%d_store_%d_employee_%d_head%s",
                MemCache.getServerId(),
                AsyncMemCacheUtils.getCurrentStore().getId(),
                employee.getId(),
                TextUtils.isEmpty(suffix) ? ".tmp" : suffix);

        CommonHttpUtil.upload(fileName, imageFile, CommonHttpUtil.getMediaTypeBySuffix(suffix), new CommonHttpUtil.HttpUploadCallback() {

            @Override
            public void onSuccess(String responseStr) {
                // Reads the result field of the JSON response as the new icon URL.
                JSONObject info = JSON.parseObject(responseStr);
                String result = info.getString("result");
                updateEmployeeHead(result);
            }

            @Override
            public void onFail(String errInfo) {
                // Failure text goes through alertHandler rather than being prompted directly from
                // the callback.
                Message message = new Message();
                message.obj = errInfo;
                alertHandler.sendMessage(message);
            }
        });
    }

    private void showEmployeeHeadIcon() {
        // Downloads into the same app cache dir that updateEmployeeHead clears after a change.
        CommonHttpUtil.download(employee.getIconUrl(), FileUtil.getAppCacheDir(mActivity).getAbsolutePath(), new CommonHttpUtil.HttpDownloadCallback() {
            @Override
            public void onSuccess(File file) {

                Intent showPicIntent = new Intent(mActivity, ShowWXImageActivity.class);
                showPicIntent.putExtra("mediaPath", file.getAbsolutePath());
                mActivity.startActivity(showPicIntent);
            }

            @Override
            public void onFail(String errInfo) {
                MMCUtil.syncPrompt(errInfo);
            }
        });
    }

    private void enterSystemImageCollage() {
        Intent intent;
        //创建意图对象
        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        //Intent.ACTION_PICK:选择一条数据返回给android
        //MediaStore：多媒体数据库进行操作
        //MediaStore.Images.Media.EXTERNAL_CONTENT_URI:把sd中的图片转换成uri
        mActivity.startActivityForResult(intent, 3855);
    }

    /**
     * 选择图片
     */
    private void selectImage() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        // On API 23 and above, READ_EXTERNAL_STORAGE is checked at runtime before the picker
        // opens; on older versions the picker opens directly.
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            PermissionCheck.newInstance(mActivity, new PermissionCheckListener() {
                @Override
                public void checkPermissionsSuccess(int requestCode) {
                    enterSystemImageCollage();
                }

                @Override
                public void checkPermissionsFailed(int requestCode, String... denyPermission) {
                    // Only this failure callback prompts; the refused and banned callbacks below
                    // do nothing.
                    MMCUtil.syncPrompt("无法读取设备上的图片，请允许云记账读取您设备上的图片");
                }

                @Override
                public void refusePermissions(int requestCode, String... refusePermission) {

                }

                @Override
                public void banPermissions(int requestCode, String... banPermission) {

                }
            }).checkPermissions(0, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            enterSystemImageCollage();
        }
    }
}

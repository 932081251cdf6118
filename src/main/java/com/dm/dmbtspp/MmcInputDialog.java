package com.dm.dmbtspp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;

import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;

/**
 * Input dialog that also takes text from a bonded Bluetooth device: messages are typed into the
 * field, a trailing backspace deletes and a trailing carriage return confirms.
 */
public class MmcInputDialog extends InputDialog implements BTClientManager.BTMsgListener {
    /**
     * Static: one address serves every dialog and is the key for both adding and removing
     * listeners.
     */
    private static String mBondedBTAddr;

    // Address this dialog's listener was registered under.
    private String mListenerBTAddr = mBondedBTAddr;

    public MmcInputDialog(Context context, String message) {
        super(context, message);
    }

    /**
     * Connects at once with no listener; each dialog adds itself in onCreate.
     */
    public static void setmBondedBTAddr(Context context, String addr) {
        mBondedBTAddr = addr;
        connectBluetoothInputer(context, null);
    }

    // set bonded bluetooth device addr and connect it
    private static void connectBluetoothInputer(Context context, BTClientManager.BTMsgListener listener) {
        // The application context must be a DmBTSPPApplication whose manager is already created,
        // or this throws.
        BTClientManager btClientManager = ((DmBTSPPApplication) context.getApplicationContext()).getBTClientManager();
        // A null or empty address takes the same branch and log line as missing Bluetooth support.
        if (!Fusion.isEmpty(mBondedBTAddr) && btClientManager.isBTSupport()) {
            // set Bluetooth info
            if (btClientManager.isBTEnabled()) {
                // The device is set and the listener added only while Bluetooth is on; otherwise
                // only a log line is written.
                btClientManager.setCurrentBondedBTDeviceInfo(mBondedBTAddr);
                if (null != listener) {
                    // 加入监听
                    btClientManager.addMsgListener(mBondedBTAddr, listener);
                }
            } else {
                Log.d("[onStart]蓝牙没有打开" + mBondedBTAddr);
            }
        } else {
            Log.d("[onStart]不支持蓝牙" + mBondedBTAddr);
        }
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context         上下文
     * @param prompt          输入框提示
     * @param validator       验证函数
     * @param inputHandler    获取的内容作为中转
     */
    public static void openInput(Activity context, String prompt, String cancel, String text,
                                 int keyboardType, boolean isNum, int notSpeakKeyValue,
                                 Validator validator, IInputHandler inputHandler) {
        openInput(context, prompt, cancel, text, keyboardType, isNum, notSpeakKeyValue, validator, inputHandler, null);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context          上下文
     * @param prompt           输入框提示
     * @param validator        验证函数
     * @param resultHandler    获取的内容作为中转
     * @param onDismissHandler 对话框退出时处理
     */
    public static void openInput(Activity context, String prompt, String cancel, String hint,
                                 int keyboardType, boolean isNum, int noSpeakKey,
                                 Validator validator, IInputHandler resultHandler, IInputHandler onDismissHandler) {
        // resultHandler gets the entered text; onDismissHandler gets null on cancel. A null hint
        // becomes "". Only noSpeakKey == 1 turns notSpeakKeyValue on; any other value turns it
        // off.
        new SimpleInputDialog.Builder(context).resultCallBack(s -> {
            if (null != resultHandler) {
                resultHandler.onInput(s);
            }
        }).cancelCallBack(() -> {
            if (null != onDismissHandler) {
                onDismissHandler.onInput(null);
            }
        }).title(prompt).cancelText(cancel).hint(null == hint ? "" : hint)
                .validator(validator).inputType(keyboardType)
                .numberIsFirst(isNum).notSpeakKeyValue(1 == noSpeakKey).build()
                .show();
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context          上下文
     * @param prompt           输入框提示
     * @param validator        验证函数
     * @param resultHandler    获取的内容作为中转
     */
    public static void openInput(Activity context, String prompt, String cancel, String hint,
                                 int keyboardType, int noSpeakKey,
                                 Validator validator, IInputHandler resultHandler) {
        openInput(context, prompt, cancel, hint, keyboardType, false, noSpeakKey, validator, resultHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context          上下文
     * @param prompt           输入框提示
     * @param validator        验证函数
     * @param resultHandler    获取的内容作为中转
     */
    public static void openInput(Activity context, String prompt, String cancel, String hint,
                                 int keyboardType, boolean isNum,
                                 Validator validator, IInputHandler resultHandler) {
        openInput(context, prompt, cancel, hint, keyboardType, isNum, 0, validator, resultHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context          上下文
     * @param prompt           输入框提示
     * @param validator        验证函数
     * @param resultHandler    获取的内容作为中转
     */
    public static void openInput(Activity context, String prompt, String cancel, String hint,
                                 int keyboardType, Validator validator, IInputHandler resultHandler) {
        // Defaults: isNum false, noSpeakKey 0, no dismiss handler.
        openInput(context, prompt, cancel, hint, keyboardType, false, 0, validator, resultHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context          上下文
     * @param prompt           输入框提示
     * @param validator        验证函数
     * @param resultHandler    获取的内容作为中转
     * @param dismissHandler   对话框退出时处理
     */
    public static void openInput(Activity context, String prompt, String cancel, String hint,
                                 int keyboardType, Validator validator, IInputHandler resultHandler, IInputHandler dismissHandler) {
        openInput(context, prompt, cancel, hint, keyboardType, false, 0, validator, resultHandler, dismissHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context          上下文
     * @param prompt           输入框提示
     * @param validator        验证函数
     * @param resultHandler    获取的内容作为中转
     * @param dismissHandler   对话框退出时处理
     */
    public static void openInput(Activity context, String prompt, String cancel, String hint,
                                 int keyboardType, Validator validator, boolean isNum,
                                 IInputHandler resultHandler, IInputHandler dismissHandler) {
        // validator comes before isNum in this overload's parameters.
        openInput(context, prompt, cancel, hint, keyboardType, isNum, 0, validator, resultHandler, dismissHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context         上下文
     * @param prompt          输入框提示
     * @param validator       验证函数
     * @param resultHandler   获取的内容作为中转
     */
    public static void openInput(CommonListFragment context, String prompt, String cancel, String text,
                                 int keyboardType, int noSpeakKey,
                                 Validator validator, IInputHandler resultHandler) {
        openInput(context, prompt, cancel, text, keyboardType, false, noSpeakKey, validator, resultHandler);
    }

    public static void openInput(CommonListFragment context, String prompt, String cancel, String text,
                                 int keyboardType, boolean isNum,
                                 Validator validator, IInputHandler resultHandler) {
        openInput(context, prompt, cancel, text, keyboardType, isNum, 0, validator, resultHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context         上下文
     * @param prompt          输入框提示
     * @param validator       验证函数
     * @param resultHandler   获取的内容作为中转
     */
    public static void openInput(CommonListFragment context, String prompt, String cancel, String text,
                                 int keyboardType, boolean isNum, int noSpeakKey,
                                 Validator validator, IInputHandler resultHandler) {
        // Built on the fragment's activity, so the fragment must be attached. No cancel callback
        // is set here.
        new SimpleInputDialog.Builder(context.getActivity())
                .resultCallBack(s -> {
                    if (null != resultHandler) {
                        resultHandler.onInput(s);
                    }
                }).title(prompt).cancelText(cancel).hint(null == text ? "" : text)
                .validator(validator).inputType(keyboardType)
                .numberIsFirst(isNum).notSpeakKeyValue(1 == noSpeakKey).build()
                .show();
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context         上下文
     * @param prompt          输入框提示
     * @param validator       验证函数
     * @param resultHandler   获取的内容作为中转
     */
    public static void openInput(CommonListFragment context, String prompt, String cancel, String text,
                                 int keyboardType, Validator validator, IInputHandler resultHandler) {
        // Goes through the isNum overload, so isNum is false and noSpeakKey 0.
        openInput(context, prompt, cancel, text, keyboardType, false, validator, resultHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context         上下文
     * @param prompt          输入框提示
     * @param validator       验证函数
     * @param resultHandler   获取的内容作为中转
     */
    public static void openInput(CommonListFragment context, String prompt, String text, boolean setHint,
                                 int keyboardType, boolean isNum, int noSpeakKey,
                                 Validator validator, IInputHandler resultHandler) {
        openInput(context, prompt, text, setHint, keyboardType, isNum, noSpeakKey, validator, resultHandler, null);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context         上下文
     * @param prompt          输入框提示
     * @param validator       验证函数
     * @param resultHandler   获取的内容作为中转
     * @param dismissHandler  对话框退出时处理
     */
    public static void openInput(CommonListFragment context, String prompt, String text, boolean setHint,
                                 final int keyboardType, boolean isNum, int noSpeakKey,
                                 Validator validator, IInputHandler resultHandler,
                                 DialogInterface.OnDismissListener dismissHandler) {
        // No cancel text here. Text is shown as default hint when setHint is true or text is
        // non-empty; with setHint false and text "" no default hint is set.
        SimpleInputDialog dialog = new SimpleInputDialog.Builder(context.getActivity()).resultCallBack(s -> {
            if (null != resultHandler) {
                resultHandler.onInput(s);
            }
        }).title(prompt).defaultHint(setHint || !Fusion.isEmpty(text)).hint(null == text ? "" : text)
                .validator(validator).inputType(keyboardType)
                .numberIsFirst(isNum).notSpeakKeyValue(1 == noSpeakKey).build();
        // Set after build because the callback passes the built dialog. The listener fires on
        // cancel only, not on every dismissal.
        dialog.setCancelCallBack(() -> {
            if (null != dismissHandler) {
                dismissHandler.onDismiss(dialog);
            }
        });
        dialog.show();
    }

    // onNumberIsFirst
    public static void openInput(CommonListFragment context, String prompt, String text,
                                 int keyboardType, boolean isNumberFirst, int noSpeakKey,
                                 Validator validator, IInputHandler onFinishHandler) {
        // No cancel text; setHint false, so a default hint appears only when text is non-empty.
        openInput(context, prompt, text, false, keyboardType, isNumberFirst, noSpeakKey, validator, onFinishHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context         上下文
     * @param prompt          输入框提示
     * @param validator       验证函数
     * @param resultHandler   获取的内容作为中转
     */
    public static void openInput(CommonListFragment context, String prompt, String text,
                                 int keyboardType, int noSpeakKey,
                                 Validator validator, IInputHandler resultHandler) {
        openInput(context, prompt, text, keyboardType, false, noSpeakKey, validator, resultHandler);
    }

    public static void openInput(CommonListFragment context, String prompt, String text,
                                 int keyboardType, boolean isNumberFirst,
                                 Validator validator, IInputHandler resultHandler) {
        openInput(context, prompt, text, keyboardType, isNumberFirst, 0, validator, resultHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context         上下文
     * @param prompt          输入框提示
     * @param validator       验证函数
     * @param resultHandler   获取的内容作为中转
     */
    public static void openInput(CommonListFragment context, String prompt, String text,
                                 boolean setHint, int keyboardType,
                                 Validator validator, IInputHandler resultHandler) {
        openInput(context, prompt, text, setHint, keyboardType, false, 0, validator, resultHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context         上下文
     * @param prompt          输入框提示
     * @param validator       验证函数
     * @param resultHandler   获取的内容作为中转
     */
    public static void openInput(CommonListFragment context, String prompt, String text,
                                 int keyboardType, Validator validator,
                                 IInputHandler resultHandler) {
        openInput(context, prompt, text, keyboardType, false, 0, validator, resultHandler);
    }

    /**
     * 弹出输入框输入内容
     *
     * @param context         上下文
     * @param prompt          输入框提示
     * @param validator       验证函数
     * @param resultHandler   获取的内容作为中转
     * @param dismissListener 对话框退出时处理
     */
    public static void openInput(CommonListFragment context, String prompt, String text,
                                 int keyboardType, Validator validator,
                                 IInputHandler resultHandler, DialogInterface.OnDismissListener dismissListener) {
        // setHint, isNum false and noSpeakKey 0; the listener runs on cancel only.
        openInput(context, prompt, text, false, keyboardType, false, 0, validator, resultHandler, dismissListener);
    }
    /**
     * Receives the confirmed text under another method name; it goes wherever an IInputHandler
     * does.
     */
    public interface InputHandler extends IInputHandler {
        void onReceive(String text);

        @Override
        default void onInput(String input) {
            onReceive(input);
        }
    }

    /**
     * Receives the confirmed text under another method name; it goes wherever an IInputHandler
     * does.
     */
    public interface OnInputResultLisener extends IInputHandler {
        void onInputResult(String text);

        @Override
        default void onInput(String input) {
            onInputResult(input);
        }
    }

    // ************************* add for Bluetooth input

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this dialog under the shared address so messages reach onMsgArrived; dismiss
        // removes it.
        mListenerBTAddr = mBondedBTAddr;
        connectBluetoothInputer(this.getContext(), this);
    }

    // ************* about bluetooth ************
    @Override
    public void onConnectionLost() {
        Log.d("[onConnectionLost] 连接断开：");
    }

    @Override
    public void onConnectingFail() {
        Log.d("[onConnectingFail] 连接失败：");
    }

    @Override
    public void onConnectingSuccess() {
        Log.d("[onConnectingSuccess] 连接成功");
    }

    @Override
    public void onMsgArrived(String msg) {
        // Only the last character picks the action; msg must be non-empty or charAt throws.
        char c = msg.charAt(msg.length() - 1);
        Log.d("[onMsgArrived] 最后一个数据为：" + (int) c);
        // With a trailing backspace or carriage return, the rest of msg is not typed: "ab\b"
        // deletes one existing character and drops "ab".
        if (c == '\b') {
            // handle delete operation
            String currentContent = nameInputEditText.getText().toString();
            if (currentContent.length() > 0) {
                // One character removed; an empty field stays empty.
                currentContent = currentContent.substring(0, currentContent.length() - 1);
            }
            nameInputEditText.setText(currentContent);
            Editable etEditable = nameInputEditText.getText();
            // Cursor moved to the end so later input appends there.
            Selection.setSelection(etEditable, etEditable.length());
        } else if (c == '\r') {
            // handle enter operation
            onFlingRight();
        } else {
            nameInputEditText.append(msg);
            Editable etEditable = nameInputEditText.getText();
            Selection.setSelection(etEditable, etEditable.length());
            Log.d("[onMsgArrived] 收到并处理数据：" + msg);
        }
    }

    @Override
    public void dismiss() {
        // Removal uses the address recorded in onCreate, so it matches the registration even if
        // the static address has changed since. The result is only logged.
        Log.d("----------------remove listener:" +
                ((DmBTSPPApplication) getContext().getApplicationContext())
                        .getBTClientManager().removeMsgListener(mListenerBTAddr, this));
        super.dismiss();
    }

    @Override
    public String optCancelText() {
        // When MMCUtil.isDMUser() is false, fixed labels replace the base ones.
        return MMCUtil.isDMUser() ? super.optCancelText() : "删除";
    }

    @Override
    public String optOkText() {
        return MMCUtil.isDMUser() ? super.optOkText() : "确定";
    }

}

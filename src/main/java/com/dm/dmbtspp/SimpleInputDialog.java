/*
 * Shows a modal text-entry dialog. Its labels, input type, IME options, validator and callbacks
 * are set through the setters or the nested Builder before the dialog is first shown, because
 * onCreate reads those fields once to build the views. Text comes from the keyboard or, once a
 * scanner address is set, from a Bluetooth scanner. The application's BTClientManager passes
 * scanner text to onMsgArrived while the dialog is subscribed. OK, Enter or a scanned carriage
 * return runs the validator and dismisses. onDismiss then reports either the entered text or a
 * cancel through the callbacks, chosen by the enterInput flag.
 */
package com.dm.dmbtspp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.Validator;
import com.dm.mmc.R;

public class SimpleInputDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener, BTClientManager.BTMsgListener {
    public interface InputResultCallBack {
        void onResult(String result);
    }

    public interface InputCancelCallBack {
        void onCancel();
    }

    /**
     * Shared by every dialog instance; the same value is used to subscribe in onCreate and to
     * unsubscribe in onDismiss, so changing it while a dialog is open changes which address
     * onDismiss unsubscribes from.
     */
    private static String scannerAddress;

    /**
     * Stores the address and, with a null listener, at most selects it as the current bonded
     * device; no dialog is subscribed by this call.
     */
    public static void setBluetoothScannerAddress(Context context, String scannerAddress) {
        SimpleInputDialog.scannerAddress = scannerAddress;
        connectBluetoothInputer(context, null);
    }

    /**
     * Only logs and returns when no address is set or Bluetooth is unsupported, and also when
     * Bluetooth is off; only with Bluetooth on does it select the device and, for a non-null
     * listener, register that listener under the address.
     */
    private static void connectBluetoothInputer(Context context, BTClientManager.BTMsgListener listener) {
        BTClientManager btClientManager = ((DmBTSPPApplication) context.getApplicationContext())
                .getBTClientManager();
        if (Fusion.isEmpty(scannerAddress) || !btClientManager.isBTSupport()) {
            Log.d("[onStart]不支持蓝牙" + scannerAddress);
            return;
        } else if (btClientManager.isBTEnabled()) {
            btClientManager.setCurrentBondedBTDeviceInfo(scannerAddress);
            if (listener != null)
                btClientManager.addMsgListener(scannerAddress, listener);
        } else
            Log.d("[onStart]蓝牙没有打开" + scannerAddress);
    }

    private String title;
    private String contentHint;
    private String okText = "确定";
    private String cancelText = "取消";
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private Validator validator;
    private boolean defaultHint = true;
    private boolean speakKeyValue;

    private EditText editContent;
    private Button buttonOk;
    private Button buttonCancel;
    /**
     * Set on an OK press and cleared again if validation fails or Cancel is pressed, so a
     * dismissal by back key or outside touch is reported as a cancel.
     */
    private boolean enterInput = false;
    private String result;
    private InputResultCallBack resultCallBack;
    private InputCancelCallBack cancelCallBack;
    private boolean numberFirst;
    private boolean actionEnter;

    /**
     * Registers the dialog as its own dismiss and show listener through super, because the
     * overrides below drop any listener passed in later; actionEnter starts true so Enter submits
     * by default.
     */
    public SimpleInputDialog(Context context) {
        super(context, R.style.CustomDialog);
        super.setOnDismissListener(this);
        super.setOnShowListener(this);
        actionEnter = true;
    }

    /**
     * Left empty so an outside listener never replaces onDismiss, which delivers the callbacks and
     * unsubscribes from the scanner.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
    }

    /**
     * Left empty for the same reason, keeping onShow's delayed focus and keyboard request in
     * place.
     */
    @Override
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes this dialog to scanner messages once, on first creation, until onDismiss. The
        // Bluetooth state is checked at that moment.
        connectBluetoothInputer(getContext(), this);
        initialize();
    }

    @Override
    public void onClick(View v) {
        // OK copies the field text into result and dismisses only when there is no validator or
        // the validator returns no error text; an error is shown as a toast and the dialog stays
        // open.
        if (v.equals(buttonOk)) {
            enterInput = true;
            result = editContent.getText().toString();
            if (validator != null) {
                String errorResult = validator.isValid(result);
                if (Fusion.isEmpty(errorResult)) {
                    dismiss();
                } else {
                    enterInput = false;
                    Toast.makeText(getContext(), errorResult, Toast.LENGTH_SHORT).show();
                }
            } else {
                dismiss();
            }
        } else if (v.equals(buttonCancel)) {
            // Cancel clears any earlier result so onDismiss takes the cancel path.
            enterInput = false;
            result = null;
            dismiss();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Focus and the soft keyboard are requested 200 ms after onShow rather than at once; the
        // Handler posts to the looper of the thread that runs onShow.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            editContent.setFocusable(true);
            editContent.setFocusableInTouchMode(true);
            editContent.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editContent, 0);
        }, 200);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The application-wide Bluetooth manager lets go of this dialog, so scans reach only open ones.
        ((DmBTSPPApplication) getContext().getApplicationContext()).getBTClientManager().removeMsgListener(scannerAddress, this);
        // With accepted input the result callback runs and returns early; if no result callback is
        // set, nothing at all is reported, because the cancel branch needs enterInput to be false.
        if (enterInput) {
            if (resultCallBack != null) {
                resultCallBack.onResult(result);
                return;
            }
        }
        if (!enterInput && cancelCallBack != null) {
            cancelCallBack.onCancel();
        }
    }

    /**
     * Reads the configuration fields once, so setter calls made after the dialog has been created
     * no longer change its views.
     */
    private void initialize() {
        setContentView(R.layout.dialog_simple_input);
        TextView textTitle = findViewById(R.id.text_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        editContent = findViewById(R.id.edit_content);
        buttonOk = findViewById(R.id.button_ok);
        buttonCancel = findViewById(R.id.button_cancel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        buttonOk.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        // The validator's limit text, when present, is joined to the title with a full-width
        // comma, e.g. title Amount with limit 1-100 becomes Amount，1-100.
        StringBuilder titleString = new StringBuilder();
        titleString.append(title);
        if (validator != null && !Fusion.isEmpty(validator.getLimitString())) {
            titleString.append("，").append(validator.getLimitString());
        }
        textTitle.setText(titleString.toString());
        editContent.setHint(contentHint);
        buttonOk.setText(okText);
        buttonCancel.setText(cancelText);
        // An empty cancel label hides the cancel button entirely.
        if (Fusion.isEmpty(cancelText)) {
            buttonCancel.setVisibility(View.GONE);
        }

        editContent.setInputType(inputType);

        // A multi-line validator replaces the requested input type with plain text and lets the
        // field grow from 3 to 12 lines; the editor-action listener below then leaves Enter to the
        // editor.
        if (validator != null && validator.isMultiLine()) {
            editContent.setMinLines(3);
            editContent.setMaxLines(12);
            editContent.setInputType(InputType.TYPE_CLASS_TEXT);
            editContent.setSingleLine(false);
        }

        // Appends tokens to any existing private IME options, separated by a pipe; with no
        // existing options and both flags set the result is notSpeakKeyValue | numberFirst.
        String privateImeOption = editContent.getPrivateImeOptions();
        StringBuilder oldPrivateImeOption = new StringBuilder(privateImeOption == null ? "" : privateImeOption);
        // speakKeyValue is set through the Builder's notSpeakKeyValue method; when true it adds
        // the notSpeakKeyValue token.
        if (speakKeyValue) {
            if (oldPrivateImeOption.length() > 0) {
                oldPrivateImeOption.append(" | ");
            }
            oldPrivateImeOption.append("notSpeakKeyValue");
        }

        String newPrivateImeOption;
        if (numberFirst) {
            if (oldPrivateImeOption.length() > 0) {
                oldPrivateImeOption.append(" | ");
            }
            oldPrivateImeOption.append("numberFirst");
            newPrivateImeOption = oldPrivateImeOption.toString();
        } else {
            newPrivateImeOption = oldPrivateImeOption.toString();
        }

        editContent.setPrivateImeOptions(newPrivateImeOption);

        // This replaces the hint set from contentHint above, so the empty field shows the title.
        editContent.setHint(title);

        // With defaultHint on, contentHint becomes pre-filled text with the caret after its last
        // character, so pressing OK without editing returns it.
        if (defaultHint) {
            editContent.setText(contentHint);
            if (!Fusion.isEmpty(contentHint)) {
                editContent.setSelection(contentHint.length());
            }
        }

        // On a single-line field Enter either submits exactly like OK or, with actionEnter off,
        // only moves focus to the OK button; returning false for multi-line fields leaves the
        // action to the editor's default handling.
        editContent.setOnEditorActionListener((v, actionId, event) -> {
            if (validator != null && validator.isMultiLine()) {
                return false;
            }
            if (actionEnter) {
                onClick(buttonOk);
            } else {
                buttonOk.requestFocus();
            }
            return true;
        });

        // Clears FLAG_ALT_FOCUSABLE_IM on the dialog window before the keyboard request made in
        // onShow.
        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        editContent.setFocusable(true);
        editContent.setFocusableInTouchMode(true);
        editContent.requestFocus();
    }

    /**
     * The title must be non-null because contains is called on it; a title containing 备注 turns
     * actionEnter on, which overrides an earlier setActionEnter(false), while a later
     * setActionEnter call still takes effect.
     */
    public void setTitleText(String title) {
        this.title = title;
        if (title.contains("备注")) {
            actionEnter = true;
        }
    }

    public void setContentHint(String contentHint) {
        this.contentHint = contentHint;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setDefaultHint(boolean defaultHint) {
        this.defaultHint = defaultHint;
    }

    public void setNumberFirst(boolean numberFirst) {
        this.numberFirst = numberFirst;
    }

    public void setSpeakKeyValue(boolean speakKeyValue) {
        this.speakKeyValue = speakKeyValue;
    }

    public void setResultCallBack(InputResultCallBack resultCallBack) {
        this.resultCallBack = resultCallBack;
    }

    public void setCancelCallBack(InputCancelCallBack cancelCallBack) {
        this.cancelCallBack = cancelCallBack;
    }

    public void setActionEnter(boolean actionEnter) {
        this.actionEnter = actionEnter;
    }

    /**
     * Wraps one dialog created in the Builder's constructor; each method sets a field on it, and
     * build returns that same instance every time it is called.
     */
    public static class Builder {

        private SimpleInputDialog dialog;

        public Builder(Context context) {
            dialog = new SimpleInputDialog(context);
        }

        public Builder resultCallBack(InputResultCallBack instance) {
            dialog.setResultCallBack(instance);
            return this;
        }

        public Builder cancelCallBack(InputCancelCallBack instance) {
            dialog.setCancelCallBack(instance);
            return this;
        }

        public Builder title(String title) {
            dialog.setTitleText(title);
            return this;
        }

        public Builder hint(String hint) {
            dialog.setContentHint(hint);
            return this;
        }

        public Builder okText(String okText) {
            dialog.setOkText(okText);
            return this;
        }

        public Builder cancelText(String cancelText) {
            dialog.setCancelText(cancelText);
            return this;
        }

        public Builder inputType(int inputType) {
            dialog.setInputType(inputType);
            return this;
        }

        public Builder validator(Validator validator) {
            dialog.setValidator(validator);
            return this;
        }

        public Builder defaultHint(boolean defaultHint) {
            dialog.setDefaultHint(defaultHint);
            return this;
        }

        /**
         * Stores the flag as speakKeyValue; when true, initialize adds the notSpeakKeyValue
         * private IME token.
         */
        public Builder notSpeakKeyValue(boolean speakKeyValue) {
            dialog.setSpeakKeyValue(speakKeyValue);
            return this;
        }

        public Builder numberIsFirst(boolean numberFirst) {
            dialog.setNumberFirst(numberFirst);
            return this;
        }

        public Builder actionEnter(boolean actionEnter) {
            dialog.setActionEnter(actionEnter);
            return this;
        }

        public SimpleInputDialog build() {
            return dialog;
        }
    }

    @Override
    public void onConnectingFail() {

    }

    @Override
    public void onConnectingSuccess() {

    }

    /**
     * Only the last character chooses the action: 8 (backspace) deletes the field's final
     * character, 13 (carriage return) submits like OK without appending the rest of the message,
     * and any other character appends the whole message. The message must be non-empty or charAt
     * throws.
     */
    @Override
    public void onMsgArrived(String action) {
        char endChar = action.charAt(action.length() - 1);
        Log.d("[onMsgArrived] 最后一个数据为：" + (int) endChar);
        if (endChar == 8) {
            // Backspace removes the last character of the text, not the character at the caret; on
            // an empty field it only rewrites the empty text.
            String newMsg = editContent.getText().toString();
            if (newMsg.length() > 0) {// 应用退格
                newMsg = newMsg.substring(0, newMsg.length() - 1);
            }
            editContent.setText(newMsg);
            Editable etext = editContent.getText();
            // Moves the caret after the last character after each edit.
            Selection.setSelection(etext, etext.length());
        } else if (endChar == 13) {
            onClick(buttonOk);
        } else {
            editContent.append(action);
            Editable etext = editContent.getText();
            Selection.setSelection(etext, etext.length());
            Log.d("[onMsgArrived] 收到并处理数据：" + action);
        }
    }

    @Override
    public void onConnectionLost() {

    }
}

/*
 * Full-screen, gesture-driven text entry dialog with spoken feedback. The static openInput helpers
 * build and configure one, show it, and pass the final text to an IInputHandler only when the
 * dialog ends with a positive result. The setters store options in fields that onCreate reads when
 * the dialog is first shown, so they must be called before show(). A right swipe, the right button
 * or an editor action runs the Validator and either speaks its error or hands off to the base
 * dialog's right-swipe handling; a left swipe deletes the last character, and a tap speaks the
 * current length. Pressing back asks for confirmation through a ConfirmDialog when the text
 * differs from the starting text and the shared backConfirm switch is on.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.EdittextUtil;
import com.elvator.common.SessionManager;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.text.MessageFormat;

/**
 * Registers itself as the editor-action listener of the text field in onCreate, so IME actions
 * arrive at onEditorAction.
 */
public class InputDialog extends FullScreenDialog implements TextView.OnEditorActionListener {

    /**
     * Receives the entered text from openInput; it is called only when the dialog finishes with a
     * true result, never on cancel.
     */
    public static interface IInputHandler {

        public void onInput(String input);
    }

    /**
     * Validator that only rejects empty input: isValid returns null when the text is acceptable,
     * getMaxLength of -1 means no limit (so tap feedback omits the remaining count), and input
     * stays single-line.
     */
    public static Validator DefaultValidator = new Validator() {

        @Override
        public String isValid(String str) {
            if (Fusion.isEmpty(str)) {
                return "输入内容不能为空";

            }
            return null;
        }


        @Override
        public String getLimitString() {
            // Returns the same rule text, which optPromptText appends to the prompt.
            return "输入内容不能为空";
        }


        @Override
        public boolean isMultiLine() {
            return false;
        }


        @Override
        public int getMaxLength() {
            return -1;
        }
    };

    private final String prompt;
    /**
     * Starting text set by setInput. onCreate shows it as the field's text or as its hint, and
     * onBackPressed compares the current input against it to decide whether to ask for
     * confirmation.
     */
    private String defaultText = "";
    /**
     * A null validator accepts any input and keeps the field single-line.
     */
    private Validator validator;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    /**
     * When true, onCreate appends "numberFirst" to the field's private IME options.
     */
    private boolean inputNumberFirst = false;
    /**
     * Only the value 1 has an effect: it appends "notSpeakKeyValue" to the private IME options.
     */
    private int notSpeakKeyValue = 0;
    /**
     * When true, the starting text is shown as a hint rather than typed in, and getInput returns
     * it while the field is empty.
     */
    private boolean hintDefault = false;
    /**
     * Static, so one setting is shared by every InputDialog; defaults to asking for confirmation
     * on back press.
     */
    private static boolean backConfirm = true;


    /**
     * 允许提示输入内容
     *
     * @param hintDefault the hintDefault to set
     */
    public void setHintDefault(boolean hintDefault) {
        this.hintDefault = hintDefault;
    }


    public InputDialog(Context context, String prompt) {
        super(context);
        this.prompt = prompt;

    }

    public void setInputType(int type) {
        inputType = type;

    }


    public void setValidator(Validator validator) {
        this.validator = validator;
    }


    public void setInputNumberFirst(boolean b) {
        this.inputNumberFirst = b;
    }


    public void setInputNotSpeakKeyValue(int notSpeakKeyValue) {
        this.notSpeakKeyValue = notSpeakKeyValue;
    }

    /**
     * Full Activity variant. A null defaultText becomes "", and the title goes to setCancelText.
     * The handler may be null; it is called only on a true result, with getInput() read at that
     * moment.
     */
    public static void openInput(final Activity context, String prompt,
                                 String title, String defaultText, int inputType,
                                 boolean numberFirst, int notSpeak, Validator validator, final IInputHandler listener) {
        final InputDialog ip = new InputDialog(context, prompt);
        ip.setCancelText(title);
        ip.setInput(defaultText != null ? defaultText : "");
        ip.setValidator(validator);
        ip.setInputType(inputType);
        ip.setInputNumberFirst(numberFirst);
        ip.setInputNotSpeakKeyValue(notSpeak);
        ip.setOnResultListener(new onResultListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    if (listener != null) {
                        listener.onInput(ip.getInput());

                    }

                }

            }
        });
        ip.show();
    }

    /**
     * Shorter overloads fill in numberFirst false and notSpeak 0 before delegating to the full
     * version.
     */
    public static void openInput(final Activity context, String prompt, String title, String defaultText,
                                 int inputType, int notSpeak, Validator validator, final IInputHandler listener) {
        openInput(context, prompt, title, defaultText, inputType, false, notSpeak, validator, listener);

    }

    public static void openInput(final Activity context, String prompt, String title, String defaultText,
                                 int inputType, boolean numberFirst, Validator validator, final IInputHandler listener) {
        openInput(context, prompt, title, defaultText, inputType, numberFirst, 0, validator, listener);
    }

    public static void openInput(final Activity context, String prompt, String title, String defaultText,
                                 int inputType, Validator validator, final IInputHandler listener) {
        openInput(context, prompt, title, defaultText, inputType, false, 0, validator, listener);
    }

    /**
     * Same flow as the Activity variant, using the fragment's activity as the dialog context.
     */
    public static void openInput(final CommonListFragment ctx, String prompt,
                                 String title, String defaultText, int inputType,
                                 boolean numberFirst, int notSpeak, Validator validator, final IInputHandler listener) {
        final InputDialog ip = new InputDialog(ctx.getActivity(), prompt);
        ip.setCancelText(title);
        ip.setInput(defaultText != null ? defaultText : "");
        ip.setValidator(validator);
        ip.setInputType(inputType);
        ip.setInputNumberFirst(numberFirst);
        ip.setInputNotSpeakKeyValue(notSpeak);
        ip.setOnResultListener(new onResultListener() {

            @Override
            public void onResult(boolean result) {
                if (result) {
                    if (listener != null) {
                        listener.onInput(ip.getInput());

                    }

                }
            }
        });
        ip.show();
    }


    public static void openInput(final CommonListFragment ctx, String prompt, String title, String defaultText,
                                 int inputType, int notSpeak, Validator validator, final IInputHandler listener) {
        openInput(ctx, prompt, title, defaultText, inputType, false, notSpeak, validator, listener);

    }


    public static void openInput(final CommonListFragment ctx, String prompt, String title, String defaultText,
                                 int inputType, boolean numberFirst, Validator validator, final IInputHandler listener) {
        openInput(ctx, prompt, title, defaultText, inputType, numberFirst, 0, validator, listener);
    }


    public static void openInput(final CommonListFragment ctx, String prompt, String title, String defaultText,
                                 int inputType, Validator validator, final IInputHandler listener) {
        openInput(ctx, prompt, title, defaultText, inputType, false, validator, listener);
    }

    /**
     * Variant that takes the cancel text from the fragment's getPromptText() and can show the
     * starting text as a hint.
     */
    public static void openInput(final CommonListFragment ctx, String prompt, String defaultText, boolean hintDefault,
                                 int inputType, boolean numberFirst, int notSpeak, Validator validator, final IInputHandler listener) {
        final InputDialog ip = new InputDialog(ctx.getActivity(), prompt);
        ip.setCancelText(ctx.getPromptText());
        ip.setInput(defaultText != null ? defaultText : "");

        ip.setHintDefault(hintDefault);
        ip.setValidator(validator);
        ip.setInputType(inputType);
        ip.setInputNumberFirst(numberFirst);
        ip.setInputNotSpeakKeyValue(notSpeak);
        ip.setOnResultListener(new onResultListener() {

            @Override
            public void onResult(boolean result) {
                if (result) {
                    if (listener != null) {
                        listener.onInput(ip.getInput());

                    }

                }
            }
        });
        ip.show();
    }


    /**
     * The remaining fragment overloads delegate with hintDefault false, numberFirst false and
     * notSpeak 0 as defaults.
     */
    public static void openInput(final CommonListFragment ctx, String prompt, String defaultText,
                                 int inputType, boolean numberFirst, int notSpeak, Validator validator, final IInputHandler listener) {
        openInput(ctx, prompt, defaultText, false, inputType, numberFirst, notSpeak, validator, listener);
    }


    public static void openInput(final CommonListFragment ctx, String prompt, String defaultText,
                                 int inputType, int notSpeak, Validator validator, final IInputHandler listener) {
        openInput(ctx, prompt, defaultText, inputType, false, notSpeak, validator, listener);
    }


    public static void openInput(final CommonListFragment ctx, String prompt, String defaultText,
                                 int inputType, boolean numberFirst, Validator validator, final IInputHandler listener) {
        openInput(ctx, prompt, defaultText, inputType, numberFirst, 0, validator, listener);
    }


    public static void openInput(final CommonListFragment ctx, String prompt, String defaultText, boolean hintDefault,
                                 int inputType, Validator validator, final IInputHandler listener) {
        openInput(ctx, prompt, defaultText, hintDefault, inputType, false, 0, validator, listener);
    }


    public static void openInput(final CommonListFragment ctx, String prompt, String defaultText,
                                 int inputType, Validator validator, final IInputHandler listener) {
        openInput(ctx, prompt, defaultText, inputType, false, 0, validator, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.elvator.support.R.layout.dialog_input);
        textSize = 18;
        optTextViewText();

        nameInputEditText = (EditText) findViewById(com.elvator.support.R.id.name);
        nameInputEditText.setOnEditorActionListener(this);
        nameInputEditText.requestFocus();
        nameInputEditText.setInputType(inputType);
        // Options are joined with " | ": starting with none and both flags set, the result is
        // "notSpeakKeyValue | numberFirst".
        String imeOptions = nameInputEditText.getPrivateImeOptions();
        if (notSpeakKeyValue == 1) {
            if (Fusion.isEmpty(imeOptions)) {
                nameInputEditText.setPrivateImeOptions("notSpeakKeyValue");
            } else {
                nameInputEditText.setPrivateImeOptions(imeOptions + " | notSpeakKeyValue");

            }
        }

        // Read again so numberFirst is appended after any notSpeakKeyValue option added just
        // above.
        imeOptions = nameInputEditText.getPrivateImeOptions();
        if (inputNumberFirst) {
            if (Fusion.isEmpty(imeOptions)) {
                nameInputEditText.setPrivateImeOptions("numberFirst");
            } else {
                nameInputEditText.setPrivateImeOptions(imeOptions + " | numberFirst");

            }
        }
        // Multi-line mode adds the multi-line flag on top of the configured input type and lets
        // the field grow from 12 up to 600 lines.
        if (validator != null && validator.isMultiLine()) {
            nameInputEditText.setMinLines(12);
            nameInputEditText.setMaxLines(600);
            nameInputEditText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | inputType);
            nameInputEditText.setSingleLine(false);

        }


        // The text is either placed in the field with the cursor after its last character, or used
        // as a hint that leaves the field empty.
        if (defaultText != null) {
            if (!hintDefault) {
                nameInputEditText.setText(defaultText);
                nameInputEditText.setSelection(this.defaultText.length());
            } else {
                nameInputEditText.setHint(defaultText);

            }
        }

        // The left button acts like a left swipe, deleting the last character.
        TextView button = (TextView) findViewById(com.elvator.support.R.id.btn_left);
        button.setText(optCancelText());
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFlingLeft();
                }
            });
        }


        // The right button acts like a right swipe, validating and then saving.
        button = (TextView) findViewById(com.elvator.support.R.id.btn_right);
        button.setText(optOkText());
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFlingRight();
                }
            });
        }
        // Tapping the layout speaks the input length. Passing null works because onSingleTapUp
        // never reads the event.
        View relativeLayout = findViewById(com.elvator.support.R.id.RelativeLayout);
        if (relativeLayout != null) {
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSingleTapUp(null);

                }
            });
        }
        nameInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

    }

    /**
     * Brings up the soft keyboard each time the window regains focus, including after the
     * back-press confirmation closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            EdittextUtil.showSoftInput(nameInputEditText);

        }
    }

    /**
     * @return the backConfirm
     */
    public static boolean isBackConfirm() {
        return backConfirm;
    }

    /**
     * 设置是否在返回之前提示确认
     * @param backConfirm the backConfirm to set
     */
    public static void setBackConfirm(boolean backConfirm) {
        InputDialog.backConfirm = backConfirm;
    }

    /**
     * Example: starting text "abc" edited to "ab" opens the confirmation, while unchanged text
     * goes straight to the base back handling. With hintDefault on and an empty field, getInput
     * returns the starting text, so no confirmation is shown.
     */
    @Override
    public void onBackPressed() {
        String input = getInput();
        if (backConfirm && !input.equals(defaultText)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(getOwnerActivity(), "您已经对文本做出了修改,请确认是否需要保存.") {
                @Override
                protected String onOkText() {
                    return "保存修改";
                }

                @Override
                public String optCancelText() {
                    return "左划放弃返回";
                }

                @Override
                public String optOkText() {
                    return "右划保存修改";
                }

            };
            confirmDialog.setOnResultListener(new onResultListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        // Saving goes through onFlingRight, so invalid text is still refused and
                        // the dialog stays open.
                        onFlingRight();

                    } else {
                        // Discarding is posted as message 1000 so it runs on the handler after
                        // this callback returns; it speaks the cancel text, reports false and
                        // dismisses this dialog.
                        mHandler.sendEmptyMessage(1000);
                    }
                }

            });
            confirmDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Always removes the last character, wherever the cursor is, and speaks the removed character
     * first. With an empty field, the left swipe falls through to the base dialog's behaviour.
     */
    @Override
    public void onFlingLeft() {
        // 删除一个字符
        int length = nameInputEditText.length();

        if (length > 0) {
            SessionManager.getInstance().speakNowToEnd(
                    "删除 "
                            + nameInputEditText.getText().subSequence(
                            length - 1, length));
            // Moves the cursor to the end before deleting.
            nameInputEditText.setSelection(length);
            nameInputEditText.getText().delete(length - 1, length);
        } else {
            super.onFlingLeft();
        }
    }

    /**
     * Always consumes the tap. An empty field speaks a no-input message; otherwise it speaks the
     * count, plus the remainder when a positive maximum exists. Example with maximum 40: 35
     * characters uses the remaining format with 5, while 40 or more uses the maximum format with
     * 40.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (Fusion.isEmpty(getInput())) {
            Fusion.syncTTS("您当前没有输入字符");
            return true;
        } else {
            int length = getInput().length();

            StringBuilder sb = new StringBuilder();
            sb.append(String.format(getContext().getString(com.elvator.support.R.string.format_input_prefix), length));
            if (validator != null && validator.getMaxLength() > 0) {
                int remain = validator.getMaxLength() - length;
                if (remain > 0) {
                    sb.append(String.format(getContext().getString(com.elvator.support.R.string.format_input_remain), remain));
                } else {
                    sb.append(String.format(getContext().getString(com.elvator.support.R.string.format_input_max), validator.getMaxLength()));
                }
            }
            Fusion.syncTTS(sb.toString());
        }
        return true;
    }

    /**
     * The validator's error is spoken and the dialog stays open. A null or empty error, as
     * DefaultValidator and InputValidator return for valid text, proceeds to the base right-swipe
     * handling.
     */
    @Override
    public void onFlingRight() {
        if (validator != null) {
            String errinfo = validator.isValid(getInput());
            if (!Fusion.isEmpty(errinfo)) {
                Fusion.syncTTS(errinfo);
                return;
            }
        }
        super.onFlingRight();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In multi-line mode the key-up is kept from the base dialog's handling so Enter only
        // adds a line.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && validator != null && validator.isMultiLine()) {
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * Assigned in onCreate; getInput, onFlingLeft and onSingleTapUp dereference it, so they need
     * the dialog to have been created.
     */
    protected EditText nameInputEditText = null;

    /**
     * Bound to the thread that creates the dialog. Message code 1000 is the discard path from
     * onBackPressed, and the three IME action codes posted by onEditorAction trigger a right
     * swipe; any other code is ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1000: {
                    SessionManager.getInstance().speakNow(onCanelText());
                    if (listener != null) {
                        listener.onResult(false);
                    }
                    dismiss();
                }
                break;
                case EditorInfo.IME_NULL:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    onFlingRight();
                    break;
            }
        }
    };


    /**
     * In single-line mode, actions are debounced: pending ones are dropped and the new actionId is
     * posted 500 ms later. Example: two DONE actions 200 ms apart lead to one onFlingRight.
     * Multi-line mode returns false, leaving the action to the editor.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (validator == null || !validator.isMultiLine()) {
            mHandler.removeMessages(EditorInfo.IME_ACTION_NEXT);
            mHandler.removeMessages(EditorInfo.IME_ACTION_DONE);
            mHandler.removeMessages(EditorInfo.IME_NULL);
            mHandler.sendEmptyMessageDelayed(actionId, 500);
            return true;
        }
        return false;
    }

    /**
     * Example: with hintDefault on, starting text "abc" and an empty field, the result is "abc";
     * with hintDefault off it would be "".
     */
    public String getInput() {
        String result = nameInputEditText.getText().toString();
        if (hintDefault && Fusion.isEmpty(result)) {
            result = defaultText != null ? defaultText : "";

        }
        return result;
    }


    /**
     * Reports touch events as unhandled at the dialog level.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }


    /**
     * Sets only the starting text. It reaches the field through onCreate, so calling it after the
     * dialog is shown does not change the field.
     */
    public void setInput(String text) {
        defaultText = text;
    }

    /**
     * When the validator gives a limit text L, the prompt P becomes "P，L"; without a validator or
     * with an empty limit, it is P alone.
     */
    @Override
    public String optPromptText() {
        if (validator != null) {
            String limit = validator.getLimitString();
            if (Fusion.isEmpty(limit)) {
                return prompt;
            } else {
                return MessageFormat.format("{0}，{1}", prompt, limit);
            }
        } else {
            return prompt;
        }
    }

    /**
     * Fixed spoken and button texts; the cancel and ok texts describe the swipe directions that
     * delete and save.
     */
    @Override
    public String onOkText() {
        return "收起键盘";
    }

    @Override
    public String optCancelText() {
        return "左划删除";
    }

    @Override
    public String optOkText() {
        return "右划保存";
    }

}

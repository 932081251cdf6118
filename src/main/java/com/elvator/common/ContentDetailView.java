/*
 * Shows a block of text for non-visual reading: the text arrives in the launching Intent, is
 * spoken aloud, and the character at the cursor and any phone number, email or web address under
 * it are marked with background spans. Pinyin markers of the form [=letters+tone] are stripped for
 * display, while a map from each marked Chinese character to its marked form lets spoken output
 * include the reading. Fling callbacks speak from the cursor or close the screen, and navigation
 * helpers move the cursor by character or by line and recompute the token. Delayed Handler
 * messages turn a press into either a character explanation or a long-press menu whose command ids
 * drive copy, dial, SMS, email and browse actions over the shared cursor, token and clip-marker
 * fields. A broadcast receiver registered in onCreate and removed in onDestroy drops queued speech
 * when a call starts or rings.
 */
package com.elvator.common;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that holds all reading state for one piece of text; every position field below indexes
 * contentDetail, the marker-free text, never originalContentDetail.
 */
public class ContentDetailView extends TouchFormActivity {
	/**
	 * Intent extra key for an optional phrase spoken on entry and used as the prefix of the
	 * context help string.
	 */
	public static final String SET_INTENT_ENTERSTRING = "EnterString";
	/**
	 * Intent extra key for the text to show; a null or empty value makes onCreate speak a notice
	 * and finish.
	 */
	public static final String SET_INTENT_CONTENTDETAIL = "ContentDetail";
	/**
	 * Intent extra key for an optional integer text size; -1, the default, leaves the view's own
	 * size.
	 */
	public static final String SET_INTENT_TEXTSIZE = "TextSize";
	/**
	 * Intent extra key for a boolean that makes onUserLeaveHint finish the activity.
	 */
	public static final String SET_INTENT_QUITONUSERHINTLEAVE = "QuitOnUserHintLeave";

	/**
	 * Opaque ARGB colour used for the cursor character and a detected token; changeColor picks
	 * highlightSpan only when passed exactly this value.
	 */
	private static final int HIGHLIGHT_COLOR = 0xff00cc00;
	/**
	 * Opaque ARGB colour used to mark a clip start point; any colour other than HIGHLIGHT_COLOR
	 * passed to changeColor ends up with this span.
	 */
	private static final int SELECTION_COLOR = 0xffff0000;

	/**
	 * Command ids stored in CmdListItem.cmdStrId and matched by the switch in showPopupMenu(List);
	 * each value must stay distinct.
	 */
	static final int APPEND_COPY = 1;
	static final int CANCEL = 3;
	static final int CANCEL_SELECTION = 2;
	static final int EMAIL_SEND = 8;
	static final int PHONE_CALL = 7;
	static final int REPLACE_COPY = 0;
	static final int REPLACE_COPY_ALL = 13;
	static final int SELECTION_START = 6;
	static final int SEND_SMS = 11;
	static final int SPECIAL_APPEND_COPY = 5;
	static final int SPECIAL_CANCEL = 10;
	static final int SPECIAL_REPLACE_COPY = 4;
	static final int URL_OPEN = 9;
	static final int URL_OPTS = 12;

	/**
	 * Shared, statically filled menus: normal for a pending clip range, phone, email and url for a
	 * detected token; showPopupMenu reads them but never changes them.
	 */
	public static final List<CmdListItem> normalMenuItems1 = new ArrayList<CmdListItem>(4);
	public static final List<CmdListItem> phoneMenuItems1 = new ArrayList<CmdListItem>(6);
	public static final List<CmdListItem> emailMenuItems1 = new ArrayList<CmdListItem>(5);
	public static final List<CmdListItem> urlMenuItems1 = new ArrayList<CmdListItem>(5);

	/**
	 * Index of the cursor character in contentDetail; it starts at 0 and the highlight and token
	 * detection are centred on it.
	 */
	private int currentPos;
	private int currentX;
	private int currentY;
	/**
	 * Inclusive bounds of the detected token; minPos == maxPos == 0 means no token, and maxPos -
	 * minPos > 0 is how setClipContent tells a token exists.
	 */
	private int minPos;
	private int maxPos;
	private int pressedX;
	private int pressedY;
	/**
	 * Single span instances reused for every repaint, so removeSpan in changeColor can find and
	 * clear the previous mark.
	 */
	private final BackgroundColorSpan selectionSpan = new BackgroundColorSpan(
			SELECTION_COLOR);
	private final BackgroundColorSpan highlightSpan = new BackgroundColorSpan(
			HIGHLIGHT_COLOR);

	/**
	 * Maps a Chinese character to the character followed by its bracketed pinyin marker; filled by
	 * markAllPinyinAnnotation, and a later match for the same character replaces an earlier one.
	 */
	private Map<Character, String> pinyinAnnotationMap = new HashMap<Character, String>();
	
	private boolean onNextLine = false;
	private boolean onNextPos = false;
	/**
	 * One-shot flags: once an edge of the text or of the line range has been announced, getNextPos
	 * and getNextLine stop repeating the announcement.
	 */
	private boolean reportLineStartEnd = true;
	private boolean reportLastStartLine = true;
	/**
	 * Set by the first long-press timeout; while true, later long-press messages are ignored.
	 */
	private boolean isLongPress = false;

	String originalContentDetail = null; //带有拼音注释的文本
	String contentDetail = null; //原始文本内容
	/**
	 * Length of contentDetail, set in initContentDisplay and used as the upper bound by the token
	 * scans.
	 */
	int contentLength = 0;  //原始文本长度

	protected ContentTextView textView = null;
	protected LinearLayout linearLayout = null;
	// 判断文字大小测试用变量
	float testSize = -1;

	private int currentLine=0;
	
	private int mClickCount = 0;
	
	// 拦截所有 touch 事件
	final View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		// Consumes every touch on the text view, so the widget never moves its own cursor or opens
		// links; hover events are routed here as well.
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	/** 主窗口按键事件监听 */
	protected final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
		
		// Consumes every key event on the container layout.
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return true;
		}
	};

	private boolean mQuitOnUserHintLeave = false; // 当应用切换到后台时，是否退出
	
	/**
	 * Edge-step flags for getNextPos: the first forward step after the start and the first
	 * backward step after the end are shortened by one so they land on the edge character.
	 */
	private boolean isFromLineStart = true; 
	private boolean isFromLineEnd = false; 
	
	
	/**
	 * Clip range markers as indexes into contentDetail; -1 means unset, and the two may be in
	 * either order.
	 */
	private int clipStart=-1;
	private int clipEnd=-1;

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the app, for example via the home key, closes this screen only when the
		// launching Intent asked for it.
		if (this.mQuitOnUserHintLeave) {
			this.finish();
		}
	}


	/**
	 * Returns the tail of str from beginIndex, or an empty string when beginIndex lies outside
	 * 0..length, so callers need no range checks.
	 */
	private String getSubString(String str, int beginIndex) {
		if (beginIndex < 0 || beginIndex > str.length()) {
			return "";
		}
		return str.substring(beginIndex);
	}

	/**
	 * Like the one-argument form but bounded; an index outside 0..length on either side gives an
	 * empty string instead of an exception.
	 */
	private String getSubString(String str, int beginIndex, int endIndex) {
		if (beginIndex < 0 || beginIndex > str.length() ||
			endIndex < 0 || endIndex > str.length()) {
			return "";
		}
		return str.substring(beginIndex, endIndex);
	}

	/**
	 * 获取当前选中的文字
	 * @return 当前选中的文字
	 */
	private String getSelectedText() {
		// maxPos is inclusive, hence + 1; with the 0/0 no-token state this returns the first
		// character, for example "a" for "abc".
		return getSubString(contentDetail, minPos, maxPos + 1);
	}
	
	private String getMarkedText() {
		// Orders the two markers so either selection direction works: clipStart 7 and clipEnd 3
		// give substring(3, 8), five characters inclusive of both ends.
		int min = Math.min(clipStart, clipEnd);
		int max = Math.max(clipStart, clipEnd);
		return getSubString(contentDetail, min, max + 1);
	}
	
	private SinglePressCheckHandler mSinglePressCheckHandler = new SinglePressCheckHandler();
	private int centerKeyPressCount = 0;
	private boolean centerKeyWorked = false;

	/**
	 * Turns presses into delayed messages: a single-press check fires after 500 ms and speaks an
	 * explanation of the cursor character, a long-press check fires after 1000 ms and opens the
	 * clip or action flow; callers cancel whichever check no longer applies.
	 */
	class SinglePressCheckHandler extends Handler {
		private static final long LONG_PRESS_TIMEOUT = 1 * 1000L;
		private static final int LONG_PRESS_TIMEOUT_MSG = 2;
		
		private static final long SINGLE_PRESS_TIMEOUT = 500;
		private static final int SINGLE_PRESS_TIMEOUT_MSG = 1;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SINGLE_PRESS_TIMEOUT_MSG) {
				// Resets the click counter before speaking, so the next press starts a fresh
				// count.
				mClickCount = 0;
				explainCharacter(contentDetail.charAt(currentPos));
			} else if (msg.what == LONG_PRESS_TIMEOUT_MSG){
				// Guard so a long press acts only once even if several timeout messages were
				// queued.
				if (isLongPress) {
					return;
				} else {
					isLongPress = true;
					setClipContent();
				}
			}
		}
		
		/**
		 * Each start call queues another message; cancelSingleClickCheck removes all of them at
		 * once.
		 */
		public void startSingleClickCheck() {
			sendMessageDelayed(obtainMessage(SINGLE_PRESS_TIMEOUT_MSG), SINGLE_PRESS_TIMEOUT);
		}
		
		public void cancelSingleClickCheck() {
			removeMessages(SINGLE_PRESS_TIMEOUT_MSG);
		}
		
		public void startLongClickCheck() {
			sendMessageDelayed(obtainMessage(LONG_PRESS_TIMEOUT_MSG), LONG_PRESS_TIMEOUT);
		}
		
		public void cancelLongClickCheck() {
			removeMessages(LONG_PRESS_TIMEOUT_MSG);
		}
	}

	/**
	 * Speaks a short return prompt to completion and closes the screen.
	 */
	protected void onFlingLeft() {
		SessionManager.getInstance().speakNowToEnd("返回");
		finish();
	}

	/**
	 * Speaks from the cursor to the end of the text; when any annotations exist, each annotated
	 * character is replaced by its character-plus-marker form so the speech engine gets the
	 * reading.
	 */
	protected void onFlingRight() {
		if (contentDetail != null) {
			String speak = getSubString(contentDetail, currentPos);
			// Nothing is spoken when the cursor is past the end, because getSubString then returns
			// an empty string.
			if (speak.length() > 0) {
				if (!pinyinAnnotationMap.isEmpty()) {
					StringBuilder annotated = new StringBuilder();
					for (int i = 0; i < speak.length(); i++) {
						Character key = speak.charAt(i);
						if (pinyinAnnotationMap.containsKey(key)) {
							annotated.append(pinyinAnnotationMap.get(key));
						} else {
							annotated.append(key);
						}
					}
					speak = annotated.toString();
				}
				SessionManager.getInstance().speakNow(speak);
			}
		}
	}

	private PhoneCallReceiver mCustomBroadcastReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered before the empty-content check, so it is registered even when
		// the activity finishes at once; onDestroy removes it in both cases.
		setContentView(R.layout.content_detail_view);
		IntentFilter intentFilter = new IntentFilter();
		mCustomBroadcastReceiver = new PhoneCallReceiver();
		// 启动系统自带phone_state广播机制
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED); // 监听电话拨打状态广播
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL); // 监听电话拨打广播
		registerReceiver(mCustomBroadcastReceiver, intentFilter);

		Intent intent = getIntent();
		mEnterString = intent.getStringExtra(SET_INTENT_ENTERSTRING);
		// Help text is the entry phrase, or a default resource string when none was given,
		// followed by the screen's help resource.
		mContextHelpString = (mEnterString == null ? getString(R.string.contentdetailview_w) : mEnterString)
				+ getString(R.string.content_detail_view_help);
		if (mEnterString != null) {
			SessionManager.getInstance().speakNowToEnd(mEnterString);
		}

		mQuitOnUserHintLeave = intent.getBooleanExtra(SET_INTENT_QUITONUSERHINTLEAVE, false);

		originalContentDetail = intent.getStringExtra(SET_INTENT_CONTENTDETAIL);
		// Strips markers such as a one-to-six-letter syllable plus tone digit 1-4 inside [= ];
		// every later index refers to this stripped text, not to the original.
		contentDetail = originalContentDetail == null ? null
				: originalContentDetail.replaceAll("\\[=[A-Za-z]{1,6}[1-4]\\]", "");// 去拼音反标
		if (contentDetail != null && contentDetail.length() > 0) {
			// Speaks the original text, markers included so the engine can use them, followed by a
			// suffix giving the stripped character count.
			String suffix = ",共" + contentDetail.length() + "个字符";
			SessionManager.getInstance().speakNow(originalContentDetail + suffix);
			// Must run on the original text, because the stripped copy no longer contains the
			// markers the pattern needs.
			markAllPinyinAnnotation(originalContentDetail);

			linearLayout = (LinearLayout)findViewById(R.id.linearlayout);
			linearLayout.setOnKeyListener(onKeyListener);
			linearLayout.setFocusable(true);
			linearLayout.setFocusableInTouchMode(true);
			
			// initTextView needs textView, and initContentDisplay needs the view's text for its
			// spans, so the order of these three steps matters.
			textView = (ContentTextView)findViewById(R.id.text);
			initTextView();
			
			initContentDisplay();
		} else {
			SessionManager.getInstance().speakNow(getString(R.string.empty_content));
			finish();
		}
	}

	protected void initTextView() {
		textView.setCursorVisible(true);
		// Autolink detection fills the URL spans that the no-argument showPopupMenu reads through
		// getUrls.
		textView.setAutoLinkMask(Linkify.ALL);
		
		// The view is made non-clickable and non-focusable so that only this activity's own
		// handling moves the cursor.
		textView.setClickable(false);
		textView.setText(contentDetail);
		
		// testSize is a float, so the int extra is widened; the -1 default means no size was
		// given.
		testSize = getIntent().getIntExtra(SET_INTENT_TEXTSIZE, -1);
		if (testSize != -1) {
			textView.setTextSize(testSize);
		}
		textView.setOnTouchListener(onTouchListener);

		textView.setFocusable(false);
		textView.setFocusableInTouchMode(false);
		// Hover listeners exist only from API 14; with touch exploration on, hover is converted to
		// a touch event, passed to onTouchListener, and the converted event is recycled
		// afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			textView.setOnHoverListener(new View.OnHoverListener() {
				
				@Override
				public boolean onHover(View view, MotionEvent event) {
					if (SessionManager.getInstance().isTouchExplorationEnabled()) {
						MotionEvent touchEvent = MotionEventCompatUtils.convertHoverToTouch(event);
						boolean handled = onTouchListener.onTouch(view, touchEvent);
						touchEvent.recycle();
						return handled;
					}
					return true;
				}
			});
		}
	}
	
	/**
	 * Paints the initial cursor and, for a printable ASCII character at the cursor, grows a token
	 * rightward through printable ASCII, trims trailing punctuation, and keeps it only if it reads
	 * as a phone number, email or URL; otherwise a digit run is tried, and failing that the token
	 * is cleared to 0/0.
	 */
	protected void initContentDisplay() {
		// The display metrics are read here but not used in the lines below.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		contentLength = contentDetail.length();
		if (contentLength >= 1) {
			changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
			
			char firstChar = contentDetail.charAt(currentPos);
			// 0x21..0x7E is printable ASCII without space, so Chinese text and whitespace at the
			// cursor never start a token.
			if (firstChar > 0x0020 && firstChar < 0x007F) {
				minPos = currentPos;
				maxPos = minPos + 1;
				while (maxPos < contentLength) {
					if (contentDetail.charAt(maxPos) <= 0x0020)
						break;
					else if (contentDetail.charAt(maxPos) >= 0x007F)
						break;
					maxPos++;
				}
				// The scan stops one past the last accepted character, so it steps back by one;
				// for "abc def" maxPos reaches 3, the space, and ends at 2.
				maxPos--;
				while (maxPos != currentPos) {
					if (!isSpecialCharacter(contentDetail.charAt(maxPos)))
						break;
					maxPos--;
				}

				// 检查选中字符串是否为号码或邮箱地址
				String selectedText = getSelectedText();
				if (isPhoneNumber(selectedText) ||
					isEmailAddress(selectedText) ||
					isURL(selectedText)) {
					changeColor(HIGHLIGHT_COLOR, minPos, maxPos + 1);
				} else if (firstChar >= '1' && firstChar <= '9') {
					minPos = currentPos;
					maxPos = minPos + 1;
					boolean preIsSpace = false;
					while (maxPos < contentLength) {
						if ((contentDetail.charAt(maxPos) >= '1' &&
							 contentDetail.charAt(maxPos) <= '9') ||
							contentDetail.charAt(maxPos) == ' ') {
							if (contentDetail.charAt(maxPos) == ' ') {
								if (preIsSpace) {
									break;
								}
								preIsSpace = true;
							} else {
								preIsSpace = false;
							}
							maxPos++;
						} else {
							break;
						}
					}
					maxPos--;
					if (isPhoneNumber(getSelectedText())) {
						changeColor(HIGHLIGHT_COLOR, minPos, maxPos+1);
					} else {
						// A digit run that is not a phone number leaves no token, although the
						// single-character highlight stays.
						minPos = 0;
						maxPos = 0;
					}
				} else {
					minPos = 0;
					maxPos = 0;
				}
			}
		}
	}
	
	
	/**
	 * Same token detection as initContentDisplay, but it also scans left from the cursor, then
	 * speaks either the token or the single cursor character and gives vibration and sound
	 * feedback.
	 */
	private void toNextPosAction(){
		if (contentLength >= 1) {
			changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
			
			char firstChar = contentDetail.charAt(currentPos);
			if ((firstChar > 0x0020 && firstChar < 0x007F) && currentPos >= 0) {
				// Backward scan to the first non-printable-ASCII character; the loop ends on that
				// index or on -1 and the increment returns to the token's first character.
				minPos = currentPos - 1;
				while (minPos != -1) {
					if (contentDetail.charAt(minPos) <= 0x0020)
						break;
					else if (contentDetail.charAt(minPos) >= 0x007F)
						break;
					minPos--;
				}
				minPos++;
				// Leading punctuation is skipped, except that an opening parenthesis is kept so an
				// area code such as "(010)" stays in the phone token.
				while (minPos != currentPos && minPos < contentLength
						&& isSpecialCharacter(contentDetail.charAt(minPos))) {
					if (contentDetail.charAt(minPos) == '(')
						break;
					minPos++;
				}

				maxPos = currentPos + 1;
				while (maxPos < contentLength) {
					if (contentDetail.charAt(maxPos) <= 0x0020)
						break;
					else if (contentDetail.charAt(maxPos) >= 0x007F)
						break;
					maxPos++;
				}
				maxPos--;
				while (maxPos != currentPos) {
					if (!isSpecialCharacter(contentDetail.charAt(maxPos)))
						break;
					maxPos--;
				}

				// 检查选中字符串是否为号码或邮箱地址
				String selectedText = getSelectedText();
				if (isPhoneNumber(selectedText) ||
					isEmailAddress(selectedText) ||
					isURL(selectedText)) {
					changeColor(HIGHLIGHT_COLOR, minPos, maxPos + 1);
				} else if (firstChar >= '1' && firstChar <= '9') {
					// Digit fallback in both directions: for "call 123 4567 now" with the cursor
					// on '4', the span grows to "123 4567", which then has to pass isPhoneNumber.
					minPos = currentPos - 1;
					boolean preIsSpace = false;
					while (minPos != -1) {
						if (((contentDetail.charAt(minPos) >= '1' && contentDetail
								.charAt(minPos) <= '9')
								|| contentDetail.charAt(minPos) == ' ')) {
							if (contentDetail.charAt(minPos) == ' ') {
								if (preIsSpace) {
									break;
								}
								preIsSpace = true;
							} else {
								preIsSpace = false;
							}
							minPos--;
						} else {
							break;
						}
					}
					minPos++;
					maxPos = currentPos + 1;
					preIsSpace = false;
					while (maxPos < contentLength) {
						if (((contentDetail.charAt(maxPos) >= '1' && contentDetail
								.charAt(maxPos) <= '9')
								|| contentDetail.charAt(maxPos) == ' ')) {
							if (contentDetail.charAt(maxPos) == ' ') {
								if (preIsSpace) {
									break;
								}
								preIsSpace = true;
							} else {
								preIsSpace = false;
							}
							maxPos++;
						} else {
							break;
						}
					}
					maxPos--;
					if (isPhoneNumber(getSelectedText())) {
						changeColor(HIGHLIGHT_COLOR, minPos, maxPos+1);
					} else {
						minPos = 0;
						maxPos = 0;
					}
				} else {
					minPos = 0;
					maxPos = 0;
				}
			} else {
				minPos = 0;
				maxPos = 0;
			}

			// The whole token is spoken only when the cursor sits on its first or last character;
			// otherwise, or with no token, the cursor character is spoken, using its pinyin-marked
			// form when one exists.
			if (minPos == maxPos || 
					(currentPos != minPos && currentPos != maxPos)) {
				if (pinyinAnnotationMap.containsKey(contentDetail.charAt(currentPos))) {
					SessionManager
							.getInstance()
							.speakNow(
									pinyinAnnotationMap.get(contentDetail
											.charAt(currentPos)));
				} else {
					SessionManager
							.getInstance()
							.speakNow(
									Util.getCharacterSpeakStrInContentDetailView(contentDetail
											.charAt(currentPos)));
				}
			} else {
				String check = getSelectedText();
				if (check.length() > 0) {
					SessionManager.getInstance().speakNow(check);
				}
			}
			Util.notifyVibrate(mContext);
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		}
	}
	
	/**
	 * Speaks the whole layout line holding currentLine, with pinyin replacement, and then runs the
	 * same two-direction token detection as toNextPosAction around currentPos.
	 */
	private void toNextLineAction() {
		// getLineEnd returns an inclusive index, so + 1 turns it into the exclusive end that
		// substring needs.
		String speakStr = getSubString(contentDetail, getLineStart(currentLine), getLineEnd(currentLine) + 1);
		if (!pinyinAnnotationMap.isEmpty()) {
			StringBuilder annotated = new StringBuilder();
			for (int i = 0; i < speakStr.length(); i++) {
				Character key = speakStr.charAt(i);
				if (pinyinAnnotationMap.containsKey(key)) {
					annotated.append(pinyinAnnotationMap.get(key));
				} else {
					annotated.append(key);
				}
			}
			speakStr = annotated.toString();
		}
		SessionManager.getInstance().speakNow(speakStr);
		Util.notifyVibrate(mContext);
		Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);

		changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
		char firstChar = contentDetail.charAt(currentPos);
		if ((firstChar > 0x0020 && firstChar < 0x007F) && currentPos >= 0) {
			minPos = currentPos - 1;
			while (minPos != -1) {
				if (contentDetail.charAt(minPos) <= 0x0020)
					break;
				else if (contentDetail.charAt(minPos) >= 0x007F)
					break;
				minPos--;
			}
			minPos++;
			while (minPos != currentPos && minPos < contentLength
					&& isSpecialCharacter(contentDetail.charAt(minPos))) {
				if (contentDetail.charAt(minPos) == '(')
					break;
				minPos++;
			}

			maxPos = currentPos + 1;
			while (maxPos < contentLength) {
				// A NUL character ends the forward scan here; since it is below 0x20 the next test
				// would also stop on it.
				if (contentDetail.charAt(maxPos) == '\0')
					break;
				else if (contentDetail.charAt(maxPos) <= 0x0020)
					break;
				else if (contentDetail.charAt(maxPos) >= 0x007F)
					break;
				maxPos++;
			}
			maxPos--;

			while (maxPos != currentPos) {
				if (!isSpecialCharacter(contentDetail.charAt(maxPos)))
					break;
				maxPos--;
			}

			// 检查选中字符串是否为号码或邮箱地址
			String selectedText = getSelectedText();
			if (isPhoneNumber(selectedText) ||
				isEmailAddress(selectedText) ||
				isURL(selectedText)) {
				changeColor(HIGHLIGHT_COLOR, minPos, maxPos + 1);
			} else if (firstChar >= '1' && firstChar <= '9') {
				minPos = currentPos - 1;
				boolean preIsSpace = false;
				while (minPos != -1) {
					if (((contentDetail.charAt(minPos) >= '1' && contentDetail
							.charAt(minPos) <= '9')
							|| contentDetail.charAt(minPos) == ' ')) {
						if (contentDetail.charAt(minPos) == ' ') {
							if (preIsSpace) {
								break;
							}
							preIsSpace = true;
						} else {
							preIsSpace = false;
						}
						minPos--;
					} else {
						break;
					}
				}
				minPos++;
				maxPos = currentPos + 1;
				preIsSpace = false;
				while (maxPos < contentLength) {
					if (((contentDetail.charAt(maxPos) >= '1' && contentDetail
							.charAt(maxPos) <= '9')
							|| contentDetail.charAt(maxPos) == ' ')) {
						if (contentDetail.charAt(maxPos) == ' ') {
							if (preIsSpace) {
								break;
							}
							preIsSpace = true;
						} else {
							preIsSpace = false;
						}
						maxPos++;
					} else {
						break;
					}
				}
				maxPos--;

				if (isPhoneNumber(getSelectedText())) {
					changeColor(HIGHLIGHT_COLOR, minPos, maxPos + 1);
				} else {
					minPos = 0;
					maxPos = 0;
				}
			}else {
				minPos = 0;
				maxPos = 0;
			}
		} else {
			minPos = 0;
			maxPos = 0;
		}
	}
	
	/**
	 * Returns currentLine + direction, clamped to the layout's line range; on the first overshoot
	 * it moves currentPos to the same horizontal spot on the edge line and speaks that character.
	 * A direction of 0 returns -1.
	 */
	private int getNextLine(int direction) {
		int line = -1;
		int maxLineCount = textView.getLayout().getLineCount();
		if (direction != 0) {
			line = currentLine + direction;
			if (direction > 0) {
				if ((line) > (maxLineCount - 1)) {
					if (reportLastStartLine) {
						reportLastStartLine = false;
						// Keeps the cursor's x coordinate, so a step past the last line lands in
						// the same column of that line.
						currentPos = getNextLinePosition(maxLineCount - 1);
						if (pinyinAnnotationMap.containsKey(contentDetail.charAt(currentPos))) {
							SessionManager.getInstance().speakNow(
											pinyinAnnotationMap.get(contentDetail.charAt(currentPos)));
						} else {
							SessionManager.getInstance().speakNow(
											Util.getCharacterSpeakStrInContentDetailView(contentDetail.charAt(currentPos)));
						}
					}
					return maxLineCount - 1;
				} 
			} else {
				if (line < 0) {
					if (reportLastStartLine) {
						reportLastStartLine = false;
						currentPos = getNextLinePosition(0);
						if (pinyinAnnotationMap.containsKey(contentDetail.charAt(currentPos))) {
							SessionManager
									.getInstance()
									.speakNow(
											pinyinAnnotationMap.get(contentDetail
													.charAt(currentPos)));
						} else {
							SessionManager
									.getInstance()
									.speakNow(
											Util.getCharacterSpeakStrInContentDetailView(contentDetail
													.charAt(currentPos)));
						}
					}
					return 0;
				}
			} 
		}
		return line;
	}
	
	/**
	 * Returns currentPos + delta, clamped to 0..length-1; a delta of 0 returns -1. The first edge
	 * hit announces itself and sets the flag that shortens the next step in the other direction.
	 */
	private int getNextPos(int delta) {
		int nextPos = -1;
		if (delta != 0) {
			if (delta > 0) {
				nextPos = currentPos + delta;
				// Right after the start edge, a forward step of 1 gives nextPos 0, so the first
				// character is read before the cursor moves past it.
				if (isFromLineStart) {
					nextPos--;
					isFromLineStart = false;
				}
				if (nextPos > contentDetail.length()-1) {
					if (reportLineStartEnd) {
						reportLineStartEnd = false;
						SessionManager.getInstance().speakNow("已到航尾,共"
								+ contentDetail.length() + "个字符");
						isFromLineEnd = true;
					}
					// Returns the last index even after the announcement has been used up, so
					// repeated steps stay on the last character.
					return contentDetail.length() -1;
				}
			} else {
				nextPos = currentPos + delta;
				if (isFromLineEnd) {
					nextPos++;
					isFromLineEnd = false;
				}
				if (nextPos < 0) {
					if (reportLineStartEnd) {
						reportLineStartEnd = false;
						SessionManager.getInstance().speakNow("已到航首");
						isFromLineStart = true;
					}
					return 0;
				}
			}
		} 
		return nextPos;
	}
	
	/**
	 * Layout start offset of the line, clamped into 0..length-1 so it is always a valid charAt
	 * index.
	 */
	private int getLineStart(int line) {
		int linePos = textView.getLayout().getLineStart(line);
		return Math.max(Math.min(contentDetail.length()-1, linePos), 0);
	}
	
	private int getLineEnd(int line) {
		// Layout line ends are exclusive, so - 1 makes this the last character of the line, capped
		// at the last index of the text.
		return Math.min(textView.getLayout().getLineEnd(line) - 1, contentDetail.length() -1);
	}
	
	/**
	 * Maps the cursor's pixel x onto the target line; getOffsetForHorizontal may return the text
	 * length, so the result is capped at the last index.
	 */
	private int getNextLinePosition(int line) { 
		float x = textView.getLayout().getPrimaryHorizontal(currentPos);
		return Math.min(textView.getLayout().getOffsetForHorizontal(line, x), contentDetail.length() - 1);
	}
	
	/**
	 * Long-press action: with no clip start, it records one and then either opens the menu that
	 * fits the token type or marks the start in the selection colour; with a start already set, it
	 * offers the copy menu for the range.
	 */
	private void setClipContent() {
		Util.notifyVibrate(mContext);
		Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		if (clipStart == -1) {
			clipStart = currentPos;
			// A token here only ever passed the phone, email or URL tests in the detection code,
			// so whatever is neither phone nor email gets the URL menu.
			if ((maxPos - minPos) > 0) {
				String check = getSelectedText();
				if (isPhoneNumber(check)) {
					showPopupMenu(phoneMenuItems1);
				} else if (isEmailAddress(check)) {
					showPopupMenu(emailMenuItems1);
				} else {
					showPopupMenu(urlMenuItems1);
				}
			} else {
				changeColor(SELECTION_COLOR, currentPos, currentPos + 1);
				SessionManager.getInstance().speakNow("设为复制起始点");
			}
		} else {
			showPopupMenu(normalMenuItems1);
		}
	}
	
	@Override
	protected void onPause() {
		// Cancels both pending checks so a press timeout cannot speak or open a dialog after the
		// screen has gone to the background.
		mSinglePressCheckHandler.cancelLongClickCheck();
		mSinglePressCheckHandler.cancelSingleClickCheck();
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		String sayTag = "返回";
		SessionManager.getInstance().speakNowToEnd(sayTag);
		super.onBackPressed();
	}
	
	/**
	 * Speaks a symbol's name when Util knows one; otherwise it asks the speech service to speak
	 * the character with an explanation and vibrates.
	 */
	private void explainCharacter(char ch) {
		// 声音朗读单个字符
		String remark = Util.getSymbolSpeakName(ch, true, true, true);
		if (remark != null) {
			SessionManager.getInstance().speakNow(remark);
		} else {
			Intent intent = SessionManager.getIntentOfSpeakService();
			intent.putExtra("speakNowWithExplanation", String.valueOf(ch));
			startService(intent);
			Util.notifyVibrate(mContext);
		}
	}
	
	private void markAllPinyinAnnotation(String argOriginalContentDetail) {
		// Matches a CJK Unified Ideograph followed immediately by its marker; the key is that
		// character and the value is the full match, character included.
		String reg = "[一-龥]\\[=[A-Za-z]{1,6}[1-4]\\]";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(argOriginalContentDetail);
		while (matcher.find()) {
			String annotation = matcher.group();
			Character mapKey = annotation.charAt(0);
			pinyinAnnotationMap.put(mapKey, annotation);
		}
	}
	
	/**
	 * Moves the widget selection and repaints a single mark; both spans are removed first, so at
	 * most one highlight is ever visible.
	 */
	private void changeColor(int color, int start, int end) {
		textView.setSelection(start, end);
		textView.getText().removeSpan(selectionSpan);
		textView.getText().removeSpan(highlightSpan);
		if (color == HIGHLIGHT_COLOR) {
			// Exclusive on both ends, so text typed at either edge would not extend the mark.
			textView.getText().setSpan(highlightSpan, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			textView.getText().setSpan(selectionSpan, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Accepts three shapes: an 11-digit mobile number starting 13..19, a landline with optional
	 * (area code) and optional - or space separators such as "010-12345678", or a bare 5 or 6
	 * digit short number.
	 */
	private boolean isPhoneNumber(String str) {
		Pattern mobilePattern = Pattern
				.compile("^(1[3-9][0-9])\\d{8}$");
		Matcher matcher1 = mobilePattern.matcher(str);

		Pattern telephonePattern = Pattern
				.compile("^(\\(?(\\d{3,4})\\)?[- ]?)?(\\d{3,4})[- ]?(\\d{4,5})$");
		Matcher matcher2 = telephonePattern.matcher(str);

		Pattern telephone = Pattern.compile("^\\d{5,6}$");
		Matcher matcher3 = telephone.matcher(str);

		return matcher1.matches() || matcher2.matches() || matcher3.matches();
	}
	
	private boolean isEmailAddress(String str) {
		Pattern emailPattern = Pattern.compile("^([\\w-])+@([\\w-])+((\\.[\\w-]{2,3}){1,3})$");
		Matcher matcher = emailPattern.matcher(str);
		if (matcher.matches()) {
			return true;
		}
		return false;
	}

	private boolean isURL(String str) {
		Pattern patternURL = Pattern
				.compile("^(http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?$");
		Matcher matcher = patternURL.matcher(str);
		if (matcher.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * True for exactly the ASCII punctuation characters listed; used to trim tokens at their
	 * edges.
	 */
	public boolean isSpecialCharacter(char a) {
		return "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".indexOf(a) >= 0;
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate, which runs before any early finish, so
		// the receiver is always registered here.
		unregisterReceiver(mCustomBroadcastReceiver);
		super.onDestroy();
	}

	/** 弹出操作列表，此方法不使用 */
	private void showPopupMenu() {
		// Builds the menu from the widget's autolinked spans, skipping mail links; each item shows
		// and speaks its URL with any tel: or mailto: prefix removed.
		URLSpan[] urls = textView.getUrls();
		List<CmdListItem> list = new ArrayList<CmdListItem>();
		if (urls != null) {
			for (int i = 0; i < urls.length; i++) {
				URLSpan urlSpan = urls[i];
				String cmdStr = urlSpan.getURL();
				if (cmdStr.startsWith("mailto:")) {
					continue;
				}
				list.add(new CmdListItem(URL_OPTS, cmdStr) {
					@Override
					protected String getItem() {
						return cmdStr.replaceFirst("((tel)|(mailto)):", "");
					}
					@Override
					protected String getSpeakString() {
						return getItem();
					}
				});
			}
		}
		// Speaks a notice and opens no dialog when the text holds no link.
		if (list.isEmpty()) {
			SessionManager.getInstance().speakNow("没有找到链接或电话号码");
			return;
		}
		showPopupMenu(list);
	}

	private void showPopupMenu(final List<CmdListItem> mItemList) {
		SessionManager.getInstance().speakNow("快捷操作列表");
		
		// A fresh full-screen dialog on each call; the choice of item dismisses it after running
		// the command.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.list);
		
		CommonGestureListView listView = (CommonGestureListView) dialog.findViewById(R.id.list);
		// The list theme comes from a system setting, defaulting to theme 1; any other value
		// leaves the list view's default look.
		int style = Settings.System.getInt(getContentResolver(),
				"ListTouchFormSet", ListTouchFormActivity.LISTTOUCHFORMTHEME_1);
		if (style == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			listView.setBackgroundResource(R.color.common_list_bg);
			listView.setDivider(getResources().getDrawable(R.color.common_list_divider));
			listView.setDividerHeight(1);
		} else if (style == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			listView.setBackgroundResource(R.color.common_list_bg_2);
			listView.setDivider(getResources().getDrawable(R.color.common_list_divider_2));
			listView.setDividerHeight(1);
		}
		listView.setExtendsTouchFormActivity(false);
		listView.setItemsData(mItemList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CmdListItem item = mItemList.get(position);
				switch (item.cmdStrId) {
				case REPLACE_COPY:
					ReplaceCopy(mContext);
					break;
				case APPEND_COPY:
					AppendCopy(mContext);
					break;
				case CANCEL_SELECTION:
					CancelSelection(mContext);
					break;
				case CANCEL:
					Cancel(mContext);
					break;
				case SPECIAL_REPLACE_COPY:
					SpecialReplaceCopy(mContext);
					break;
				case SPECIAL_APPEND_COPY:
					SpecialAppendCopy(mContext);
					break;
				case SELECTION_START:
					SetStartPoint(mContext);
					break;
				case PHONE_CALL:
					PhoneCall(mContext);
					break;
				case EMAIL_SEND:
					EmailSend(mContext);
					break;
				case URL_OPEN:
					URLOpen(mContext);
					break;
				case SPECIAL_CANCEL:
					SpecialCancel(mContext);
					break;
				case SEND_SMS:
					SendSms(mContext);
					break;
				case URL_OPTS:
					String cmdStr = item.cmdStr;
					// Phone links go to Util.makePhoneCall only when a particular phone package is
					// installed; otherwise a DIAL intent opens the dialer with the number filled
					// in.
					if (cmdStr.startsWith("tel:")) {
						String number = item.getItem();
						if (Util.isAppInstalled(mContext, "com.elvator.phonepackage")) {
							Util.makePhoneCall(mContext, number);
						} else {
							final Intent intent = new Intent("android.intent.action.DIAL");
							final Uri data = Uri.parse(cmdStr);
							intent.setData(data);
							startActivity(intent);
						}
					} else {
						// Other links open in a particular browser package when it is installed,
						// and otherwise through the system chooser.
						final Intent intent = new Intent("android.intent.action.VIEW", Uri
								.parse(cmdStr));
						if (Util.isAppInstalled(mContext, "com.elvator.browser")) {
							intent.setPackage("com.elvator.browser");
							startActivity(intent);
						} else {
							startActivity(Intent.createChooser(intent, "请选择浏览应用"));
						}
					}
					break;
				case REPLACE_COPY_ALL:
					// Copies the whole marker-free text, not the selection.
					Util2.setClipboardContent(contentDetail, ContentDetailView.this);
					SessionManager.getInstance().speakNow("已复制");
					break;
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Ends the range at the cursor, replaces the clipboard with the inclusive marked text, speaks
	 * a summary with its length, then clears both markers and restores the cursor highlight.
	 */
	public void ReplaceCopy(Context context) {
		clipEnd = currentPos;
		String clip = getMarkedText();
		Util2.setClipboardContent(clip, context);
		SessionManager.getInstance().speakNow("已复制:" + Util.getSimpleSentenceSpeakString(clip) + " 共"
				+ clip.length() + "个字符");
		clipStart = -1;
		clipEnd = -1;
		changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
	}
	
	/**
	 * As ReplaceCopy, but the marked text is appended to the clipboard contents.
	 */
	public void AppendCopy(Context context) {
		clipEnd = currentPos;
		String clip = getMarkedText();
		Util2.appendClipboardContent(clip, context);
		SessionManager.getInstance().speakNow(
				"已追加复制:" + Util.getSimpleSentenceSpeakString(clip) + " 共"
						+ clip.length() + "个字符");
		clipStart = -1;
		clipEnd = -1;
		changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
	}
	
	/**
	 * Copies the detected token (minPos..maxPos), not the clip range, and also clears any clip
	 * markers.
	 */
	public void SpecialReplaceCopy(Context context) {
		String clip = getSelectedText();
		Util2.setClipboardContent(clip, context);
		SessionManager.getInstance().speakNow("已复制:" + Util.getSimpleSentenceSpeakString(clip) + " 共"
				+ clip.length() + "个字符");
		clipStart = -1;
		clipEnd = -1;
		changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
	}
	
	public void SpecialAppendCopy(Context context) {
		String clip = getSelectedText();
		Util2.appendClipboardContent(clip, context);
		SessionManager.getInstance().speakNow(
				"已追加复制:" + Util.getSimpleSentenceSpeakString(clip) + " 共"
						+ clip.length() + "个字符");
		clipStart = -1;
		clipEnd = -1;
		changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
	}
	
	/**
	 * Clears both clip markers and repaints the single-character highlight over the red start
	 * mark.
	 */
	public void CancelSelection(Context context) {
		clipStart = -1;
		clipEnd = -1;
		changeColor(HIGHLIGHT_COLOR, currentPos, currentPos + 1);
		SessionManager.getInstance().speakNow("已取消选择");
	}
	
	public void Cancel(Context context) {
		SessionManager.getInstance().speakNow("已取消");
	}

	/**
	 * Clears only the start marker, which setClipContent set just before this menu opened, so the
	 * next long press begins a new range.
	 */
	public void SpecialCancel(Context context) {
		SessionManager.getInstance().speakNow("已取消");
		clipStart = -1;
	}
	
	/**
	 * Moves the clip start to the cursor and marks it in the selection colour; the token highlight
	 * is replaced.
	 */
	public void SetStartPoint(Context context) {
		clipStart = currentPos;
		changeColor(SELECTION_COLOR, currentPos, currentPos + 1);
	}
	
	/**
	 * Dials the detected token as it stands; spaces or brackets from the digit scan are passed
	 * along unchanged.
	 */
	public void PhoneCall(Context context) {
		String clip = getSelectedText();
		Util.makePhoneCall(context, clip);
	}
	
	public void SendSms(Context context) {
		String clip = getSelectedText();
		Util.sendSms(context, clip);
	}
	
	public void EmailSend(Context context) {
		String clip = getSelectedText();
		// message/rfc822 limits the chooser to mail apps, and EXTRA_EMAIL needs a String array of
		// recipients.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { clip });
		startActivity(Intent.createChooser(intent, "请选择邮件应用"));
	}
	
	public void URLOpen(Context context) {
		String clip = getSelectedText();
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(clip));
		startActivity(Intent.createChooser(intent, "请选择浏览应用"));
	}
	
    /* 命令菜单。 */
    static {
    	// Each item pairs a command id with the label shown and spoken in the dialog; list order
    	// is menu order.
    	normalMenuItems1.add(new CmdListItem(ContentDetailView.REPLACE_COPY,
    			"替换复制所选内容"));
    	normalMenuItems1.add(new CmdListItem(ContentDetailView.APPEND_COPY,
    			"追加复制所选内容"));
    	normalMenuItems1.add(new CmdListItem(ContentDetailView.CANCEL_SELECTION,
    			"取消选择"));
    	normalMenuItems1.add(new CmdListItem(ContentDetailView.REPLACE_COPY_ALL,
    			"全部复制"));
    	normalMenuItems1.add(new CmdListItem(ContentDetailView.CANCEL, "取消"));

    	phoneMenuItems1.add(new CmdListItem(ContentDetailView.PHONE_CALL,
    			"拨打电话"));
    	phoneMenuItems1.add(new CmdListItem(ContentDetailView.SEND_SMS,
    			"发送短信"));
    	phoneMenuItems1.add(new CmdListItem(ContentDetailView.SPECIAL_REPLACE_COPY,
    			"替换复制电话号码"));
    	phoneMenuItems1.add(new CmdListItem(ContentDetailView.SPECIAL_APPEND_COPY,
    			"追加复制电话号码"));
    	phoneMenuItems1.add(new CmdListItem(ContentDetailView.SELECTION_START,
    			"设为起始点"));
    	phoneMenuItems1.add(new CmdListItem(ContentDetailView.SPECIAL_CANCEL,
    			"取消"));

    	emailMenuItems1.add(new CmdListItem(ContentDetailView.EMAIL_SEND,
    			"发送邮件"));
    	emailMenuItems1.add(new CmdListItem(ContentDetailView.SPECIAL_REPLACE_COPY,
    			"替换复制邮件地址"));
    	emailMenuItems1.add(new CmdListItem(ContentDetailView.SPECIAL_APPEND_COPY,
    			"追加复制邮件地址"));
    	emailMenuItems1.add(new CmdListItem(ContentDetailView.SELECTION_START,
    			"设为起始点"));
    	emailMenuItems1.add(new CmdListItem(ContentDetailView.SPECIAL_CANCEL,
    			"取消"));

    	urlMenuItems1.add(new CmdListItem(ContentDetailView.URL_OPEN,
    			"浏览网页"));
    	urlMenuItems1.add(new CmdListItem(ContentDetailView.SPECIAL_REPLACE_COPY,
    			"替换复制网页地址"));
    	urlMenuItems1.add(new CmdListItem(ContentDetailView.SPECIAL_APPEND_COPY,
    			"追加复制网页地址"));
    	urlMenuItems1.add(new CmdListItem(ContentDetailView.SELECTION_START,
    			"设为起始点"));
    	urlMenuItems1.add(new CmdListItem(ContentDetailView.SPECIAL_CANCEL,
    			"取消"));
    }

	/**
	 * 自定义广播接收器，监听系统打电话广播
	 *
	 */
	private class PhoneCallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops queued speech when an outgoing call starts or the phone starts ringing, so
			// reading does not talk over the call.
			Bundle bundle = intent.getExtras();
			String action = intent.getAction();
			// Actions without a name are ignored, and so are phone-state intents without a state
			// extra.
			if (action == null) {
				return;
			}
			if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                SessionManager.getInstance().clearRemainSpeakItems();
			} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) { // 来电响铃状态
				String callState = bundle
						.getString(TelephonyManager.EXTRA_STATE);
				if (callState == null) {
					return;
				}
				if (callState
						.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					SessionManager.getInstance().clearRemainSpeakItems();
				}
			}
		}
	}

}

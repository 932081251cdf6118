/*
 * Holds process-wide settings in one lazily created instance: the user-type flag and the lists of
 * gestures that mean back, cursor forward and cursor backward. initCursorMovementGestures loads
 * the lists from a JSON setting read through SessionManager, and the gesture checks use them.
 * While a list is null, its check falls back to a single fixed fling.
 */
package com.elvator.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.gesture.TouchActionObserver;

import java.util.List;

public class SingtonSettings {
  private static final String CURSOR_MOVEMENT_MODE_SETTING_KEY = "CursorMovementMode";
  /**
   * Created on the first getInstance call; hasSetValue reports whether that call has happened.
   */
  private static SingtonSettings mInstance = null;

  //是否为普通用户
  private boolean mForNormalUser = false;

  /**
   * Cached mode, which stays 0 until a different mode is loaded.
   */
  private int currentCursorMovementMode = 0;
  private List<Integer> backGestures;
  private List<Integer> cursorForwardGestures;
  private List<Integer> cursorBackwardGestures;

  private SingtonSettings() {
  }

  public static SingtonSettings getInstance() {
    if (mInstance == null) {
      mInstance = new SingtonSettings();
    }
    return mInstance;
  }

  public static boolean hasSetValue() {
    return mInstance != null;
  }

  public void setForNormalUser(boolean forNormalUser) {
    mForNormalUser = forNormalUser;
  }

  public static boolean isForNormalUser() {
    // Returns true in every case, without reading mForNormalUser.
    return true; 
  }

  public static void toastShow(Context mContext, String text) {
    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
  }

  /**
   * Reads the JSON string stored under the cursor mode key and changes nothing when that string is
   * empty or absent. The lists are reloaded only when the stored mode differs from the cached one,
   * which starts at 0. A stored mode of 0 therefore leaves the lists as they were, which is null
   * on first use.
   */
  public void initCursorMovementGestures() {
    String settingStr = SessionManager.getInstance().GString(
        CURSOR_MOVEMENT_MODE_SETTING_KEY, null);

    if (!TextUtils.isEmpty(settingStr)) {
      JSONObject settings = JSONObject.parseObject(settingStr);
      int cursorMode  = settings.getIntValue("currentCursorMovementMode");
      if (cursorMode != currentCursorMovementMode) {
        currentCursorMovementMode = cursorMode;
        backGestures = JSON.parseArray(settings.getString("backGestures"),
            Integer.class);
        cursorForwardGestures = JSON.parseArray(
            settings.getString("cursorForwardGestures"),
            Integer.class);
        cursorBackwardGestures = JSON.parseArray(
            settings.getString("cursorBackwardGestures"),
            Integer.class);
      }
    }
  }

  public int getCursorMovementMode() {

    return currentCursorMovementMode;
  }

  /**
   * With no loaded list, a left fling alone counts as back. The forward and backward checks below
   * fall back to a down and an up fling in the same way.
   */
  public boolean isBackGesture(int gesture) {
    if (backGestures == null) {
      return gesture == TouchActionObserver.CURSOR_FLING_LEFT;
    }

    return backGestures.contains(gesture);
  }

  public boolean isCursorForwardGesture(int gesture) {
    // With no loaded list, only a down fling counts as forward.
    if (cursorForwardGestures == null) {
      return gesture == TouchActionObserver.CURSOR_FLING_DOWN;
    }

    return cursorForwardGestures.contains(gesture);
  }

  public boolean isCursorBackwardGesture(int gesture) {
    // With no loaded list, only an up fling counts as backward.
    if (cursorBackwardGestures == null) {
      return gesture == TouchActionObserver.CURSOR_FLING_UP;
    }

    return cursorBackwardGestures.contains(gesture);
  }
}

/*
 * Runs a full-screen picker where the user sets one to three integers in turn by dragging a finger
 * up or down, and hears each value spoken. Slot 0 of the value, range, prompt and suffix arrays is
 * the working copy of the active selector, and slots 1 to 3 hold each selector's own state. Moving
 * between selectors saves slot 0 into the current slot and loads the next one. Touch moves call
 * getNextValue or getNextValueWithLimit, a go gesture calls handleGoGesture, and a back gesture or
 * the back key steps back or cancels. On finger up, valueChanged previews the new value for
 * whichever special mode the launching intent enabled, such as a stream volume with a ringtone
 * sample.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SelectorWidget extends TouchFormActivity {

  /**
   * Intent extra key for the selector count, which defaults to 1 when absent.
   */
  public final static String GET_INTENT_SELECTERS = "Selectors";

  /**
   * Lowest volume valueChanged will set on the music stream in the sample mode.
   */
  private static final int LEAST_VOLUME = 1;

  /**
   * Touch points of the current gesture. They are cleared on each finger down and passed to
   * Util.getGesture on finger up.
   */
  protected List<TouchPoint> points = new ArrayList<TouchPoint>();

  /**
   * Where the finger went down. pressedY moves to the latest Y each time a drag step is applied,
   * so later steps are measured from there.
   */
  private int pressedX, pressedY;
  private int currentX, currentY;
  private int currentSelector;
  private int selectors;
  /**
   * Index 0 is the active selector's working copy and indexes 1 to 3 belong to the selectors, so
   * at most three selectors fit.
   */
  private int[] startValue = new int[4/* MAX_SELECTS */];
  private int[] endValue = new int[4/* MAX_SELECTS */];
  private int[] currentValue = new int[4/* MAX_SELECTS */];
  private String[] counterPrompt = new String[4];
  private String[] promptSuffix = new String[4];
  /**
   * Last step count, taken from a drag in whole 80 pixel rows or passed in by the caller.
   */
  private int step;
  /**
   * The value of currentValue[0] when the finger went down. Finger up compares against it to
   * decide whether valueChanged runs.
   */
  private int lastValue;

  private TextView displayedTextView;

  /**
   * Mode flags read from the intent. valueChanged acts only on the first flag that is set, in its
   * order of checks.
   */
  private boolean specialForVoiceSpeed = false;
  private boolean specialForVoiceSpeed_b = false;
  private boolean specialForVoiceSize = false;
  /**
   * Stream type for the volume sample mode, or -1 when the extra is missing.
   */
  private int specialForStreamType;
  private TextToSpeech tts;
  private boolean nextValueWithLimit = false;
  private boolean specialForVoiceVolume = false;
  private boolean specialForVoicePitch = false;
  private boolean specialForDate = false;
  private boolean specialForVoiceVolumeInCall = false;
  private AudioManager mAudioManager;
  private Ringtone mRingtone;
  /**
   * Stream whose volume is changed: the requested type in size mode, or music in in-call mode.
   */
  private int mStreamType;

  /**
   * Turns the vertical drag since pressedY into one step per 80 pixels, with integer division
   * dropping any remainder. It returns the value that many steps away and wraps past either end of
   * the range. With range 0 to 9 and current 8, a 240 pixel drag down gives step 3 and 11, which
   * wraps to 0 + (11 - 9) - 1 = 1. With current 1 and step -3, -2 wraps to 9 + (-2 - 0) + 1 = 8. A
   * wrap that still leaves the range is clamped, to the end for a forward step or to the start for
   * a backward one. Returns -1 when the step is 0.
   */
  int getNextValue() {
    int nextValue = -1;
    step = (currentY - pressedY) / 80;
    if (step != 0) {
      if (step > 0) {
        nextValue = currentValue[0] + step;
        if (nextValue > endValue[0]) {
          nextValue = startValue[0] + (nextValue - endValue[0]) - 1;
          if (nextValue < startValue[0]) {
            nextValue = startValue[0];
          }
          if (nextValue > endValue[0]) {
            nextValue = endValue[0];
          }
        }
      } else {
        nextValue = currentValue[0] + step;
        if (nextValue < startValue[0]) {
          nextValue = endValue[0] + (nextValue - startValue[0]) + 1;
          if (nextValue < startValue[0]) {
            nextValue = startValue[0];
          }
          if (nextValue > endValue[0]) {
            nextValue = endValue[0];
          }
        }
      }
    }
    return nextValue;
  }

  /**
   * Applies the same wrapping as getNextValue to a step given by the caller, and stores that step
   * in the field.
   */
  int getNextValue(int step) {
    int nextValue = -1;
    this.step = step;
    if (step != 0) {
      if (step > 0) {
        nextValue = currentValue[0] + step;
        if (nextValue > endValue[0]) {
          nextValue = startValue[0] + (nextValue - endValue[0]) - 1;
          if (nextValue < startValue[0]) {
            nextValue = startValue[0];
          }
          if (nextValue > endValue[0]) {
            nextValue = endValue[0];
          }
        }
      } else {
        nextValue = currentValue[0] + step;
        if (nextValue < startValue[0]) {
          nextValue = endValue[0] + (nextValue - startValue[0]) + 1;
          if (nextValue < startValue[0]) {
            nextValue = startValue[0];
          }
          if (nextValue > endValue[0]) {
            nextValue = endValue[0];
          }
        }
      }
    }
    return nextValue;
  }

  /**
   * Works like getNextValue but stops at the range ends instead of wrapping. With range 0 to 9,
   * current 8 and step 3, the result is 9. Returns -1 for a zero step.
   */
  int getNextValueWithLimit() {
    int nextValue = -1;
    step = (currentY - pressedY) / 80;
    if (step != 0) {
      if (step > 0) {
        nextValue = currentValue[0] + step;
        if (nextValue > endValue[0]) {
          nextValue = endValue[0];
        }
      } else {
        nextValue = currentValue[0] + step;
        if (nextValue < startValue[0]) {
          nextValue = startValue[0];
        }
      }
    }
    return nextValue;
  }

  /**
   * Clamping version of the step logic, for a step given by the caller.
   */
  int getNextValueWithLimit(int step) {
    int nextValue = -1;
    this.step = step;
    if (step != 0) {
      if (step > 0) {
        nextValue = currentValue[0] + step;
        if (nextValue > endValue[0]) {
          nextValue = endValue[0];
        }
      } else {
        nextValue = currentValue[0] + step;
        if (nextValue < startValue[0]) {
          nextValue = startValue[0];
        }
      }
    }
    return nextValue;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.selectwidget);

    Intent intent = getIntent();

    specialForVoiceSpeed = intent.getBooleanExtra("SpecialForVoiceSpeed", false);
    specialForVoiceSpeed_b = intent.getBooleanExtra("SpecialForVoiceSpeed_b", false);
    specialForVoiceSize = intent.getBooleanExtra("SpecialForVoiceSize", false);
    specialForStreamType = intent.getIntExtra("SpecialForStreamType", -1);
    nextValueWithLimit = intent.getBooleanExtra("NextValueWithLimit", false);
    specialForVoiceVolume = intent.getBooleanExtra("SpecialForVoiceVolume", false);
    specialForVoicePitch = intent.getBooleanExtra("SpecialForVoicePitch", false);
    specialForDate = intent.getBooleanExtra("SpecialForDate", false);
    specialForVoiceVolumeInCall = intent.getBooleanExtra("specialForVoiceVolumeInCall", false);

    // Only the two volume modes fetch the audio service. Other modes leave mAudioManager null, and
    // the code reaches it only in those two modes.
    if (specialForVoiceSize) {
      mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      mStreamType = specialForStreamType;
    } else if (specialForVoiceVolumeInCall) {
      mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      mStreamType = AudioManager.STREAM_MUSIC;
    }

    // Selector numbering starts at 1 because slot 0 is the working copy.
    selectors = intent.getIntExtra(GET_INTENT_SELECTERS, 1);
    currentSelector = 1;

    // The first selector is loaded into both slot 0 and slot 1 so that it is active at once. Its
    // range defaults to 0 to 9, and its value defaults to the start.
    startValue[0] = startValue[1] = intent.getIntExtra("StartValue1", 0);
    endValue[0] = endValue[1] = intent.getIntExtra("EndValue1", 9);
    currentValue[0] = currentValue[1] = intent.getIntExtra("CurrentValue1", startValue[0]);

    counterPrompt[0] = counterPrompt[1] = intent.getStringExtra("CounterPrompt1");

    promptSuffix[0] = promptSuffix[1] = intent.getStringExtra("PromptSuffix1");
    // The opening announcement is made only when a first prompt was given. It uses the variant
    // that does not bind the service.
    if (counterPrompt[1] != null) {
      SessionManager.getInstance().speakNowNoBindService(SelectorWidget.this,
          counterPrompt[0] + "[n2]" + currentValue[0] + (promptSuffix[0] != null? promptSuffix[0]: ""));
    }

    // Later selectors are read only when the count asks for them. Otherwise their slots stay 0 and
    // null.
    if (selectors > 1) {
      startValue[2] = intent.getIntExtra("StartValue2", 0);
      endValue[2] = intent.getIntExtra("EndValue2", 9);
      currentValue[2] = intent.getIntExtra("CurrentValue2", startValue[2]);
      counterPrompt[2] = intent.getStringExtra("CounterPrompt2");
      promptSuffix[2] = intent.getStringExtra("PromptSuffix2");
    }

    if (selectors > 2) {
      startValue[3] = intent.getIntExtra("StartValue3", 0);
      endValue[3] = intent.getIntExtra("EndValue3", 9);
      currentValue[3] = intent.getIntExtra("CurrentValue3", startValue[3]);
      counterPrompt[3] = intent.getStringExtra("CounterPrompt3");
      promptSuffix[3] = intent.getStringExtra("PromptSuffix3");
    }

    displayedTextView = (TextView) findViewById(R.id.displayedtext);
    // A second speech engine reads each text the label shows and flushes anything it was still
    // saying, so every setText below is also spoken this way.
    tts = new TextToSpeech(this, null);
    displayedTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
      @Override
      public void afterTextChanged(Editable s) {
        String text = s.toString();
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
      }
    });
    // This is set after the watcher is added, so the starting value is also read aloud.
    displayedTextView.setText(currentValue[0] + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));

    View view = (View) findViewById(R.id.linearlayout);
    final View.OnTouchListener listener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(final View v, MotionEvent event) {
        int nextValue;
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
          points.add(new TouchPoint((int) event.getX(), (int) event.getY(), event.getEventTime()));

          // GESTURE_GO moves forward or confirms, and GESTURE_BACK moves back or cancels. Any
          // other gesture applies the value if it changed since the finger went down.
          int gesture = Util.getGesture(points, null);
          if (gesture == Util.GESTURE_GO) {
            handleGoGesture();
          } else if (gesture == Util.GESTURE_BACK) {
            // A back gesture on a later selector saves the working value into that selector's
            // slot, reloads the previous selector and announces it with its prompt. On the first
            // selector it restores the volume, reports a cancel, speaks a short cue and closes.
            if (currentSelector > 1) {
              currentValue[currentSelector] = currentValue[0];
              currentSelector--;

              currentValue[0] = currentValue[currentSelector];
              startValue[0] = startValue[currentSelector];
              endValue[0] = endValue[currentSelector];

              displayedTextView.setText(currentValue[0] + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
              String prompt = "[n2]" + currentValue[0];
              if (counterPrompt[currentSelector] != null) {
                prompt = counterPrompt[currentSelector] + prompt;
              }
              if (promptSuffix[currentSelector] != null) {
                prompt += promptSuffix[currentSelector];
              }
              SessionManager.getInstance().speakNow(prompt);
            } else {
              restoreVolume();
              setResult(Activity.RESULT_CANCELED);
              SessionManager.getInstance().speakNowToEnd("返回");
              finish();
            }
          } else {
            // Only a value that changed during this touch triggers a preview.
            if (lastValue != currentValue[0])  {
              valueChanged();
            }
          }
          break;
        case MotionEvent.ACTION_DOWN:
          // Each new touch starts a fresh path and a fresh reference point.
          points.clear();
          points.add(new TouchPoint((int) event.getX(), (int) event.getY(), event.getEventTime()));
          pressedX = (int) event.getX();
          pressedY = (int) event.getY();

          lastValue = currentValue[0];
          // A sample ringtone that is still playing stops when the finger goes down again.
          if (specialForVoiceSize) {
            stopSample();
          }
          break;
        case MotionEvent.ACTION_MOVE:
          points.add(new TouchPoint((int) event.getX(), (int) event.getY(), event.getEventTime()));

          currentX = (int) event.getX();
          currentY = (int) event.getY();

          // Only mostly vertical drags change the value, so a horizontal swipe can form a gesture
          // without moving it.
          if (Math.abs(currentY - pressedY) > Math.abs(currentX - pressedX)) {
            if (nextValueWithLimit) {
              nextValue = getNextValueWithLimit();
            } else {
              nextValue = getNextValue();
            }
            // A negative result means less than one step was dragged. An equal result, as at a
            // clamped end, changes nothing.
            if (nextValue >= 0 && (nextValue != currentValue[0])) {
              currentValue[0] = nextValue;
              displayedTextView.setText(nextValue + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
              String prompt = "[n2]" + nextValue;
              prompt += promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : "";
              SessionManager.getInstance().speakNow(prompt);
              Util.notifyVibrate(mContext);
              Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
              // Resetting the reference makes the next step count from here, so an 80 pixel drag
              // changes the value once rather than on every move event.
              pressedY = currentY;
            }
          }
          break;
        }
        return true;
      }
    };
    view.setOnTouchListener(listener);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      view.setOnHoverListener(new View.OnHoverListener() {
        @Override
        public boolean onHover(View v, MotionEvent event) {
          // With touch exploration on, hover events stand in for touches and go through the same
          // listener, and each converted event is recycled after use. Otherwise hover is consumed
          // and ignored.
          if (SessionManager.getInstance().isTouchExplorationEnabled()) {
            MotionEvent touchEvent = MotionEventCompatUtils.convertHoverToTouch(event);
            boolean handled = listener.onTouch(v, touchEvent);
            touchEvent.recycle();
            return handled;
          } else {
            return true;
          }
        }
      });
    }
    {
      view.setBackgroundColor(Color.BLACK);
      displayedTextView.setTextColor(Color.WHITE);
    }
  }

  private void stopSample() {
    if (mRingtone != null) {
      mRingtone.stop();
      mRingtone = null; 
    }
  }

  /**
   * Runs on finger up after the value changed. The speed modes pass the value to speakSample in an
   * [s] tag. The volume and pitch modes put a [v] or [t] tag before a fixed test sentence. The
   * size mode sets the stream volume and plays that stream's default sound.
   */
  private void valueChanged() {
    int value = currentValue[0];
    if (specialForVoiceSpeed) {
      SessionManager.getInstance().speakSample(0, "[s" + value + "]");
    } else if (specialForVoiceSpeed_b) {
      SessionManager.getInstance().speakSample(0, "[s" + value + "]");
    } else if (specialForVoiceVolume) {
      SessionManager.getInstance().speakNow("[v" + value + "]" + "这是一段语音的测试");
    } else if (specialForVoicePitch) {
      SessionManager.getInstance().speakNow("[t" + value + "]" + "这是一段语音的测试");
    } else if (specialForVoiceSize) {

      Uri pickedUri = null;
      // A stream type not listed here leaves the URI null, so the volume is still set but no
      // sample plays.
      switch (specialForStreamType) {
      case AudioManager.STREAM_ALARM:
        pickedUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
        break;
      case AudioManager.STREAM_RING:
        pickedUri = Settings.System.DEFAULT_RINGTONE_URI;
        break;
      case AudioManager.STREAM_MUSIC:
        pickedUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
        // The music stream is never set below LEAST_VOLUME, so a 0 is raised to 1 before it is
        // applied.
        if (currentValue[0] < LEAST_VOLUME) {
          currentValue[0] = LEAST_VOLUME;
        }
        break;
      case AudioManager.STREAM_NOTIFICATION:
        pickedUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        break;
      }

      Util.Log("Util_", "valuechange:: " + mStreamType);
      mAudioManager.setStreamVolume(mStreamType, currentValue[0], 0);
      if (pickedUri != null) {
        // A sample that is already playing keeps running, so repeated changes during one sample do
        // not restart it.
        if (mRingtone == null || !mRingtone.isPlaying()) {
          mRingtone = RingtoneManager.getRingtone(mContext, pickedUri);
          if (mRingtone != null) {
            mRingtone.setStreamType(mStreamType);

            mRingtone.play();
          }
        }
      }
    } else if (specialForVoiceVolumeInCall) {
      // In-call mode sets the music stream and speaks the test sentence with a fixed [v10] tag, so
      // the level heard comes from the stream volume.
      mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentValue[0], 0);
      SessionManager.getInstance().speakNow("[v10]" + "这是一段语音的测试");
    }
  }

  private void handleGoGesture() {
    if (currentSelector < selectors) {
      currentValue[currentSelector] = currentValue[0];

      currentSelector++;

      // In date mode, slot 1 is the year and slot 2 is a month counted from 1. Calendar counts
      // months from 0, hence the minus one. The day range ends at that month's length, so month 2
      // in a non-leap year gives 28. The stored day and start are cut down to fit. Only slot 0 is
      // adjusted, and endValue[3] keeps its value.
      if (specialForDate && currentSelector == 3) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(currentValue[1] /*year*/,
            currentValue[2] - 1 /*month*/,
            1/*day*/);
        endValue[0] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        currentValue[0] = Math.min(currentValue[currentSelector], endValue[0]);
        startValue[0] = Math.min(startValue[currentSelector], endValue[0]);
      } else {
        currentValue[0] = currentValue[currentSelector];
        startValue[0] = startValue[currentSelector];
        endValue[0] = endValue[currentSelector];
      }

      displayedTextView.setText(currentValue[0] + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));

      String prompt = "[n2]" + currentValue[0];
      if (counterPrompt[currentSelector] != null) {
        prompt = counterPrompt[currentSelector] + prompt;
      }
      if (promptSuffix[currentSelector] != null) {
        prompt += promptSuffix[currentSelector];
      }
      SessionManager.getInstance().speakNow(prompt);
    } else {
      Intent intent = new Intent();

      Util.Log("UtilBug", "currentSelector:" + currentSelector + ", 0:" + currentValue[0] + ", 1:" + currentValue[1]);
      // The last working value is saved first so that its slot is current in the result.
      currentValue[currentSelector] = currentValue[0];

      // Results are keyed by selector number, with one extra for each selector in use.
      intent.putExtra("SelectResult1", currentValue[1]);
      if (selectors > 1) {
        intent.putExtra("SelectResult2", currentValue[2]);
      }
      if (selectors > 2) {
        intent.putExtra("SelectResult3", currentValue[3]);
      }
      setResult(Activity.RESULT_OK, intent);

      finish();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Stops the sample when the screen is no longer visible so that it does not keep playing.
    if (mRingtone != null) {
      mRingtone.stop();
      mRingtone = null;
    }
  }

  @Override
  protected void onDestroy() {
    // Releases the speech engine created in onCreate.
    tts.shutdown();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Does the same as the back gesture, except that the cancel path speaks no cue.
    if (currentSelector > 1) {
      currentValue[currentSelector] = currentValue[0];
      currentSelector--;

      currentValue[0] = currentValue[currentSelector];
      startValue[0] = startValue[currentSelector];
      endValue[0] = endValue[currentSelector];

      displayedTextView.setText(currentValue[0] + (promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : ""));
      String prompt = "[n2]" + currentValue[0];
      if (counterPrompt[currentSelector] != null) {
        prompt = counterPrompt[currentSelector] + prompt;
      }
      if (promptSuffix[currentSelector] != null) {
        prompt += promptSuffix[currentSelector];
      }
      SessionManager.getInstance().speakNow(prompt);
    } else {
      restoreVolume();
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }

  /**
   * On cancel in volume mode, restores the volume from slot 1. That is the starting value unless
   * the user advanced past it and came back.
   */
  private void restoreVolume() {
    // Only the size mode changes a volume, so only that mode restores one and stops its sample.
    if (specialForVoiceSize) {
      mAudioManager.setStreamVolume(mStreamType, currentValue[1], 0);
      stopSample();
    }
  }
}

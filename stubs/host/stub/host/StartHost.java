// The start command's host, run by StartMain (not by surefire): the app under Robolectric, driven by lines on stdin.
package stub.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.support.design.internal.BottomNavigationItemView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.common.UmPushHelper;
import com.dm.xprinter.XPrinterHelper;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.LinkagePeer;
import stub.server.LinkageRelay;

import static org.robolectric.Shadows.shadowOf;

/**
 * One line of standard input is one user action on the front window:
 * <pre>
 *   tap TEXT              tap the view, list row, tab or menu item showing TEXT (also: click)
 *   longtap TEXT          long-press it
 *   hold [MS]             hold a finger on the middle of the front window for MS milliseconds (2000), then lift it
 *   type TEXT             type into the focused field
 *   type FIELD = TEXT     type into the field whose hint or current text is FIELD
 *   back                  the back key;  up: the toolbar's up arrow
 *   key NAME              another key (ENTER, MENU, DPAD_DOWN, ... as in KeyEvent.KEYCODE_NAME)
 *   wait [MS]             let the app run (MS milliseconds, else until it settles); alarms that fall due go off
 *   push TYPE [PAYLOAD]   a push message of that type arrives, PAYLOAD its custom text (as the push SDK delivers it;
 *                         an mms PAYLOAD without id is a customer's new WeChat reservation, stored by the server first)
 *   wechat NICK TEXT      a WeChat follower NICK writes TEXT to the logged-in account's official account, then push wx
 *   mporder NAME TEL PACKAGE COUNT PRICE  a customer books and pays PACKAGE for COUNT people on the logged-in
 *                         account's WeChat mini-program (bound by the platform); prints the order's code, then push mporder
 *   tap notification TEXT tap the posted notification whose title or text shows TEXT: its content intent is sent
 *   reader CARD           a card swiped on the paired Bluetooth reader (\r and \b in CARD: the reader's enter and delete keys)
 *   shot FILE             save a screenshot (PNG)
 *   show                  print the screen again
 *   quit
 * </pre>
 * {sms:PHONE} in a line is replaced by the last code the server sent to PHONE by SMS.
 * After each action the screen is printed: activity, title, texts, fields, checkboxes, buttons,
 * list rows, tabs and menu items in screen order, then dialogs, posted notifications, toasts and speech.
 */
@RunWith(StartMain.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class StartHost {

    static final String LAUNCHER = "com.dm.ui.activity.Login3rdActivity";

    private Application app;
    private ShadowApplication shadowApp;
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<String> speech = Collections.synchronizedList(new ArrayList<>());
    private int toastsSeen;
    private int utterances;
    private int broadcastsSeen;
    private final IdentityHashMap<TextToSpeech, Integer> ttsSeen = new IdentityHashMap<>();

    /** One started activity and how it was started. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        int requestCode = -1;
    }

    @Test
    public void run() throws Exception {
        open(System.getProperty("host.server.url"), System.getProperty("host.activity"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit") || line.equals("exit")) {
                break;
            }
            try {
                if (!apply(substitute(line))) {
                    System.out.println("? unknown action: " + line);
                }
            } catch (Throwable t) {
                System.out.println("! " + line + " failed: " + t);
                t.printStackTrace(System.out);
            }
            System.out.flush();
        }
        close();
    }

    /** What the app opened outside itself (a call, the dialer, another app), oldest first. */
    public final List<Intent> outside = new ArrayList<>();

    /** The screen as printed after the last action. */
    public String screen = "";

    /** Puts the login-server setting back when the app's preferences lose it (the preferences hold it weakly). */
    private android.content.SharedPreferences.OnSharedPreferenceChangeListener keepServer;

    /** Points the app's setting at the server (url may be null), then starts the launcher or the named activity. */
    public void open(String url, String name) throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        connectSpeakService();
        // A device has an Android id (Settings.System redirects the key to Secure); Robolectric's settings start without one.
        android.content.ContentResolver cr = app.getContentResolver();
        if (android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ANDROID_ID) == null) {
            android.provider.Settings.Secure.putString(cr, android.provider.Settings.Secure.ANDROID_ID, "5a3c0e19b7d24f61");
        }
        if (android.provider.Settings.System.getString(cr, android.provider.Settings.Secure.ANDROID_ID) == null) {
            android.provider.Settings.System.putString(cr, android.provider.Settings.Secure.ANDROID_ID,
                    android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ANDROID_ID));
        }
        // PreferenceCache keeps the first test's preferences in a static field; this app starts from its own.
        java.lang.reflect.Field cachedPrefs = com.dm.mmc.cache.PreferenceCache.class.getDeclaredField("sp");
        cachedPrefs.setAccessible(true);
        cachedPrefs.set(null, null);
        // The app's setting for its login server (PreferenceCache's "accountservice", default preferences).
        if (url != null) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accountservice", url).commit();
            // while the app runs it reaches this server, as a phone reaches the app's own: when the app clears its
            // preferences (注销账号 does), the setting comes back at once
            keepServer = (prefs, key) -> {
                if (!prefs.contains("accountservice")) {
                    prefs.edit().putString("accountservice", url).commit();
                }
            };
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).registerOnSharedPreferenceChangeListener(keepServer);
            // the push poller's and the automation adapter's hosts are settings too: the same stand-in
            System.setProperty("push.url", url + "api/querynextv2.do");
            System.setProperty("adapter.url", url);
        }
        if (smsReported < 0) {
            smsReported = SmsRadio.SENT.size();
        }
        device();
        galleryPhoto();
        microphone();

        // The manifest's launcher, unless an activity is named.
        Intent start = name == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()) : null;
        if (start == null) {
            start = new Intent(Intent.ACTION_MAIN);
            start.setClassName(app.getPackageName(), activityClass(name == null ? LAUNCHER : name));
        }
        launch(start, -1);
        settle(0);
        print("start");

    }

    /** Applies one user action (a line of the start command's input) and returns the screen it leaves. */
    public String act(String line) throws Exception {
        System.out.println("> " + line);
        if (!apply(substitute(line))) {
            throw new IllegalArgumentException("unknown action: " + line);
        }
        return screen;
    }

    /** The front activity. */
    public Activity activity() {
        return front();
    }

    /** Closes the app's activities, the last started first. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).controller.pause().stop().destroy();
            } catch (Throwable ignored) {
                // the app is being closed anyway
            }
        }
        stack.clear();
    }

    // ---------------------------------------------------------------- actions

    private String substitute(String line) throws Exception {
        Matcher m = Pattern.compile("\\{sms:([^}]*)\\}").matcher(line);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String code = StartMain.Server.lastSmsCode(m.group(1).trim());
            m.appendReplacement(sb, Matcher.quoteReplacement(code == null ? "" : code));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private boolean apply(String line) throws Exception {
        String verb = line.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        String arg = line.substring(verb.length());
        int lead = 0;
        while (lead < arg.length() && Character.isWhitespace(arg.charAt(lead))) {
            lead++;
        }
        arg = arg.substring(lead);
        if (!verb.equals("type")) {
            arg = arg.trim();
        }
        switch (verb) {
            case "tap":
            case "click":
                if (arg.startsWith("notification ")) {
                    tapNotification(arg.substring(13).trim());
                    break;
                }
                tap(arg, false);
                break;
            case "longtap":
            case "longclick":
                tap(arg, true);
                break;
            case "hold":
                hold(arg.isEmpty() ? 2000 : Long.parseLong(arg));
                break;
            case "type":
                type(arg);
                break;
            case "back":
                key(KeyEvent.KEYCODE_BACK);
                break;
            case "up":
                up();
                break;
            case "key":
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase(Locale.ROOT));
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    System.out.println("? unknown key " + arg);
                    return true;
                }
                key(code);
                break;
            case "wait":
                pass(arg.isEmpty() ? 0 : Long.parseLong(arg));
                print(line);
                return true;
            case "push":
                push(arg);
                break;
            case "wechat": // a follower NICK writes TEXT to the logged-in account's official account, then the push wx
                String[] w = arg.split("\\s+", 2);
                StartMain.Server.followerWrites(com.dm.mmc.cache.PreferenceCache.getAccountTel(app),
                        "o" + Integer.toHexString(w[0].hashCode()), w[0], w.length > 1 ? w[1] : "");
                push("wx");
                break;
            case "mporder": // a customer books and pays a package on the account's mini-program, then the push mporder
                String[] o = arg.split("\\s+");
                com.alibaba.fastjson.JSONObject order = com.alibaba.fastjson.JSON.parseObject(StartMain.Server.mpOrder(
                        com.dm.mmc.cache.PreferenceCache.getAccountTel(app), o[0], o[1], o[2], Integer.parseInt(o[3]),
                        Float.parseFloat(o[4])));
                System.out.println("[the customer's order code: " + order.getString("uuid") + "]");
                push("mporder {\"storeId\":" + order.get("storeId") + "}");
                break;
            case "pc": // what a person at the linked PC swipes or types for the phone's next request
                if (arg.startsWith("swipe ")) {
                    LinkagePeer.shared().swipe(arg.substring(6).trim());
                } else {
                    LinkagePeer.shared().keypad(arg.substring(arg.indexOf(' ') + 1).trim());
                }
                break;
            case "reader": // a card swiped on the paired Bluetooth card reader
                reader(arg);
                break;
            case "shot":
            case "screenshot":
                settle(0);
                shot(arg.isEmpty() ? "screen.png" : arg);
                return true;
            case "show":
                print(line);
                return true;
            default:
                return false;
        }
        settle(0);
        print(line);
        return true;
    }

    private void tap(String text, boolean longPress) {
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0; w--) {
            View hit = find(windows.get(w), text);
            if (hit != null) {
                press(hit, longPress);
                return;
            }
        }
        // A list row that is not laid out yet: scroll it into view first.
        for (int w = windows.size() - 1; w >= 0; w--) {
            if (scrollTo(windows.get(w), text)) {
                settle(0);
                View hit = find(windows.get(w), text);
                if (hit != null) {
                    press(hit, longPress);
                    return;
                }
            }
        }
        if (menuItem(text)) {
            return;
        }
        // A checkbox or switch without a text of its own: "tap checkbox" / "tap switch" (the first one).
        if (text.equals("checkbox") || text.equals("switch")) {
            List<CompoundButton> boxes = new ArrayList<>();
            collect(windows.get(windows.size() - 1), CompoundButton.class, boxes);
            for (CompoundButton b : boxes) {
                if (b.isShown() && textOf(b.getText()).trim().isEmpty()) {
                    b.performClick();
                    return;
                }
            }
        }
        System.out.println("? nothing on screen shows \"" + text + "\"");
    }

    /** Clicks the view the way a finger would: the row of a list, else the nearest clickable view. */
    private void press(View hit, boolean longPress) {
        for (View v = hit; v != null; v = parentView(v)) {
            ViewParent p = v.getParent();
            if (p instanceof AdapterView && !(p instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(v);
                if (pos != AdapterView.INVALID_POSITION) {
                    if (v.isClickable() || (!longPress && v.hasOnClickListeners())) {
                        break;
                    }
                    long id = list.getAdapter() != null ? list.getAdapter().getItemId(pos) : pos;
                    if (longPress) {
                        AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
                        if (l != null) {
                            l.onItemLongClick(list, v, pos, id);
                        }
                    } else {
                        list.performItemClick(v, pos, id);
                    }
                    return;
                }
            }
            if (longPress ? v.isLongClickable() : (v.isClickable() || v.hasOnClickListeners())) {
                break;
            }
        }
        View v = hit;
        while (v != null && !(longPress ? v.isLongClickable() : (v.isClickable() || v.hasOnClickListeners()))) {
            v = parentView(v);
        }
        if (v == null) {
            v = hit;
        }
        if (longPress) {
            v.performLongClick();
        } else {
            v.performClick();
        }
    }

    /** Holds a finger on the middle of the front window for ms, the app running meanwhile, then lifts it. */
    private void hold(long ms) {
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1);
        float x = top.getWidth() / 2f, y = top.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(ms);
        top.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A photo the phone's camera took, in the device's media store (DCIM/Camera) as a camera app saves one. */
    private void galleryPhoto() throws Exception {
        android.content.ContentResolver cr = app.getContentResolver();
        String name = "IMG_20261216_093000.jpg";
        try (android.database.Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            if (c != null && c.getCount() > 0) {
                return; // taken before this start of the app
            }
        }
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 240,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(70, 130, 180));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", jpeg);
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        v.put(MediaStore.Images.Media.SIZE, jpeg.size());
        v.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        // the store names the file (in DCIM/Camera); the camera writes the picture into it
        try (android.database.Cursor c = cr.query(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v),
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File photo = new File(c.getString(0));
            photo.getParentFile().mkdirs();
            java.nio.file.Files.write(photo.toPath(), jpeg.toByteArray());
        }
    }

    /** The phone's microphone: it hands over what it hears (a quiet room, 16-bit samples) as fast as it is heard. */
    private static void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / (record.getSampleRate() * 2L * record.getChannelCount()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    private boolean menuItem(String text) {
        Activity a = front();
        if (a == null) {
            return false;
        }
        Menu menu = null;
        if (a instanceof AppCompatActivity) {
            View tb = findToolbar(a.getWindow().getDecorView());
            if (tb instanceof Toolbar) {
                menu = ((Toolbar) tb).getMenu();
            }
        }
        if (menu == null) {
            menu = shadowOf(a).getOptionsMenu();
        }
        MenuItem item = findItem(menu, text);
        if (item == null) {
            return false;
        }
        if (!a.onOptionsItemSelected(item) && menu != null) {
            menu.performIdentifierAction(item.getItemId(), 0);
        }
        return true;
    }

    private static MenuItem findItem(Menu menu, String text) {
        if (menu == null) {
            return null;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.getTitle() != null && matches(item.getTitle().toString(), text)) {
                return item;
            }
        }
        return null;
    }

    private void type(String arg) {
        String field = null;
        String text = arg;
        int eq = arg.indexOf(" = ");
        if (eq >= 0) {
            field = arg.substring(0, eq).trim();
            text = arg.substring(eq + 3);
        } else if (arg.endsWith(" =")) {
            field = arg.substring(0, arg.length() - 2).trim();
            text = "";
        }
        EditText target = null;
        List<View> windows = windows();
        for (int w = windows.size() - 1; w >= 0 && target == null; w--) {
            List<EditText> fields = new ArrayList<>();
            collect(windows.get(w), EditText.class, fields);
            for (EditText e : fields) {
                if (field == null ? e.isFocused() : (textOf(e.getHint()).equals(field) || textOf(e.getText()).equals(field))) {
                    target = e;
                    break;
                }
            }
            if (target == null && field != null) {
                for (EditText e : fields) {
                    if (matches(textOf(e.getHint()), field) || matches(textOf(e.getContentDescription()), field)) {
                        target = e;
                        break;
                    }
                }
            }
            if (target == null && field == null && !fields.isEmpty() && w == windows.size() - 1) {
                target = fields.get(0);
            }
        }
        if (target == null) {
            System.out.println("? no field " + (field == null ? "has the focus" : "\"" + field + "\""));
            return;
        }
        target.requestFocus();
        target.setText(text);
        target.setSelection(target.getText().length());
    }

    private void key(int code) {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            return;
        }
        View top = windows.get(windows.size() - 1);
        long now = SystemClock.uptimeMillis();
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    private void up() {
        Activity a = front();
        View tb = a == null ? null : findToolbar(a.getWindow().getDecorView());
        if (tb instanceof Toolbar && ((Toolbar) tb).getNavigationIcon() != null) {
            for (int i = 0; i < ((Toolbar) tb).getChildCount(); i++) {
                View c = ((Toolbar) tb).getChildAt(i);
                if (c instanceof ImageView && c.isClickable()) {
                    c.performClick();
                    return;
                }
            }
        }
        if (a != null) {
            a.onNavigateUp();
        }
    }

    // ---------------------------------------------------------------- activities and settling

    private String activityClass(String name) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        if (info.activities != null) {
            for (ActivityInfo a : info.activities) {
                if (a.name.equals(name) || a.name.endsWith("." + name)) {
                    return a.name;
                }
            }
        }
        return name;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws Exception {
        Activity current = front();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName(), true, app.getClassLoader());
        // a singleTask activity already running gets the intent through onNewIntent, the ones above it close
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        for (int i = 0; info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i < stack.size(); i++) {
            if (stack.get(i).activity.getClass() == cls) {
                for (int j = stack.size() - 1; j > i; j--) {
                    stack.get(j).activity.finish();
                }
                stack.get(i).controller.newIntent(intent);
                return;
            }
        }
        if (current != null) {
            stack.get(stack.size() - 1).controller.pause();
        }
        Entry e = new Entry();
        e.controller = Robolectric.buildActivity(cls, intent);
        e.activity = e.controller.get();
        e.requestCode = requestCode;
        stack.add(e);
        e.controller.setup();
        // as on a phone, the activity's current focus is its window's focused view (Robolectric's activity answers
        // only what was set as its current focus)
        View decor = e.activity.getWindow().getDecorView();
        shadowOf(e.activity).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(e.activity).setCurrentFocus(now));
        if (current != null && !current.isFinishing()) {
            stack.get(stack.size() - 2).controller.stop();
        }
    }

    private Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** Runs the main looper (advancing the clock with real time) until the app has been quiet for a while. */
    private void settle(long atLeastMs) {
        long start = System.currentTimeMillis();
        long limit = start + Math.max(atLeastMs, 15000);
        Map<Thread, Long> busySince = new HashMap<>();
        int quiet = 0;
        while (System.currentTimeMillis() < limit) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            boolean idle = main.isIdle();
            main.idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            boolean moved = followActivities();
            boolean busy = !idle || moved || backgroundBusy(busySince);
            quiet = busy ? 0 : quiet + 1;
            if (quiet >= 5 && System.currentTimeMillis() - start >= atLeastMs) {
                break;
            }
            try {
                Thread.sleep(busy ? 20 : 100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * A worker thread is running the app's code or a network call. A thread that stays busy for
     * more than 5 seconds (a loop that lives as long as the app) no longer counts.
     */
    private boolean backgroundBusy(Map<Thread, Long> busySince) {
        long now = System.currentTimeMillis();
        String own = app.getClass().getName();
        own = own.substring(0, own.lastIndexOf('.') + 1);
        boolean busy = false;
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread th = t.getKey();
            Thread.State state = th.getState();
            if (th == Thread.currentThread() || state == Thread.State.NEW || state == Thread.State.TERMINATED) {
                continue;
            }
            boolean appCode = false;
            boolean network = false;
            for (StackTraceElement f : t.getValue()) {
                String c = f.getClassName();
                if (c.startsWith("stub.") || c.startsWith("com.sun.net.httpserver") || c.startsWith("sun.net.httpserver")
                        || c.startsWith("org.robolectric.") || c.equals("java.io.PipedInputStream")) {
                    appCode = false;
                    network = false;
                    break;
                }
                if (c.startsWith("com.dm.") || c.startsWith("com.elvator.") || c.startsWith(own)) {
                    appCode = true;
                }
                if (c.startsWith("okhttp3.") || c.startsWith("retrofit2.") || c.startsWith("com.github.kevinsawicki.")
                        || c.startsWith("org.apache.http.") || c.startsWith("android.os.AsyncTask$")
                        || c.startsWith("java.net.") || c.startsWith("sun.net.www.")) {
                    network = true;
                }
            }
            if (appCode || (network && state == Thread.State.RUNNABLE)) {
                Long since = busySince.get(th);
                if (since == null) {
                    busySince.put(th, now);
                    since = now;
                }
                if (now - since < 5000) {
                    busy = true;
                }
            }
        }
        return busy;
    }

    /** Starts the activities and services the app asked for; closes finished activities and delivers results. */
    private boolean followActivities() {
        boolean moved = false;
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            moved = true;
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()) && front() != null) {
                grantPermissions(front(), next);
                continue;
            }
            ComponentName cn = resolve(next, false);
            if (cn == null && gallery(next)) {
                continue;
            }
            if (cn == null) {
                System.out.println("[the app opened something outside itself: " + next + "]");
                outside.add(next);
                continue;
            }
            int requestCode = -1;
            Activity a = front();
            if (a != null) {
                ShadowActivity.IntentForResult r = shadowOf(a).peekNextStartedActivityForResult();
                if (r != null && r.intent != null && r.intent.filterEquals(next)) {
                    requestCode = r.requestCode;
                    shadowOf(a).getNextStartedActivityForResult();
                }
            }
            try {
                Intent i = new Intent(next).setComponent(cn);
                launch(i, requestCode);
            } catch (Throwable t) {
                System.out.println("! starting " + cn.getClassName() + " failed: " + t);
                t.printStackTrace(System.out);
            }
        }
        while ((next = shadowApp.getNextStartedService()) != null) {
            moved = true;
            startService(next);
        }
        while ((next = shadowApp.getNextStoppedService()) != null) {
            ComponentName cn = resolve(next, true);
            ServiceController<?> c = cn == null ? null : services.remove(cn.getClassName());
            if (c != null) {
                moved = true;
                c.destroy();
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity.isFinishing() && !e.activity.isDestroyed()) {
                continue;
            }
            moved = true;
            boolean wasFront = i == stack.size() - 1;
            stack.remove(i);
            try {
                if (!e.activity.isDestroyed()) {
                    e.controller.pause().stop().destroy();
                }
            } catch (Throwable t) {
                System.out.println("! closing " + e.activity.getClass().getSimpleName() + " failed: " + t);
            }
            if (i > 0 && e.requestCode >= 0) {
                ShadowActivity s = shadowOf(e.activity);
                shadowOf(stack.get(i - 1).activity).callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
            }
            if (wasFront && !stack.isEmpty()) {
                Entry top = stack.get(stack.size() - 1);
                try {
                    top.controller.restart().resume().topActivityResumed(true).windowFocusChanged(true);
                } catch (Throwable t) {
                    System.out.println("! resuming " + top.activity.getClass().getSimpleName() + " failed: " + t);
                }
            }
        }
        return moved;
    }

    /** The phone's gallery answers a pick of a picture (ACTION_PICK) with the newest photo of the media store. */
    private boolean gallery(Intent pick) {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Activity a = front();
        if (!Intent.ACTION_PICK.equals(pick.getAction()) || a == null || !(images.equals(pick.getData())
                || pick.getType() != null && pick.getType().startsWith("image/"))) {
            return false;
        }
        Uri photo = null;
        // (Robolectric's media store keeps the sounds in the same table: the pictures are those of an image type)
        try (android.database.Cursor c = app.getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.MIME_TYPE + " LIKE ?", new String[]{"image/%"},
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (c != null && c.moveToFirst()) {
                photo = ContentUris.withAppendedId(images, c.getLong(0));
            }
        }
        if (photo == null) {
            return false;
        }
        int requestCode = -1;
        ShadowActivity.IntentForResult r = shadowOf(a).peekNextStartedActivityForResult();
        if (r != null && r.intent != null && r.intent.filterEquals(pick)) {
            requestCode = r.requestCode;
            shadowOf(a).getNextStartedActivityForResult();
        }
        System.out.println("[the gallery picked " + photo + "]");
        shadowOf(a).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(photo));
        return true;
    }

    /** The user allows what the app asks for; the answer comes back the way the platform sends it. */
    private void grantPermissions(Activity a, Intent request) {
        ShadowActivity sa = shadowOf(a);
        int requestCode = 0;
        ShadowActivity.IntentForResult r = sa.peekNextStartedActivityForResult();
        if (r != null && r.intent != null && r.intent.filterEquals(request)) {
            requestCode = r.requestCode;
            sa.getNextStartedActivityForResult();
        }
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (names == null) {
            return;
        }
        shadowApp.grantPermissions(names);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        System.out.println("[permission asked and allowed: " + String.join(", ", names) + "]");
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        sa.internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    private ComponentName resolve(Intent intent, boolean service) {
        if (intent.getComponent() != null) {
            return app.getPackageName().equals(intent.getComponent().getPackageName())
                    || classExists(intent.getComponent().getClassName()) ? intent.getComponent() : null;
        }
        PackageManager pm = app.getPackageManager();
        if (service) {
            ResolveInfo ri = pm.resolveService(intent, 0);
            ServiceInfo si = ri == null ? null : ri.serviceInfo;
            return si != null && app.getPackageName().equals(si.packageName) ? new ComponentName(si.packageName, si.name) : null;
        }
        ResolveInfo ri = pm.resolveActivity(intent, 0);
        ActivityInfo ai = ri == null ? null : ri.activityInfo;
        return ai != null && app.getPackageName().equals(ai.packageName) ? new ComponentName(ai.packageName, ai.name) : null;
    }

    private boolean classExists(String name) {
        try {
            Class.forName(name, false, app.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startService(Intent intent) {
        if (SPEAK_ACTION.equals(intent.getAction())) {
            speechFromIntent(intent);
            return;
        }
        ComponentName cn = resolve(intent, true);
        if (cn == null) {
            return;
        }
        try {
            ServiceController<?> c = services.get(cn.getClassName());
            if (c == null) {
                Class cls = Class.forName(cn.getClassName(), true, app.getClassLoader());
                c = Robolectric.buildService(cls, intent).create();
                services.put(cn.getClassName(), c);
            }
            c.withIntent(intent).startCommand(0, services.size());
            // as on a phone: a service that stopped itself (no client binds the app's own services here) is
            // destroyed, and the next start creates it anew
            if (shadowOf(c.get()).isStoppedBySelf()) {
                services.remove(cn.getClassName());
                c.destroy();
            }
        } catch (Throwable t) {
            System.out.println("[service " + cn.getShortClassName() + " failed: " + t + "]");
        }
    }

    // ---------------------------------------------------------------- the device

    /**
     * What a phone with this app's peripherals has: the linkage relay with the linked PC behind it, its storage
     * mounted with the standard folders, Bluetooth on with the printer and the card reader paired, the other app's
     * accessibility service on, a SIM, and a media store that lists a few ringtones.
     */
    private void device() throws Exception {
        LinkageRelay.shared();
        for (String d : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MUSIC,
                Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DOCUMENTS,
                Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS}) {
            new File(Environment.getExternalStorageDirectory(), d).mkdirs();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowApp.grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        // the printer helper keeps the adapter of the app's first start in this JVM
        for (BluetoothAdapter a : new BluetoothAdapter[]{BluetoothAdapter.getDefaultAdapter(), XPrinterHelper.getInstance().getBluetoothAdapter()}) {
            BluetoothDevice printer = a.getRemoteDevice("00:11:22:33:44:55");
            shadowOf(printer).setName("XP-58");
            shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
            BluetoothDevice reader = a.getRemoteDevice("00:11:22:33:44:66");
            shadowOf(reader).setName("DM-Reader");
            shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(a).setEnabled(true);
            shadowOf(a).setBondedDevices(new LinkedHashSet<>(Arrays.asList(printer, reader)));
        }
        ContentResolver cr = app.getContentResolver();
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, SPEAK_PACKAGE + "/.AccessibilityService");
        // the SIM: SmsManager asks the phone's SMS service, which Robolectric leaves out, for the subscription to send on
        Class<?> isms = Class.forName("com.android.internal.telephony.ISms");
        Object sms = Proxy.newProxyInstance(isms.getClassLoader(), new Class<?>[]{isms},
                (o, m, a) -> m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", sms);
        // the media store (Robolectric's) lists a few sound files as ringtones, which play (RingtoneManager
        // asks both of its volumes, which it does not tell apart)
        for (String title : new String[]{"Bell", "Chime", "Marimba"}) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".ogg");
            v.put(MediaStore.Audio.Media.TITLE, title);
            v.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase(Locale.ROOT));
            v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
            v.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/");
            v.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            long id = ContentUris.parseId(cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
            for (Uri volume : new Uri[]{MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ContentUris.withAppendedId(volume, id)),
                        new ShadowMediaPlayer.MediaInfo(3000, 0));
            }
        }
        // and the phone plays any other sound the app hands its media player: a file, a clip, its own res/raw cues
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(playTime(source), 0));
    }

    /** How long a sound plays: a WAV (a file or one of the app's raw resources) as long as its samples last, else a second. */
    private int playTime(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        if (name == null) {
            return 1000;
        }
        Matcher raw = Pattern.compile("(android\\.resource://)?" + Pattern.quote(app.getPackageName()) + "/?(\\d+)").matcher(name);
        byte[] wav;
        try (java.io.InputStream in = raw.matches() ? app.getResources().openRawResource(Integer.parseInt(raw.group(2)))
                : new java.io.FileInputStream(name)) {
            wav = in.readAllBytes();
        } catch (Exception notAFile) {
            return 1000;
        }
        int bytesPerSecond = wav.length < 44 ? 0
                : java.nio.ByteBuffer.wrap(wav, 28, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        return !new String(wav, 0, Math.min(4, wav.length), StandardCharsets.US_ASCII).equals("RIFF") || bytesPerSecond <= 0
                ? 1000 : (int) Math.max(1, (wav.length - 44) * 1000L / bytesPerSecond);
    }

    /**
     * "TYPE [PAYLOAD]": the push SDK delivers a message of that type with the payload as its custom text. An mms
     * payload without an id is a reservation a customer just made through WeChat: the server stores it first and the
     * push carries the stored record.
     */
    private void push(String arg) throws Exception {
        String[] p = arg.split("\\s+", 2);
        if (p[0].equals("mms") && p.length > 1 && p[1].trim().startsWith("{")
                && !com.alibaba.fastjson.JSON.parseObject(p[1]).containsKey("id")) {
            p[1] = StartMain.Server.put("reservation", p[1]);
        }
        UMessage m = new UMessage();
        m.extra = Collections.singletonMap("type", p[0]);
        m.custom = p.length > 1 ? p[1] : null;
        m.title = p[0];
        m.text = p[0];
        UmPushHelper.getInstance().handleMessage(m);
    }

    /**
     * A card swiped on the paired card reader: once the app's connection to it (BTClientManager) has settled, the
     * card's number goes out through the reader's socket. \r and \b in card are the reader's enter and delete keys,
     * each sent on its own after the app has read what came before.
     */
    private void reader(String card) throws Exception {
        Object manager = ((com.dm.dmbtspp.DmBTSPPApplication) app).getBTClientManager();
        Field field = manager.getClass().getDeclaredField("socket");
        field.setAccessible(true);
        // the connection settles first: a dialog that opens may connect the reader again
        BluetoothSocket socket = null;
        for (int i = 0, steady = 0; i < 100 && steady < 10; i++) {
            BluetoothSocket now = (BluetoothSocket) field.get(manager);
            steady = now != null && now == socket && now.isConnected() ? steady + 1 : 0;
            socket = now;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (socket == null || !socket.isConnected()) {
            System.out.println("? the card reader is not connected");
            return;
        }
        java.io.PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        for (String part : card.split("(?=\\\\[rb])|(?<=\\\\[rb])")) {
            if (part.isEmpty()) {
                continue;
            }
            feeder.write(part.equals("\\r") ? new byte[]{'\r'} : part.equals("\\b") ? new byte[]{'\b'}
                    : part.getBytes(StandardCharsets.US_ASCII));
            feeder.flush();
            for (int i = 0; i < 100 && socket.getInputStream().available() > 0; i++) {
                Thread.sleep(10);
            }
            Thread.sleep(100);
        }
    }

    /** The posted notifications, the newest first, as the status bar lists them. */
    private List<StatusBarNotification> notifications() {
        List<StatusBarNotification> out = new ArrayList<>(Arrays.asList(
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()));
        out.sort((a, b) -> Long.compare(b.getPostTime(), a.getPostTime()));
        return out;
    }

    /** What a posted notification shows: "title | text". */
    private static String shows(StatusBarNotification posted) {
        Bundle x = posted.getNotification().extras;
        CharSequence text = x.getCharSequence(Notification.EXTRA_TEXT);
        return textOf(x.getCharSequence(Notification.EXTRA_TITLE)) + (text == null ? "" : " | " + textOf(text));
    }

    /** Taps the posted notification that shows text: its content intent goes off, and an auto-cancel one goes away. */
    private void tapNotification(String text) throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            for (StatusBarNotification posted : notifications()) {
                final int m = mode;
                if (!same(shows(posted), text, m)
                        && Arrays.stream(shows(posted).split(" \\| ", 2)).noneMatch(p -> same(p, text, m))) {
                    continue;
                }
                Notification n = posted.getNotification();
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(posted.getTag(), posted.getId());
                }
                if (n.contentIntent != null) {
                    n.contentIntent.send();
                }
                return;
            }
        }
        System.out.println("? no notification shows \"" + text + "\"");
    }

    /** Lets ms of time pass (at least until the app settles); each alarm goes off when its time comes. */
    private void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            settle(Math.max(0, Math.min(1000, end - System.currentTimeMillis())));
            boolean fired = fireAlarms() | reportSms();
            long now = System.currentTimeMillis();
            if (now >= end && (!fired || now >= end + 15000)) {
                return;
            }
        }
    }

    /** How many of the radio's texts (SmsRadio.SENT) were reported; those sent before this host first opened are not its. */
    private int smsReported = -1;

    /** The radio reports each text the app handed over as sent, in order, once. */
    private boolean reportSms() {
        if (smsReported < 0) {
            return false;
        }
        boolean reported = false;
        while (smsReported < SmsRadio.SENT.size()) {
            for (PendingIntent pi : SmsRadio.SENT.get(smsReported++).getSentIntents()) {
                try {
                    if (pi != null) {
                        pi.send(Activity.RESULT_OK);
                    }
                } catch (PendingIntent.CanceledException ignored) {
                    // the app no longer waits for it
                }
            }
            reported = true;
        }
        return reported;
    }

    /** Fires the alarms that are due: RTC ones by the wall clock (the app's), the others by the time since boot. */
    private boolean fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
            if (a.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(a);
                fired = true;
            }
        }
        return fired;
    }

    // ---------------------------------------------------------------- speech

    static final String SPEAK_ACTION = "com.elvator.phoneapp.SpeakServiceForApp";
    static final String SPEAK_PACKAGE = "com.elvator.phoneapp";

    /**
     * The app speaks through another app's service (ISpeakService, bound by action). This binder
     * answers that binding and writes down what the app asks it to speak.
     */
    private void connectSpeakService() {
        try {
            final Class<?> iface = Class.forName("com.elvator.phoneapp.ISpeakService", true, app.getClassLoader());
            final Binder binder = new Binder() {
                private IInterface local;

                @Override
                public IInterface queryLocalInterface(String descriptor) {
                    if (local == null) {
                        final Binder self = this;
                        local = (IInterface) Proxy.newProxyInstance(app.getClassLoader(), new Class<?>[]{iface, IInterface.class},
                                (proxy, method, args) -> {
                                    String m = method.getName();
                                    if (m.equals("asBinder")) {
                                        return self;
                                    }
                                    if (method.getDeclaringClass() == Object.class) {
                                        return m.equals("equals") ? proxy == args[0] : m.equals("hashCode") ? System.identityHashCode(proxy) : "SpeakService";
                                    }
                                    int id = 0;
                                    if ((m.equals("speak") || m.equals("speakSample")) && args != null) {
                                        for (Object a : args) {
                                            if (a instanceof String) {
                                                speech.add((String) a);
                                            }
                                        }
                                        id = ++utterances;
                                        // Speech ends at once; the callback posts to the app's main looper.
                                        Object cb = args[args.length - 1];
                                        if (m.equals("speak") && cb != null) {
                                            for (java.lang.reflect.Method f : cb.getClass().getMethods()) {
                                                if (f.getName().equals("onFinished") && f.getParameterCount() == 2) {
                                                    f.invoke(cb, id, 0);
                                                }
                                            }
                                        }
                                    }
                                    Class<?> r = method.getReturnType();
                                    // G...(key, default) reads a setting of the speech app: the default.
                                    if (m.startsWith("G") && args != null && args.length == 2) {
                                        return args[1];
                                    }
                                    if (r == int.class) {
                                        return id;
                                    }
                                    if (r == boolean.class) {
                                        return false;
                                    }
                                    if (r == long.class) {
                                        return 0L;
                                    }
                                    if (r == float.class) {
                                        return 0f;
                                    }
                                    return null;
                                });
                    }
                    return local;
                }
            };
            Intent bind = new Intent(SPEAK_ACTION).setPackage(SPEAK_PACKAGE);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(SPEAK_PACKAGE, SPEAK_PACKAGE + ".SpeakService"), binder);
        } catch (Throwable t) {
            System.out.println("[speech service not connected: " + t + "]");
        }
    }

    private void speechFromIntent(Intent i) {
        Bundle b = i.getExtras();
        if (b == null) {
            return;
        }
        for (String k : new String[]{"speakNow", "speakNowToEnd", "speakIndependent"}) {
            Object v = b.get(k);
            if (v != null) {
                speech.add(String.valueOf(v));
            }
        }
    }

    private List<String> newSpeech() {
        List<Intent> broadcasts = shadowApp.getBroadcastIntents();
        for (int i = broadcastsSeen; i < broadcasts.size(); i++) {
            if (SPEAK_ACTION.equals(broadcasts.get(i).getAction())) {
                speechFromIntent(broadcasts.get(i));
            }
        }
        broadcastsSeen = broadcasts.size();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) {
            List<String> spoken = shadowOf(tts).getSpokenTextList();
            Integer seen = ttsSeen.get(tts);
            for (int i = seen == null ? 0 : seen; i < spoken.size(); i++) {
                speech.add(spoken.get(i));
            }
            ttsSeen.put(tts, spoken.size());
        }
        List<String> out;
        synchronized (speech) {
            out = new ArrayList<>(speech);
            speech.clear();
        }
        return out;
    }

    // ---------------------------------------------------------------- the screen

    /** The front activity's window and the windows above it (dialogs, popups), bottom to top. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity a = front();
        if (a == null) {
            return out;
        }
        View decor = a.getWindow().getDecorView();
        out.add(decor);
        List<View> roots = rootViews();
        int from = roots.indexOf(decor);
        List<View> otherDecors = new ArrayList<>();
        for (Entry e : stack) {
            if (e.activity != a && e.activity.getWindow() != null) {
                otherDecors.add(e.activity.getWindow().peekDecorView());
            }
        }
        for (int i = Math.max(from + 1, 0); i < roots.size(); i++) {
            View r = roots.get(i);
            if (r != decor && !otherDecors.contains(r) && r.getVisibility() == View.VISIBLE && r.isAttachedToWindow()) {
                out.add(r);
            }
        }
        // Dialogs shown before the activity's window was added.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && !out.contains(d.getWindow().getDecorView())) {
                out.add(d.getWindow().getDecorView());
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            return new ArrayList<>((List<View>) f.get(global));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private void print(String after) {
        StringBuilder sb = new StringBuilder();
        Activity a = front();
        if (a == null) {
            sb.append("== no activity: the app has closed ==\n");
        } else {
            sb.append("== ").append(a.getClass().getSimpleName());
            CharSequence title = a.getTitle();
            if (a instanceof AppCompatActivity) {
                ActionBar bar = ((AppCompatActivity) a).getSupportActionBar();
                if (bar != null && bar.getTitle() != null) {
                    title = bar.getTitle();
                }
            }
            sb.append(" | title: ").append(textOf(title)).append(" ==\n");
            List<View> windows = windows();
            for (int w = 0; w < windows.size(); w++) {
                View root = windows.get(w);
                List<String> lines = new ArrayList<>();
                describe(root, lines);
                if (w > 0) {
                    sb.append("-- dialog --\n");
                }
                for (String l : lines) {
                    sb.append("  ").append(l).append('\n');
                }
            }
            String menu = menuLine(a);
            if (menu != null) {
                sb.append("  ").append(menu).append('\n');
            }
        }
        for (StatusBarNotification n : notifications()) {
            sb.append("notification: ").append(shows(n)).append('\n');
        }
        List<Toast> toasts = shadowApp.getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            String t = i == toasts.size() - 1 ? ShadowToast.getTextOfLatestToast() : toastText(toasts.get(i));
            if (t == null && toasts.get(i).getView() != null) {
                List<String> parts = new ArrayList<>();
                describe(toasts.get(i).getView(), parts);
                t = String.join(" ", parts);
            }
            sb.append("toast: ").append(t).append('\n');
        }
        toastsSeen = toasts.size();
        for (String s : newSpeech()) {
            sb.append("spoken: ").append(s).append('\n');
        }
        screen = sb.toString();
        System.out.print(sb);
        System.out.flush();
    }

    /** The text of an earlier toast of the same action (Robolectric keeps it on the toast's shadow). */
    private static String toastText(Toast toast) {
        try {
            Object shadow = org.robolectric.shadow.api.Shadow.extract(toast);
            java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(shadow);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private String menuLine(Activity a) {
        Menu menu = null;
        View tb = findToolbar(a.getWindow().getDecorView());
        if (tb instanceof Toolbar) {
            menu = ((Toolbar) tb).getMenu();
        }
        if (menu == null || menu.size() == 0) {
            return null;
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.getTitle() != null) {
                items.add(item.getTitle().toString());
            }
        }
        return items.isEmpty() ? null : "menu: " + String.join(" | ", items);
    }

    /** Appends one line per thing a user sees in v, in screen order. */
    private void describe(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE || !v.isShown() && v.isAttachedToWindow()) {
            return;
        }
        if (v.isAttachedToWindow() && (v.getWidth() == 0 || v.getHeight() == 0)) {
            return;
        }
        if (v.isAttachedToWindow() && !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        ViewParent parent = v.getParent();
        if (v instanceof BottomNavigationItemView) {
            BottomNavigationItemView item = (BottomNavigationItemView) v;
            boolean checked = item.getItemData() != null && item.getItemData().isChecked();
            String label = item.getItemData() != null ? textOf(item.getItemData().getTitle()) : joined(v);
            out.add("tab: " + label + (checked ? " [selected]" : ""));
            return;
        }
        if (v instanceof Spinner) {
            Object sel = ((Spinner) v).getSelectedItem();
            View sv = ((Spinner) v).getSelectedView();
            out.add("spinner: " + (sv != null ? joined(sv) : sel == null ? "" : String.valueOf(sel)));
            return;
        }
        if ((parent instanceof AdapterView && !(parent instanceof Spinner)) || parent instanceof RecyclerView) {
            String row = joined(v);
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(v);
                Adapter ad = list.getAdapter();
                String mark = list instanceof AbsListView && pos >= 0 && ((AbsListView) list).isItemChecked(pos) ? " [x]" : "";
                out.add("row " + (pos + 1) + (ad != null ? "/" + ad.getCount() : "") + mark + ": " + row);
            } else {
                RecyclerView rv = (RecyclerView) parent;
                int pos = rv.getChildAdapterPosition(v);
                out.add("row " + (pos + 1) + (rv.getAdapter() != null ? "/" + rv.getAdapter().getItemCount() : "") + ": " + row);
            }
            return;
        }
        String focus = v.isFocused() ? " (focused)" : "";
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            out.add("field: " + textOf(e.getHint()) + " = \"" + textOf(e.getText()) + "\"" + focus);
            return;
        }
        if (v instanceof CompoundButton) {
            String kind = v instanceof RadioButton ? "radio" : v instanceof CheckBox ? "checkbox" : "switch";
            out.add(kind + " [" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + textOf(((TextView) v).getText())
                    + (v.isEnabled() ? "" : " (disabled)"));
            return;
        }
        if (v instanceof Button) {
            out.add("button: " + textOf(((Button) v).getText()) + (v.isEnabled() ? "" : " (disabled)") + focus);
            return;
        }
        if (v instanceof TextView) {
            String t = textOf(((TextView) v).getText());
            if (t.isEmpty()) {
                t = textOf(v.getContentDescription());
            }
            if (!t.isEmpty()) {
                out.add((v.isClickable() ? "button: " : "text: ") + t + focus);
            }
            return;
        }
        if (v instanceof ImageView) {
            String d = textOf(v.getContentDescription());
            if (v.isClickable() || !d.isEmpty()) {
                out.add((v.isClickable() ? "button: " : "image: ") + (d.isEmpty() ? "(image)" : d));
            }
            return;
        }
        if (v instanceof ViewGroup) {
            String d = textOf(v.getContentDescription());
            if (v.isClickable() && !d.isEmpty()) {
                out.add("button: " + d);
            }
            if (v instanceof AdapterView || v instanceof RecyclerView) {
                int count = v instanceof AdapterView ? (((AdapterView<?>) v).getAdapter() == null ? 0 : ((AdapterView<?>) v).getAdapter().getCount())
                        : (((RecyclerView) v).getAdapter() == null ? 0 : ((RecyclerView) v).getAdapter().getItemCount());
                if (count == 0) {
                    out.add("list: (empty)");
                }
            }
            for (View c : inScreenOrder((ViewGroup) v)) {
                describe(c, out);
            }
        }
    }

    /** Children sorted top to bottom, then left to right (stable for equal positions). */
    private static List<View> inScreenOrder(ViewGroup g) {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            children.add(g.getChildAt(i));
        }
        if (g instanceof AdapterView || g instanceof RecyclerView) {
            return children;
        }
        final Map<View, int[]> pos = new HashMap<>();
        for (View c : children) {
            int[] xy = new int[2];
            c.getLocationOnScreen(xy);
            pos.put(c, xy);
        }
        Collections.sort(children, (a, b) -> {
            int[] p = pos.get(a);
            int[] q = pos.get(b);
            return p[1] != q[1] ? Integer.compare(p[1], q[1]) : Integer.compare(p[0], q[0]);
        });
        return children;
    }

    /** All texts shown inside v, joined. */
    private String joined(View v) {
        List<String> parts = new ArrayList<>();
        texts(v, parts);
        return String.join(" | ", parts);
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String t = textOf(((TextView) v).getText());
            if (v instanceof CompoundButton) {
                t = "[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + t;
            }
            if (!t.trim().isEmpty()) {
                out.add(t);
            }
        } else if (v instanceof ViewGroup) {
            for (View c : inScreenOrder((ViewGroup) v)) {
                texts(c, out);
            }
        } else if (v.getContentDescription() != null) {
            out.add(textOf(v.getContentDescription()));
        }
    }

    // ---------------------------------------------------------------- finding views

    /** The visible view showing text (exact, then ignoring case, then containing it). */
    private View find(View root, String text) {
        for (int mode = 0; mode < 3; mode++) {
            List<View> hits = new ArrayList<>();
            find(root, text, mode, hits);
            // A label that only names the screen loses to a button with the same text.
            for (View hit : hits) {
                if (canPress(hit)) {
                    return hit;
                }
            }
            if (!hits.isEmpty()) {
                return hits.get(0);
            }
        }
        return null;
    }

    private static boolean canPress(View hit) {
        for (View v = hit; v != null; v = parentView(v)) {
            if (v.isClickable() || v.hasOnClickListeners() || v.getParent() instanceof AdapterView
                    || v.getParent() instanceof RecyclerView || v instanceof BottomNavigationItemView) {
                return true;
            }
        }
        return false;
    }

    private void find(View v, String text, int mode, List<View> hits) {
        if (v.getVisibility() != View.VISIBLE || (v.isAttachedToWindow() && !v.getGlobalVisibleRect(new Rect()))) {
            return;
        }
        String shown = null;
        if (v instanceof BottomNavigationItemView && ((BottomNavigationItemView) v).getItemData() != null) {
            shown = textOf(((BottomNavigationItemView) v).getItemData().getTitle());
        } else if (v instanceof TextView) {
            shown = textOf(((TextView) v).getText());
        }
        String desc = textOf(v.getContentDescription());
        if ((shown != null && same(shown, text, mode)) || (!desc.isEmpty() && same(desc, text, mode))
                || ((v.getParent() instanceof AdapterView || v.getParent() instanceof RecyclerView) && same(joined(v), text, mode))) {
            hits.add(v);
            return;
        }
        if (v instanceof ViewGroup) {
            for (View c : inScreenOrder((ViewGroup) v)) {
                find(c, text, mode, hits);
            }
        }
    }

    private static boolean same(String shown, String text, int mode) {
        String s = shown.trim();
        switch (mode) {
            case 0:
                return s.equals(text);
            case 1:
                return s.equalsIgnoreCase(text);
            default:
                return !text.isEmpty() && s.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
        }
    }

    private static boolean matches(String shown, String text) {
        return same(shown, text, 0) || same(shown, text, 1) || same(shown, text, 2);
    }

    /** Finds a row of a list whose views show text, though it is not on screen, and scrolls it into view. */
    private boolean scrollTo(View v, String text) {
        if (v instanceof ListView && v.isShown()) {
            ListView list = (ListView) v;
            Adapter ad = list.getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++) {
                View row = ad.getView(i, null, list);
                if (row != null && matches(joined(row), text)) {
                    list.setSelection(i);
                    return true;
                }
            }
        }
        if (v instanceof RecyclerView && v.isShown()) {
            RecyclerView rv = (RecyclerView) v;
            RecyclerView.Adapter ad = rv.getAdapter();
            for (int i = 0; ad != null && i < ad.getItemCount(); i++) {
                @SuppressWarnings("unchecked")
                RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
                ad.bindViewHolder(h, i);
                if (matches(joined(h.itemView), text)) {
                    rv.scrollToPosition(i);
                    return true;
                }
            }
        }
        if ((v instanceof android.widget.ScrollView || v instanceof android.support.v4.widget.NestedScrollView) && v.isShown()) {
            View below = textBelow(((ViewGroup) v).getChildAt(0), text);
            if (below != null) {
                int y = 0;
                for (View c = below; c != v; c = (View) c.getParent()) {
                    y += c.getTop();
                }
                v.scrollTo(0, y);
                return true;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (scrollTo(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A visible text view under v showing text, though scrolled out of sight. */
    private static View textBelow(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && matches(textOf(((TextView) v).getText()), text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = textBelow(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (View c : inScreenOrder((ViewGroup) v)) {
                collect(c, type, out);
            }
        }
    }

    private static View findToolbar(View v) {
        if (v instanceof Toolbar && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View t = findToolbar(g.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static View parentView(View v) {
        ViewParent p = v.getParent();
        return p instanceof View ? (View) p : null;
    }

    private static String textOf(CharSequence s) {
        return s == null ? "" : s.toString().replace('\n', ' ');
    }

    // ---------------------------------------------------------------- screenshot

    private void shot(String file) throws Exception {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            System.out.println("? no window to draw");
            return;
        }
        View root = windows.get(0);
        int w = root.getWidth();
        int h = root.getHeight();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        root.draw(c);
        for (int i = 1; i < windows.size(); i++) {
            View d = windows.get(i);
            float dim = 0;
            if (d.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) d.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    dim = lp.dimAmount;
                }
            }
            if (dim > 0) {
                c.drawColor(Color.argb((int) (dim * 255), 0, 0, 0));
            }
            c.save();
            c.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
            d.draw(c);
            c.restore();
        }
        File f = new File(file);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot: " + f.getAbsolutePath() + " (" + w + "x" + h + ")");
    }
}

/*
 * Turns amounts, points and dates into lists of spoken clip names, queues those lists, and plays
 * them one WAV clip at a time on the alarm stream with MediaPlayer. It also keeps a zipped voice
 * pack in sync with a server. syncSoundPak and checkOutSoundPak pass messages back and forth
 * through four stages: ask the server for the current pack, compare the local zip's MD5 with it,
 * download, then unzip. Each stage that ends sets isInitSpeak from a check that every expected
 * clip is on disk. speak refuses input until isInitSpeak is true. The queues words and curWord,
 * and the flags isPlaying and volumeSaved, are shared by wavHandler, parseCurWords, playerStart
 * and cleanPlayer.
 */
package com.dm.support;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.kevinsawicki.http.HttpRequest;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class SpeakerUtil {

    /**
     * The name is used twice. getAlbumStorageDir makes a folder with this name, and the code then
     * builds new File(newDirPath, RESOURCEDIR) inside it. So a clip ends up at <external
     * files>/soundResource/soundResource/sound/女声/5.wav.
     */
    private static final String RESOURCEDIR = "soundResource";

    /**
     * The downloaded archive sits directly in the resource root under this name. checkOutSoundPak
     * hashes it to decide whether a new download is needed.
     */
    private static final String WAVFILE = "sound.zip";
    private static final String WAVFILE_DIR = "sound/";
    private static final String WAVFILE_SUFFIX = ".wav";
    private static final String WAVFILE_VOICETYPE_MAN = "男声/";
    private static final String WAVFILE_VOICETYPE_WOMEN = "女声/";

    /**
     * Each constant is both the token that goes into a phrase list and the base name of its clip.
     * parseCurWords adds ".wav", so "5" plays 5.wav and 元 plays 元.wav from the chosen voice
     * folder. checkAllWavFile requires every one of these 34 constants to exist in both voice
     * folders.
     */
    public static final String WAVFILE_0 = "0";
    public static final String WAVFILE_1 = "1";
    public static final String WAVFILE_2 = "2";
    public static final String WAVFILE_3 = "3";
    public static final String WAVFILE_4 = "4";
    public static final String WAVFILE_5 = "5";
    public static final String WAVFILE_6 = "6";
    public static final String WAVFILE_7 = "7";
    public static final String WAVFILE_8 = "8";
    public static final String WAVFILE_9 = "9";
    public static final String WAVFILE_UINT_SHI = "十";
    public static final String WAVFILE_UINT_BAI = "百";
    public static final String WAVFILE_UINT_QIAN = "千";
    public static final String WAVFILE_UINT_WAN = "万";
    public static final String WAVFILE_DOT = "点";
    public static final String WAVFILE_UINT_YUAN = "元";
    public static final String WAVFILE_UINT_MIN = "分";
    public static final String WAVFILE_UINT_DAY = "日";
    public static final String WAVFILE_UINT_YEAR = "年";
    public static final String WAVFILE_UINT_MONTH = "月";
    public static final String WAVFILE_SPEAK_WORD_BYE = "请您带好随身物品欢迎您的下次光临";
    public static final String WAVFILE_SPEAK_WORD_HELLO = "尊敬的客户您好";
    public static final String WAVFILE_SPEAK_WORD_CHARGE = "您本次消费";
    public static final String WAVFILE_SPEAK_WORD_RECHARGE = "您本次成功充值";
    public static final String WAVFILE_SPEAK_WORD_GIVEMONEY="赠送金额";
    public static final String WAVFILE_SPEAK_WORD_BALANCE="卡内余额";
    public static final String WAVFILE_SPEAK_WORD_ARREARAGE="共计欠款";
    public static final String WAVFILE_SPEAK_WORD_VALIDITY = "会员有效期到";
    public static final String WAVFILE_SPEAK_WORD_TOTAL = "会员积分";
    public static final String WAVFILE_SPEAK_WORD_CONSUMEBALANCE= "消费欠款";
    public static final String WAVFILE_SPEAK_WORD_MEMBERCARD_BALANCE = "会员卡内余额";
    public static final String WAVFILE_SPEAK_WORD_YOUHAVE = "您有";
    public static final String WAVFILE_SPEAK_WORD_RESERVATION = "条预约还未处理";
    public static final String WAVFILE_SPEAK_WORD_WX_RESERVATION = "条微信预约还未处理";
    //控制语音音量
    private AudioManager audioManager;
    /**
     * This is the alarm-stream volume read before the first clip of a playback run. volumeSaved
     * stops later phrases in the same run from overwriting it with the already raised level.
     * onOver and cleanPlayer restore it and clear the flag.
     */
    private int beforeVoiceVolume;
    private boolean volumeSaved;

    /**
     * Message codes for syncSoundPak.
     */
    private static final int MODEL_SYNC = 0;
    private static final int MODEL_DOWN = 1;
    private static final int MODEL_UNZIP = 2;

    /**
     * Set only at the end of a sync stage, sometimes from a background thread. It gates speak, so
     * phrases queued before the pack is verified are dropped.
     */
    private static boolean isInitSpeak;
    private MediaPlayer mediaPlayer;
    /**
     * words is a first-in, first-out queue of whole phrases. curWord holds the clip paths still to
     * be played from the phrase now playing. Both are static, and the class has only the one
     * holder instance.
     */
    private static List<List<String>> words = new ArrayList<>();
    private static List<String> curWord = new ArrayList<>();

    /**
     * oldDirPath is the shared external storage root. newDirPath is the app's private folder, or
     * oldDirPath again if creating the private folder threw an exception.
     */
    private static String oldDirPath;
    private static String newDirPath;

    /**
     * The holder class creates the instance on the first call. wavHandler binds to
     * Looper.myLooper(), so playback callbacks run on the looper of the thread that makes that
     * first call.
     */
    public static synchronized SpeakerUtil getInstance() {
        return SpeakerUtilHolder.speakerUtil;
    }

    private static final class SpeakerUtilHolder {
        static final SpeakerUtil speakerUtil = new SpeakerUtil();
    }

    /**
     * Instance field initializers, including all three handlers, run before this body. That is why
     * initSoundPak can already post to syncSoundPak here. When the fallback is taken, both paths
     * are equal and checkAllWavFile does not delete anything under the shared root.
     */
    private SpeakerUtil() {
        oldDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            newDirPath = getAlbumStorageDir(DmBTSPPApplication.getContext(), RESOURCEDIR).getAbsolutePath();
        } catch (Exception e) {
            newDirPath = oldDirPath;
        }
        audioManager = (AudioManager) DmBTSPPApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        initSoundPak();

    }

    public File getAlbumStorageDir(Context context, String albumName) {
        // 应用外部私有目录下的子目录
        File file = new File(context.getExternalFilesDir(
                null), albumName);
        // mkdirs also returns false when the folder already exists, so this log line appears on
        // every start after the first one as well.
        if (!file.mkdirs()) {
            Log.e("file", "Directory not created");
        }
        return file;
    }

    // 解析原始数字
    public static List<String> parseNumberArray(double money, boolean comma) {

        List<String> numberArray = new ArrayList<>();
        List<String> unitArray = new ArrayList<>();

        // Any fraction is dropped here. It is read again from money further down, when dotVal is
        // computed.
        int intCash = (int) money;

        int unit = 1;
        while (true) {
            String unitSpeak = getUnitSpeak(unit);
            unitArray.add(0, unitSpeak);

            numberArray.add(0, getValueSpeak((intCash % (10 * unit)) / unit));

            // The loop stops once the current place covers every digit. For 1005, unit grows
            // 1→10→100→1000, and 1005 % 10000 == 1005 ends it with digits [1,0,0,5] and units
            // [千,百,十,""]. For 0, the first pass already stops, giving [0].
            if ((intCash % (10 * unit)) == intCash) {

                if (comma) {

                    // 优化单位数“一十零” → “十零”
                    if (numberArray.size() == 2 && numberArray.get(0).equals("1")) {
                        numberArray.remove(0);
                        numberArray.add(0, "");
                    }

                    // 优化“xxx零”
                    while (numberArray.size() > 1) {
                        int last = numberArray.size() - 1;
                        if (numberArray.get(last).equals("0") && !unitArray.get(last).equals("万")) {
                            numberArray.remove(last);
                            if (!unitArray.get(last).equals("万")) {
                                unitArray.remove(last);
                            }
                        } else {
                            break;
                        }
                    }

                    List<String> parsedNumberArray = new ArrayList<>();

                    // Runs of zeros collapse to a single "0". For 1005 the loop emits 1,千,0,5,""
                    // and skips the second zero because lastZero is already true.
                    boolean lastZero = false;

                    int size = numberArray.size();
                    for (int i = 0; i < size; i++) {
                        String unitSpeakIn = unitArray.get(i);
                        String value = numberArray.get(i);

                        if (value.equals("0")) {
                            // A zero in the 万 place still speaks its unit so the magnitude is not
                            // lost. For 205000 the output is 2,十,万,5,千.
                            if (unitSpeakIn.equals("万")) {
                                parsedNumberArray.add(unitSpeakIn);
                            } else if (!lastZero) {
                                parsedNumberArray.add("0");
                            }
                        } else if (!value.equals("0")) {
                            parsedNumberArray.add(value);
                            parsedNumberArray.add(unitSpeakIn);
                        }

                        lastZero = value.equals("0");
                    }

                    numberArray = parsedNumberArray;
                }

                // 临时小数点
                int dotVal = (int) ((money * 100 + 0.5) % 100);

                if (dotVal > 0) {
                    numberArray.add("点");

                    // shi is the first decimal digit and bai the second. The second is left out
                    // when it is zero, so 12.5 ends with 点,5 rather than 点,5,0.
                    int shi = dotVal / 10;
                    int bai = dotVal % 10;

                    numberArray.add(getValueSpeak(shi));
                    if (bai != 0)
                        numberArray.add(getValueSpeak(bai));
                }

                break;
            } else {
                unit *= 10;
            }
        }

        return numberArray;
    }

    /**
     * The parse helpers only append tokens to the caller's list. The caller builds a whole phrase
     * this way and then hands it to speak or speakAsync.
     */
    public static void parseSayHello(List<String> strings) {
        strings.add(WAVFILE_SPEAK_WORD_HELLO);
    }

    public static void parseSayGoodbye(List<String> strings) {
        strings.add(WAVFILE_SPEAK_WORD_BYE);
    }

    /**
     * Each money helper wraps the number as opening phrase, number tokens, then 元. comma is passed
     * straight on to parseNumberArray.
     */
    public static void parseRechargeMoney(List<String> strings, float money, boolean comma) {
        strings.add(WAVFILE_SPEAK_WORD_RECHARGE);
        strings.addAll(parseNumberArray(money, comma));
        strings.add(WAVFILE_UINT_YUAN);
    }
    public static void parseGiveMoney(List<String> strings, float money, boolean comma) {
        strings.add(WAVFILE_SPEAK_WORD_GIVEMONEY);
        strings.addAll(parseNumberArray(money, comma));
        strings.add(WAVFILE_UINT_YUAN);
    }
    public static void parseConsumeMoney(List<String> strings, float money, boolean comma) {
        strings.add(WAVFILE_SPEAK_WORD_CHARGE);
        strings.addAll(parseNumberArray(money, comma));
        strings.add(WAVFILE_UINT_YUAN);
    }
    public static void parseRemainMoney(List<String> strings, float money, boolean comma) {
        strings.add(WAVFILE_SPEAK_WORD_BALANCE);
        strings.addAll(parseNumberArray(money, comma));
        strings.add(WAVFILE_UINT_YUAN);
    }
    /**
     * Points follow the same pattern but end with 分 instead of 元.
     */
    public static void parseRemainPoint(List<String> strings, int money, boolean comma) {
        strings.add(WAVFILE_SPEAK_WORD_TOTAL);
        strings.addAll(parseNumberArray(money, comma));
        strings.add(WAVFILE_UINT_MIN);
    }
    public static void parseTotalDebt(List<String> strings, float money, boolean comma) {
        strings.add(WAVFILE_SPEAK_WORD_ARREARAGE);
        strings.addAll(parseNumberArray(money, comma));
        strings.add(WAVFILE_UINT_YUAN);
    }

    // 播报会员有效期
    public static void parseExpiredDate(List<String> strings, Date date) {
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(date);
        strings.add(WAVFILE_SPEAK_WORD_VALIDITY);
        strings.addAll(parseNumberArray(calendar.get(Calendar.YEAR), false));
        strings.add(WAVFILE_UINT_YEAR);
        strings.addAll(parseNumberArray(calendar.get(Calendar.MONTH)+1, true));
        strings.add(WAVFILE_UINT_MONTH);
        strings.addAll(parseNumberArray(calendar.get(Calendar.DAY_OF_MONTH), true));
        strings.add(WAVFILE_UINT_DAY);
    }

    //初始化语音包
    public void initSoundPak() {
        Message message = new Message();
        message.what = MODEL_SYNC;
        this.syncSoundPak.sendMessage(message);
    }

    // 是否初始化中（true 已初始化）
    public boolean isIsInitSpeak() {
        return isInitSpeak;
    }

    /**
     * Both public entry points end in the same private speak. The phrase is queued and played
     * later on wavHandler's looper, not inside this call.
     */
    public void speak(List<String> word) {
        speak(word, false);
    }

    public void speakAsync(List<String> word) {
        speak(word, true);
    }

    /**
     * True from the moment wavHandler handles a message until onOver, cleanPlayer or the muted
     * path resets it. While it is true, new phrases only join the queue.
     */
    private static boolean isPlaying = false;

    private void speak(List<String> word, boolean async) {
        // Phrases given before the pack is verified are discarded, not kept for later.
        if (!isInitSpeak) return;
        words.add(word);
        // Only an idle player needs this kick. A running chain picks the new phrase up when its
        // current phrase's clips run out.
        if (!isPlaying) wavHandler.sendEmptyMessage(0);
    }

    /**
     * Moves the next phrase from words into curWord as full file paths, sets the stream volume,
     * and posts to wavHandler so that playerStart plays the first clip. It runs only through
     * onNextWord, when curWord is empty.
     */
    private void parseCurWords() {

        int speakerType = PreferenceCache.getDMSpeakerType(DmBTSPPApplication.getContext());
        // Speaker type 0 drops every queued phrase and posts nothing, so the playback chain stops
        // here.
        if (speakerType == 0) {        //语音静音
            words.clear();
            isPlaying = false;
            return;
        }

        if (curWord.size() != 0) return;

        if (words.size() == 0) {
            cleanPlayer();
            return;
        }

        File root = new File(newDirPath, RESOURCEDIR);
        File soundDir = new File(root, SpeakerUtil.WAVFILE_DIR);
        // Type 1 chooses the female voice folder. Every other nonzero type chooses the male one.
        File voiceOfDir = new File(soundDir, (speakerType == 1) ? WAVFILE_VOICETYPE_WOMEN : WAVFILE_VOICETYPE_MAN);
        String cacheDir = voiceOfDir.getAbsolutePath();

        List<String> curWordTmp = words.get(0);
        words.remove(0);
        for (String wavFileName : curWordTmp) {
            if (TextUtils.isEmpty(wavFileName)) continue;

            // The farewell clip follows its own setting. 0 skips it, 1 and 2 force the female or
            // male recording whatever the main voice is, and any other value skips it as well.
            if (WAVFILE_SPEAK_WORD_BYE.equals(wavFileName)) {
                int byeType = PreferenceCache.getDMSpeakerByeType(DmBTSPPApplication.getContext());
                switch (byeType) {
                    case 0:
                        break;
                    case 1:
                        File womenVoiceDir = new File(soundDir, WAVFILE_VOICETYPE_WOMEN);
                        curWord.add(womenVoiceDir.getAbsolutePath() + File.separator + getWavFileName(wavFileName));
                        break;
                    case 2:
                        File manVoiceDir = new File(soundDir, WAVFILE_VOICETYPE_MAN);
                        curWord.add(manVoiceDir.getAbsolutePath() + File.separator + getWavFileName(wavFileName));
                        break;
                }
            } else {
                curWord.add(cacheDir + File.separator + getWavFileName(wavFileName));
            }
        }

        // The original volume is saved only once per run. Each phrase then reapplies the preferred
        // level to the alarm stream, which is the stream the player uses.
        if (audioManager != null) {
            if (!volumeSaved) {
                beforeVoiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                volumeSaved = true;
            }
            int value = PreferenceCache.getDMSpeakerVolume(DmBTSPPApplication.getContext());
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, value, AudioManager.FLAG_PLAY_SOUND);
        }

        // The post, not a direct call, is what starts playback of the phrase just loaded.
        wavHandler.sendEmptyMessage(0);
    }

    /**
     * Each message plays one step. playerStart either starts the next clip, loads the next phrase
     * through onNextWord, or ends the run through onOver. onCompletion posts again, so clips of a
     * phrase play strictly one after another.
     */
    private final Handler wavHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            isPlaying = true;
            playerStart(new WavPlayerListener() {
                @Override
                public void onNextWord() {
                    parseCurWords();
                }

                @Override
                public void onCompletion() {
                    wavHandler.sendEmptyMessage(0);
                }

                @Override
                public void onOver() {
                    isPlaying = false;
                    volumeSaved = false;
                    if (audioManager != null) {
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, beforeVoiceVolume, AudioManager.FLAG_PLAY_SOUND);
                    }
                }

                @Override
                public void onError() {
                    cleanPlayer();
                }
            });
        }
    };


    /**
     * Stops everything. The player is stopped only if it is playing, both queues are emptied, the
     * flags are reset and the saved alarm volume is written back. It runs on playback errors and
     * when parseCurWords finds nothing to play.
     */
    private void cleanPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer.reset();
        }

        if (curWord.size() != 0) {
            curWord.clear();
        }

        if (words.size() != 0) {
            words.clear();
        }

        isPlaying = false;
        volumeSaved = false;
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, beforeVoiceVolume, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    /**
     * Takes the next path from curWord and starts it asynchronously. With curWord empty it asks
     * for another phrase, or ends the run when words is empty too. Any exception while setting up
     * the source goes to onError, which clears both queues.
     */
    private void playerStart(final WavPlayerListener listener) {
        if (curWord.size() == 0) {
            if (words.size() == 0) {
                listener.onOver();
            } else {
                listener.onNextWord();
            }
            return;
        }
        String filePath = curWord.get(0);
        curWord.remove(0);
        try {
            // A new MediaPlayer is made for each clip. The previous one is released before it
            // is replaced.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                // A player that has already finished or failed is released and replaced. Each clip
                // always gets a fresh MediaPlayer.
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepareAsync();
            // 设置一个 OnPreparedListener
            mediaPlayer.setOnPreparedListener(mp -> mediaPlayer.start());
            // 设置一个 OnCompletionListener，在播放完毕时调用
            mediaPlayer.setOnCompletionListener(mp -> {
                mediaPlayer.release();
                listener.onCompletion();
            });

            // 设置一个 onErrorListener
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                mediaPlayer.reset();
                listener.onError();
                return true;
            });
        } catch (Exception e) {
            Log.d("DM_DEBUG", e.toString(), e);
            listener.onError();
        }
    }

    /**
     * Callbacks from playerStart to wavHandler. onNextWord loads a phrase, onCompletion moves to
     * the next clip, onOver ends a run normally and onError cancels all playback.
     */
    interface WavPlayerListener {
        void onNextWord();

        void onCompletion();

        void onOver();

        void onError();
    }

    /**
     * Maps a token to its clip file name, e.g. 元 → 元.wav.
     */
    private String getWavFileName(String wavFileName) {
        return wavFileName + WAVFILE_SUFFIX;
    }

    /**
     * Deletes depth-first so each folder is empty before its own delete. Failures are ignored, and
     * a missing root does nothing.
     */
    private void deleteAllFile(File root) {
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteAllFile(file);
                }
            }
        }
        try {
            if (root.exists()) {
                root.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * When the private folder is in use, this first removes any soundResource tree under the
     * shared storage root. It then returns true only if sound/ exists and both voice folders hold
     * every listed clip. A single missing file makes it return false.
     */
    private boolean checkAllWavFile() {
        if (!newDirPath.equals(oldDirPath)) {
            File root = new File(oldDirPath, RESOURCEDIR);
            deleteAllFile(root);
        }

        File root = new File(newDirPath, RESOURCEDIR);
        File soundDir = new File(root, WAVFILE_DIR);
        if (!soundDir.exists()) {
            return false;
        }
        List<String> dirs = new ArrayList<>();
        dirs.add(WAVFILE_VOICETYPE_MAN);
        dirs.add(WAVFILE_VOICETYPE_WOMEN);

        List<String> wordFiles = new ArrayList<>();
        wordFiles.add(getWavFileName(WAVFILE_0));
        wordFiles.add(getWavFileName(WAVFILE_1));
        wordFiles.add(getWavFileName(WAVFILE_2));
        wordFiles.add(getWavFileName(WAVFILE_3));
        wordFiles.add(getWavFileName(WAVFILE_4));
        wordFiles.add(getWavFileName(WAVFILE_5));
        wordFiles.add(getWavFileName(WAVFILE_6));
        wordFiles.add(getWavFileName(WAVFILE_7));
        wordFiles.add(getWavFileName(WAVFILE_8));
        wordFiles.add(getWavFileName(WAVFILE_9));
        wordFiles.add(getWavFileName(WAVFILE_UINT_SHI));
        wordFiles.add(getWavFileName(WAVFILE_UINT_BAI));
        wordFiles.add(getWavFileName(WAVFILE_UINT_QIAN));
        wordFiles.add(getWavFileName(WAVFILE_UINT_WAN));
        wordFiles.add(getWavFileName(WAVFILE_DOT));
        wordFiles.add(getWavFileName(WAVFILE_UINT_YUAN));
        wordFiles.add(getWavFileName(WAVFILE_UINT_MIN));
        wordFiles.add(getWavFileName(WAVFILE_UINT_YEAR));
        wordFiles.add(getWavFileName(WAVFILE_UINT_MONTH));
        wordFiles.add(getWavFileName(WAVFILE_UINT_DAY));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_BYE));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_HELLO));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_CHARGE));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_RECHARGE));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_GIVEMONEY));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_BALANCE));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_ARREARAGE));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_VALIDITY));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_TOTAL));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_CONSUMEBALANCE));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_MEMBERCARD_BALANCE));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_YOUHAVE));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_RESERVATION));
        wordFiles.add(getWavFileName(WAVFILE_SPEAK_WORD_WX_RESERVATION));

        for (String dir : dirs) {
            File checkDir = new File(soundDir, dir);
            if (!checkDir.exists()) {
                return false;
            }

            for (String wordFile : wordFiles) {
                File word = new File(checkDir, wordFile);
                if (!word.exists()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Runs on the main looper. what == -1 means the server gave no usable answer, so readiness
     * depends only on the files already on disk. Any other what is a server answer carrying md5
     * and url.
     */
    private final Handler checkOutSoundPak = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -1) {
                isInitSpeak = checkAllWavFile();
                return;
            }

            Bundle data = msg.getData();
            String md5 = data.getString("md5");
            try {
                // 判断文件夹是否存在
                File root = new File(newDirPath, RESOURCEDIR);
                if (root.exists()) {

                    // 判断文件是否存在
                    File wav = new File(root, WAVFILE);
                    if (wav.exists()) {
                        MessageDigest md = MessageDigest.getInstance("md5");
                        FileInputStream fis = new FileInputStream(wav);
                        try {
                            int length = -1;
                            byte[] buffer = new byte[1024];
                            while ((length = fis.read(buffer, 0, 1024)) != -1) {
                                md.update(buffer, 0, length);
                            }
                        } finally {
                            fis.close();
                        }
                        // BigInteger prints the digest as lowercase hex with any leading zeros
                        // removed. The match below is an exact string comparison against the
                        // server's md5 in that form.
                        String calMD5 = new BigInteger(1, md.digest()).toString(16);

                        // 计算当前文件是为最新版本
                        if (calMD5.equals(md5)) {

                            // 准备播报语音
                            if (checkAllWavFile()) {
                                isInitSpeak = true;
                            } else {
                                syncSoundPak.sendEmptyMessage(MODEL_UNZIP); // 解压
                            }
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("DM_DEBUG", e.toString(), e);
            }

            // The server bundle with url and md5 is passed on unchanged.
            Message syncMessage = new Message();
            syncMessage.what = MODEL_DOWN;
            syncMessage.setData(data);
            syncSoundPak.sendMessage(syncMessage);
        }

        ;
    };

    /**
     * Runs the three stages on the main looper. Each stage does its network or file work on a new
     * thread and reports back by posting a message.
     */
    private final Handler syncSoundPak = new Handler(Looper.getMainLooper()) {
        public void handleMessage(final Message msg) {
            if (msg.what == MODEL_SYNC) {
                // 检测声音包是否成功
                Thread checkOutSoundPakThread = new Thread() {
                    public void run() {
                        try {
                            // 获取语音缓存包后台地址
                            String CHECKOUT_URL = MMCUtil.CHECKUPDATE_URL;

                            // 获取当前声音包版本
                            int curVc = PreferenceCache.getSoundPakVersion(DmBTSPPApplication.getContext());

                            HttpRequest request = HttpRequest.post(CHECKOUT_URL);

                            request.connectTimeout(10000);
                            request.readTimeout(10000);

                            Map<String, String> form = new HashMap<>();
                            // The server receives the locally stored pack version (vc) and the
                            // update type SOUND_PAK.
                            form.put("vc", String.valueOf(curVc));
                            form.put("ut", "SOUND_PAK");

                            request.form(form);

                            // request.ok() performs the request. The status code is read only when
                            // the request did not succeed.
                            int responseCode = HttpURLConnection.HTTP_OK;
                            if (!request.ok()) {
                                responseCode = request.code();
                            }

                            if (responseCode == HttpURLConnection.HTTP_OK) { // Ok

                                String resultBody = request.body();
                                if (resultBody != null) {
                                    JSONObject jsonObject = JSON.parseObject(resultBody);
                                    // A body that parses to null returns without posting anything,
                                    // so isInitSpeak keeps its current value.
                                    if (jsonObject == null) return;

                                    // A response without an "object" field throws here. The catch
                                    // below then falls through to message -1.
                                    int vc = jsonObject.getJSONObject("object").getIntValue("vc");
                                    String md5 = jsonObject.getJSONObject("object").getString("md5");
                                    String url = jsonObject.getJSONObject("object").getString("url");

                                    Bundle bundle = new Bundle();
                                    bundle.putInt("vc", vc);
                                    bundle.putString("md5", md5);
                                    bundle.putString("url", url);

                                    Message updateMessage = new Message();
                                    updateMessage.what = 1;
                                    updateMessage.setData(bundle);

                                    checkOutSoundPak.sendMessage(updateMessage);

                                    return;
                                }
                            }
                        } catch (Exception e) {
                            Log.d("DM_DEBUG", e.toString(), e);
                        }

                        // Every failure path of the check ends here, including non-200 codes, a
                        // null body and exceptions.
                        checkOutSoundPak.sendEmptyMessage(-1);
                    }
                };

                checkOutSoundPakThread.start();
            } else if (msg.what == MODEL_DOWN) {
                // 更新声音包
                Bundle data = msg.getData();
                String serverUrl = data.getString("url");

                // 开启下载线程
                Thread downLoadThread = new Thread() {
                    public void run() {
                        InputStream is = null;
                        OutputStream out = null;
                        try {
                            URL serverURL = new URL(serverUrl);
                            URLConnection urlConnection = serverURL.openConnection();
                            is = urlConnection.getInputStream();

                            // 创建文件夹
                            File root = new File(newDirPath, RESOURCEDIR);
                            // mkdir creates one level only. It relies on newDirPath already
                            // existing, which getAlbumStorageDir set up.
                            if (!root.exists() && !root.mkdir()) {
                                throw new Exception("创建文件夹失败!请检查是否拥有文件读写权限!");
                            }

                            // 删除文件
                            File wav = new File(root, WAVFILE);
                            // The old zip is removed before writing. If the download then fails,
                            // the previous archive is gone, but the unpacked clips remain for
                            // checkAllWavFile.
                            if (wav.exists()) {
                                if (!wav.delete()) {
                                    throw new Exception("旧版本文件删除失败!请检查是否拥有文件读写权限!");
                                }
                            }

                            // 准备写文件
                            byte[] buffer = new byte[1024];
                            out = new FileOutputStream(wav);
                            // Copies the stream in 1024-byte chunks until read returns -1.
                            for (int i = 0; (i = is.read(buffer)) != -1; ) out.write(buffer, 0, i);
                            out.flush();
                            out.close();
                            is.close();

                            // 解压文件
                            Message unzipMessage = new Message();
                            unzipMessage.what = MODEL_UNZIP;
                            unzipMessage.setData(msg.getData());
                            syncSoundPak.sendMessage(unzipMessage);
                            return;

                        } catch (Exception e) {
                            Log.d("DM_DEBUG", "语音包下载失败!", e);
                        } finally {
                            com.elvator.support.file.FileUtil.close(out);
                            com.elvator.support.file.FileUtil.close(is);
                        }

                        // Reached only on failure. Readiness falls back to whatever clips are
                        // already unpacked.
                        isInitSpeak = checkAllWavFile();

                    }
                };
                downLoadThread.start();
            } else if (msg.what == MODEL_UNZIP) {
                // 解压文件
                Thread unzipThread = new Thread() {
                    public void run() {
                        ZipFile zipFile = null;
                        InputStream inputStream = null;
                        FileOutputStream out = null;
                        try {

                            // 语音包目录
                            File root = new File(newDirPath, RESOURCEDIR);
                            // 语音包压缩文件
                            File wav = new File(root, WAVFILE);
                            if (wav.exists()) {
                                // Entry names are decoded as GBK so the Chinese folder and file
                                // names, such as 男声/, come out correctly.
                                zipFile = new ZipFile(wav, "GBK");
                                Enumeration<ZipEntry> entries = zipFile.getEntries();
                                if (entries == null) {
                                    throw new Exception("Entries不存在!");
                                }

                                // The separator is added so that a sibling path like
                                // soundResourceX cannot pass the prefix test. Entries that resolve
                                // outside the root, for example through "../", are skipped.
                                String rootPath = root.getCanonicalPath() + File.separator;
                                while (entries.hasMoreElements()) {
                                    ZipEntry entry = entries.nextElement();
                                    File file = new File(root, entry.getName());
                                    // 跳过指向语音包目录之外的条目
                                    if (!file.getCanonicalPath().startsWith(rootPath)) {
                                        continue;
                                    }
                                    if (entry.isDirectory()) {
                                        // 文件夹
                                        file.mkdir();
                                    } else {

                                        // 先判断所在目录是否存在，不存在就创建
                                        File parentDir = file.getParentFile();
                                        if (!parentDir.exists()) parentDir.mkdirs();

                                        // 原文件如果存在删除
                                        if (file.exists()) {
                                            if (!file.delete()) {
                                                throw new Exception("删除旧音频文件失败!");
                                            }
                                        }

                                        inputStream = zipFile.getInputStream(entry);
                                        out = new FileOutputStream(file);
                                        int i;
                                        byte[] buffer = new byte[1024];
                                        for (i = 0; (i = inputStream.read(buffer)) != -1; )
                                            out.write(buffer, 0, i);
                                        out.flush();
                                        out.close();
                                        inputStream.close();
                                    }
                                }
                            } else {
                                throw new Exception("文件不存在!");
                            }
                        } catch (Exception e) {
                            Log.d("DM_DEBUG", "解压失败!", e);
                        } finally {
                            com.elvator.support.file.FileUtil.close(out);
                            com.elvator.support.file.FileUtil.close(inputStream);
                            com.elvator.support.file.FileUtil.close(zipFile);
                        }

                        // 检测语音包
                        isInitSpeak = checkAllWavFile();
                    }
                };

                unzipThread.start();
            }
        }
    };

    /**
     * Maps a place value to its unit name. Places above 万 reuse 十, 百 and 千, because
     * parseNumberArray speaks the 万 unit at its own place. So 250000 reads 2,十,5,万. Places of
     * 100000000 and above get an empty name.
     */
    private static String getUnitSpeak(int unit) {
        String feedback = "";
        switch (unit) {
            case 1:
                break;

            case 10:
                feedback = "十";
                break;

            case 100:
                feedback = "百";
                break;

            case 1000:
                feedback = "千";
                break;

            case 10000:
                feedback = "万";
                break;

            case 100000:
                feedback = "十";
                break;

            case 1000000:
                feedback = "百";
                break;

            case 10000000:
                feedback = "千";
                break;
        }
        return feedback;
    }

    /**
     * Maps a single digit to its token. Any value outside 0–9, such as the negative digits from a
     * negative amount, gives an empty string, which parseCurWords skips.
     */
    private static String getValueSpeak(int value) {
        String feedback = "";
        switch (value) {
            case 0:
                feedback = "0";
                break;

            case 1:
                feedback = "1";
                break;

            case 2:
                feedback = "2";
                break;

            case 3:
                feedback = "3";
                break;

            case 4:
                feedback = "4";
                break;

            case 5:
                feedback = "5";
                break;

            case 6:
                feedback = "6";
                break;

            case 7:
                feedback = "7";
                break;

            case 8:
                feedback = "8";
                break;

            case 9:
                feedback = "9";
                break;
        }
        return feedback;
    }
}

// Handlers for the device jobs: the sound pack behind the voice announcements.
package stub.server;

import com.alibaba.fastjson.JSONObject;
import com.dm.support.SpeakerUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A sound pack (ut SOUND_PAK) is a record of the "update" table with its version (vc). checkupdate answers the
 * newest pack above the asked version with the url of its zip and the zip's md5 (lowercase hex without leading
 * zeros, as the app computes it). The zip is built when asked: a short silent clip for every phrase the app speaks
 * (SpeakerUtil's public WAVFILE_ names), under sound/男声/ and sound/女声/, names in GBK, all entries dated alike so
 * one version always gives the same bytes.
 */
public final class DeviceHandlers {

    private static final String SOUND_PAK = "SOUND_PAK";

    private DeviceHandlers() {
    }

    /** The maker publishes sound pack version vc. */
    public static void publishSoundPak(Server s, int vc) {
        JSONObject u = new JSONObject();
        u.put("type", SOUND_PAK);
        u.put("vc", vc);
        synchronized (s) {
            s.db.insert("update", u);
        }
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/update/checkupdate.do", DeviceHandlers::checkUpdate);
        h.put("api/update/soundpak.do", (s, p) -> soundPak(Server.intParam(p, "vc")));
    }

    private static Object checkUpdate(Server s, Map<String, String> p) {
        JSONObject answer = (JSONObject) s.checkUpdate(p);
        String type = p.containsKey("ut") ? p.get("ut") : p.get("updateType");
        if (SOUND_PAK.equals(type) && answer.getIntValue("code") == 200) {
            JSONObject pak = (JSONObject) answer.getJSONObject("object").clone();
            int vc = pak.getIntValue("vc");
            pak.put("url", s.baseUrl() + "api/update/soundpak.do?vc=" + vc);
            pak.put("md5", md5(soundPak(vc)));
            answer.put("object", pak);
        }
        return answer;
    }

    static byte[] soundPak(int vc) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("GBK"))) {
            for (String voice : new String[]{"男声/", "女声/"}) {
                for (Field f : SpeakerUtil.class.getFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getName().startsWith("WAVFILE_") && f.getType() == String.class) {
                        ZipEntry e = new ZipEntry("sound/" + voice + f.get(null) + ".wav");
                        e.setTime(946684800000L + vc * 1000L);
                        zip.putNextEntry(e);
                        zip.write(silence(8000));
                        zip.closeEntry();
                    }
                }
            }
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** A mono 16-bit PCM wave of a tenth of a second of silence. */
    private static byte[] silence(int rate) {
        int data = rate / 10 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(Charset.forName("US-ASCII"))).putInt(36 + data).put("WAVEfmt ".getBytes(Charset.forName("US-ASCII")));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(Charset.forName("US-ASCII"))).putInt(data);
        return b.array();
    }

    private static String md5(byte[] b) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

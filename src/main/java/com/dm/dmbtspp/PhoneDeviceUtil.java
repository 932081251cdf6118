/*
 * Gathers device and app identification text for diagnostics. The small getters each return one
 * Build value, and getPhoneDetail joins them into a labeled multi-line summary. getDeviceDetail,
 * which the crash log in this package includes, dumps every readable static field of Build by
 * reflection and then appends the fixed package and version values.
 */
package com.dm.dmbtspp;

import android.os.Build;

import java.lang.reflect.Field;
import java.util.Locale;

public class PhoneDeviceUtil {
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getPhoneBrand() {
        return Build.BRAND;//手机品牌
    }

    public static String getPhoneModel() {
        return Build.MODEL;//手机型号
    }

    public static String getVersionRelease() {
        return Build.VERSION.RELEASE;//手机系统版本
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getDeviceBoard() {
        return Build.BOARD;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The DeviceBoard line joins brand and board with a dash, for example a brand of "x" and a
     * board of "y" give "DeviceBoard: x-y".
     */
    public static String getPhoneDetail() {
        return "Manufacturer: " + getDeviceManufacturer()
                + "\nDeviceModel: " + getPhoneModel()
                + "\nDeviceBoard: " + getPhoneBrand() + "-" + getDeviceBoard()
                + "\nDeviceName: " + getDeviceName()
                + "\nLanguage: " + getSystemLanguage()
                + "\nAndroidVersion: " + getVersionRelease()
                + "\nPackage: " + getAppPackageName()
                + "\nVersion: " + getAppVersion()
                + "\nVersionCode: " + getAppVersionCode();
    }

    public static String getDeviceDetail() {
        StringBuilder deviceSb = new StringBuilder();
        Class<Build> c = Build.class;
        // getDeclaredFields includes non-public fields; setAccessible lets them be read, and
        // field.get(null) reads them as static fields.
        Field[] fields = c.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object fObj = field.get(null);

                // Fields whose value is null are left out entirely, and any field whose read or
                // formatting throws is skipped by the empty catch below.
                if (null != fObj) {
                    StringBuilder fieldSb = new StringBuilder();
                    // Array values such as string arrays are written as "[a, b]". A null element
                    // would throw inside the loop, so that whole field is dropped.
                    if (fObj instanceof Object[]) {
                        Object[] fObjArr = (Object[]) fObj;
                        fieldSb.append("[");
                        for (int i = 0; i < fObjArr.length; i++) {
                            if (i > 0) {
                                fieldSb.append(", ");
                            }
                            fieldSb.append(fObjArr[i].toString());
                        }
                        fieldSb.append("]");
                    } else {
                        fieldSb.append(fObj.toString());
                    }

                    deviceSb.append(field.getName()).append(": ").append(fieldSb).append("\n");
                }
            } catch (Exception e) {
            }
        }
        // No line breaks are added around the separators. Because each field line ends with a
        // newline, the footer is one line: "=============PackageName: com.dm.mmc, VersionName:
        // 1.4.44, VersionCode: 3083=============".
        deviceSb.append("=============");
        deviceSb.append("PackageName: ").append(getAppPackageName())
                .append(", VersionName: ").append(getAppVersion())
                .append(", VersionCode: ").append(getAppVersionCode());
        deviceSb.append("=============");
        return deviceSb.toString();
    }

    /**
     * These app values are returned as constants and are not looked up from the installed package.
     */
    public static String getAppPackageName() {
        return "com.dm.mmc";
    }

    public static String getAppVersion() {
        return "1.4.44";
    }

    public static int getAppVersionCode() {
        return 3083;
    }
}

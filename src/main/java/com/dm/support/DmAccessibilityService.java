/*
 * Declares an accessibility service with no event handling and offers a static check of whether a
 * given service class is turned on in system settings.
 */
package com.dm.support;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

public class DmAccessibilityService extends AccessibilityService {
    public DmAccessibilityService()
    {

    }
    /**
     * Builds the component string package/canonical class name and returns true only if
     * accessibility is globally enabled (setting equals 1) and that string appears, compared
     * case-insensitively, among the colon-separated entries of ENABLED_ACCESSIBILITY_SERVICES.
     */
    public static boolean isAccessibilitySettingsOn(Context mContext, Class<? extends AccessibilityService> clazz)
    {
        final String service = mContext.getPackageName()+"/"+clazz.getCanonicalName();
        int accessibilityEnabled = 0;
        try
        {
            accessibilityEnabled = Settings.Secure.getInt(mContext.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e)
        {
            // A missing setting leaves accessibilityEnabled at 0, so the method falls through to
            // false.
            e.printStackTrace();
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1)
        {
            String settingValue = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null)
            {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext())
                {
                    String accessabilityService = mStringColonSplitter.next();

                    if (accessabilityService.equalsIgnoreCase(service))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

    }

    @Override
    public void onInterrupt() {

    }
}

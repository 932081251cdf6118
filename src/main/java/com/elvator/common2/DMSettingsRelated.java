/*
 * Holds launch-mode and brightness-level constants and reads the platform's maximum screen
 * brightness by reflection. getBrightnessScale divides that maximum by 255 for scaling brightness
 * values.
 */
package com.elvator.common2;

import android.os.PowerManager;

import java.lang.reflect.Field;

public class DMSettingsRelated {
	public static final int MODE_LAUNCH_SETTINGS = 0x1;
	public static final int MODE_ADJUST_VOLUME = 0x2;
	public static final int MODE_ADJUST_SPEED = 0x3;
	public static final int MODE_ADJUST_MEDIA_VOLUME = 0x4;
	public static final int MODE_ADJUST_RING_VOLUME = 0x5;
	public static final int MODE_ADJUST_SCREEN_BRIGHTNESS = 0x6;
	public static final int MODE_CHECK_CONFIGRURATION = 0x7;

    public static final String DM_SETTINGS_LAUNCH_MODE = "LaunchMode";
    
    public static final int SCREEN_BRIGHTNESS_1 = 1;
    public static final int SCREEN_BRIGHTNESS_2 = 2;
    public static final int SCREEN_BRIGHTNESS_3 = 3;
    public static final int SCREEN_BRIGHTNESS_4 = 4;
    public static final int SCREEN_BRIGHTNESS_5 = 5;
    public static final int SCREEN_BRIGHTNESS_6 = 6;
    public static final int SCREEN_BRIGHTNESS_7 = 7;
    public static final int SCREEN_BRIGHTNESS_8 = 8;
    public static final int SCREEN_BRIGHTNESS_9 = 9;
    public static final int SCREEN_BRIGHTNESS_10 = 10;
    public static final int SCREEN_BRIGHTNESS_SYSTEM = 11;
    
    public static int getBrightnessOn(){
    	// 0xff (255) is kept if the field is missing or reading it throws, so the scale then comes
    	// out as 1.0.
    	int brightnessOn = 0xff;
    	try {
			Field brightnessOnField = PowerManager.class.getField("BRIGHTNESS_ON");
			brightnessOnField.setAccessible(true);
			brightnessOn = (Integer)brightnessOnField.get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return brightnessOn;
    }
    
    public static float getBrightnessScale(){
    	// Ratio of the platform maximum to 255; e.g. a maximum of 255 gives 1.0, and 102 gives
    	// 0.4.
    	return getBrightnessOn()/255f;
    }
    
}

// Stand-in for the Umeng push SDK's message entity (not served here): the four fields the app reads.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {

    public Map<String, String> extra;

    public String custom;

    public String title;

    public String text;
}

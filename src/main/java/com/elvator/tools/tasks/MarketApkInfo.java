/*
 * Holds one downloadable app's listing data, filled through its setters, and overrides three
 * ListItem text methods. They give the name with a selection marker, a version line, and a spoken
 * form that joins the two with a comma. Apart from those methods, the class only stores and
 * returns its fields.
 */
package com.elvator.tools.tasks;

import com.elvator.common.ListItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketApkInfo extends ListItem {
	private String filePath;
	private String mirror;
	private String fileMD5;
	private boolean forceUpdate;
	private String deltaPath;
	private long size;
	private String versionname;
	private int versioncode;
	private boolean isInstalled;
	private boolean isNewVersionAvailable;
	private int id;
	private String name;
	private String pname;
	private long updatedate;
	private int downloadcount;
	private String author;
	private String introduction;
	@Override
	protected String getItem() {
		// The marker follows isMultiSelected from ListItem, so the text changes whenever the
		// selection does.
		return name + (isMultiSelected() ? " [已选中]" : " [未选中]");
	}

	@Override
	protected String getDescription() {
		return "版本:" + versionname;
	}

    @Override
    protected String getSpeakString() {
        // Only the description part is converted, so digits in the name stay as they are; for
        // example, 版本:2.10 is spoken as 版本:二点一零.
        return getItem() + "," + (replaceDigitToChinese(getDescription()));
    }

	public boolean isInstalled() {
		return isInstalled;
	}

	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}

	public boolean isNewVersionAvailable() {
		return isNewVersionAvailable;
	}

	public void setNewVersionAvailable(boolean isNewVersionAvailable) {
		this.isNewVersionAvailable = isNewVersionAvailable;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getMirror() {
		return mirror;
	}

	public void setMirror(String mirror) {
		this.mirror = mirror;
	}

	public String getFileMD5() {
		return fileMD5;
	}

	public void setFileMD5(String fileMD5) {
		this.fileMD5 = fileMD5;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String getDeltaPath() {
		return deltaPath;
	}

	public void setDeltaPath(String deltaPath) {
		this.deltaPath = deltaPath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public long getUpdatedate() {
		return updatedate;
	}

	public void setUpdatedate(long updatedate) {
		this.updatedate = updatedate;
	}

	public int getDownloadcount() {
		return downloadcount;
	}

	public void setDownloadcount(int downloadcount) {
		this.downloadcount = downloadcount;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
    //将字符串中的0-9替换成对应的汉字，并将'.'替换为"点"
    private String replaceDigitToChinese(String text) {
        String chineseDigits = "零一二三四五六七八九十";
        Pattern pattern = Pattern.compile("[0-9]");
        Matcher matcher = pattern.matcher(text);
        // Each pass replaces the first digit still in the text, then restarts the search from that
        // position on a new matcher, so numbers are read digit by digit: 10 becomes 一零.
        // replaceFirst resets the region, but every earlier digit is already replaced, so the
        // first remaining digit is the one just found.
        while (matcher.find()) {
            int start = matcher.start();
            String digit = text.substring(start, start + 1);
            String chineseDigit = "" + chineseDigits.charAt(Integer.valueOf(digit));
            text = matcher.replaceFirst(chineseDigit);
            matcher = pattern.matcher(text);
            matcher.region(start ,text.length());
        }
        // Replaces every '.', not only those between digits.
        text = text.replace('.','点');
        return text;
    }
}

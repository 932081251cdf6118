package com.elvator.support.feedback;

import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends the build fingerprint and the time of the report.
 */
public class DefaultFeedbackAction implements IFeedbackAction {
	@Override
	public void appendFeedback(File file) throws IOException {
		FileWriter w = new FileWriter(file, true);
		try {
			w.write("fingerprint: " + Build.FINGERPRINT + "\n");
			w.write("time: " + System.currentTimeMillis() + "\n");
		} finally {
			w.close();
		}
	}
}

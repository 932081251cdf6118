package com.elvator.support.feedback;

import java.io.File;
import java.io.IOException;

/**
 * Adds the app's own details to the feedback file before it is uploaded.
 */
public interface IFeedbackAction {
	void appendFeedback(File file) throws IOException;
}

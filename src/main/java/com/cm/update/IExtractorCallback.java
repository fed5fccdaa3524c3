/*
 * Notifications DataExtractor sends while extracting: errors, per-file progress, completion.
 */
package com.cm.update;

public interface IExtractorCallback {
	void ErrorCallback(String error_msg);
	void ProgressCallback(int index, int all);
	void ProgressFileCallback(String fileName);
	void FinishCallback();
}

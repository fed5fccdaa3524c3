/*
 * Callbacks a WWWDownload-based downloader reports through: completion, item and byte progress,
 * connection stages, read chunks, timeout and errors.
 */
package com.cm.update;

public interface IDownloadCallback{
	void DoneCallback(String error_msg);
	void ProgressCallback(int index, int all, long bytes_read, long bytes_all);
	boolean ConnectReadyCallback(WWWDownload www_download);
	boolean ConnectCallback(WWWDownload www_download);
	boolean ReadCallback(byte[] buffer, int len);
	void TimeoutCallback();
	void ErrorCallback(String server_name, String code);
	
}

/*
 * Runs one HTTP GET on its own thread and feeds the body to an IDownloadCallback block by block.
 * mEnded is set once, under the object's lock, through end(), and whichever of the done, error,
 * timeout or stop paths sets it first is the only one that reports. So at most one of
 * DoneCallback, ErrorCallback and TimeoutCallback is ever made. The optional timer races the
 * download thread for that flag.
 */
package com.cm.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL on its own thread. Callbacks come in this order: ConnectReadyCallback (false
 * stops), the connection (from the SetContinue position with a Range header), ConnectCallback
 * (false stops quietly), ReadCallback for each block (false is an error) with ProgressCallback,
 * then DoneCallback. An I/O failure gives ErrorCallback. When the timeout fires first,
 * TimeoutCallback is the last word; after stopDownLoad() nothing more is called.
 */
public class WWWDownload extends Thread {

	private String mUrl;
	private IDownloadCallback mCallback;
	private int mTimeout = 0;
	/**
	 * Bytes the caller already holds. Above 0, a Range request is sent and the progress counts
	 * start from this value.
	 */
	private long mPosition = 0;

	private boolean mEnded = false;
	private int mResponseCode = -1;
	private int mDownloadSize = -1;
	private String mErrorInfo = "";

	public WWWDownload(String url, IDownloadCallback callback) {
		mUrl = url;
		mCallback = callback;
	}

	/**
	 * Seconds the whole download may take; 0 waits for ever.
	 */
	public void setTimeout(int seconds) {
		mTimeout = seconds;
	}

	public void SetContinue(long position) {
		mPosition = position;
	}

	/**
	 * The download thread leaves at its next block. The connection is not closed from here:
	 * HttpURLConnection.disconnect() would wait for a read under way.
	 */
	public void stopDownLoad() {
		end();
	}

	/**
	 * The response is 200, or 206 to a download that goes on.
	 */
	public boolean bNoraml() {
		return mResponseCode == HttpURLConnection.HTTP_OK
				|| (mPosition > 0 && mResponseCode == HttpURLConnection.HTTP_PARTIAL);
	}

	/**
	 * The bytes the response carries, -1 when not known.
	 */
	public int getDownloadSize() {
		return mDownloadSize;
	}

	public String getErrorInfo() {
		return mErrorInfo;
	}

	/**
	 * true for the one caller that ends the download.
	 */
	private synchronized boolean end() {
		// Synchronized test-and-set: whichever of the timer, the download thread and stopDownLoad
		// calls first gets true.
		if (mEnded)
			return false;
		mEnded = true;
		return true;
	}

	private synchronized boolean ended() {
		return mEnded;
	}

	public void run() {
		TimerElapseCheck timer = null;
		// With mTimeout 0 no timer runs, and nothing here bounds a stalled read.
		if (mTimeout > 0) {
			timer = new TimerElapseCheck(mTimeout, new IFunctionCallback() {
				public void FeedBack(boolean yes) {
					if (end())
						mCallback.TimeoutCallback();
				}
			});
		}
		try {
			download();
		} catch (IOException e) {
			mErrorInfo = e.toString();
			// An error that comes after a timeout or stop is dropped, because end() already
			// returned true to that path.
			if (end())
				mCallback.ErrorCallback(mUrl, mErrorInfo);
		} finally {
			if (timer != null)
				timer.stop();
		}
	}

	private void download() throws IOException {
		if (ended() || !mCallback.ConnectReadyCallback(this)) {
			end();
			return;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			read(connection);
		} finally {
			// Runs on the download thread after read() returns or throws, so it never waits on
			// another thread's read.
			connection.disconnect();
		}
	}

	private void read(HttpURLConnection connection) throws IOException {
		if (mPosition > 0)
			connection.setRequestProperty("Range", "bytes=" + mPosition + "-");
		// getResponseCode() sends the request, so the Range header must be set before it.
		// mErrorInfo holds the status line, e.g. "404 Not Found", so a caller that rejects the
		// response in ConnectCallback can report it.
		mResponseCode = connection.getResponseCode();
		mDownloadSize = connection.getContentLength();
		mErrorInfo = mResponseCode + " " + connection.getResponseMessage();
		if (ended() || !mCallback.ConnectCallback(this)) {
			end();
			return;
		}

		// Totals cover the whole file. For example, resuming at 49152 of a 98304-byte file gets a
		// Content-Length of 49152, so total is 98304 and read starts at 49152.
		long total = mPosition + mDownloadSize;
		long read = mPosition;
		byte[] buffer = new byte[32 * 1024];
		InputStream is = connection.getInputStream();
		int length;
		while ((length = is.read(buffer)) > 0) {
			// A stop or timeout ends the loop quietly at the next block, and the block just read
			// is not passed on.
			if (ended())
				return;
			if (!mCallback.ReadCallback(buffer, length)) {
				throw new IOException("ReadCallback refused the data at " + read);
			}
			read += length;
			mCallback.ProgressCallback((int) read, (int) total, read, total);
		}
		is.close();
		// A body shorter than its Content-Length is an error even though the stream ended
		// normally, so a cut connection is never reported as done.
		if (mDownloadSize >= 0 && read < total)
			throw new IOException("the connection closed at " + read + " of " + total);
		if (end())
			mCallback.DoneCallback(mUrl);
	}
}

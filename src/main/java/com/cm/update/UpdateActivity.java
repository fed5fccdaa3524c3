/*
 * Runs a launcher screen that brings local game data up to date before handing off to the game
 * activity. On first run it copies a raw patch out of the APK to storage and unzips it. On every
 * run it then downloads a server list. From that list it chooses between installing a new APK,
 * downloading and unzipping an update patch, or starting the game directly. Downloads and
 * extraction run on worker objects whose callbacks post `Message`s to `mHandler`, so every UI
 * change and every next step happens on the main thread. `www` and `extractor` hold the single
 * active download and the single active extraction, so `onPause` can stop them.
 */
package com.cm.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltevel.helper.OKUnityPlayerNativeActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.xmlpull.v1.XmlPullParserException;

public class UpdateActivity extends Activity {

	/**
	 * Shared by every step: it holds the local version, the parsed server list and all patch, APK
	 * and URL paths the handler reads.
	 */
	private UpdateConfig mConfig = new UpdateConfig();
	private StorageMgr storage;
	/**
	 * Holds whichever download started last; each Download* method overwrites it, so only the
	 * newest transfer can be stopped from `onPause`.
	 */
	private WWWDownload www;
	/**
	 * Non-null only while an extraction is running; `UnzipFile` refuses to start a second one
	 * until the `ExtractOK` handler clears it.
	 */
	private DataExtractor extractor;
	// 读取新包的版本号
	private static String taskVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// No layout is set yet at this point, so `findViewById` finds no text view and the null
		// check inside makes this call do nothing.
		SetTipTextById(GetResourceId("string", "cm_start_game"));
		KeepLog.updateLog(this, KeepLog.EVENT_STARTGAME, "onCreate");
		CheckUpdate();
	}

	public void onBackPressed() {
	}

	/**
	 * Skips Activity's default key handling and reports every key as unhandled; together with the
	 * empty `onBackPressed` this keeps the user on this screen until the update flow leaves it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	protected void onPause() {

		// Stops the current transfer; a download in progress is simply abandoned.
		if (www != null) {
			www.stopDownLoad();
			www = null;
		}
		
		if(extractor != null)
		{
			// An interrupted extraction ends the whole process rather than leaving the activity to
			// resume with a half-extracted tree.
			extractor.stopTask();
			extractor = null;
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Resources are resolved by name at runtime; `getIdentifier` returns 0 when the name does not
	 * exist.
	 */
	int GetResourceId(String type, String name) {
		Resources localResources = getResources();
		String packageName = this.getPackageName();
		return localResources.getIdentifier(name, type, packageName);
	}

	void CheckUpdate() {

		Log.d("Unity", "CheckUpdate");

		this.setContentView(GetResourceId("layout", "activity_update"));

		storage = new StorageMgr(this);

		// An empty mounted path means there is no usable storage, and the update cannot continue.
		if (storage.GetMountedPath().length() <= 0) {
			ShowCriticalError(GetResourceId("string", "cm_storage_limit"));
		} else {
			boolean need_extract = false;

			try {
				// A true result means the patch bundled in the APK has to be copied out and
				// extracted first.
				need_extract = mConfig.ReadVersionFromLocal(this);

			} catch (IOException ex) {
				VersionUtil.PrintStack(ex.toString());
				ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), IErrorCode.ReadVersionFromLocal);
				UpdateErrorLog("cm_apk2sd_error");
				return;
			} catch (PackageManager.NameNotFoundException e) {
				// This exception is only logged, so `need_extract` stays false and the flow goes
				// on to the server list download.
				VersionUtil.PrintStack(e.toString());
			} catch (UpdateApkException e) {
				ShowCriticalError(GetResourceId("string", "cm_update_apk"));
				UpdateErrorLog("cm_update_apk");
				return;
			}

			if (need_extract) {
				ExtractPatchInApkToSD();
			} else {
				DownloadServerlist();
			}

			// Runs right after the asynchronous step has been started, not after it finishes.
			SetVersionText(mConfig.GetVersion());
		}
	}

	void ExtractPatchInApkToSD() {
		SetSplashText(GetResourceId("string", "cm_first_run"));
		// The copy runs off the main thread, and its only output is one of two messages to
		// `mHandler`, where the next step (unzipping) begins.
		Thread thread = new Thread(new Runnable() {

			public void run() {
				// Old version data is removed before the new raw patch is copied, so a failed copy
				// leaves no old data behind either.
				mConfig.RemoveOldVersion();
				try {
					UpdateZipLog("ExtractPatchInApkToSD");
					VersionUtil.ExtractToSD(UpdateActivity.this,
							mConfig.GetRawPatchInApk(), StorageMgr.GetAssetPath());
				} catch (IOException e) {
					VersionUtil.PrintStack(e.toString());
					mHandler.sendEmptyMessage(IOperateResult.Apk2SDError);
					return;
				}
				mHandler.sendEmptyMessage(IOperateResult.Apk2SDOK);
			}
		});
		thread.start();
	}

	void SetTipTextById(int id) {
		TextView t = (TextView) findViewById(GetResourceId("id", "textView1"));
		if (t != null) {
			t.setText(id);
		}
	}

	void SetTipText(String text) {
		TextView t = (TextView) findViewById(GetResourceId("id", "textView1"));
		if (t != null) {
			t.setText(text);
		}
	}

	void SetVersionText(String text) {
		TextView t = (TextView) findViewById(GetResourceId("id", "textView3"));
		if (t != null) {
			t.setText(text);
		}
	}

	void SetSplashText(int id) {
		TextView text2 = (TextView) findViewById(GetResourceId("id", "textView2"));
		text2.setVisibility(1);
		text2.setText(id);
	}

	/**
	 * Sizes are bytes. For total = 5,242,880 and init = 2,621,440, len is 5.0 MB and percent is
	 * 50.
	 */
	void SetProgress(int init, int total) {
		ShowTip(true);
		TextView txtView = (TextView) findViewById(GetResourceId("id",
				"textView1"));

		// 文件大小
		float len = total / (1024f * 1024f);

		// 百分比
		int percent = Math.round(init * 100.0f / total);

		// The label is filled in three passes: `{ver}` becomes `taskVersion`, the first format
		// inserts the size, then a two-wide percent field and a literal percent sign are appended
		// and filled in, so 50 gives "50%" and 5 gives " 5%".
		String tipText = getString(GetResourceId("string", "cm_update_lable"));
		tipText = tipText.replace("{ver}", taskVersion);
		tipText = String.format(tipText, len);
		tipText += "%1$2d%%";
		tipText = String.format(tipText, percent);
		txtView.setText(tipText);

		showCustomProgress(init, total);
	}

	void SetUnPatchProgress(int current, int total) {
		ShowTip(true);
		// 百分比
		int percent = Math.round(current * 100.0f / total);

		// With a total of 0 the float division gives NaN or infinity, so `Math.round` yields 0 or
		// `Integer.MAX_VALUE` instead of throwing.
		String tipText = getString(GetResourceId("string", "cm_extractor_data"));
		tipText += "%1$2d%%";
		tipText = String.format(tipText, percent);

		SetTipText(tipText);
		showCustomProgress(current, total);
	}

	// Upzip Data and Download Data between 10% to 90%
	void showCustomProgress(int current, int total) {
		// The bar maximum is total. The first tenth is a fixed base and current fills the next
		// 80%. For total 1000: current 0 shows 100, current 500 shows 500 and current 1000 shows
		// 900.
		double base = total * 0.1;
		double cur = base + (current * 0.8);
		ProgressBar mybar = (ProgressBar) findViewById(GetResourceId("id",
				"myprogress"));
		mybar.setProgress((int) Math.round(cur));
		mybar.setMax(total);
	}

	/**
	 * Drives `progressBar1` with the raw values and applies no 10–90% mapping.
	 */
	void showCommonProgress(int init, int total) {
		ProgressBar pbar = (ProgressBar) findViewById(GetResourceId("id",
				"progressBar1"));
		pbar.setProgress(init);
		pbar.setMax(total);
	}

	/**
	 * It is constructed with the activity on the main thread, so it runs there. Worker callbacks
	 * post here, and all view changes and follow-up steps happen in this method.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// server list downloaded
			case IOperateResult.DownloadServerListOK:

				try {
					// The raw bytes are persisted only when they parse successfully. The decisions
					// below read whatever state parsing left in `mConfig`.
					if (mConfig.ParseServerList((byte[]) msg.obj)) {
						mConfig.saveServerList((byte[]) msg.obj);
					}

					// An APK update takes precedence over a patch update, and only one of them is
					// acted on per launch.
					if (mConfig.NeedUpdateApk()) {
						// 记录Task版本号
						taskVersion = mConfig.mApkNewVersion;
						// A file already at the target path is used as is: it is installed or
						// unzipped without any download.
						if (ContinueFile.Exist(mConfig.GetUpdateApkPath())) {
							VersionUtil.InstallApk(mConfig.GetUpdateApkPath(),
									UpdateActivity.this);
						} else {
							// 检查流量
							DownloadPatchCheckSize(mConfig.GetUpdateApkUrl(),
									mConfig.GetUpdateApkPath(),
									IOperateResult.DownloadApkTask);
						}
					} else if (mConfig.NeedUpdate()) {
						// Switches back to the splash picture while the size check runs.
						ShowTip(false);
						// 记录Task版本号
						taskVersion = mConfig.mNewVersion;
						if (ContinueFile.Exist(mConfig.GetUpdatePatch())) {
							UpzipUpdatePatch();
						} else {
							// 检查流量
							DownloadPatchCheckSize(
									mConfig.GetUpdatePatchUrl(),
									mConfig.GetUpdatePatch(),
									IOperateResult.DownloadPatchTask);
						}
					} else {
						// Nothing to update, so the game starts at once.
						StartUnity();
					}

				} catch (IOException ex) {
					ShowCriticalError(
							GetResourceId("string", "cm_apk2sd_error"),
							IErrorCode.DownloadServerList);
					UpdateErrorLog("IErrorCode.DownloadServerList");

				} catch (XmlPullParserException e) {
					VersionUtil.PrintStack(e.toString());
					ShowCriticalError(
							GetResourceId("string", "cm_apk2sd_error"),
							IErrorCode.XmlPullParserException);
					UpdateErrorLog("IErrorCode.XmlPullParserException");
				}

				break;

			// download progress
			case IOperateResult.DownloadPackageing:
				SetProgress(msg.arg1, msg.arg2);
				break;

			// update patch downloaded
			case IOperateResult.DownloadPatchOK:
				SetTipTextById(GetResourceId("string", "cm_extractor_data"));
				try {
					UpzipUpdatePatch();
				} catch (IOException e) {
					VersionUtil.PrintStack(e.toString());
					ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), IErrorCode.UpzipUpdatePak);
				}
				break;

			// raw patch copied out of the apk
			case IOperateResult.Apk2SDOK:
				// The operation tag travels through `UnzipFile` into `arg1` of the finish or error
				// message, which is how the `ExtractOK` case knows which follow-up to run.
				UnzipFile(mConfig.GetRawPatch(), StorageMgr.GetRootPath(), IOperateResult.ExtractRawPatchOK);

				break;

			// apk downloaded
			case IOperateResult.DownloadApkOK:
				VersionUtil.InstallApk(mConfig.GetUpdateApkPath(), UpdateActivity.this);
				break;

			// extract progress
			case IOperateResult.Extracting:
				SetUnPatchProgress(msg.arg1, msg.arg2);
				break;

			// download size known, ask on mobile network
			case IOperateResult.DownloadPatchSize:
				showMobileAlert(msg.arg1, msg.arg2);
				break;

			// copying raw patch out of the apk failed
			case IOperateResult.Apk2SDError:
				ShowCriticalError(
						GetResourceId("string", "cm_apk2sd_error"),
						IErrorCode.Apk2SDError);
				break;

			// extract finished
			case IOperateResult.ExtractOK:
				// Clearing this lets a later `UnzipFile` call start and tells `onPause` there is
				// nothing left to stop.
				extractor = null;
				Log.d("Unity", "IOperateResult.ExtractOK");
				switch (msg.arg1) {
				case IOperateResult.ExtractRawPatchOK: {
					try {
						// Splash and settings data are copied only if the bundle contains them,
						// while the game define file is always copied, and an IOException from any
						// of the three aborts the flow.
						if (StorageMgr.HasBundleData(UpdateActivity.this,
								UpdateConfig.sSplash)) {
							Log.d("Unity", "Extract splash to sd");
							VersionUtil.ExtractToSD(UpdateActivity.this,
									UpdateConfig.sSplash,
									StorageMgr.GetStreamingAssetPath());
						}
						if (StorageMgr.HasBundleData(UpdateActivity.this,
								UpdateConfig.sSetting)) {
							Log.d("Unity", "Extract sSetting to sd");
							VersionUtil.ExtractToSD(UpdateActivity.this,
									UpdateConfig.sSetting,
									StorageMgr.GetStreamingAssetPath());
						}
						// 3. copy game define
						VersionUtil.ExtractToSD(UpdateActivity.this,
								UpdateConfig.sGameDefine,
								StorageMgr.GetStreamingAssetPath());
					} catch (IOException e) {
						Log.d("Unity", e.toString());
						ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"),
								IErrorCode.ExtractGameDefine);
						UpdateErrorLog("IErrorCode.ExtractGameDefine");
						return;
					}

					// 4.delete raw_patch
					ContinueFile.Delete(mConfig.GetRawPatch());
					// 5.delete old apk
					ContinueFile.Delete(mConfig.GetApkPath());
					// After the raw patch is unpacked, the local version is reread and the server
					// list download begins, so a newer update patch can still be applied in the
					// same launch.
					ShowTip(false);
					mConfig.freshVersionFromLocal();
					UpdateZipLog("ExtractRawPatchOK");
					DownloadServerlist();
				}
					break;

				case IOperateResult.ExtractUpdatePatchOK:
					// The update patch finished, so the renamed archive is removed, the version is
					// reread and the game starts.
					mConfig.RemoveList();
					ContinueFile.Delete(mConfig.GetRenameUpdatePatch());
					mConfig.freshVersionFromLocal();
					StartUnity();
					break;

				default:
					break;
				}
				break;

			// extract failed
			case IOperateResult.ExtractZipError: {
				// 根据不同的错误删除.zip,释放更新空间.
				switch (msg.arg1) {
				// Deleting the archive that failed means a later check of that path will not reuse
				// it, and the next run has to copy or download it again.
				case IOperateResult.ExtractRawPatchOK: {
					Log.e("Unity",
							"Extract Zip is error: " + mConfig.GetRawPatch());
					ContinueFile.Delete(mConfig.GetRawPatch());
					break;
				}

				case IOperateResult.ExtractUpdatePatchOK: {
					Log.e("Unity",
							"Extract Zip is error: "
									+ mConfig.GetRenameUpdatePatch());
					ContinueFile.Delete(mConfig.GetRenameUpdatePatch());
					break;
				}

				default:
					break;
				}

				// Every extraction failure, whatever its tag, ends in the fatal dialog.
				ShowCriticalError(
						GetResourceId("string", "cm_apk2sd_error"),
						IErrorCode.ExtractZipError);
			}
				break;

			// server list download failed
			case IOperateResult.DownloadError:
				// Only a failed server list download offers a retry, through `ShowNetError`.
				ShowNetError();
				break;

			// server list download timed out
			case IOperateResult.DownloadTimeout:
				// A timeout or an abnormal connection on the server list is not fatal: the game
				// starts without checking for updates.
				StartUnity();
				break;

			// download error with message
			case IOperateResult.DownloadPatchError: {
				Log.e("Unity", "the version set is error,please check version config");
				// The error text is "url:error" as built in the download callbacks; with no text,
				// the message is only logged.
				if (msg.obj != null) {
					ShowCriticalError(msg.obj.toString());
				}
			}
				break;

			// server list connection not normal
			case IOperateResult.DownloadServerListError:
				StartUnity();
				break;

			default:
				break;
			}
		}
	};

	void StartUnity() {

		KeepLog.updateLog(this, KeepLog.EVENT_STARTUNITY, "StartUnity");

		try {
			// The SDK activity is looked up by name and used if the class exists; a
			// `ClassNotFoundException` falls back to the bundled player activity.
			Class<?> activity = Class.forName("com.lk.sdk.MainActivity");
			if (activity != null) {
				StartActivity(activity);
			}
		} catch (ClassNotFoundException e) {
			StartActivity(OKUnityPlayerNativeActivity.class);
		}
	}

	void StartActivity(Class<?> activityClass) {
		Intent intent = new Intent(UpdateActivity.this, activityClass);
		// The game activity receives the asset path as the "apkpath" extra, then `finish` drops
		// this screen from the back stack.
		intent.putExtra("apkpath", StorageMgr.GetAssetPath());
		startActivity(intent);
		finish();
	}

	/**
	 * Shows either the progress text and bar or the splash picture, never both.
	 */
	void ShowTip(boolean showProgress) {

		int progressVisable;
		int splashVisable;
		if (showProgress) {
			progressVisable = TextView.VISIBLE;
			splashVisable = TextView.INVISIBLE;
		} else {
			splashVisable = TextView.VISIBLE;
			progressVisable = TextView.INVISIBLE;
		}
		View textView = findViewById(GetResourceId("id", "textView1"));
		textView.setVisibility(progressVisable);

		View myProgress = findViewById(GetResourceId("id", "myprogress"));
		myProgress.setVisibility(progressVisable);

		View splashPic = findViewById(GetResourceId("id", "splash"));
		splashPic.setVisibility(splashVisable);

	}

	void UpzipUpdatePatch() throws IOException {
		// 1. rename update patch to private name
		File file = new File(mConfig.GetUpdatePatch());
		// The rename's boolean result is not checked; extraction always reads the renamed path.
		file.renameTo(new File(mConfig.GetRenameUpdatePatch()));

		// 2. start extract update
		UnzipFile(mConfig.GetRenameUpdatePatch(), StorageMgr.GetRootPath(),
				IOperateResult.ExtractUpdatePatchOK);
	}

	void UpdateZipLog(String info) {
		KeepLog.updateLog(this, KeepLog.EVENT_ZIPACTION, info);
	}

	void UpdateErrorLog(String error) {
		KeepLog.updateLog(this, KeepLog.EVENT_ERROR, error);
	}

	void ShowNetError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(GetResourceId("string", "cm_net_error"));
		builder.setPositiveButton(
				GetResourceId("string", "cm_retry"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DownloadServerlist();
					}
				});

		builder.setNegativeButton(GetResourceId("string", "cm_exit"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});

		builder.create().show();
		KeepLog.updateLog(this, KeepLog.EVENT_ERROR, "ShowNetError");
	}

	void ShowCriticalError(int res, int errCode) {
		String errorDescription = getString(res);
		// The numeric code is appended to the message, so code 7 shows as "...[error:7]".
		errorDescription += "[error:" + errCode + "]";
		ShowCriticalError(errorDescription);
	}

	void ShowCriticalError(int res) {
		String str = getString(res);
		ShowCriticalError(str);
	}

	/**
	 * The dialog's only button ends the process, so every critical error ends the app.
	 */
	void ShowCriticalError(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(str);
		builder.setPositiveButton(GetResourceId("string", "cm_exit"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});

		builder.create().show();
		KeepLog.updateLog(this, KeepLog.EVENT_ERROR, str);

	}

	boolean isMobileNetWork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active or connected network counts as not mobile, so the download then starts without
		// asking.
		NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null && mNetworkInfo.isAvailable()
				&& mNetworkInfo.isConnected()) {
			if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return true;
			}
		} else {
			Log.d("Unity", "the network can't connect to intenet");
		}
		return false;
	}

	/**
	 * `allSize` is in bytes and is shown in MB; `task` picks which URL and path to download and
	 * which success message to send.
	 */
	void showMobileAlert(int allSize, final int task) {
		if (isMobileNetWork()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// For example, 10,485,760 bytes shows as 10.0.
			float len = allSize / (1024f * 1024f);
			builder.setMessage(String.format(
					getString(GetResourceId("string", "cm_net_tips")), len));
			builder.setPositiveButton(
					GetResourceId("string", "cm_yes"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (task) {
							case IOperateResult.DownloadPatchTask: {
								DownloadPatch(mConfig.GetUpdatePatchUrl(),
										mConfig.GetUpdatePatch(),
										IOperateResult.DownloadPatchOK);
							}
								break;

							case IOperateResult.DownloadApkTask:
								DownloadPatch(mConfig.GetUpdateApkUrl(),
										mConfig.GetUpdateApkPath(),
										IOperateResult.DownloadApkOK);
								break;

							default:
								break;
							}
						}
					});

			builder.setNegativeButton(GetResourceId("string", "cm_exit"),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							android.os.Process.killProcess(android.os.Process
									.myPid());
						}
					});

			builder.create().show();
			return;
		}

		// On Wi-Fi or any non-mobile network the download starts without a prompt.
		switch (task) {
		case IOperateResult.DownloadPatchTask: {
			DownloadPatch(mConfig.GetUpdatePatchUrl(), mConfig.GetUpdatePatch(),
					IOperateResult.DownloadPatchOK);
		}
			break;

		case IOperateResult.DownloadApkTask:
			DownloadPatch(mConfig.GetUpdateApkUrl(), mConfig.GetUpdateApkPath(),
					IOperateResult.DownloadApkOK);
			break;

		default:
			break;
		}
	}

	/**
	 * Opens a connection only to learn the file size, which goes to `showMobileAlert`. The real
	 * transfer is made later by `DownloadPatch` with a new `WWWDownload`.
	 */
	void DownloadPatchCheckSize(String url, final String filename,
			final int task) {

		Log.d("Unity", "DownloadPatchCheckSize = " + url);

		www = new WWWDownload(url, new IDownloadCallback() {

			// 检查流量
			public boolean ConnectReadyCallback(WWWDownload download) {
				// 设置流量检查
				download.SetContinue(0);
				// Position 0 is set for the probe, whatever partial file exists.
				return true;
			}

			public boolean ReadCallback(byte[] buffer, int length) {
				return true;
			}

			public void TimeoutCallback() {
			}

			public void ProgressCallback(int init, int total, long allTime,
					long initTime) {
				Message msg = new Message();
				msg.what = IOperateResult.DownloadPackageing;
				msg.arg1 = init;
				msg.arg2 = total;
				mHandler.sendMessage(msg);
			}

			public void DoneCallback(String url) {
			}

			public void ErrorCallback(String url, String error) {
				VersionUtil.PrintStack(error);
				Message msg = new Message();
				msg.what = IOperateResult.DownloadPatchError;
				msg.obj = url + ":" + error;
				mHandler.sendMessage(msg);
			}

			public boolean ConnectCallback(WWWDownload download) {
				// On a normal connection the size and the task go to the handler; otherwise the
				// same error path as a failed transfer is taken.
				if (download.bNoraml()) {
					Message msg = new Message();
					msg.what = IOperateResult.DownloadPatchSize;
					msg.arg1 = download.getDownloadSize();
					msg.arg2 = task;
					mHandler.sendMessage(msg);
				} else {
					ErrorCallback(url, download.getErrorInfo());
				}
				return false;
			}
		});

		www.setTimeout(15);
		www.start();
	}

	void DownloadServerlist() {
		SetSplashText(GetResourceId("string", "cm_start_game"));
		Log.d("Unity", "DownloadServerlist = " + mConfig.GetServerlistUrl());
		// The list is gathered in memory; `DoneCallback` hands a copy of the bytes to the handler
		// as `DownloadServerListOK`.
		www = new WWWDownload(mConfig.GetServerlistUrl(),
				new IDownloadCallback() {

					// Capacity is 200 × 1024 = 204,800 bytes.
					ByteBuffer mBuffer = ByteBuffer.allocate(200 * 1024);

					public boolean ReadCallback(byte[] buffer, int length) {
						if (length > 0) {
							// A chunk that would overflow is dropped whole, but later chunks that
							// still fit are written. At position 204,000, a 1,000-byte chunk
							// (ending at 205,000) is skipped.
							if (mBuffer.position() + length > mBuffer.capacity()) {
								// 数据超过大小,不在写入
								Log.e("Unity", "serverlist size over 200k");
							} else {
								mBuffer.put(buffer, 0, length);
							}
						}
						return true;
					}

					public void ProgressCallback(int init, int total,
							long allTime, long initTime) {
					}

					public void TimeoutCallback() {
						mHandler.sendEmptyMessage(IOperateResult.DownloadTimeout);
					}

					public void ErrorCallback(String url, String error) {
						VersionUtil.PrintStack(error);
						mHandler.sendEmptyMessage(IOperateResult.DownloadError);
					}

					public void DoneCallback(String url) {
						Message msg = new Message();
						msg.what = IOperateResult.DownloadServerListOK;
						// Only the `position()` bytes actually written are copied, not the whole
						// 204,800-byte backing array.
						byte[] data = new byte[mBuffer.position()];
						System.arraycopy(mBuffer.array(), 0, data, 0,
								mBuffer.position());
						msg.obj = data;
						mHandler.sendMessage(msg);
					}

					public boolean ConnectReadyCallback(WWWDownload download) {
						return true;
					}

					public boolean ConnectCallback(WWWDownload download) {
						// An abnormal connection sends `DownloadServerListError`, which starts the
						// game without an update.
						if (download.bNoraml()) {
							return true;
						} else {
							mHandler.sendEmptyMessage(IOperateResult.DownloadServerListError);
							return false;
						}
					}
				});
		www.setTimeout(15);
		www.start();
	}

	void DownloadPatch(String url, final String filename, final int callback) {
		Log.d("Unity", "DownloadPatch = " + url);
		// Resumes a partial download: the bytes already in `filename` give the start position, new
		// data is appended, and `callback` is the message sent on success.
		www = new WWWDownload(url, new IDownloadCallback() {
			ContinueFile mFile;

			public boolean ConnectReadyCallback(WWWDownload download) {
				// 设置继传的起始位
				try {
					// If the `ContinueFile` cannot be created, returning false reports the
					// connection as not ready, and `mFile` stays null.
					mFile = new ContinueFile(filename);
					download.SetContinue(mFile.GetPosition());
				} catch (Exception e) {
					VersionUtil.PrintStack(e.toString());
					return false;
				}
				return true;
			}

			public boolean ReadCallback(byte[] buffer, int length) {
				// Write the output buffer to disk
				if (mFile != null)
					return mFile.WriteData(buffer, length);

				// With no file, incoming data is accepted and discarded.
				return true;
			}

			public void TimeoutCallback() {
			}

			public void ProgressCallback(int init, int total, long allTime,
					long initTime) {
				Message msg = new Message();
				msg.what = IOperateResult.DownloadPackageing;
				msg.arg1 = init;
				msg.arg2 = total;
				mHandler.sendMessage(msg);
			}

			public void DoneCallback(String url) {
				// The file is marked complete before the handler is told, so the install or unzip
				// step sees a finished file.
				if (mFile != null) {
					mFile.Succeed();
				}
				mHandler.sendEmptyMessage(callback);
			}

			public void ErrorCallback(String url, String error) {
				VersionUtil.PrintStack(error);
				Message msg = new Message();
				msg.what = IOperateResult.DownloadPatchError;
				msg.obj = url + ":" + error;
				mHandler.sendMessage(msg);
			}

			public boolean ConnectCallback(WWWDownload download) {
				// Abnormal connections go through the same `DownloadPatchError` message as
				// transfer errors.
				if (download.bNoraml())
					return true;
				else {
					ErrorCallback(url, download.getErrorInfo());
					return false;
				}
			}
		});
		www.start();
	}

	void UnzipFile(final String zip_file, final String root_dir,
			final int operation) {

		// Only one extraction may run; a second call while one is active is logged and ignored.
		if (extractor != null) {
			Log.d("Unity", "UnzipFile is called,but extrator is not null");
			return;
		}

		extractor = new DataExtractor(zip_file, root_dir,
				new IExtractorCallback() {

					public void ProgressCallback(int init, int total) {
						Message msg = new Message();
						msg.what = IOperateResult.Extracting;
						msg.arg1 = init;
						msg.arg2 = total;
						mHandler.sendMessage(msg);
					}

					@Override
					public void FinishCallback() {
						Message msg = new Message();
						msg.what = IOperateResult.ExtractOK;
						// Every message from this extractor carries the `operation` tag so the
						// handler can choose the follow-up and the cleanup.
						msg.arg1 = operation;
						mHandler.sendMessage(msg);
					}

					@Override
					public void ErrorCallback(String error) {
						VersionUtil.PrintStack(error);
						Message msg = new Message();
						msg.what = IOperateResult.ExtractZipError;
						msg.arg1 = operation;
						mHandler.sendMessage(msg);
					}

					@Override
					public void ProgressFileCallback(String fileName) {
						Message msg = new Message();
						// The handler has no case for this message, so per-file progress is
						// dropped.
						msg.what = IOperateResult.ExtracingFile;
						msg.arg1 = operation;
						msg.obj = fileName;
						mHandler.sendMessage(msg);
					}
				});
		extractor.start();
	}
}

/*
 * Integer status codes for update steps: server list, patch and APK downloads, copying to storage,
 * and extraction. Values run from 1 to 20, then 23; no constant takes 21 or 22.
 */
package com.cm.update;

public interface IOperateResult {
	int DownloadServerListing = 1;
	int DownloadServerListOK = 2;
	int DownloadPatchTask = 3;
	int DownloadApkTask = 4;
	int DownloadPackageing = 5;
	int DownloadPatchSize = 6;
	int DownloadPatchOK = 7;
	int DownloadPatchError = 8;
	int DownloadBigPatchOK = 9;
	int DownloadApkOK = 10;
	int DownloadError = 11;
	int DownloadTimeout = 12;
	int Apk2SDError = 13;
	int Apk2SDOK = 14;
	int Extracting = 15;
	int ExtracingFile = 16;
	int ExtractOK = 17;
	int ExtractZipError = 18;
	int ExtractRawPatchOK = 19;
	int ExtractUpdatePatchOK = 20;
	
	int DownloadServerListError = 23;
	
}

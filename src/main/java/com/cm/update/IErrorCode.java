/*
 * Integer codes naming failure stages of the update flow, numbered 0 through 8.
 */
package com.cm.update;

public interface IErrorCode {
	int ReadVersionFromLocal = 0;
	int  XmlPullParserException = 1;
	int DownloadServerList = 2;
	int UpzipUpdatePak = 3;
	int SaveClientVersion = 4;
	int SaveFileList = 5;
	int ExtractGameDefine = 6;
	int Apk2SDError = 7;
	int ExtractZipError = 8;

}

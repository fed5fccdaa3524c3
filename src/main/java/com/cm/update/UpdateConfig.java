/*
 * Tracks the installed resource version, the version offered by the server and the APK versions,
 * and builds the file paths and URLs used to fetch patches and new APKs. ReadVersionFromLocal runs
 * first: it reads the bundled gameDefine and the copies in storage, and reports whether the
 * bundled full patch must be extracted. ParseServerList then fills the target versions and update
 * server from a downloaded server list, and NeedUpdate and NeedUpdateApk compare those with the
 * local ones. freshVersionFromLocal commits mNewVersion as the installed version, and RemoveList
 * merges the copy, remove and change lists in storage.
 */
package com.cm.update;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateConfig {

	/**
	 * Relative paths; they are appended to the StorageMgr roots or opened inside the APK assets.
	 */
	public static final String sGameDefine = "gameconfig/gameDefine.txt";
	public static final String sClientVersion = "gameconfig/ClientVersion.txt";
	public static final String sSetting = "bin/Data/settings.xml";
	public static final String sSplash = "bin/Data/splash.png";
	public static final String sCopyList = "CopyList.txt";
	public static final String sRemoveList = "remove.txt";
	
	public static final String sChangeList = "change.txt";
	
	/**
	 * Version from the gameDefine bundled in the APK; it also names the bundled full patch
	 * "<version>.zip" and is the value FixVersion resets to.
	 */
	String mApkGameDefineVersion = "0.0.0";
	String mApkVersion = null;
	String mApkNewVersion = null;

	String mVersion = "0.0.0";
	String mNewVersion = "0.0.0";
	String mLancherVersion;

	String mUpdateUrl = null;
	String mServerListUrl = null;
	String mNoticeUrl = null;
	String mPlatformName = null;
	int mPlatformCode = 0;
	/**
	 * Read from gameDefine; a value above zero makes RemoveOldVersion keep existing files.
	 */
	int mOverride = 0;
	
	public String GetServerlistUrl()
	{
		// Depends on ReadGameDefine having set mServerListUrl and mPlatformName; for platform
		// "abc" the URL ends in "abc-serverlist.xml".
		return mServerListUrl + mPlatformName + "-" + "serverlist.xml";
	}
	
	public String GetUpdateVersionUrl()
	{
		return mUpdateUrl + "Version.txt";
	}
	
	/**
	 * Commits the pending target version: mVersion takes mNewVersion and is written as the only
	 * content of ClientVersion.txt.
	 */
	public void freshVersionFromLocal(){
		String  sdClientVersion = StorageMgr.GetStreamingAssetPath() + sClientVersion;
		Log.d("Unity", sdClientVersion);
		
		//remove old ClientVersionFile
		File fileSDClientVersion = new File(sdClientVersion);
		// The file is deleted first because the writer below opens it in append mode, so without
		// the delete the new version would be appended after the old one.
		if(fileSDClientVersion.exists() && fileSDClientVersion.isFile()){
			fileSDClientVersion.delete();
		}
		Log.d("Unity", "current version is:" + mVersion + ",mNewVersion:" + mNewVersion);
		
		mVersion = mNewVersion;
		
		File  newClientVersionFile = new File(sdClientVersion);
		// A failed create is only logged; the write below is still attempted.
		try {
			newClientVersionFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			FileWriter  fw = new FileWriter(newClientVersionFile, true);
			BufferedWriter  bw = new BufferedWriter(fw);
			bw.write(mVersion);
			bw.flush();
			bw.close();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		StorageMgr.sVersion = mVersion;
	}
	
	/**
	 * Decides whether the full patch bundled in the APK must be extracted, and settles mVersion
	 * and mNewVersion. Example: APK gameDefine 1.2.0, ClientVersion.txt holding 1.1.5 and
	 * "1.2.0.zip" in the assets gives true with mNewVersion 1.2.0; without the zip mVersion
	 * becomes 1.1.5 and the result is false.
	 */
	public boolean ReadVersionFromLocal(ContextWrapper context) throws IOException, PackageManager.NameNotFoundException, UpdateApkException {
		PackageManager pm = context.getPackageManager();
  	  PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
  	  mApkVersion = info.versionName;
  	  
  	  Log.d("Unity", "ReadVersionFromLocal:" + context.getPackageName());
  	  
      boolean   need_extract = false;
      
      AssetManager  manager = context.getAssets();
      Log.d("Unity", "ReadVersionFromLocal:"+sGameDefine);
      InputStream  in_gameDefine = manager.open(sGameDefine);
      String  gdfversion = ReadGameDefine(in_gameDefine);
      mApkGameDefineVersion = gdfversion;
      // mVersion holds the APK's version until it is compared with ClientVersion.txt below.
      mVersion = gdfversion;
      boolean  full_version = false;
      // The bundled full patch is detected only by whether opening it as an asset succeeds.
      try{
    	  InputStream  is = manager.open(GetRawPatchInApk());
    	  is.close();
    	  full_version = true;
      }catch(IOException e){
    	  full_version = false;
      }
      
      String  sdGameDefine = StorageMgr.GetStreamingAssetPath() + sGameDefine;
      String  sdClientVersion = StorageMgr.GetStreamingAssetPath() + sClientVersion;
      File fileSDGameDefine = new File(sdGameDefine);
      
      if(fileSDGameDefine.exists() && fileSDGameDefine.isFile()){
    	  
          // Reading the stored gameDefine also overwrites the platform, URL and game fields that
          // ReadGameDefine sets, so later values come from the storage copy.
          gdfversion = ReadGameDefine(new FileInputStream(fileSDGameDefine));
          Log.d("Unity", "gdfversion:" + gdfversion + ":" + mVersion);
          if(VersionUtil.LargerThan(mVersion, gdfversion)){
       	   if(full_version){
       		   mNewVersion = mVersion;
       		   need_extract = true;
       		   // This early return skips the ClientVersion check and leaves StorageMgr.sVersion
       		   // unset.
       		   return need_extract;
       	   }else{
       		   Log.d("Unity", "copy to sd");
       		   VersionUtil.ExtractToSD(context, sGameDefine, StorageMgr.GetAssetPath());
       	   }
          }
      }else{
   	   if(full_version){
   		   need_extract = true;
   		   mNewVersion = mVersion;   		   
   	   }else{
   		   // Without a stored gameDefine or a bundled full patch there is nothing to start from.
   		   throw new UpdateApkException();
   	   }
      }
      
      File  fileSDClientVersion = new File(sdClientVersion);
      if(fileSDClientVersion.exists() && fileSDClientVersion.isFile()){
    	  String  cleintVersion = this.ReadClientVersion(fileSDClientVersion);
          // An APK newer than the installed client only forces extraction when the full patch is
          // bundled; otherwise the installed client version is kept.
          if(VersionUtil.LargerThan(mVersion, cleintVersion) && full_version){
           	   need_extract = true;
           	   mNewVersion = mVersion;
           }else{
        	   mVersion = cleintVersion;
           }
      }else{
    	  need_extract = true;
    	  mNewVersion = mVersion;
      }
      
      StorageMgr.sVersion = mVersion;
      
      return need_extract;
	}
	
	/**
	 * Parses "key = value" lines, trimming both sides; lines that do not split into exactly two
	 * parts are ignored. PlatformCode has the form "name:code", so "abc:3" gives name "abc" and
	 * code 3. Reading stops at the first ServerListURL or Override line, so keys after it are not
	 * read. Returns "0.0.0" when no Version line is seen.
	 */
	String ReadGameDefine(InputStream stream) throws IOException {
		String version = "0.0.0";
		InputStreamReader  isReader = new InputStreamReader(stream);
		BufferedReader  breader = new BufferedReader(isReader);
		String  line = null;
		while((line = breader.readLine()) != null){
			String  data[] = line.split("=");
			if(data.length == 2){
				for(int i=0; i<data.length; i++){
					data[i] = data[i].trim();
				}
				if(data[0].equals("Version")){
					version = data[1];
				}
				else if(data[0].equals("PlatformCode")){
					String  code[] = data[1].split(":");
					mPlatformName = code[0];
					mPlatformCode = Integer.parseInt(code[1]);
				}
				else if(data[0].equals("ServerListURL")){
					mServerListUrl = data[1];
					break;
				}
				else if(data[0].equals("Override")){
					mOverride = Integer.parseInt(data[1]);
					break;
				}
				else if(data[0].equals("GameID")){
					StorageMgr.sGameId = data[1];				
				}
				else if(data[0].equals("GameKey")){
					StorageMgr.sGameKey = data[1];
				}
			}
		}
		breader.close();
		isReader.close();
		
		return version;
	}
	
	/**
	 * Returns only the first line; an empty file gives null, which LargerThan treats as older than
	 * any version.
	 */
	String ReadClientVersion(File file) throws IOException{
		String  cleintVersion = "0.0.0";
		try{
			FileReader  fr = new FileReader(file);
			BufferedReader  bReader = new BufferedReader(fr);
			cleintVersion = bReader.readLine();
			Log.d("Unity", "cleintVersion: " + cleintVersion);
			bReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return cleintVersion;
	}
	
	/**
	 * Returns true as soon as the first serverlist element has been read, taking the target
	 * resource version, the launcher version padded to three parts, the update server and the
	 * notice URL from its attributes; returns false if the document has no such element.
	 */
	public boolean ParseServerList(byte[] data) throws XmlPullParserException, IOException {
		Log.d("Unity",  new String(data));
		ByteArrayInputStream  bis = new ByteArrayInputStream(data);
		XmlPullParser  pullParser = Xml.newPullParser();
		pullParser.setInput(bis, "utf-8");
		int  event = pullParser.getEventType();
		boolean  result = true;
		while(event != XmlPullParser.END_DOCUMENT)
		{
			switch (event) {
			case XmlPullParser.START_TAG:
				String tagName = pullParser.getName();
				if("serverlist".equals(tagName)){
					mNewVersion = pullParser.getAttributeValue(null, "version");
					mLancherVersion = pullParser.getAttributeValue(null, "lancherversion");
					mLancherVersion = VersionUtil.revVersion(mLancherVersion);
					mUpdateUrl = pullParser.getAttributeValue(null, "updateserver");
					mNoticeUrl = pullParser.getAttributeValue(null, "updateinfourl");
					// The launcher version is the APK version offered by the server and feeds
					// NeedUpdateApk and the APK URLs.
					mApkNewVersion = mLancherVersion;
					Log.d("Unity", "lancherVersion:" + mLancherVersion + "  newVersion:" + mNewVersion);
					return result;
				}
			}
			event = pullParser.next();
		}
		return false;
	}
	
	public void saveServerList(byte[] data) throws IOException
	{
		// Makes sure the game config folder exists before serverlist.xml is written into it.
		StorageMgr.CheckPath(StorageMgr.GetGameConfigPath());
		try {
			FileOutputStream fos = new FileOutputStream(StorageMgr.GetGameConfigPath() + "serverlist.xml");
			BufferedOutputStream  bos = new BufferedOutputStream(fos);
			bos.write(data);
			bos.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public String  GetVersion()
	{
		return mVersion;
	}
	
	public boolean NeedUpdate()
	{
		// Equal versions give false, so after FixVersion no update is reported until a newer
		// server list is parsed.
		return VersionUtil.LargerThan(mNewVersion, mVersion);
	}
	
	/**
	 * A new APK is needed only if the server's launcher version is above both the resource version
	 * and the installed versionName; for example 1.3.0 against 1.2.0 and 1.2.5 gives true.
	 */
	public boolean NeedUpdateApk()
	{
		if(mApkNewVersion == null)
		{
			return false;
		}
		Log.d("Unity", "NeedUpdateApk mApkNewVersion=" + mApkNewVersion + ",mVersion=" + mVersion + ",mApkNewVersion=" + mApkNewVersion);
		if(VersionUtil.LargerThan(mApkNewVersion, mVersion))
		{
			return VersionUtil.LargerThan(mApkNewVersion, mApkVersion);
		}
		return false;
	}
	
	public String GetRawPatch()
	{
		return StorageMgr.GetAssetPath() + mApkGameDefineVersion + ".zip";
	}
	
	public String GetRawPatchInApk()
	{
		return mApkGameDefineVersion + ".zip";
	}
	
	public String GetApkPath()
	{
		return StorageMgr.GetRootPath() + mPlatformName + "_" + mApkVersion + ".apk";
	}
	
	public String GetUpdateApkPath()
	{
		return StorageMgr.GetRootPath() + mPlatformName + "_" + mApkNewVersion + ".apk";
	}
	
	public String GetUpdateApkUrl()
	{
		return mUpdateUrl + mPlatformName + "/" + mPlatformName + "-"  + mApkNewVersion + ".apk";
	}
	
	public String GetUpdatePatch()
	{
		// Patch names join source and target versions, for example "1.2.0-1.3.0.zip" when updating
		// from 1.2.0 to 1.3.0.
		return StorageMgr.GetAssetPath() + VersionUtil.TargetPath(mVersion, mNewVersion) + ".zip";
	}
	
	public String GetRenameUpdatePatch()
	{
		return StorageMgr.GetAssetPath() + "update" + ".zip";
	}
	
	public String GetUpdatePatchUrl()
	{
		// With platform "abc" this gives mUpdateUrl + "abc/abc-1.2.0-1.3.0.zip".
		return mUpdateUrl + mPlatformName  + "/" + mPlatformName + "-"  + VersionUtil.TargetPath(mVersion, mNewVersion) + ".zip";
		
	}
	
	public void RemoveOldVersion()
	{
		if(mOverride > 0){
			//no need remove.
			return;
		}
		
		Log.d("Unity", "RemoveOldVersion");
		// Deletes the whole asset folder and ClientVersion.txt, then resets both versions to the
		// bundled one.
		StorageMgr.DeleteFolder(new File(StorageMgr.GetAssetPath()));
		
		File file = new File(StorageMgr.GetStreamingAssetPath() + sClientVersion);
		if(file.isFile()){
			file.delete();
		}
		FixVersion();
	}
	
	
	void FixVersion()
	{
		mVersion = mApkGameDefineVersion;
		mNewVersion = mApkGameDefineVersion;
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing, and the trailing separator stops a
	 * sibling such as "/data/ab" from matching base "/data/a".
	 */
	private static boolean isInsideFolder(String base, File file) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		if(!basePath.endsWith(File.separator)){
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Rebuilds CopyList.txt from three line lists: existing entries are kept, entries in
	 * remove.txt whose file existed under the root are deleted and dropped, and entries in
	 * change.txt are added. Each input list is deleted after being read, and one failing list does
	 * not stop the others.
	 */
	public void RemoveList() {
		Map<String, String> copyTab = new HashMap<String, String>();
		try {
			File  copyLog = new File(StorageMgr.GetGameConfigPath() + sCopyList);
			if (copyLog.exists()) {
				FileInputStream  fis = new FileInputStream(copyLog);
				BufferedReader breader = new BufferedReader(
						new InputStreamReader(fis));
				String line = null;
				while ((line = breader.readLine()) != null) {
					copyTab.put(line, "true");
				}
				breader.close();
				fis.close();
				
				copyLog.delete();
			} 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			File  removeLog = new File(StorageMgr.GetRootPath() + sRemoveList);
			if(removeLog.exists()){
				FileInputStream  fis = new FileInputStream(removeLog);
				BufferedReader breader = new BufferedReader(
						new InputStreamReader(fis));
				String  line = null;
				while ((line = breader.readLine()) != null) {
					File f = new File(StorageMgr.GetRootPath() + line);
					// Entries that resolve outside the root folder are skipped and nothing is
					// deleted for them.
					if(!isInsideFolder(StorageMgr.GetRootPath(), f)){
						continue;
					}
					if(f.exists()){
						f.delete();
						copyTab.remove(line);
					}
				}
				breader.close();
				fis.close();
				
				removeLog.delete();
				
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			File  changeLog = new File(StorageMgr.GetRootPath() + sChangeList);
			if (changeLog.exists()) {
				FileInputStream  fis = new FileInputStream(changeLog);
				BufferedReader breader = null;
				breader = new BufferedReader(new InputStreamReader(fis));
				String line = null;
				while ((line = breader.readLine()) != null) {
					if(!copyTab.containsKey(line)){
						copyTab.put(line, "true");
					}
				}
				breader.close();
				fis.close();

				changeLog.delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Entries are written with CRLF endings in HashMap order, which is unspecified.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : copyTab.entrySet()) {
			String key = entry.getKey();
			sb.append(key + "\r\n");
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(StorageMgr.GetGameConfigPath() + sCopyList);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			bw.write(sb.toString());
			bw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

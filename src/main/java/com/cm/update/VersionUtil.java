/*
 * Static helpers for the update flow: dotted version comparison and padding, patch naming, copying
 * an asset into storage, and handing an APK to the installer.
 */
package com.cm.update;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VersionUtil {
	/**
	 * Compares dot-separated numeric parts left to right, using 0 where b has fewer parts. Only
	 * a's parts are looked at, so "1.2" is not larger than "1.2.1", "1.2.10" is larger than
	 * "1.2.9", and equal versions give false. A null a is never larger; a null b is always
	 * smaller.
	 */
	public static boolean LargerThan(String a, String b)
	{
		if(a == null){
			return false;
		}
		if(b == null){
			return true;
		}
		String[] subA = a.split("\\.");
		String[] subB = b.split("\\.");
		for(int i=0; i<subA.length; i++){
			int k = Integer.parseInt(subA[i]);
			int j = 0;
			if(i < subB.length){
				j = Integer.parseInt(subB[i]);	
			}
			if(k > j){
				return true;	
			}
			else if(k < j){
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * format version string  from x.x to x.y.z
	 */
	public static String revVersion(String v){
		String best_ver = "0.0.0";
		
		String[] revVers = best_ver.split("\\.");
		String[] vVers = v.split("\\.");
		
		// v must have at most three parts, since revVers has exactly three slots; "1.3" becomes
		// "1.3.0".
		for(int i=0; i<vVers.length; ++i){
			revVers[i] = vVers[i];
		}
		
		String t = "";
		for(int i=0; i<revVers.length; ++i){
			t += revVers[i];
			if(i < revVers.length-1){
				t += ".";
			}
		}
		
		return t;
	} 

	public static String TargetPath(String a, String b)
	{
		return a + '-' + b;
	}
	
	public static void ExtractToSD(ContextWrapper context, String fileinapk, String dest) throws IOException{
		AssetManager assetManager = context.getAssets();
		InputStream is = assetManager.open(fileinapk);
		String path = dest + fileinapk;
		// Creates the parent folders of the target path, so dest + "gameconfig/gameDefine.txt"
		// gets a "gameconfig" folder under dest.
		String folder = path.substring(0,path.lastIndexOf('/'));
		File f = new File(folder);
		if(!f.exists()){
			f.mkdirs();
		}
		Log.d("Unity", "ExtractToSD:path=" + path);
		// Both streams are closed by try-with-resources, even when a read or write fails.
		try (is; FileOutputStream  fos = new FileOutputStream(new File(path))) {
			final int BUFFER_SIZE = 1024 * 1024;
			byte[] buf = new byte[BUFFER_SIZE];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
		}
	}
	
	public static void InstallApk(String apkPath, ContextWrapper context)
	{
        Intent intent = new Intent();  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
        // The app's own process is ended right after the installer activity is started.
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void PrintStack(String info)
	{
		if(info == null){
			return;
		}
		Log.d("Unity", info);
	}
}

/*
 * Runs on its own thread to unpack every entry of a ZIP archive into an asset directory, reporting
 * through the callback. run first counts file entries to use as the progress total. It then walks
 * the entries in order, writing files and creating folders, and rejects any entry whose resolved
 * path falls outside that directory. An error or a stopTask request ends the walk without
 * FinishCallback, and the archive is then closed.
 */
package com.cm.update;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DataExtractor extends Thread{
	
	private IExtractorCallback mCallback;
	/**
	 * Volatile so that a stop set by stopTask on another thread is seen by the extraction loop.
	 */
	private volatile boolean mStop = false;
	private String mZipFile;
	private String mAssetDir;

	public DataExtractor(String zip_file, String asset_dir, IExtractorCallback callback) {
		this.mZipFile = zip_file;
		this.mAssetDir = asset_dir;
		this.mCallback = callback;
	}
	
	public void stopTask(){
		this.mStop = true;
	}
	
	public void run(){
		
		StorageMgr.CheckPath(mAssetDir); // check the directory or mkdirs it.
		
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(this.mZipFile);
		} catch (IOException e) {
			if(mCallback != null)
				mCallback.ErrorCallback(e.toString());
			return;
		}
		
		// Only file entries are counted, matching the index that grows once per written file; for
		// example, 3 files and 2 folders give progress 1/3 through 3/3.
		int iAllFileCount = GetFileCount(zipfile);
		int iReadNumberBytes;
	    // One 32 KB buffer is reused for every entry.
	    byte[] buffer = new byte[1024 * 32];
		
		Enumeration<? extends ZipEntry> entries = zipfile.entries();
		int i = 0;
		
		while (true) {
			// finish is only reported when every entry has been extracted
			if (!entries.hasMoreElements()) {
				if(mCallback != null)
					mCallback.FinishCallback();
				break;
			}
			if(mStop)
				break;
		    ZipEntry entry = entries.nextElement();
		    String name = entry.getName();
		    name = name.replace('\\', '/');
		     
		    if (!entry.isDirectory()) {
		    	// The path is built by plain concatenation, so the asset dir must end with '/' for
		    	// entries to land inside it.
		    	String path = mAssetDir + name;

		    	// The check runs before any folder or file is created, so a rejected entry writes
		    	// nothing.
		    	if (!isInsideAssetDir(path)) {
		    		if(mCallback != null)
		    			mCallback.ErrorCallback("invalid entry in Zip for " + name);
		    		break;
		    	}

		    	// create the dir
		    	StorageMgr.CheckPath(path.substring(0, path.lastIndexOf('/')));
		    	
		    	if (name.indexOf("gameconfig/ClientVersion.txt") != -1) {
					Log.d("Unity", "find sClientVersion form zip");
				}
		        BufferedOutputStream bos = null;
		        try {
					bos = new BufferedOutputStream( new FileOutputStream(path));
				} catch (FileNotFoundException e) {
					if(mCallback != null)
						mCallback.ErrorCallback("FileNotFoundException in Zip for " + name);
					break;
				} 
		        
		        try (BufferedOutputStream out = bos;
		        		InputStream is = zipfile.getInputStream(entry)) {
		        	
					// The stop flag is checked before each chunk, so a cancel takes effect after
					// at most one buffer.
					while (!mStop && (iReadNumberBytes = is.read(buffer)) > 0){
						bos.write(buffer, 0, iReadNumberBytes);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(mCallback != null)
						mCallback.ErrorCallback("extract file error");
					break;
				}
		        
		        // A stop during the copy skips the progress report for the partly written file.
		        if(mStop)
		        	break;
		        
		        if(mCallback != null){
	        		mCallback.ProgressCallback(++i, iAllFileCount);
		        	mCallback.ProgressFileCallback(name);
		        }
		     } else {
		    	 String path = mAssetDir + name;

		    	 if (!isInsideAssetDir(path)) {
		    		 if(mCallback != null)
		    			 mCallback.ErrorCallback("invalid entry in Zip for " + name);
		    		 break;
		    	 }

			     // create the dir
			     StorageMgr.CheckPath(path.substring(0, path.lastIndexOf('/'))); 
		     }
		}
		try {
			zipfile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isInsideAssetDir(String path) {
		try {
			// An empty asset dir is resolved against the current directory.
			String base = new File(mAssetDir.length() == 0 ? "." : mAssetDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is appended so that base "/a/b" does not accept "/a/bc"; base
			// "/data/a" with entry "../x" resolves to "/data/x" and is rejected.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	int GetFileCount(ZipFile zipfile){
		int iAllFileCount = 0;
		Enumeration<? extends ZipEntry> entries = zipfile.entries();
		while (entries.hasMoreElements()) {
		     ZipEntry entry = entries.nextElement();
		     if(!entry.isDirectory())
		    	 iAllFileCount++;
		}
		return iAllFileCount;
	}
	

}

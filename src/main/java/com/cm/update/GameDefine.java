/*
 * Lazily loads key=value lines from a file under the streaming asset path into a map and answers
 * lookups, returning "0" for keys that are absent.
 */
package com.cm.update;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class GameDefine {
	private HashMap<String, String> map = null;
	
	void ReadGameDefine(){
		// The map is created before the file is read, so a missing file leaves an empty map and
		// later calls do not read again.
		if(map == null)
			map = new HashMap<String, String>();
		
		String sdGameDefine = StorageMgr.GetStreamingAssetPath() + UpdateConfig.sGameDefine;
		
		File fileSDGameDefine = new File(sdGameDefine);
		FileInputStream fis = null;
		InputStreamReader isReader = null;
		BufferedReader breader = null;
		if(fileSDGameDefine.exists() && fileSDGameDefine.isFile())
		{
			try {
				fis = new FileInputStream(fileSDGameDefine);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			if(fis != null)
			{
				isReader = new InputStreamReader(fis);
				breader = new BufferedReader(isReader);
			}
			
			if(breader != null){
				try {
					String strLocalFileList = breader.readLine();
					while (strLocalFileList != null) {
						// Carriage returns are removed and the line is split on '='; "a=b=c" gives
						// three parts and "a=" gives one, so both are skipped, while " speed = 3 "
						// stores "speed" to "3".
						String[] s = strLocalFileList.replace("\r", "").split("=");
						if (s.length == 2) {
							for(int i = 0; i < s.length; i++)
								s[i] = s[i].trim();
							
							if (s.length > 1) {
								// A repeated key keeps the value from its last line.
								map.put(s[0], s[1]);
								Log.d("Unity", map.get(s[0]));
							}
						}

						strLocalFileList = breader.readLine();
					}

					breader.close();
					isReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public String GetItemValue(String itemKey){
		if(map == null){
			ReadGameDefine();
		}
			
		Log.d("|Unity|", "|GetItemValue by"+ itemKey);
		if(map.containsKey(itemKey))
			return map.get(itemKey);
		else
			return "0";
	}
}

/*
 * Three value holders each turn their current fields into JSON text in toString, pass a debug line
 * to Logger.d and return the text. Init carries feature flags plus the constant versionCode, Login
 * a user id, token and extra string, and Payment an amount and product id. Fields are set by a
 * constructor or setter, and toString reads whatever they hold at the moment it is called.
 */
package com.taltevel.helper.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {
	
	public static class Init{
		/**
		 * Shared by every Init instance and written into each JSON text that toString builds.
		 */
		public final static int versionCode = 100100;
		
		/**
		 * Stays true unless the one-boolean constructor sets it, because the other two
		 * constructors never touch it.
		 */
		private boolean isMusic = true;
		private boolean hasLogoutUI = false;
		private boolean hasExitUI = false;
		private boolean hasUserCenter = false;		
		private boolean hasBBS = false;
		
		/**
		 * Only the value 1 turns a flag on, so Init(1, 0) gives hasUserCenter true and hasBBS
		 * false, and values such as 2 or -1 leave a flag false.
		 */
		public Init(int hasUserCenter,int hasBBS){	
			if(hasUserCenter == 1){
				this.hasUserCenter = true;
			}
			if(hasBBS == 1){
				this.hasBBS = true;
			}	
		}
		
		/**
		 * The other four flags keep their false defaults here.
		 */
		public Init(boolean isMusic){			
			this.isMusic = isMusic;
		}
		public Init(boolean hasLogoutUI,boolean hasExitUI){
			this.hasLogoutUI = hasLogoutUI;
			this.hasExitUI = hasExitUI;
		}
		
		public boolean isMusic() {
			return isMusic;
		}

		public boolean isHasLogoutUI() {
			return hasLogoutUI;
		}

		public void setHasLogoutUI(boolean hasLogoutUI) {
			this.hasLogoutUI = hasLogoutUI;
		}

		public boolean isHasExitUI() {
			return hasExitUI;
		}

		public void setHasExitUI(boolean hasExitUI) {
			this.hasExitUI = hasExitUI;
		}

		public boolean isHasUserCenter() {
			return hasUserCenter;
		}

		public void setHasUserCenter(boolean hasUserCenter) {
			this.hasUserCenter = hasUserCenter;
		}		

		/**
		 * Unlike the other flags, hasBBS has no setter, so only the int constructor can make it
		 * true.
		 */
		public boolean isHasBBS() {
			return hasBBS;
		}
		
		@Override
		public String toString(){
			JSONObject jObject = new JSONObject();
			// The broad catch prints any failed put, and the keys added before it are still
			// returned and logged.
			try {
				jObject.put("versionCode", versionCode);
				jObject.put("isMusic", isMusic);
				jObject.put("hasLogoutUI", hasLogoutUI);
				jObject.put("hasExitUI", hasExitUI);
				jObject.put("hasUserCenter", hasUserCenter);
				jObject.put("hasBBS", hasBBS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String result = jObject.toString();
			Logger.d("Init : "+result);
			return result;
		}
	}
		
	public static class Login{
	
		private String userId = "";
		private String token = "";
		private  String extPara = "";
		
		/*
		 * {"userId":"test","token":"test", "extPara":""}
		 */
		
		public Login(String userId, String token) {
			this.userId = userId;
			this.token = token;
		}
		
		public Login(String userId, String token, String extPara) {
			this.extPara = extPara;
			this.userId = userId;
			this.token = token;
		}
		
		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public String getExtPara() {
			return extPara;
		}

		public void setExtPara(String extPara) {
			this.extPara = extPara;
		}

		@Override
		public String toString() {
			// Stays empty if a put throws, so callers get an empty string rather than partial
			// JSON.
			String result = "";
			JSONObject jsonObject = new JSONObject();
			try {
				// In org.json, putting a null value removes the key, so a userId or token set to
				// null is left out of the text.
				jsonObject.put("userId", userId);
				jsonObject.put("token", token);
				jsonObject.put("extPara", extPara);
				result = jsonObject.toString();
				// the token is kept out of the log
				Logger.d("Login : userId="+userId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	
	public static class Payment{
		/**
		 * Kept as text, so it is written as the JSON string "0" rather than a number, and
		 * Payment() with no setters yields {"amount":"0","productId":""}.
		 */
		private String amount = "0";
		private String productId = "";
	
		public Payment() {
		}

		public Payment(String productId) {
			this.productId = productId;
		}

		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}

		public String getProductId() {
			return productId;
		}

		public void setProductId(String productId) {
			this.productId = productId;
		}

		@Override
		public String toString() {
			JSONObject jObject = new JSONObject();
			try {
				
				jObject.put("amount", amount);
				jObject.put("productId", productId);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String result = jObject.toString();
			Logger.d("Payment : "+result);
			return result;
		}
	}

}

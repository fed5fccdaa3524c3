/*
 * Connects the game's login, payment, logout and exit calls to the WGPlatform login SDK and the
 * Unipay payment plugin, through one shared instance. init must run first: it keeps the Activity,
 * reads the QQ and WeChat app ids from meta-data, registers a WGPlatformCallback observer and
 * creates the Unipay API. login starts a QQ or WeChat login, and OnLoginNotify stores openId, pf,
 * pfKey and the tokens in fields that pay and openBlueDiamonds read later. pay sends a pre-pay
 * request. When the server answers code "1", mHandler launches Unipay on the main thread, and
 * unipayStubCallBack reports the outcome to the saved PayListener.
 */
package com.taltevel.channel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.taltevel.helper.Listener;
import com.taltevel.helper.utils.Helper;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.PrePayInfo;
import com.taltevel.helper.utils.Result;
import com.taltevel.helper.utils.User;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.ShareRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.api.WGPlatformObserver;
import com.tencent.msdk.api.WakeupRet;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.remote.api.RelationRet;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBackPro;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.tencent.unipay.plugsdk.UnipayPlugTools;
import com.tencent.unipay.plugsdk.UnipayResponse;
import com.tencent.unipay.request.UnipayGameRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformState {
	
	private static PlatformState _instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call; no
	 * locking is done.
	 */
	public static PlatformState getInstance() {
		if (_instance == null) {
			_instance = new PlatformState();
		}
		return _instance;
	}
	
	/**
	 * Written by OnLoginNotify and OnWakeupNotify; the shown code only logs it.
	 */
	private static int platform = EPlatform.ePlatform_None.val();
	/**
	 * False from the start of a WeChat login until OnLoginNotify reports a successful WeChat
	 * login; the 30 s timeout cancels the login only while this is false.
	 */
	private static boolean isReceiveMsg = true; 
	
	private Listener.LoginListener mLoginListener;
	private Listener.PayListener mPayListener;
	
	private Activity mActivity;
	
	private String qqId = "";
	private String qqKey = "";
	private String wxId = "";
	
	private String openId = "";
	private String pf = "";
	private String pfKey = "";
	
	
	private UnipayPlugAPI unipayAPI = null;
	
	/**
	 * Taken from pay's ext JSON and passed to Unipay as saveValue.
	 */
	private String goodsNum = "";
	
	/**
	 * Holds the QQ access token or the WeChat access token, whichever token type OnLoginNotify saw
	 * last; isQQAccess tells which one it is.
	 */
	private String qqAccessToken = "";
	private String qqPayToken = "";
	private boolean isQQAccess = true;
	
	private static final long WX_LoginOutTime = 30 * 1000; // 微信登录30秒超时
	private static final int PAY_SUCCESSS = 5;
	/** 网络异常 */
	private static final int FLAG_NetworkErr = 1;
	/** 未安装微信 */
	private static final int FLAG_WX_NotInstall = 2;
	/** 微信登录30s超时 */
	private static final int FLAG_WX_LoginOutTime = 3;
	
	/**
	 * Runs on the main looper, so each branch can show toasts and start Unipay no matter which
	 * thread sent the message.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_NetworkErr:
				Toast.makeText(mActivity, "网络异常，请检查您的网络！", Toast.LENGTH_SHORT).show();
				break;
			case FLAG_WX_NotInstall:
				Toast.makeText(mActivity, "您尚未安装手机 微信 !", Toast.LENGTH_SHORT).show();
				break;
			case FLAG_WX_LoginOutTime:
				// The timeout message is queued by login. If a WeChat login succeeded first,
				// isReceiveMsg is already true and the message does nothing.
				if (!isReceiveMsg) {
					Logger.d("login out time");
					mLoginListener.onLoginCancel();
				}
				break;
			case PAY_SUCCESSS:
				
				// PAY_ENV is read again from assets/ok_config.cfg on each payment.
				String PAY_ENV = getProperty(mActivity, "PAY_ENV");
				Logger.d("env=" + PAY_ENV);
				unipayAPI.setEnv(PAY_ENV);
				unipayAPI.setLogEnable(true);
				String serverId =  User.serverId;
				Logger.d("serverId=" + serverId);
				// getIdentifier returns 0 when no drawable named lk_currency exists, and that 0 is
				// passed on as resId.
				int resId = getResourceId("lk_currency", "drawable");
				try {
					// The QQ branch sends the pay token with the openid/kp_actoken session. The
					// WeChat branch sends the access token with the hy_gameid/wc_actoken session.
					if (isQQAccess) {
						Logger.d("openId=" + openId
								+ "   serverId=" + serverId + "   pf=" + pf + "   pfkey=" + pfKey);
						
						// 设置Test URl
						UnipayPlugTools unipayPlugTools = new UnipayPlugTools(mActivity);
						unipayPlugTools.setUrlForTest();
						
						UnipayGameRequest request = new UnipayGameRequest();
						request.offerId = qqId;
						request.openId = openId;
						request.openKey = qqPayToken;
						request.sessionId = "openid";
						request.sessionType = "kp_actoken";
						request.zoneId = serverId;
						request.pf = pf;
						request.pfKey = pfKey;
						
						request.acctType = "common";
						
						request.resId = resId;
						request.isCanChange = false;
						request.saveValue = goodsNum;
						unipayAPI.LaunchPay(request, unipayStubCallBack);
					} else { // wx
						Logger.d("openId=" + openId
								+ "   serverId=" + serverId + "   pf=" + pf  + "   pfkey=" + pfKey);
						UnipayGameRequest request = new UnipayGameRequest();
						request.offerId = qqId;
						request.openId = openId;
						request.openKey = qqAccessToken;
						request.sessionId = "hy_gameid";
						request.sessionType = "wc_actoken";
						request.zoneId = serverId;
						request.pf = pf;
						request.pfKey = pfKey;
						
						request.acctType = "common";
						
						request.resId = resId;
						request.isCanChange = false;
						request.saveValue = goodsNum;
						unipayAPI.LaunchPay(request, unipayStubCallBack);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};
	
	
	private boolean isInit = false;
	
	/**
	 * 初始化平台SDK
	 * 
	 * @param activity
	 * @param listener
	 */
	public void init(final Activity activity, final Listener.InitListener listener) {
		Logger.i("---init");
		// With no activity, the failure is reported at once on the caller's thread and nothing is
		// scheduled.
		if (activity == null) {
			listener.onInitFailed();
			return;
		}
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				// On a repeated init, only the intent of the Activity stored by the first call is
				// handled again, and the listener gets no callback.
				if(isInit){
					WGPlatform.handleCallback(mActivity.getIntent());
					return;
				}
				// 初始化isInit变量
				isInit = true;
				
				mActivity = activity;
		        // 获取Meta-data中的qq或weixin appid和appkey
				qqId = Helper.getMeteDataByKey(activity, "QQAPPID");
				qqKey = Helper.getMeteDataByKey(activity, "QQAPPKEY");
				wxId = Helper.getMeteDataByKey(activity, "WXAPPID");
				
				String msdkKey = Helper.getMeteDataByKey(activity, "MSDK_KEY");
				Logger.d("qqId=" + qqId);
				Logger.d("wxId=" + wxId);
				
				MsdkBaseInfo baseInfo = new MsdkBaseInfo();
				baseInfo.qqAppId = qqId;
				baseInfo.qqAppKey = qqKey;
				baseInfo.wxAppId = wxId;
				baseInfo.msdkKey = msdkKey;
				baseInfo.offerId = qqId;
				WGPlatform.Initialized(mActivity, baseInfo);
				WGPlatform.WGSetPermission(16777215);
				// The observer is registered before handleCallback processes the launch intent, so
				// any notification it triggers has a receiver.
				WGPlatform.WGSetObserver(new WGPlatformCallback());
				WGPlatform.handleCallback(mActivity.getIntent());
				
				/** pay SDK */
				unipayAPI = new UnipayPlugAPI(mActivity);
				
				WGPlatform.WGGetVersion();
				
				// Success is reported unconditionally once the SDKs are set up.
				listener.onInitSuccess(new Result.Init(false, false).toString());
			}
		});
	}

	/**
	 * 进行平台登录
	 * 
	 * @param activity
	 * @param ext 扩展字段
	 * @param listener
	 */
	public void login(final Activity activity, final String ext, final Listener.LoginListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLoginListener = listener;
				
				// Any previous session is logged out first, so every login starts fresh.
				WGPlatform.WGLogout();
				Logger.d("TALTEVELLogin call tencent login before call tencent logout !");
				// An empty ext starts a QQ login. With ext {"loginType":"wx"}, the
				// case-insensitive match starts WeChat. Any other value, such as "guest", starts
				// nothing and calls no listener.
				if(TextUtils.isEmpty(ext)) {
					Logger.d("ext is null, use default login. default is QQ");
					WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
				} else {
					try {
						// A non-JSON ext, or one with no loginType key, throws JSONException and
						// ends in onloginFailed(-1).
						JSONObject jsonExt = new JSONObject(ext);
						String loginType = jsonExt.getString("loginType");
						Logger.d("loginType=" + loginType);
						
						if(loginType.equalsIgnoreCase("QQ")) {
							WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
						} else if(loginType.equalsIgnoreCase("WX")) {
							WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
							// 启动定时器
							isReceiveMsg = false;
							Message msg = new Message();
							msg.what = FLAG_WX_LoginOutTime;
							mHandler.sendMessageDelayed(msg, WX_LoginOutTime);
						}  
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onloginFailed(-1);
					}  
				}
			}
		});
	}

	/**
	 * 进行平台支付
	 * 
	 * @param activity
	 * @param amount 金额
	 * @param customInfo 自定义信息
	 * @param ext 扩展字段
	 * @param productName 商品名称
	 * @param listener
	 */
	public void pay(final Activity activity, final String amount, final String customInfo, final String ext, final String productName,
			Listener.PayListener listener) {
		// Saved before the pre-pay request so that unipayStubCallBack can report the result later.
		mPayListener = listener;
		
		try {
			JSONObject json = new JSONObject(ext);
			// optString gives "" when the key is missing. If ext is not JSON, goodsNum keeps the
			// value from the previous call.
			goodsNum = json.optString("goodsNum");
			Logger.i("goodsNum : " + goodsNum);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		PrePayInfo prePayInfo = new PrePayInfo(activity, customInfo, amount, Helper.getOrderId());
		String prePayUrl = prePayInfo.getPrePayUrl("pre_pay_url");
		Logger.i("prePayUrl : " + prePayUrl);
		Helper.prePayRequest(prePayUrl, prePayInfo, new Helper.PrePayListener() {
			@Override
			public void onPrePayFinish(String result) {
				try {
					JSONObject jObjResult = new JSONObject(result);
					String code = jObjResult.optString("code");
					Logger.i("code : " + code);
					// Only code "1" continues to Unipay. Any other code, or a result that is not
					// JSON, ends the payment with no listener callback.
					if(code.equals("1")){
						Message msg = new Message();
						msg.what = PAY_SUCCESSS;
						mHandler.sendMessage(msg);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 进行平台登出
	 * @param activity
	 * @param listener
	 */
	public void logout(final Activity activity, final Listener.LogoutListener listener) {
		// The activity parameter is unused; the logout runs on the main looper and reports success
		// right after WGLogout.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){

			@Override
			public void run() {
				WGPlatform.WGLogout();
				listener.onLogoutSuccess();
			}
		});
	}
	
	public void openBlueDiamonds() {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){

			@Override
			public void run() {
				// The URL is built from fields filled by init and OnLoginNotify; before a login
				// they are still empty strings.
				String openDiamondsUrl = "https://pay.qq.com/h5/index.shtml?m=buy&c=xxqgame&n=1&aid="
						+ qqId 
						+ "&dc=hfpay&sessionid=openid&sessiontype=kp_actoken&openid="
						+ openId
						+ "&openkey="
						+ qqPayToken
						+ "&pf="
						+ pf
						+ "&pfkey="
						+ pfKey 
						+ "&appid=" + qqId;
				
				Logger.d("openBlueDiamonds openid=" + openId);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(openDiamondsUrl);
				intent.setData(content_url);
				mActivity.startActivity(intent);
			}
		});
	}
	
	/**
	 * BBS 
	 * @param activity
	 */
	public void enterBBS(Activity activity) {
		// Uses the Activity stored by init, not the parameter, so init must have run.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String BBS_URL = getProperty(mActivity, "BBS_URL");
				Logger.d("BBS_URL=" + BBS_URL);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(BBS_URL);
				intent.setData(content_url);
				mActivity.startActivity(intent);	
			}
		});
	}
	
	/**
	 * 游戏退出
	 * 
	 * @param activity
	 * @param listener
	 */
	public void exit(final Activity activity, final Listener.ExitListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onExitSuccess();
			}
		});
	}

	/**
	 * 读取 assets/ok_config.cfg 中的配置项
	 * 
	 * @param activity
	 * @param name
	 * @return
	 */
	public static String getProperty(final Activity activity, String name) {
		String value = "";
		// Loads the assets file on each call. A missing key returns null from Properties, and a
		// read failure returns "".
		try (InputStream in = activity.getAssets().open("ok_config.cfg")) {
			Properties p = new Properties();
			p.load(in);

			value = p.getProperty(name);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return value;
	}
	
	/** 获取资源Id */
	public int getResourceId(String name, String type) {
		Resources localResources = mActivity.getResources();
		String packName = mActivity.getPackageName();
		int resId = localResources.getIdentifier(name, type, packName);
		return resId;
	}
	
	
	/**
	 * Unipay calls this stub back after LaunchPay; mPayListener must have been set by pay
	 * beforehand.
	 */
	IUnipayServiceCallBackPro.Stub unipayStubCallBack = new IUnipayServiceCallBackPro.Stub() {
		
		@Override
		public void UnipayNeedLogin() throws RemoteException {
			Log.i("UnipayPlugAPI", "UnipayNeedLogin");
		}
		
		@Override
		public void UnipayCallBack(UnipayResponse response) throws RemoteException {
			Logger.i("UnipayCallBack \n\n" 
					+ "resultCode = " + response.resultCode 
					+ "\n" + "payChannel = "+ response.payChannel 
					+ "\n" + "payState = " + response.payState 
					+ "\n" + "providerState = " + response.provideState 
					+ "\n" + "savetype = " + response.extendInfo);
			Logger.d("pay success !");
			// payState 0, 1 and 2 map to success, cancel and failure; any other state reaches no
			// listener.
			switch(response.payState) {
			// 支付成功
			case 0:	
				Logger.d("pay success !");
				mPayListener.onPaySuccess(new Result.Payment().toString());
				break;
			// 取消支付
			case 1:
				Logger.d("pay cancel !");
				mPayListener.onPayCancel();
				break;
			// 支付失败
			case 2:
				Logger.d("pay failed !");
				mPayListener.onPayFailed();
				break;
			}
		}
	};
	
	
	/**
	 * Receives the SDK notifications registered in init; OnLoginNotify is the one that fills the
	 * session fields used by payment.
	 */
	class WGPlatformCallback implements WGPlatformObserver {

		@Override
		public void OnLoginNotify(LoginRet loginRet) {
			// flag 0 is a successful login; the other flags listed below report failure or cancel,
			// and unlisted flags are ignored.
			switch (loginRet.flag) {
			case 0:
			{
				openId = loginRet.open_id;
				pf = loginRet.pf;
				pfKey = loginRet.pf_key;
				platform = loginRet.platform;
				
				Logger.d("platform=" + platform);
				
				TokenRet token = null;
				long tokenExp;
				// Each token overwrites the earlier ones, and the type of the last token decides
				// isQQAccess. For example, a QQ login with types 1 and 2 fills qqAccessToken and
				// qqPayToken and leaves isQQAccess true. A WeChat login with type 3 stores its
				// token in qqAccessToken and sets the flag false.
				int len = loginRet.token.size();
				for(int i = 0; i < len; i++) {
					token = loginRet.token.get(i);
					switch(token.type){
					    //  QQ Access时
						case 1:
							isQQAccess = true;
							qqAccessToken = token.value;
							tokenExp = token.expiration;
							Logger.d("openId=" + openId + "   qqAccessTokenExpire=" + tokenExp);
							break;
					   // QQ pay 时		
						case 2:
							isQQAccess = true;
							qqPayToken = token.value;
							tokenExp = token.expiration;
							Logger.d("openId=" + openId + "   qqPayTokenExpire=" + tokenExp);
							break;
						// wx Access时	
						case 3:
							isQQAccess = false;
							qqAccessToken = token.value;
							tokenExp = token.expiration;
							Logger.d("openId=" + openId + "   wxAccessTokenExpire=" + tokenExp);
							break;
						// 其它微信 token
						case 5:
							isQQAccess = false;
							break;
					}
				}
				
				// The token string packs its fields behind markers. A QQ login gives
				// "AT<paytoken>PT<pf>P<pfkey>K", and a WeChat login gives
				// "AT<paytoken><pf>P<pfkey>K<authtype>wx".
				if (mLoginListener != null) {
					// 获取用户openId、accessToken
					// QQ和微信二选一登录 
					if (isQQAccess) {
						mLoginListener.onLoginSuccess(new Result.Login(openId, qqAccessToken + "<paytoken>" + qqPayToken + "<pf>" + pf + "<pfkey>" + pfKey)
								.toString());
					} else {
						// Marks the WeChat login as answered, so the pending timeout message does
						// nothing.
						isReceiveMsg = true;
						mLoginListener.onLoginSuccess(new Result.Login(openId, qqAccessToken + "<paytoken>" + "<pf>" + pf + "<pfkey>" + pfKey + "<authtype>" + "wx")
								.toString());
					}
				}
			}
				break;
			case 1003:
			case 1004:
			case 2000:
				// With no break here, these flags show the not-installed toast and then fall into
				// the failure branch below, so onloginFailed(-1) also runs.
				mHandler.obtainMessage(FLAG_WX_NotInstall).sendToTarget();
			case 1000:
			case 1002:
			case 1005:
			case 2001:
				Logger.d(loginRet.desc);
				// mLoginListener is set only by login, so these branches expect login to have been
				// called first.
				mLoginListener.onloginFailed(-1);
				break;
			case 1001:
				Logger.d("qq user cancel");
				mLoginListener.onLoginCancel();
				break;
			case 2002:
				Logger.d("weixin user cancel");
				mLoginListener.onLoginCancel();
				break;
			case 2004:
				Logger.d(loginRet.desc);
				mLoginListener.onloginFailed(-1);
				break;
			default:
				break;
			}

		}

		public void OnShareNotify(ShareRet ret) {
			String label = "status: ";
			switch (ret.flag) {
			case 0:
				label += "Share success\n" + ret.toString();
				break;
			default:
				Logger.d(ret.desc);
				label += "Share faild: \n" + ret.toString();
				break;
			}
		}

		@Override
		public void OnRelationNotify(RelationRet relationRet) {
			
		}

		@Override
		public String OnCrashExtMessageNotify() {
			return null;
		}

		@Override
		public void OnWakeupNotify(WakeupRet wakeupRet) {
			Logger.d("OnWakeupNotify called");
			Logger.d("ret=" + wakeupRet.toString());
			// A wakeup changes the stored platform but not openId or the tokens.
			platform = wakeupRet.platform;

		}
	}

	public EPlatform getPlatform() {
		// Reads the SDK's stored login record instead of the platform field, and returns
		// ePlatform_None unless that record's flag is 0.
		LoginRet loginRet = new LoginRet();
		WGPlatform.WGGetLoginRecord(loginRet);
		
		if (loginRet.flag == 0) {
			return EPlatform.getEnum(loginRet.platform);
		} else {
			return EPlatform.ePlatform_None;
		}
	}
	
	/**
	 * Forward the host Activity's lifecycle events and results to WGPlatform; the host must call
	 * them from its matching callbacks.
	 */
	public void onNewIntent(Intent intent) {
		WGPlatform.handleCallback(intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		WGPlatform.onActivityResult(requestCode, resultCode, intent);
	}

	public void onRestart() {
		WGPlatform.onRestart();
	}

	public void onPause() {
		WGPlatform.onPause();
	}

	public void onDestroy() {
		// Logs out before onDestory, so the session ends together with the Activity.
		WGPlatform.WGLogout();
		Logger.d("TALTEVEL call logout method !");
		
		WGPlatform.onDestory(mActivity);
	}

	public void onStop() {
		WGPlatform.onStop();
	}
	
}

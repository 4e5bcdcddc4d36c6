/*
 * Shows the page named by the "url" argument in a WebView and connects it to native features. Page
 * script calls the public @JavascriptInterface methods through the "duo" object, and native code
 * answers by loading "javascript:" URLs that call a function name the page passed in. The
 * WebViewClient handles custom schemes and payment URLs before normal loading, and records each
 * started page in pageUrl so that user data and app info go only to pages on the host of url.
 * Share and login replies all read the single callback field, so the most recent bridge call
 * decides which page function gets the next answer.
 */
package com.valvarel.ui.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cmb.pb.util.CMBKeyboardFunc;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.valvarel.R;
import com.valvarel.model.User;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.message.ChatActivity;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.util.BitmapUtils;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.MenuPopup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener, share result listener, menu listener and bridge
 * object, so one instance keeps the callback state for all of them.
 */
public class WebFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, PlatformActionListener, MenuPopup.MenuClickListener {

	/**
	 * Handler message code for sending a user-info JSON string to the page callback.
	 */
	private static final int MSG_LOAD_LOGIN_CALLBACK = 1;
	/**
	 * Menu item ids for the two share choices; MENU_ACTION_SHARE_SERSSION is also the request code
	 * used when starting LoginActivity.
	 */
	private static final int MENU_ACTION_SHARE = 11;
	private static final int MENU_ACTION_SHARE_SERSSION = 12;

	/**
	 * Set once from the fragment arguments; it is both the first page loaded and the reference
	 * host for isAppPage.
	 */
	private String url;
	private SwipeRefreshLayout swipe;
	public WebView view;
	private ProgressBar progress;

	/**
	 * Page function name for the next reply; weixinShare and getUserInfo overwrite it on each
	 * call.
	 */
	private String callback;
	private PayTask payTask;
	/** The page shown, as its load started; only a page on the host of url may read the user. */
	private volatile String pageUrl;

	/**
	 * Rebuilt on each weixinShare call that falls through to the menu; the popup reports the
	 * clicked item back to onMenuClick.
	 */
	public List<MenuPopup.MenuItem> sMenuItems;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected View mainCode(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ShareSDK.initSDK(getActivity());
		ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        // payTask must exist before the first URL is intercepted, because shouldOverrideUrlLoading
        // calls it for every request not handled earlier.
        payTask = new PayTask(getActivity());

		View view = inflater.inflate(R.layout.fragment_web, container, false);
		url = getArguments().getString("url");

		swipe = (SwipeRefreshLayout) view.findViewById(R.id.web_swipe);
		swipe.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b,
				R.color.swipe_c, R.color.swipe_d);
		swipe.setOnRefreshListener(this);
		// Pull-to-refresh starts disabled; onRefresh and the refreshing check in onPageFinished
		// only matter if it is enabled elsewhere.
		swipe.setEnabled(false);

		this.view = (WebView) view.findViewById(R.id.webview);
		this.view.getSettings().setJavaScriptEnabled(true);
		this.view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// Downloads are not saved here; the URL is handed to whatever activity handles ACTION_VIEW
		// for it.
		this.view.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		this.view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Records the page on every navigation, including redirects and reloads, so
				// isAppPage checks the page being shown rather than the first one loaded.
				pageUrl = url;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (WebFragment.this.swipe.isRefreshing()) {
					WebFragment.this.swipe.setRefreshing(false);
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String requestUrl) {
				// Each check returns true to stop the WebView from loading the URL itself; the
				// first match wins, and anything left over falls back to default loading.
				if (new CMBKeyboardFunc(getActivity())
						.HandleUrlCall(view, requestUrl)) {
					return true;
				}

				// These schemes are dropped: nothing opens and the page stays where it is.
				if (requestUrl.startsWith("taobao:")
						|| requestUrl.startsWith("tmall:")) {
					return true;
				}

				// Returns true even when no activity can open the link, so the WebView never tries
				// to load the scheme; the failure only shows a tip.
				if (requestUrl.startsWith("weixin://")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(requestUrl));
						startActivity(intent);
						return true;
					} catch (Exception e) {
						showTips("请安装微信客户端后再支付");
						return true;
					}

				}
				
				// The raw URL is not JSON, so redirect keeps the whole string as the JumpActivity
				// target.
				if (requestUrl.startsWith("firstlinkapp:")) {
					redirect(requestUrl);
					return true;
				}
				
				// When the PayTask takes the URL, its result can carry a return URL; that URL is
				// loaded on the UI thread, and only if the fragment still has an activity.
				if (payTask.payInterceptorWithUrl(requestUrl, true, new H5PayCallback() {

                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        // 支付结果返回
                        final String url = result.getReturnUrl();
                        if (!TextUtils.isEmpty(url) && getActivity() != null) {
                        	getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.loadUrl(url);
                                }
                            });
                        }
                    }
                })) {
					return true;
				}
				
				return super.shouldOverrideUrlLoading(view, requestUrl);
			}

		});
		this.view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setProgress(newProgress);
				// appInfoInit runs when loading starts (0) and ends (100), so the page gets the
				// common params again after each load.
				if (newProgress == 100) {
					progress.setVisibility(View.GONE);
					appInfoInit();
				}
				if (newProgress == 0) {
					appInfoInit();
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Title updates are ignored when the host activity is not a BaseActivity or has no
				// title view.
				try {
					((BaseActivity) getActivity()).getTitleView().setText(
							title);
				} catch (Exception e) {
				}
			}
		});
		// Makes every @JavascriptInterface method of this fragment callable from page script as
		// duo.<method>.
		this.view.addJavascriptInterface(this, "duo");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		this.view.loadUrl(url, null);
		Log.e("webfragment", url);
		
		// Any network type other than wifi is reported as 4G; for example a 3G connection gives
		// "NetType/4G".
		String type = CommonUtils.getNetworkType(getActivity());
		if ("wifi".equalsIgnoreCase(type)) { // wifi
			type = "WIFI";
		} else {
			type = "4G";
		}
		
		// The extra token lets pages tell this app and its network type apart from a plain
		// browser.
		String user_agent = this.view.getSettings().getUserAgentString();
		user_agent += " firstlinkapp/3.1.1 NetType/" + type;
		this.view.getSettings().setUserAgentString(user_agent);

		// progress is looked up only after loadUrl, so onProgressChanged uses it once the load has
		// begun.
		progress = (ProgressBar) view.findViewById(R.id.web_progress);
		progress.setMax(100);
		return view;
	}

	@Override
	public void onRefresh() {
		view.reload();
	}

	/**
	 * Accepts either a JSON object with a "url" key or a plain string; if parsing fails, the
	 * string itself is used as the JumpActivity target.
	 */
	@JavascriptInterface
	public void redirect(String params) {
		Intent intent = new Intent(getActivity(), JumpActivity.class);
		try {
			JSONObject object = new JSONObject(params);
			params = object.getString("url");
		} catch (Exception e) {
		}
		intent.putExtra(JumpActivity.TARGET_KEY, params);
		startActivity(intent);
	}

	/**
	 * Sharing starts only in onLoadingComplete, after the icon becomes a thumbnail, so an icon
	 * that never loads means no share and no callback for the page.
	 */
	private void share(String title, String text, String url, String icon,
			String platformname) {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(title);
		sp.setText(text);
		sp.setUrl(url);
		// web page share type
		sp.setShareType(4);
		final Platform weixin = ShareSDK.getPlatform(platformname);

		final Platform.ShareParams shareParams = sp;
		ImageLoader.getInstance().loadImage(icon, ViewUtils.defaultOptions,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						shareParams.setImageData(BitmapUtils.createThumbnail(loadedImage));
						weixin.setPlatformActionListener(WebFragment.this); // 设置分享事件回调
						// 执行图文分享
						weixin.share(shareParams);
					}
				});
	}

	/**
	 * channels picks the target: "weixinFriend" shares to Wechat, "weixinCicle" to WechatMoments,
	 * and any other value shows a two-item menu. Parse errors are swallowed, so the page gets no
	 * reply.
	 */
	@JavascriptInterface
	public void weixinShare(String params, String callback) {
		try {
			final EasyMap param = JsonUtils.toEasyMapShallow(params);
			WebFragment.this.callback = callback;
			final String channels = param.getString("channels");
			final String title = param.getString("title");
			final String desc = param.getString("desc");
			final String link = param.getString("link");
			final String imgUrl = param.getString("imgUrl");
			final String type = param.getString("type");
			final String dataUrl = param.getString("dataUrl");

			if ("weixinFriend".equalsIgnoreCase(channels)) {
				share(title, desc, link, imgUrl, Wechat.NAME);
			} else if ("weixinCicle".equalsIgnoreCase(channels)) {
				share(title, desc, link, imgUrl, WechatMoments.NAME);
			} else {
				// Title, description, link and icon are stored in the value, subtitle, target and
				// style fields so onMenuClick can pass them back to share.
				sMenuItems = new ArrayList<MenuPopup.MenuItem>(2);
				MenuPopup.MenuItem share = new MenuPopup.MenuItem(getString(R.string.share_to_weixin),
						MENU_ACTION_SHARE);
				share.value = title;
				share.subtitle = desc;
				share.target = link;
				share.style = imgUrl;
				sMenuItems.add(share);
				
				share = new MenuPopup.MenuItem(getString(R.string.share_to_wxserrsion),
						MENU_ACTION_SHARE_SERSSION);
				share.value = title;
				share.subtitle = desc;
				share.target = link;
				share.style = imgUrl;
				sMenuItems.add(share);
				
				MenuPopup popup = new MenuPopup(getActivity(), sMenuItems,
						WebFragment.this);
				popup.showAtLocation(view, Gravity.CENTER, 0, 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Cancel and error both report code 0 and completion reports code 1; these fixed strings
	 * contain no quotes, so they need no escaping.
	 */
	@Override
	public void onCancel(Platform arg0, int arg1) {
		if (!TextUtils.isEmpty(callback)) {
			view.loadUrl("javascript:" + callback + "('" + "{\"code\":0}" + "')");
		}
	}

	@Override
	public void onComplete(Platform arg0, int arg1,
			HashMap<String, Object> arg2) {
		if (!TextUtils.isEmpty(callback)) {
			view.loadUrl("javascript:" + callback + "('" + "{\"code\":1}" + "')");
		}
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		if (!TextUtils.isEmpty(callback)) {
			view.loadUrl("javascript:" + callback + "('" + "{\"code\":0}" + "')");
		}
	}

	/**
	 * Replies only to pages on the app host; for others it returns without calling the page
	 * callback. The JSON reply goes through the handler so the view is updated on the handler's
	 * thread.
	 */
	@JavascriptInterface
	public void getUserInfo(String params, String callback) {
		if (!isAppPage()) {
			return;
		}
		try {
			WebFragment.this.callback = callback;
			final EasyMap param = JsonUtils.toEasyMapShallow(params);
			// With force_login set and no user, the reply waits until LoginActivity returns to
			// onActivityResult.
			boolean force_login = param.getBoolean("force_login");

			User user = getUser();
			Message msg;
			if (user != null) {
				EasyMap map = new EasyMap();
				map.chainPut("id", user.getId())
						.chainPut("nickname", user.getNickName())
						.chainPut("head_pic", user.getHeadUrl())
						.chainPut("phone", user.getMobile())
						.chainPut("level", user.getLevel())
						.chainPut("status", user.getStatus())
						.chainPut("token", user.getToken())
						.chainPut("code", 1);
				String value = JsonUtils.mapToJson(map);

				msg = handler.obtainMessage();
				msg.obj = value;
				msg.what = MSG_LOAD_LOGIN_CALLBACK;
			} else {
				if (force_login) {
					startActivityForResult(new Intent(getActivity(),
							LoginActivity.class),
							MENU_ACTION_SHARE_SERSSION);
					return;
				}

				EasyMap map = new EasyMap();
				map.chainPut("code", 0);
				String value = JsonUtils.mapToJson(map);

				msg = handler.obtainMessage();
				msg.obj = value;
				msg.what = MSG_LOAD_LOGIN_CALLBACK;
			}

			handler.sendMessage(msg);
		} catch (Exception e) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Sends the same reply shape as getUserInfo: full user fields with code 1, or code 0 when
		// login did not produce a user.
		if (requestCode == MENU_ACTION_SHARE_SERSSION) { //登录回调

			User user = getUser();
			String value;
			if (user != null) {
				EasyMap map = new EasyMap();
				map.chainPut("id", user.getId())
						.chainPut("nickname", user.getNickName())
						.chainPut("head_pic", user.getHeadUrl())
						.chainPut("phone", user.getMobile())
						.chainPut("level", user.getLevel())
						.chainPut("status", user.getStatus())
						.chainPut("token", user.getToken())
						.chainPut("code", 1);
				value = JsonUtils.mapToJson(map);
			} else {
				EasyMap map = new EasyMap();
				map.chainPut("code", 0);
				value = JsonUtils.mapToJson(map);
			}

			Message msg = handler.obtainMessage();
			msg.obj = value;
			msg.what = MSG_LOAD_LOGIN_CALLBACK;

			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Compares only hosts, so a different path or scheme on the same host still counts; with no
	 * page started yet it returns false.
	 */
	private boolean isAppPage() {
		return pageUrl != null && TextUtils.equals(Uri.parse(pageUrl).getHost(), Uri.parse(url).getHost());
	}

	/**
	 * Adds the common request params from CommonUtils to a map and passes them as JSON to
	 * window.duo.appInfoInit on the page.
	 */
	private void appInfoInit() {
		if (!isAppPage()) {
			return;
		}
		EasyMap map = new EasyMap();
		CommonUtils.addCommonParams(getActivity(), map);

		String params = JsonUtils.mapToJson(map);
		view.loadUrl("javascript:window.duo.appInfoInit('" + params + "')");
	}

	/**
	 * Created when the fragment is constructed, so its messages run on that thread's Looper rather
	 * than on the bridge thread that called getUserInfo.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Backslashes must be doubled before quotes are escaped; otherwise the backslash added
			// before each quote would itself be doubled. Example: a'b becomes a\'b.
			case MSG_LOAD_LOGIN_CALLBACK: {
				// escape for use inside a single-quoted JS string literal
				String value = msg.obj.toString().replace("\\", "\\\\").replace("'", "\\'");
				view.loadUrl("javascript:" + callback + "('" + value + "')");
				break;
			}

			default:
				break;
			}
		}

	};

	/**
	 * MENU_ACTION_SHARE sends to WechatMoments and MENU_ACTION_SHARE_SERSSION to Wechat.
	 */
	@Override
	public void onMenuClick(MenuPopup.MenuItem item) {
		if (item.id == MENU_ACTION_SHARE) {
			share(item.value, item.subtitle, item.target, item.style,
					WechatMoments.NAME);
		} else if (item.id == MENU_ACTION_SHARE_SERSSION) {
			share(item.value, item.subtitle, item.target, item.style,
					Wechat.NAME);
		}

	}

	/**
	 * Receives the FIND_EM_USERS response started by chat2service; any other type, or a code other
	 * than 1, only shows the failure tip.
	 */
	@Override
	public void updateUI(Object obj, int type, int code) {
		if (type == HostSet.FIND_EM_USERS.getCode() && code == 1) { //添加客服
			EasyMap result = (EasyMap) obj;
			String id = "";
			String image = "";
			String nickname = "";
			List<EasyMap> users = result.getList("users");
			// When several users are returned, the last one wins; an empty list leaves id empty
			// and no chat opens.
			for (EasyMap map : users) {
				id = map.getString("id");
				image = map.getString("head_pic");
				nickname = map.getString("nickname");
			}

			if (!TextUtils.isEmpty(id)) {
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("head", image); //头像
				intent.putExtra("chatName", id); //环信ID
				intent.putExtra("nickName", nickname); //环信昵称
				go(intent);
			}

		} else {
			showTips("未能联系到客服，请稍后再试");
		}

		// Runs on every path, which closes the progress shown by chat2service.
		dismissProgress();
	}

	@JavascriptInterface
	public void chat2service(String params, String callback) {
		try {
			final EasyMap param = JsonUtils.toEasyMapShallow(params);

			User user = getUser();
			if (user == null) {
				LoginPromptPopup popup = new LoginPromptPopup(getActivity());
				popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
			} else {
				// Passes this fragment as the receiver, so the reply arrives in updateUI; the
				// progress shown next stays up until then.
				RequestManager.getInstance(getActivity()).request(HostSet.FIND_EM_USERS,
						EasyMap.class, this,
						EasyMap.call().chainPut("ids", param.getString("id")));
				showProgress(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void callService(String params, String callback) {
		try {
			final EasyMap param = JsonUtils.toEasyMapShallow(params);

			final TextAlertDialog dialog = new TextAlertDialog(getActivity());
			dialog.build().setContent(param.getString("phone")).setSureText("呼叫");

			// The call is placed only after the user confirms in the dialog, using the same
			// "phone" value that the dialog shows.
			dialog.getSureView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.getDialog().dismiss();

					Intent intent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + param.getString("phone")));
					startActivity(intent);
				}
			});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both menu methods do nothing when the host activity is not a WebActivity, because the cast
	 * failure is swallowed.
	 */
	@JavascriptInterface
	public void addActionbarMenu(String name, String url) {
		try {
			((WebActivity) getActivity()).addActionbarMenu(name, url);
		} catch (Exception e) {
		}
	}

	@JavascriptInterface
	public void addActionbarMenuWithCallback(String name, String callback) {
		try {
			((WebActivity) getActivity())
					.addActionbarMenuWithCallback(name, callback);
		} catch (Exception e) {
		}
	}
}

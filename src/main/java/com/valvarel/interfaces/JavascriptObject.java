/*
 * Exposes two methods to a WebView's JavaScript: redirect opens JumpActivity with the given URL as
 * its target, and logincheck forwards to the optional Callback.
 */
package com.valvarel.interfaces;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.valvarel.ui.common.JumpActivity;

public class JavascriptObject {
	
	public interface Callback{
		/**
		 * 根据传入参数，执行不同操作，在webview中完成回调方法定义
		 */
		public void doSome(Object param);
	}
	
	private Context context;
	private Callback callback;
	
	/**
	 * 基本的脚本交互接口，采用事件跳转方式
	 * @param context
	 */
	public JavascriptObject(Context context){
		this.context = context;
	}
	
	/**
	 * 采用回调的方法去处理逻辑问题
	 * @param context
	 * @param callback
	 */
	public JavascriptObject(Context context,Callback callback){
		this.context = context;
		this.callback = callback;
	}
	
	@SuppressWarnings("unused")
	@JavascriptInterface()
	public void redirect(String url){
		// JavaScript interface calls arrive on a WebView thread, not the main thread, so work
		// started here runs off the UI thread.
		Intent intent = new Intent(context,JumpActivity.class);
		intent.putExtra(JumpActivity.TARGET_KEY, url);
		context.startActivity(intent);
	}
	
	@SuppressWarnings("unused")
	@JavascriptInterface()
	public void logincheck(){
		// With the one-argument constructor the callback stays null and logincheck does nothing;
		// otherwise doSome always receives null.
		if(callback!=null){
			callback.doSome(null);
		}
	}

}

/*
 * Volley string listener that unwraps the server envelope. parseResponse reads code, data and
 * message, converts data by resultClass on success and passes the result to UiCallback. Any
 * failure lands in the catch of onResponse, which forces a re-login after code 46000 or otherwise
 * shows a generic error toast.
 */
package com.valvarel.util.network;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.base.EasyLog;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.base.SharedPrefs;
import com.google.gson.Gson;

import org.json.JSONObject;

public class ResponseHandler implements Response.Listener<String> {
		
		private UiCallback callback;
		private Class resultClass;
		private int requestId;
		private Context context;
		/**
		 * Holds the code of the most recent response that had one, and keeps it across responses.
		 * The catch block reads it to choose its reaction.
		 */
		private int errorCode = 0;
		private Gson gson;
		public ResponseHandler(Context context,UiCallback callback, int requestId, Class resultClass){
			this.callback = callback;
			this.requestId = requestId;
			this.resultClass = resultClass;
			this.context = context;
			gson = new Gson();
		}
		
		@Override
		public void onResponse(String result) {
			try {
				EasyLog.logDebugFormat("%d result is %s",requestId,result);
				parseResponse(result);
			} catch (Exception e) {
				// 46000 is the only code parseResponse throws on, so this branch runs without any
				// updateUI call. With no stored user it shows nothing.
				if(errorCode == 46000){
					if(SharedPrefs.getUser(context)!=null){
						Toast.makeText(context, "登录信息已失效,请重新登录", Toast.LENGTH_LONG).show();
						CommonUtils.logout(context);
						Intent intent = new Intent(context,MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("extra_jump", "firstlinkapp://login.fine3q.com");
		                context.startActivity(intent);
					}
					
				}else
					Toast.makeText(context, R.string.error_result, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		
		private void parseResponse(String result) throws Exception{
			JSONObject json = JsonUtils.toJsonObject(result);
			int code = json.getInt("code");
			errorCode = code;
			Object object = json.getString("data");
			String message = json.has("message") ? json.getString("message"):"";
			if(code==1){
				// Null drops the data. A type that a new EasyMap satisfies gets an EasyMap, a type
				// that a new String satisfies keeps the raw text, and any other type is parsed by
				// Gson.
				if(resultClass==null) 
					object = null;
				else if(resultClass.isInstance(EasyMap.class.newInstance()))
					object = JsonUtils.toEasyMap((String)object);
				else if(!resultClass.isInstance(String.class.newInstance()))
					object = gson.fromJson((String)object, resultClass);
			}else{
				EasyLog.logError(message);
				if (code == 46000) {
					throw new Exception();
				}
				object = message;
			}
			if(callback!=null) callback.updateUI(object, requestId,code);
		}
		
		public interface UiCallback{
			public void updateUI(Object result,int id,int code);
		}
	}

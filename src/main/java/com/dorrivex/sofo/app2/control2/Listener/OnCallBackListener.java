/*
 * Turns a raw HTTP response into one success or failure callback: the JSON body's status field
 * picks the branch, and the data string or an error message is posted to the handler from
 * ContextHelper. A static, replaceable map translates server error codes into display messages
 * shared by every listener.
 */
package com.dorrivex.sofo.app2.control2.Listener;

import android.text.TextUtils;

import com.android.http.RequestManager;
import com.google.gson.Gson;
import com.dorrivex.sofo.app2.control2.Helper.ContextHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OnCallBackListener implements RequestManager.RequestListener {
	public final static Gson GSON = new Gson();
	/**
	 * Shared by all instances; initErrorCodeMap replaces the whole map rather than merging into
	 * it.
	 */
	public static HashMap<String, String> errorCode = new HashMap<>();

	public OnCallBackListener() {
		this(true);
	}

	public OnCallBackListener(boolean isShowDialog) {
		this.isShowDialog = isShowDialog;
	}

	private boolean isShowDialog;

	public static void initErrorCodeMap(HashMap<String, String> errorCode) {
		OnCallBackListener.errorCode = errorCode;
	}

	@Override
	public void onRequest() {
	}

	@Override
	public void onSuccess(String response, Map<String, String> headers,String url, int statusCode) {
		System.out.println("OnCallBackListener.response = " + response);
		try {
			ResultBean result = getResultBean(response);
			// A missing status parses as 0 through optInt and so takes the error branch; a status
			// other than -1, 0 or 1 reaches no callback.
			switch (result.status) {
				case -1:
					postFailure("系统繁忙,请稍候重试");
					break;
				case 1:
					postSuccess(result.data);
					break;
				case 0:
					String errorMsg = errorCode.get(result.errorCode);
					// Prefers the local message mapped for the code; when none is mapped or it is
					// empty, the server's errorMsg is used.
					postFailure(TextUtils.isEmpty(errorMsg) ? result.errorMsg : errorMsg);
					break;
			}
		} catch (Exception e) {
			// Unlike the posted branches, a parse failure reports on the calling thread.
			onFailure(e.getMessage());
			System.out.println("Exception:" + e.getMessage());
		}
	}

	@Override
	public void onError(String error, String url,int statusCode) {
		onFailure(error);
	}

	public abstract void onSuccess(String result);

	public abstract void onFailure(String error);

	private ResultBean getResultBean(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		ResultBean result = new ResultBean();
		// Absent keys become empty strings rather than null.
		result.data = json.optString("data");
		result.status = json.optInt("status");
		result.errorMsg = json.optString("errorMsg");
		result.errorCode = json.optString("errorCode");
		return result;
	}

	private void postFailure(final String errorMsg) {
		// Posting defers the callback to the handler's thread, so subclasses handle results there.
		ContextHelper.getHandler().post(new Runnable() {

			@Override
			public void run() {
				onFailure(errorMsg);
			}
		});
	}

	private void postSuccess(final String data) {
		ContextHelper.getHandler().post(new Runnable() {

			@Override
			public void run() {
				onSuccess(data);
			}
		});
	}

	public static class ResultBean {
		public String data;
		public int status;
		public String errorCode;
		public String errorMsg;

	}
}

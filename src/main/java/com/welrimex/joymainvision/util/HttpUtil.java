/*
 * Sends GET and POST requests through one shared asynchronous client and reports results to the
 * caller's response handler. The public get and post methods check the URL and inputs first. They
 * then pass the map to a private sender, which builds RequestParams with addParam and hands the
 * request to the client. Nothing is returned; outcomes arrive only through the handler callbacks.
 */
package com.welrimex.joymainvision.util;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.http.Header;

/**
 * 网络请求工具类
 */
public class HttpUtil {

	private static final String TAG = "HttpUtil";
	/**
	 * One client instance serves every call, so any setting made on it applies to all requests.
	 */
	private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

	/**
	 * GET请求
	 * @param url  请求地址
	 * @param param  请求参数
	 * @param responseHandler  结果处理
	 */
	public static void get(String url, LinkedHashMap<String, Object> param, AsyncHttpResponseHandler responseHandler) {
		DD.d(TAG,"get(), url: " + url);
		
		if(url == null || TextUtils.isEmpty(url)){
			DD.d(TAG,"url is null or empty.");
			return;
		}
		
		// 未传入回调时使用空实现
		if(responseHandler == null){
			// A no-op handler lets a GET without a callback still be sent, with its result
			// discarded.
			responseHandler = new AsyncHttpResponseHandler() {
				@Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}
				@Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
			};
		}
		
		// Only a null map stops the GET here. Unlike post, a null handler has already been
		// replaced above.
		if(param == null || responseHandler == null){
			DD.d(TAG,"param or handler is null");
			return;
		}
		
		sendGetHttpRequest(url,param,responseHandler);
	}

	/**
	 * POST请求
	 * @param url  请求地址
	 * @param param post参数
	 * @param responseHandler 结果处理
	 */
	public static void post(String url, HashMap<String, Object> param,AsyncHttpResponseHandler responseHandler) {
		
		DD.d(TAG,"post(), url: " + url);
		
		if(url == null || TextUtils.isEmpty(url)){
			DD.d(TAG,"url is null or empty.");
			return;
		}
		
		// Unlike get, post sends nothing when the handler is null.
		if(param == null || responseHandler == null){
			DD.d(TAG,"param or handler is null");
			return;
		}
		
		sendPostHttpRequest(url, param, responseHandler);
	}
	
    /**
	 * 发起GET请求
	 * @param url 请求地址
	 * @param param 请求参数
	 * @param responseHandler 结果回调接口
	 */
	private static void sendGetHttpRequest(String url,HashMap<String, Object> param,AsyncHttpResponseHandler responseHandler) {
		
		DD.d(TAG,"sendGetHttpRequest()");
		
		RequestParams params = addParam(param);
		asyncHttpClient.get(url, params, responseHandler);
	}
	
	/**
	 * 发起POST请求
	 * @param url 请求地址
	 * @param param 请求参数
	 * @param responseHandler 结果回调接口
	 */
	private static void sendPostHttpRequest(String url,HashMap<String, Object> param,AsyncHttpResponseHandler responseHandler) {
		
		DD.d(TAG,"sendPostHttpRequest()");
		
		RequestParams params = addParam(param);
		asyncHttpClient.post(url, params, responseHandler);
	}
	
	/**
	 * 封装网络参数
	 * @param param 请求参数
	 * @return 构造的网络请求参数
	 */
	private static RequestParams addParam(HashMap<String, Object> param) {
		
		DD.d(TAG,"addParam()");
		
		RequestParams params = null;
		
		if(param != null){
			params = new RequestParams();
			Set<String> keySet = param.keySet();
			// Parameters are added in the map's iteration order, which is insertion order for the
			// LinkedHashMap passed by get.
			for (String key : keySet) {
				// Each value becomes text: 5 becomes "5" and a null value becomes "null".
				String value = String.valueOf(param.get(key));
				params.add(key, value);
				DD.d(TAG,key + ": " + value);
			}
		}
		
		return params;
	}
}

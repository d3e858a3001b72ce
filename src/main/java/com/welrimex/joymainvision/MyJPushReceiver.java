/*
 * Handles JPush broadcasts: the extras of every intent are first flattened by parseData into a map
 * of string values, and then the action decides what happens. Registration, message, notification,
 * rich-push and connection broadcasts are only traced. An opened notification becomes a
 * MainActivity launch that carries type, target_id, picture, title and url from that map.
 * parseData keeps the alert text as "title" and copies each top-level key of the extra JSON, so
 * the launch extras come from the push payload.
 */
package com.welrimex.joymainvision;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.welrimex.joymainvision.page.view.MainActivity;
import com.welrimex.joymainvision.util.DD;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyJPushReceiver extends BroadcastReceiver {
	
	private static final String TAG = "MyJPushReceiver";
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	DD.d(TAG, "onReceive()");
        Bundle bundle = intent.getExtras();
        
        // Parsed for every action, though only the opened-notification branch reads the map.
        HashMap<String,Object> mapData = parseData(bundle);
        
        DD.d(TAG, "mapData.size: " + mapData.size());
        
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
        	
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            DD.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
                        
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
        	
            DD.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        	
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
        	
            DD.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            
            int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            DD.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
            
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        	
            DD.d(TAG, "[MyReceiver] 用户点击打开了通知");
            
            // Declared without values so that the try and the catch each assign all five before
            // they go into the intent.
            int type;
            int targetId;
            String picture;
            String title;
            String url;
            try {
            	// Integer.parseInt throws NumberFormatException on a missing (null) or non-numeric
            	// value, and the catch then resets all five fields; for example, type "2" with no
            	// target_id still gives type -1. picture, title and url may stay null without any
            	// exception.
            	type = Integer.parseInt((String)mapData.get("type"));
            	targetId = Integer.parseInt((String)mapData.get("target_id"));
            	picture = (String)mapData.get("picture");
            	title = (String)mapData.get("title");
            	url = (String)mapData.get("url");
			} catch (Exception e) {
				e.printStackTrace();
				type = -1;
				targetId = -1;
				picture = "";
				title = "";
				url = "";
			}
            DD.d(TAG, "data: " + type + ", " + targetId + ", " + title + ", " + url + ", " + picture);
            
        	//打开自定义的Activity
        	Intent i = new Intent();
        	i.setClass(context, MainActivity.class);
        	// NEW_TASK is needed to start an activity from a receiver's context, which is not an
        	// activity; CLEAR_TOP removes any activities stacked above an existing MainActivity in
        	// that task.
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	i.putExtra("type", type);
        	i.putExtra("target_id", targetId);
        	i.putExtra("picture", picture);
        	i.putExtra("title", title);
        	i.putExtra("url", url);
        	context.startActivity(i);
        	
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
        	
            DD.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
        	
        	boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
        	Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
        	
        } else {
        	
            DD.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            
        }
               
    }
    
	/**
	 * Walks every bundle key. The notification id and connection flag are read with their own
	 * typed getters and, like any unrecognised key, only go into the trace text sb; the alert text
	 * and the keys of the extra JSON are the only entries put in the returned map.
	 */
	private static HashMap<String,Object> parseData(Bundle bundle) {
		HashMap<String,Object> mapData = new HashMap<String,Object>();
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
            	sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
            	sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_ALERT)) {
            	// The alert text becomes "title", but a "title" key in the extra JSON writes the
            	// same entry, and whichever of the two the bundle visits last wins.
            	mapData.put("title", bundle.getString(key));
            } else if(key.equals(JPushInterface.EXTRA_EXTRA)){
                // An empty extra string is skipped before a JSONObject is built, since parsing ""
                // would throw JSONException.
                if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
                	Log.i(TAG, "This message has no Extra data");
                	continue;
                }
                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it =  json.keys();
                    while (it.hasNext()) {
						String myKey = it.next();
						DD.d(TAG, "myKey: " + myKey);
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
						// optString turns every value into a string, numbers and nested objects
						// included, which is why the caller casts to String and parses numbers
						// back with Integer.parseInt.
						mapData.put(myKey, json.optString(myKey));
                    }
                } catch (JSONException e) {
                	// Malformed JSON only drops the extra keys; entries already in the map are
                	// kept.
                	Log.e(TAG, "Get message extra JSON error!");
                }
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        DD.d(TAG, "sb: " + sb.toString());
        return mapData;
	}

}

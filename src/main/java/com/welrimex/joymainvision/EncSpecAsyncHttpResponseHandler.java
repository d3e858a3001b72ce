/*
 * Adapts the byte-array callbacks of AsyncHttpResponseHandler into string callbacks that
 * subclasses implement, decoding each response body as UTF-8. A null body is passed on as an empty
 * string, so subclasses never receive null text.
 */
package com.welrimex.joymainvision;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * 请求返回编码设置，按UTF-8将返回内容转为字符串。
 */
public abstract class EncSpecAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
        try {
            onSuccess(statusCode, headers, responseBody == null ? "" : new String(responseBody, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If decoding throws, only the stack trace is printed and the string callback is not
            // called.
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        try {
            onFailure(statusCode, headers, responseBody == null ? "" : new String(responseBody, "UTF-8"), error);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public abstract void onSuccess(int statusCode, Header[] headers, String response);

    public abstract void onFailure(int statusCode, Header[] headers, String response, Throwable error);
}

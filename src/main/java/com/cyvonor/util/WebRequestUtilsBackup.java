/*
 * Offers the same singleton request API as WebRequestUtils, built on a FinalHttp client instead of
 * OkHttp. Its signing is simpler: it adds only the fixed "partner" field and strips one trailing
 * newline from each value, with no credentials, timestamp or nonce. asynPost also shows a Toast
 * when the JSON response's errorCode is "FAI". The timeout and retry setters pass their values
 * straight to the client.
 */
package com.cyvonor.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRequestUtilsBackup {
    private FinalHttp mFinalHttp;
    private static Context mContext;

    /**
     * Applied by the constructor and restored by setDefaultSetting.
     */
    private int DEFAULT_TIMEOUT = 10000;
    private int DEFAULT_REQUESTEXECUTIONRETRYCOUNT = 3;
    /**
     * Passes the value to FinalHttp at once with no clamping, so it affects later requests.
     */
    public void setTimeout(int timeout)
    {
        if (mFinalHttp != null) {
            mFinalHttp.configTimeout(timeout);
        }
    }
    public void setRequestExecutionRetryCount(int retry_count){
        if (mFinalHttp != null) {
            mFinalHttp.configRequestExecutionRetryCount(retry_count);
        }
    }
    /**
     * Resets the client to 10000 ms and 3 retries.
     */
    public void setDefaultSetting()
    {
        if (mFinalHttp != null) {
            mFinalHttp.configTimeout(DEFAULT_TIMEOUT);
        }
        if (mFinalHttp != null) {
            mFinalHttp.configRequestExecutionRetryCount(DEFAULT_REQUESTEXECUTIONRETRYCOUNT);
        }
    }
    private static WebRequestUtilsBackup instance ;
    private  WebRequestUtilsBackup(Context context){
        mContext = context;
        mFinalHttp = new FinalHttp();
        mFinalHttp.configTimeout(DEFAULT_TIMEOUT);
        mFinalHttp.configRequestExecutionRetryCount(DEFAULT_REQUESTEXECUTIONRETRYCOUNT);

    }

    /**
     * Same double-checked singleton, and only the first context is kept for toasts.
     */
    public static WebRequestUtilsBackup getInstance(Context context) {
        if (instance == null) {
            synchronized (WebRequestUtilsBackup.class) {
                if (instance == null) {
                    instance = new WebRequestUtilsBackup(context);
                }
            }
        }
        return instance;
    }
    /**
     * The body map is changed in place by getParams, and a null map sends no fields and no sign.
     */
    public <T> void asynPost(final String url, Map<String, String> body, final CallBack<T> callBack) {
        AjaxParams params = new AjaxParams();
        getParams(params,body);
        mFinalHttp.post(url, params, new AjaxCallBack<T>() {
            @Override
            public void onSuccess(T response) {
                super.onSuccess(response);
                try {

                    // A non-JSON response throws JSONException, which is caught, so the callback
                    // still runs below.
                    JSONObject answerJson = new JSONObject((String)response);
                    // The callback gets the response even when the toast shows, so callers still
                    // handle "FAI" themselves.
                    if (answerJson.has("errorCode") && TextUtils.equals("FAI", answerJson.getString("errorCode"))){
                        Toast.makeText(mContext, answerJson.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                if (callBack != null) {
                    callBack.onSuccess(url,response);
                }
            }
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (callBack != null) {
                    callBack.onFailure(url);
                }
            }

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
                if (callBack != null) {
                    callBack.onLoading(current, count);
                }
            }
        });
    }
    public <T> void asynGet(final String url, final CallBack<T> callBack) {

        mFinalHttp.get(url, new AjaxCallBack<T>() {
            @Override
            public void onSuccess(T response) {
                super.onSuccess(response);
                if (callBack != null) {
                    callBack.onSuccess(url,response);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                if (callBack != null) {
                    callBack.onFailure(url);
                }
            }

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
                if (callBack != null) {
                    callBack.onLoading(current, count);
                }
            }
        });
    }

    /**
     * Blocking call whose result is cast to String.
     */
    public String synGet(final String url) {
        return (String) mFinalHttp.getSync(url);
    }

    public String synPost(final String url, Map<String, String> body) {
        AjaxParams params = new AjaxParams();

        getParams(params,body);

        return (String) mFinalHttp.postSync(url, params);
    }
    /**
     * Unlike the other class, the value is not trimmed, so the form field and the signed text are
     * identical.
     */
    private void getParams(AjaxParams builder, Map<String, String> body) {
        if(body==null)
            return;

        StringBuffer sb = new StringBuffer();

        body.put("partner", "APP");//固定值 APP
        List<Map.Entry<String, String>> arrayList = new ArrayList<Map.Entry<String, String>>(body.entrySet());
// 通过比较器来实现排序
        Collections.sort(arrayList, new Comparator<Map.Entry<String, String>>() {
            // 升序排序
            public int compare(Map.Entry<String, String> o1,
                               Map.Entry<String, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }

        });
        // 按键名顺序拼接非空的键值，加盐后取MD5大写作为签名
        for (Map.Entry<String, String> mapping : arrayList) {
            if(TextUtils.isEmpty(mapping.getValue()))
                continue;
            String value = mapping.getValue();
            if (value != null && value.endsWith("\n")) {
                // endsWith guarantees lastIndexOf finds that final newline, so exactly one is
                // removed: "ab\n\n" becomes "ab\n".
                value = value.substring(0, value.lastIndexOf("\n"));
            }
            builder.put(mapping.getKey(), value);
            sb.append(mapping.getKey()).append(value);
        }
        // Same signature form: "a1b2" plus the suffix, MD5, 32 upper-case hex characters.
        sb.append("YOUR_SIGN_SECRET");
        String MD5Sign = new String(Hex.encodeHex(DigestUtils.md5(sb.toString().getBytes()))).toUpperCase();
        builder.put("sign", MD5Sign);
    }
    /**
     * The type parameter fixes only the payload type, and the URL is always passed as a String.
     */
    public interface CallBack<T> {
        void onFailure(String url);

        void onLoading(long current, long count);

        void onSuccess(String url,T t);
    }
}

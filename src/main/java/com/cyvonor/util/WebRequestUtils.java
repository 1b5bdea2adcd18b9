/*
 * Wraps one shared OkHttp client for signed form POSTs, GETs with headers, file downloads and
 * blocking calls, and reports asynchronous results through the nested CallBack on OkHttp's
 * background callback thread. Every form body passes through getParams. It adds credentials and
 * fixed fields read from the "data" SharedPreferences, sorts all fields by key and appends an
 * upper-case MD5 "sign" over the joined keys and values plus a constant suffix. Callers get the
 * object through getInstance, and the client's timeouts are set when that instance is built.
 * Synchronous methods return the body text, or an empty string on any exception.
 */
package com.cyvonor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyvonor.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class WebRequestUtils {
    private OkHttpClient client;
    /**
     * Milliseconds, used as both the connect and the read timeout when the constructor builds the
     * client.
     */
    private int timeout = 15000;
    private int retry_count = 3;
    /**
     * Static and overwritten by the constructor, so it holds the context from the first
     * getInstance call.
     */
    private static Context mContext;

    private static int DEFAULT_TIMEOUT = 10000;
    private static int DEFAULT_REQUESTEXECUTIONRETRYCOUNT = 3;
    /**
     * A non-positive value falls back to DEFAULT_TIMEOUT, so setTimeout(0) or setTimeout(-5)
     * stores 10000.
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
        if(timeout<=0)
        {
            this.timeout = DEFAULT_TIMEOUT;
        }
    }
    /**
     * A non-positive count falls back to DEFAULT_REQUESTEXECUTIONRETRYCOUNT, so 0 stores 3.
     */
    public void setRequestExecutionRetryCount(int retry_count){
        this.retry_count = retry_count;
        if(retry_count<=0)
        {
            this.retry_count = DEFAULT_REQUESTEXECUTIONRETRYCOUNT;
        }
    }
    public void setDefaultSetting()
    {
    }
    private static WebRequestUtils instance ;
    private  WebRequestUtils(Context context){
        mContext = context;

        // Setters cannot run before this point, so the client is always built with the 15000 ms
        // field default; every request also passes through the interceptor from BackendSetting.
        client = new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(BackendSetting.interceptor())
                .build();

    }

    /**
     * Double-checked locking creates at most one instance, and the context passed on later calls
     * is ignored.
     */
    public static WebRequestUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (WebRequestUtils.class) {
                if (instance == null) {
                    instance = new WebRequestUtils(context);
                }
            }
        }
        return instance;
    }
    /**
     * getParams adds fields to the caller's map, so the same map comes back changed; a null map
     * posts an empty unsigned form.
     */
    public <T> void asynPost(final String url, Map<String, String> body, final CallBack<String> callBack) {
        okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
        getParams(builder,body);

        okhttp3.FormBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                if (callBack != null) {
                    callBack.onFailure(url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callBack != null) {
                    // Any HTTP status with a readable body lands here, so error pages reach
                    // onSuccess too; onFailure only covers transport errors.
                    callBack.onSuccess(url, response.body().string());
                }
            }
        });
    }
    /**
     * Streams a GET response into savePath and hands onSuccess the path instead of the body text.
     */
    public <T> void asynDownload(final String savePath,final String url, final CallBack<String> callBack) {
        okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                if (callBack != null) {
                    callBack.onFailure(url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // With no callback the download is dropped and the response closed, so nothing is
                // written to disk.
                if (callBack == null || !response.isSuccessful()) {
                    response.close();
                    if (callBack != null) {
                        callBack.onFailure(url);
                    }
                    return;
                }
                InputStream is = response.body().byteStream();

                File file = new File(savePath);

                FileOutputStream fos;
                try {
                    // FileOutputStream truncates an existing file; if it cannot be opened, the
                    // response is released before onFailure.
                    fos = new FileOutputStream(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    response.close();
                    callBack.onFailure(url);
                    return;
                }

                try {
                    int len = 0;
                    byte[] buf = new byte[2048];
                    // read returns -1 at end of stream, so a 5000-byte body is written as chunks
                    // of 2048, 2048 and 904.
                    while ((len=is.read(buf))!=-1) {
                        fos.write(buf, 0, len);
                    }
                    fos.close();
                    is.close();
                    // Runs only after both streams are closed, so the file is complete when the
                    // callback sees the path.
                    callBack.onSuccess(url, savePath);

                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onFailure(url);
                } finally {
                    // Closes both streams again on every path, so an exception partway through the
                    // copy still releases them.
                    try {
                        if (is != null) {
                            is.close();
                        }
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    public <T> void asynGet(final String url, final CallBack<String> callBack) {
        // Delegates with an empty header map, so the request carries no extra headers.
        asynGet(url, new java.util.HashMap<String, String>(), callBack);
    }
    public <T> void asynGet(final String url, Map<String, String> headers, final CallBack<String> callBack) {

        Request request = new Request.Builder()
                .url(url).headers(okhttp3.Headers.of(headers))
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                if (callBack != null) {
                    callBack.onFailure(url);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callBack != null) {
                    callBack.onSuccess(url, response.body().string());
                }
            }
        });
    }

    /**
     * Blocks the calling thread, so on Android it must run off the main thread; the body is
     * returned whatever the status code.
     */
    public String synGet(final String url) {
        try {

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();

            return response.body().string();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String synPost(final String url, Map body) {
        try {
            okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
            getParams(builder,body);

            okhttp3.FormBody formBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Response execute = client.newCall(request).execute();
            return execute.body().string();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Runs in a fixed order: add credentials and defaults, then sort and sign. Any field added
     * after the loop would not be covered by the signature.
     */
    private void getParams(okhttp3.FormBody.Builder builder, Map<String, String> body) {
        if(body==null)
            return;
        // Reads from MyApplication's context rather than mContext.
        SharedPreferences mSharedPreferences = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        String loginName = mSharedPreferences.getString("loginname", "");
        // The same timestamp and nonce go into both the encrypted token and the posted fields.
        Long timestamp = new Date().getTime();
        String noncestr = MD5.genNonceStr();
        String userToken = mSharedPreferences.getString("user_access_token_" + loginName, "");

        String IMUserSig = mSharedPreferences.getString("IMUserSig_" + loginName, "");
        // When an IM signature is stored, the stored token is replaced by the RSA-encrypted string
        // "<upper-case MD5 of sig>_<timestamp>_<noncestr>".
        if (UtilString.isNotBlank(IMUserSig)){
            String encodeStr = MD5.getMessageDigest(IMUserSig.getBytes()).toUpperCase()+"_"+timestamp+"_"+noncestr;
            userToken = RSA2Util.encrypt(encodeStr);
        }
        if (UtilString.isNotBlank(userToken)) {
            // Overwrites any userToken the caller put in the map.
            body.put("userToken",userToken);
        }

        //fromAccountType和fromAccountNo缺省时才填入默认值，默认为医生角色
        if (!body.containsKey("fromAccountType")){
            body.put("fromAccountType", "doctor");
        }
        if (!body.containsKey("fromAccountNo")){
            // With no stored login name this is "", which the signing loop skips, so the field is
            // then absent.
            body.put("fromAccountNo", loginName);
        }
        // These three always overwrite caller-supplied values.
        body.put("partner", "APP");//固定值 APP
        body.put("timestamp", timestamp + "");//时间戳
        body.put("noncestr", noncestr + "");
        // getInt returns a primitive that is boxed here, so the null check never fails; only a
        // stored flag of 1 adds serviceDoctorId.
        Integer is_assistant = mSharedPreferences.getInt("user_is_assistant_"+loginName, 0);
        if (is_assistant != null && is_assistant == 1 ){
            String serviceDoctorId = mSharedPreferences.getString("ass_service_doctor_id_"+loginName, "");
            if (UtilString.isNotBlank(serviceDoctorId)) {
                body.put("serviceDoctorId",serviceDoctorId);
            }
        }

        StringBuffer sb = new StringBuffer();
        // Sorting a copy of the entries makes the signature independent of the map's own iteration
        // order.
        List<Map.Entry<String, String>> arrayList = new ArrayList<Map.Entry<String, String>>(body.entrySet());
// 通过比较器来实现排序
        Collections.sort(arrayList, new Comparator<Map.Entry<String, String>>() {
            // 升序排序
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                // String.compareTo orders by character code, so upper case sorts before lower case
                // and "fromAccountNo" comes before "fromAccountType".
                return o1.getKey().compareTo(o2.getKey());
            }

        });
        // 按键名顺序拼接非空的键值，加盐后取MD5大写作为签名
        for (Map.Entry<String, String> mapping : arrayList) {
            // Null or empty values are left out of both the form and the signature, which keeps
            // the two consistent.
            if(TextUtils.isEmpty(mapping.getValue()))
                continue;
            String value = mapping.getValue();
            builder.add(mapping.getKey(), value);
            // The form carries the original value, but the signature uses it trimmed and passed
            // through UtilString.replaceBlank.
            String newStr = UtilString.replaceBlank(value.trim());
            // For fields {b:"2", a:"1"} the signed text begins "a1b2".
            sb.append(mapping.getKey()).append(newStr);
        }
        sb.append("YOUR_SIGN_SECRET");
        // getBytes uses the platform default charset; the 16-byte digest becomes 32 hex
        // characters, then upper case.
        String MD5Sign = new String(Hex.encodeHex(DigestUtils.md5(sb.toString().getBytes()))).toUpperCase();
        // Added after signing, so "sign" is never part of its own input.
        builder.add("sign", MD5Sign);
    }
    /**
     * Methods here call only onFailure and onSuccess, and onSuccess receives the URL plus either
     * the body text or the saved path.
     */
    public interface CallBack<T> {
        void onFailure(T url);

        void onLoading(long current, long count);

        void onSuccess(T url,T t);
    }
}

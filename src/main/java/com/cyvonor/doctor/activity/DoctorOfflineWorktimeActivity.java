/*
 * Shows a doctor's details, filling in the name from JSON text that arrives over a WebSocket
 * opened in onCreate. OkHttp delivers each text frame on a background thread, so the listener
 * wraps it in a Message and the main-thread MyHandler passes it to refreshInfo, which updates the
 * view. The handler holds the activity only weakly, and onDestroy cancels the socket, so late
 * frames do not keep a finished activity alive. savePhotoToSDCard separately writes a bitmap as a
 * PNG to external storage and returns the file's path.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.WorktimeListAdapterV2;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.view.DialogSelect;
import com.tencent.qcloud.ui.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class DoctorOfflineWorktimeActivity extends BaseActivity {

    /**
     * Declared static with a WeakReference, so messages still queued after the activity is
     * destroyed do not keep it alive. Such messages are dropped once the activity has been
     * collected.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorOfflineWorktimeActivity> mActivity;

        MyHandler(DoctorOfflineWorktimeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorOfflineWorktimeActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Case 1 reads the "resultStr" key that onMessage puts in the bundle, so the two keys
            // must stay the same. Case 4 expects a String in msg.obj and shows it as a short
            // toast. Other codes are ignored.
            switch (msg.what) {
                case 1:
                    theActivity.refreshInfo(msg.getData().getString("resultStr"));
                    break;
                case 2:
                    theActivity.initView();
                    break;
                case 4:
                    Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

	private Context context;
    private boolean isFriend,recommendDoctor = false;
	private String fromActivity;
	private String doctorAccountNo,friendAccountNo, patientAccountNo;
	private String summary,description,worktime,today;
	private String actualPatientId,actualPatientInfo;
	private String iconFilePath, pic;//头像文件路径
	private Doctor doctor;
	
	private FinalDb finalDb;
	private SharedPreferences sharedata;
    
	private MyHandler handler;
	
	@ViewInject(id = R.id.tv_hospital_level)
	private TextView hospLevelTV;
	@ViewInject(id = R.id.tv_summary)
	private TextView doctorSummaryTV;
	@ViewInject(id = R.id.tv_description)
	private TextView doctorDescTV;
	@ViewInject(id = R.id.tv_doctor_name)
	private TextView doctorFullNameTV;
	@ViewInject(id = R.id.tv_professional)
	private TextView doctorProTV;						//擅长
	@ViewInject(id = R.id.tv_hospital_name)
	private TextView doctorDepTV;						//所属科室
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView addFriendTV;						//保存
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;							//返回按钮
	@ViewInject(id = R.id.doctor_detail_iv_pic)
	private CircleImageView doctorIconIV;				//医生头像
	@ViewInject(id = R.id.lv_worktime)
	private ListView mListView;							//出诊时间
	
	private WorktimeListAdapterV2 listAdapter;
	private ImageDownLoader mImageDownLoader;	//异步加载图片工具
    private DialogSelect logoutDialog;
    private OkHttpClient client;
    private WebSocket webSocket;
    List<DoctorWorktime> worktimeList;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_doctor_worktime);

        // Created here on the main thread, so it posts to the main looper. It must be assigned
        // before connect(), because the listener's onMessage reads this field.
        handler = new MyHandler(this);
        
        mImageDownLoader = new ImageDownLoader(context);//异步加载图片工具
        
        // Passes the application instance rather than this activity, so the database handle does
        // not hold on to the activity.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db",true, 4, new FinalDbUpdateListener());
		
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        connect();
	}

    /**
     * Runs on the main thread through MyHandler. For a frame {"doctorName":"A"}, the name view
     * shows A. A missing key or invalid JSON throws, and the catch prints it and leaves the view
     * as it was.
     */
    private void refreshInfo(String resultStr){
        try {
            JSONObject json = new JSONObject(resultStr);

            Log.e("refreshInfo==",json.getString("doctorName"));

            doctorFullNameTV.setText(json.getString("doctorName"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    //按钮的点击事件
    public void click(View v) {
    	Intent intent = new Intent();
    	switch (v.getId()) {
        case R.id.toback:
            finish();
            break;
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
    	// Any request code that comes back with RESULT_OK is passed to this activity's caller as
    	// RESULT_OK, and the screen closes. Other results are ignored.
    	if(resultCode == RESULT_OK){
    		setResult(RESULT_OK);
    		finish();
    	}
    }

    //保存图片到SD卡的操作
    public String savePhotoToSDCard(String path, String fileName, Bitmap pic) {
		// Stays empty, and is returned as "", only when external storage is not mounted.
		String strFilePath = "";
		
		// 判断SD卡是否存在，并且是否具有读写权限
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 目标文件夹
			File dir = new File(path);
			// 创建文件夹
			if (!dir.exists())
				dir.mkdirs();
			File file = new File(path, fileName);
			// The path is taken before anything is written. Once storage is mounted, the path is
			// returned whether or not the write succeeds.
			strFilePath = file.getAbsolutePath();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				// 获得压缩好后的位图
				if (pic != null && pic.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
					fos.flush();
				}
			} catch (FileNotFoundException fe) {
				// A failed write deletes the partial file. The path computed above is still
				// returned.
				file.delete();
				fe.printStackTrace();// 解决FileNotFoundException
			} catch (IOException ie) {
				file.delete();
				ie.printStackTrace();// 解决ioException
			} finally {
				// Closing in finally releases the stream on success and on failure alike, and a
				// failed close is only printed.
				try {
					if (fos != null) {
						fos.close();
					}							
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return strFilePath;
	}
    @Override    
    protected void onDestroy() {
        if(loadingDialog != null){
        	loadingDialog.dismiss();
        }
        // cancel() drops the connection at once, without a close handshake. Setting the field to
        // null stops later code in this class from using the dead socket.
        if(webSocket != null){
        	webSocket.cancel();
        	webSocket = null;
        }
        super.onDestroy();    
    }
    
    private void initView(){
    	
    }

    /**
     * Called once from onCreate; the socket is cancelled in onDestroy.
     */
    private void connect() {
        client = new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)//设置读取超时时间
                .addInterceptor(com.cyvonor.util.BackendSetting.interceptor())
                .build();
        // The clientId header is sent with the WebSocket upgrade request.
        Request request = new Request.Builder()
                .url("ws://192.168.31.234:19114")
                .addHeader("clientId", "room_01")
                .build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.e("socket==", "onopen:" + response.toString());
                super.onOpen(webSocket, response);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.e("socket==", "onmessage:" + text);
                // Runs on OkHttp's reader thread, where views must not be touched, so the text is
                // handed to the main thread under what = 1.
                Message msg = handler.obtainMessage(1);
                Bundle bundle = new Bundle();
                bundle.putString("resultStr", text);
                msg.setData(bundle);
                handler.sendMessage(msg);
                super.onMessage(webSocket, text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are only logged and never reach the handler.
                Log.e("socket==", "onmessage:" + bytes.toString());
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.e("socket==", "onclosing:" + reason);
                super.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.e("socket==", "onclosed:" + reason);
                super.onClosed(webSocket, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Failures are only logged. There is no reconnect, so after this no further frames
                // arrive until the activity is recreated.
                Log.e("socket==", "onfailure:" + t.getMessage());
                super.onFailure(webSocket, t, response);
            }
        });
    }

}

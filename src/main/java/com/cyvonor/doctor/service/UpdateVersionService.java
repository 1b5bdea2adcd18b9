/*
 * Downloads an update APK in the background, showing progress in a custom notification and
 * broadcasting it to listeners. onStartCommand reads the url, builds the notification and starts a
 * FinalHttp download. The download callbacks post progress to mhandler, which redraws the
 * notification on the main thread. On success they attach an install intent, save the APK path and
 * version to shared preferences and broadcast action.appUpdate. The notification text is switched
 * to white when the system notification text colour is far from black.
 */
package com.cyvonor.doctor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.SystemUtils;

import java.io.File;
import java.util.LinkedList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 服务后台更新版本
 */

public class UpdateVersionService extends Service {

	/**
	 * Set in onCreate; the download success callback needs it for the FileProvider lookup.
	 */
	private Context context;
	private NotificationManager mNotificationManager;
	private RemoteViews mRemoteViews; 
	/**
	 * Built in onStartCommand before the download starts. mhandler and every download callback
	 * update and re-post this same object, so it must exist before any progress message arrives.
	 */
	private Notification mNotification;
	// 通知栏标识
	private int NOTIFICATION_ID = 111;
	//下载进度
	private int currentProgress = 0;

	private String versionURL="";
	private String versionName="";
	/**
	 * Local target path: the application file folder plus the last path segment of the url. It is
	 * reused when saving the path to preferences and when broadcasting it.
	 */
	private String apkFilePath="";

	//网络访问操作对象
	private FinalHttp mFinalHttp;

	@Override
	public void onCreate() {
		context =this;
		super.onCreate();
	}

	private int versionCode;
	private String versionStr="";
	// 下载进度 Service Handler
	private Handler mhandler = new Handler() {
		// Runs on the thread that created the service, because the no-argument Handler binds to
		// that thread's looper, so RemoteViews updates from the download callbacks are funnelled
		// here. msg.obj carries the boxed percentage. At 100 the label switches to the completion
		// text, otherwise it shows the percentage. Both cases broadcast the same label before
		// re-posting the notification.
		public void handleMessage(Message msg) {    
			int progress = (Integer) msg.obj;
			if (progress == 100) {
				mNotification.contentView.setProgressBar(R.id.pb_loading, 100, (Integer) msg.obj, false);
				mNotification.contentView.setTextViewText(R.id.tv_loading, "下载完成，点击安装");
				sendProgressBroadcast(progress,"下载完成，点击安装");

			} else {

				mNotification.contentView.setProgressBar(R.id.pb_loading, 100, (Integer) msg.obj, false);
				mNotification.contentView.setTextViewText(R.id.tv_loading, "下载进度：" + msg.obj + "%");
				sendProgressBroadcast(progress,"下载进度：" + msg.obj + "%");
			}
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
			super.handleMessage(msg);
		}
	};

	/**
	 * Broadcasts action.download.app.progress with the integer percentage and its display label,
	 * so an open screen can mirror the notification.
	 */
	private void sendProgressBroadcast(int progress ,String progressLab) {

		Intent intent = new Intent();
		intent.setAction("action.download.app.progress");
		intent.putExtra("progress", progress);
		intent.putExtra("progressLab", progressLab);
		sendBroadcast(intent);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Toast.makeText(this, "升级服务启动", Toast.LENGTH_SHORT).show();
		// A restarted service may receive a null intent; then nothing is downloaded.
		if (intent!=null) {
			String  url=intent.getStringExtra("url");
			versionCode=intent.getIntExtra("versionCode", -1);
			versionStr=intent.getStringExtra("versionStr");
			// Without a url nothing else is set up, so no notification appears.
			if (TextUtils.isEmpty(url)) {
				return super.onStartCommand(intent, flags, startId);
			
			}
			Log.e("newVersionCode==44",versionCode+"");
			versionURL=url;
			versionName=url.substring(url.lastIndexOf("/")+1);
			apkFilePath=MyApplication.getInstance().getFileFolder()+File.separator+versionName;
			//网络httpClient操作工具类实例化
			mFinalHttp =new FinalHttp();
			//通知管理器获取实例
			mNotificationManager = (NotificationManager) MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification通知样式自定义Builder
			NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getContext(),"upgrade_process_msg");
			builder.setDefaults(8);
			builder.setVibrate(new long[]{0});
			builder.setSound(null);
			// 通知栏实例化
			mNotification = builder.build();
			mNotification.icon = R.drawable.ic_launcher;// 通知栏图标
			mNotification.tickerText = "开始下载";// 提示信息
			mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);
			SystemUtils.getSystem();
			// 是否深色通知栏
			boolean dark=isDarkNotificationTheme();
			// When the system text colour is light, the title and progress text are drawn white so
			// they stay readable.
			if (dark){
				mRemoteViews.setTextColor(R.id.tv_title,getResources().getColor(R.color.white));
				mRemoteViews.setTextColor(R.id.tv_loading,getResources().getColor(R.color.white));
			}
			mNotification.contentView = mRemoteViews;
			mNotification.contentView.setProgressBar(R.id.pb_loading, 100, 0, false);// 最后一个参数true表示进度不精确
			mNotification.contentView.setTextViewText(R.id.tv_loading, "下载进度：" + currentProgress + "%");
			// The check comes after the notification is built but before it is posted, so on
			// failure no notification is shown and no download starts.
			if(!Environment.MEDIA_MOUNTED.equals(Environment .getExternalStorageState())){
				Toast.makeText(this, "外部存储卡出现异常，请检查!", Toast.LENGTH_SHORT).show();
				return super.onStartCommand(intent, flags, startId);
			}
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
			mFinalHttp.download(versionURL, apkFilePath, new AjaxCallBack<File>() {
				@Override
				public void onLoading(long count, long current) {
					// Truncates to a whole percent: count 2,000,000 and current 510,000 give 25.5,
					// cast to 25. Several callbacks can land on the same multiple of 5, so the
					// same percentage may be posted more than once.
					currentProgress = (int) (current * 100f / count);
					if (currentProgress % 5 == 0) {
						// 每隔5%发送消息改变进度，避免为每个进度都发消息
						mhandler.obtainMessage(1, currentProgress).sendToTarget();
					}
					super.onLoading(count, current);
				}

				@Override
				public void onSuccess(File t) {
					try {
						mNotification.contentView.setTextViewText(R.id.tv_loading, "下载完成,点击安装");
						mNotificationManager.notify(NOTIFICATION_ID, mNotification);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// Before Android N a plain file URI is used. From N on, file URIs cannot
						// be shared with other apps, so the APK is exposed through the app's
						// FileProvider with a read grant for the installer.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							intent.setDataAndType(Uri.fromFile(t), "application/vnd.android.package-archive");
						} else {
							Uri apkUri = FileProvider.getUriForFile(context,
									getApplicationContext().getPackageName() + ".fileprovider",
									t);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(apkUri,"application/vnd.android.package-archive");
						}

						PendingIntent contentIntent;
						// Android S and later require an explicit mutability flag on
						// PendingIntents, hence FLAG_IMMUTABLE there.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							contentIntent = PendingIntent.getActivity(UpdateVersionService.this, 0, intent,
									PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_UPDATE_CURRENT);
						}else {
							contentIntent = PendingIntent.getActivity(UpdateVersionService.this, 0, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);
						}

						mNotification.contentIntent = contentIntent;
						mNotificationManager.notify(NOTIFICATION_ID, mNotification);
						// Keys are suffixed with the stored login name, so each user has their own
						// pending-update record. commit writes synchronously before the broadcast
						// below.
						SharedPreferences pref= getApplicationContext().getSharedPreferences("data", MODE_PRIVATE);
						String loginname=pref.getString("loginname", "");
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("app_new_version_path_" + loginname, apkFilePath);
						editor.putString("app_new_version_name_" + loginname, versionStr);
						editor.putInt("app_new_version_code_" + loginname, versionCode)
						.commit();
						Intent intent1 = new Intent();
						intent1.setAction("action.appUpdate");
						intent1.putExtra("apkFilePath", apkFilePath);
						UpdateVersionService.this.sendBroadcast(intent1);

					} catch (Exception e) {
						e.printStackTrace();
					}
					super.onSuccess(t);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// Leaves the progress bar where it stopped and only changes the label.
					mNotification.contentView.setTextViewText(R.id.tv_loading, "下载失败");
					mNotificationManager.notify(NOTIFICATION_ID, mNotification);
					Toast.makeText(UpdateVersionService.this, "下载出现异常情况，请重试!", Toast.LENGTH_SHORT).show();
					super.onFailure(t, errorNo, strMsg);
				}

			});

		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Judges the theme from the colour of the system's default notification text: anything not
	 * close to black counts as dark.
	 */
	public boolean isDarkNotificationTheme(){
		int systemNotificationTextColor = getNotificationColor(getApplicationContext());
		return 	!isSimilarColor(Color.BLACK,systemNotificationTextColor);
	}

	/**
	 * 获取通知栏标题文字颜色
	 */
	public static int getNotificationColor(Context context) {
		// Builds an empty default notification and inflates its standard content layout to read
		// the title colour. When the platform supplies no content view the result is 0, which
		// isSimilarColor treats as opaque black, so the theme counts as light.
		Notification notification = new NotificationCompat.Builder(context).build();
		if(notification.contentView == null){
			return 0;
		}else {
			int layoutId = notification.contentView.getLayoutId();
			ViewGroup viewGroup = (ViewGroup)LayoutInflater.from(context).inflate(layoutId, null, false);
			if (viewGroup.findViewById(android.R.id.title) != null) {
				return ((TextView)viewGroup.findViewById(android.R.id.title)).getCurrentTextColor();
			}
			return findColor(viewGroup);
		}
	}

	/**
	 * 判断两个颜色是否接近，相近
	 */
	private boolean isSimilarColor(int color1, int color2) {
		// Alpha is forced to opaque so only RGB is compared, then the Euclidean RGB distance is
		// tested against 180. Black against white gives about 441.7, not similar; black against
		// 0x555555 gives sqrt(3·85²) ≈ 147.2, similar.
		int cm1=color1 | 0xFF000000;
		int cm2=color2 | 0xFF000000;
		double distance=Math.sqrt(((Color.red(cm1) - Color.red(cm2))* (Color.red(cm1) - Color.red(cm2)))  + ((Color.green(cm1) - Color.green(cm2)) * (Color.green(cm1) - Color.green(cm2)))
				+ ((Color.blue(cm1) - Color.blue(cm2))* (Color.blue(cm1) - Color.blue(cm2))));
		return distance<180d;
	}

	/**
	 * Breadth-first walk over nested ViewGroups that queues child groups and keeps the colour of
	 * the last TextView found whose colour is not -1. Returns 0 when no such TextView exists.
	 */
	private static int findColor(ViewGroup mGroup){
		LinkedList<ViewGroup> mList=new LinkedList<ViewGroup>();
		mList.add(mGroup);
		int getColor=0;
		while (mList.size()>0) {
			ViewGroup viewItem = mList.getFirst();
			for (int i = 0; i < viewItem.getChildCount(); i++) {
				if(viewItem.getChildAt(i) instanceof ViewGroup){
					mList.add((ViewGroup)viewItem.getChildAt(i));
				}else if ((viewItem.getChildAt(i) instanceof TextView)) {
					if (((TextView)viewItem.getChildAt(i)).getCurrentTextColor()!=-1) {
						getColor=((TextView)viewItem.getChildAt(i)).getCurrentTextColor();
					}
				}
			}
			// Removes the head, which is the item just processed, since remove drops the first
			// equal element.
			mList.remove(viewItem);
		}
		return getColor;
	}
}

/*
 * Shows the logged-in doctor's profile and offers logout. The profile is first drawn from JSON
 * cached in the "data" preferences under the login name. An asynchronous request then refreshes
 * it, and onSuccess caches the new JSON with today's date and redraws through message 2. The
 * avatar comes from the in-memory ImageCache, then a local file, and only then a background
 * download that posts message 1. A successful IM logout posts message 3, which clears the stored
 * login and signature and opens the login screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/** 个人信息中心 */
public class AccountActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
  // 控件声明
  @ViewInject(id = R.id.account_button_left, click = "click")
  private RelativeLayout leftBtn;

  @ViewInject(id = R.id.doctor_detail_iv_pic)
  private ImageView doctorIconIV;

  @ViewInject(id = R.id.doctor_detail_tv_fullname)
  private TextView doctorFullNameTV;

  @ViewInject(id = R.id.doctor_detail_tv_professional)
  private TextView doctorProTV;

  @ViewInject(id = R.id.doctor_detail_tv_dep)
  private TextView doctorDepTV;

  @ViewInject(id = R.id.doctor_detail_tv_desc)
  private TextView doctorDescTV;

  @ViewInject(id = R.id.doctor_detail_tv_summary)
  private TextView doctorSummaryTV;

  @ViewInject(id = R.id.doctor_detail_btn_chat, click = "click")
  private Button chatBtn;

  @ViewInject(id = R.id.toback, click = "click")
  private ImageView goBackIV;

  private Bitmap iconBitmap;
  private String iconFilePath;
  private SharedPreferences sharedata;
  private String doctorAccountNo;
  private Doctor doctor;
  private DialogSelect dialog;
  private Context context;
  private String today;
  private String doctorName;

  /**
   * Created on the main thread, so the download thread and the callbacks post here instead of
   * touching views themselves.
   */
  private Handler handler =
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
            case 1:
              doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
              initView();
              break;
            case 2:
              initView();
              break;
            case 3:
              // Empties the login name and this account's IM signature and expiry entries before
              // the login screen opens.
              SharedPreferences.Editor editor = getSharedPreferences().edit();
              editor.putString("loginname", "");
              editor.putString("IMUserSig_" + doctorAccountNo, "");
              editor.putString("IMUserSigExpireTime_" + doctorAccountNo, "");
              editor.commit();
              Intent i = new Intent(AccountActivity.this, LoginActivity.class);
              startActivity(i);
              finish();
              break;
          }
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    setContentView(R.layout.activity_account);

    sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
    doctorAccountNo = sharedata.getString("loginname", "");

    // 加载医生信息
    String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
    // With no cache yet, the fields stay empty until the server answer arrives; a malformed cache
    // leaves doctor null and is skipped.
    if (!doctorJson.equals("")) {
      Gson gson = new Gson();
      try {
        doctor = gson.fromJson(doctorJson, Doctor.class);
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
      }
      if (doctor != null) {
        initView();
      }
    }
    // The stored update date is only logged; the profile is requested on every create regardless
    // of it.
    String doctorUpdateDateStr = sharedata.getString("doctorupdatedate" + doctorAccountNo, "");
    today = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
    Log.d("医生信息更新日期", today + "/" + doctorUpdateDateStr);
    loadDoctor(doctorAccountNo);
  }

  private void initView() {
    if (doctor != null) {
      doctorFullNameTV.setText(doctor.getName());
      doctorProTV.setText(doctor.getProfessional());
      doctorDepTV.setText(doctor.getHospitalName() + " " + doctor.getDepartmentName());
      doctorDescTV.setText(doctor.getDescription());
      doctorSummaryTV.setText(doctor.getSummary());
      doctorName = doctor.getName();

      // Makes sure the icon folder exists before any file in it is checked or written.
      String fold = MyApplication.getInstance().getFileFolder("/.anan") + "/account/icon/";
      final File folder = new File(fold);
      if (!folder.exists()) {
        folder.mkdirs();
      }
      // A dot is needed to take an extension: for pic "/x/abc.jpg" and account A1, extend is
      // ".jpg" and the file is A1.jpg in the icon folder. Without a dot, no avatar is loaded.
      if (doctor.getPic() != null && doctor.getPic().contains(".")) {
        String extend = doctor.getPic().substring(doctor.getPic().lastIndexOf("."));
        iconFilePath = fold + File.separator + doctor.getAccountNo() + extend;

        final File file = new File(iconFilePath);
        // The lookup order is memory cache, then the saved file (loaded into the cache), then a
        // download; all three are keyed by account number.
        if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null) {
          doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
        } else if (file.exists()) {
          ImageCache.getInstance().save(doctor.getAccountNo(), BitmapUtil.getBitmap(iconFilePath));

          doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
        } else {
          String imgUrlPath = doctor.getPic();
          String picUrl = "";

          // A bare file name gets the media/account path, and anything with a slash is taken as a
          // path on the image host: "abc.jpg" becomes .../media/account/abc.jpg, "/x/abc.jpg"
          // becomes .../x/abc.jpg.
          if (imgUrlPath.indexOf("/") < 0) {
            picUrl = "https://image.clinic.example/media/account/" + imgUrlPath;
          } else {
            picUrl = "https://image.clinic.example" + imgUrlPath;
          }

          // A download of this URL is already running, so this call leaves the view as it is.
          if (ImageCache.getInstance().isDownloading(picUrl)) {
            return;
          }

          ImageCache.getInstance().addDownloadingUrl(picUrl);

          final String url = picUrl;
          new Thread() {
            public void run() {
              try {
                InputStream inputStream = new URL(url).openStream();
                Bitmap bm = null;
                bm = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // A response that cannot be decoded is recorded as a failure, and nothing is
                // cached or written.
                if (bm == null) {
                  ImageCache.getInstance().recordDownloadFailure(url);
                  return;
                }

                ImageCache.getInstance().save(doctor.getAccountNo(), bm);

                // The view is updated before the file is written, so the avatar appears without
                // waiting for the disk.
                handler.sendEmptyMessage(1);

                // Only the disk copy is left, so the thread lowers its priority and yields first.
                this.setPriority(Thread.MIN_PRIORITY);
                Thread.yield();

                try {
                  file.createNewFile();

                  FileOutputStream fileOut = new FileOutputStream(file);
                  // Saved as PNG; the quality argument has no effect for this lossless format.
                  bm.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
                  fileOut.flush();
                  fileOut.close();

                } catch (FileNotFoundException e) {
                  e.printStackTrace();
                }

              } catch (IOException e) {
                // An IOException is recorded as a download failure, as is a picture that can't be decoded.
                ImageCache.getInstance().recordDownloadFailure(url);
                e.printStackTrace();
              }
              super.run();
            }
          }.start();
        }
      }
    }
  }

  private void loadDoctor(String doctorAccountNo) {
    // Offline, nothing is requested and the cached profile stays on screen.
    if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
      return;
    }

    Map<String, String> params = new HashMap<String, String>();
    params.put("fromAccountNo", doctorAccountNo);
    String url = "https://m.clinic.example/gateway/getDoctorInfoV3.action";
    // The answer arrives in this activity's onSuccess or onFailure.
    WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
  }

  // 处理界面操作事件
  public void click(View v) {
    switch (v.getId()) {
      case R.id.toback:
        finish();
        break;
      case R.id.account_button_left:

        showExitDialog();
        break;
    }
  }

  /** 退出对话框 */
  private void showExitDialog() {
    dialog =
        new DialogSelect(
            this,
            "是否确认注销此账户",
            "退出",
            null,
            null,
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                switch (v.getId()) {
                  case R.id.rl_cancel:
                    dialog.dismiss();
                    break;
                  case R.id.rl_confirm:
                    logout();

                    break;
                }
              }
            });

    dialog.show();
  }

  /**
   * On success, message 3 completes the logout; on error, a log line is written and message 4 is
   * sent, which matches no case in the handler, so the screen stays as it is.
   */
  private void logout() {
    V2TIMManager.getInstance()
        .logout(
            new V2TIMCallback() {
              @Override
              public void onSuccess() {
                Log.i("imsdk", "success");
                handler.sendEmptyMessage(3);
              }

              @Override
              public void onError(int code, String desc) {
                Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                handler.sendEmptyMessage(4);
              }
            });
  }

  @Override
  public void onSuccess(String url, String jsonStr) {
    // Checks the request URL, because this callback receives every request made with this activity
    // as its CallBack.
    if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorInfoV3.action")) {
      Gson gson = new Gson();
      Log.d("获得医生信息", jsonStr);
      try {
        // A parse failure returns before caching, so the preferences keep the previous profile
        // JSON.
        doctor = gson.fromJson(jsonStr, Doctor.class);
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
        return;
      }
      handler.sendEmptyMessage(2);

      // Caches the raw JSON and today's date under keys ending in the account number, the same
      // keys onCreate reads.
      sharedata
          .edit()
          .putString("doctor" + doctorAccountNo, jsonStr)
          .putString("doctorupdatedate" + doctorAccountNo, today)
          .commit();

      doctor = new Gson().fromJson(jsonStr, Doctor.class);
      handler.sendEmptyMessage(2);
    }
  }

  @Override
  public void onFailure(String error) {}

  @Override
  public void onLoading(long total, long current) {}
}

/*
 * Edits the patient record passed in the launching intent, then posts the changes to the server
 * and writes them back into the local database. Taps start child activities for gender, marital
 * status, birth date, location and avatar, and onActivityResult routes each reply by its request
 * code. The upload thread, the save thread and the async city request report back only through
 * MyHandler, which hides the loading overlay and then dispatches by message code. The shared state
 * is the patient object, the uploaded pic and the province and city lists. An avatar uploads in
 * the background, and its server name joins the record only on the next save.
 */
package com.cyvonor.doctor.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.thirdparty.icon.CropImageActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//本地更新患者信息
//更新成功后需要对Patient对象同步到本地
//同步成功后广播发送一条更新消息

public class UpdatePatientInfoActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String> {


    private ImageView backIV,accountIconChangeIV;
    private TextView tvupdateInfo;
    private TextView birthdayTV,locationTV,accountNoTV,sexTV,mgeTV;//出生日期,居住地
    private MyRoundImageView2 accountIconIV;//账号头像
    private EditText mobileEt, memoEt, fullNameET;//电话,备注信息
    private RelativeLayout rlBirthday, rlLocation, rlSex, rlMarriage, rlLoading, rlName;
    /**
     * Reused for both the birthday picker and the location picker, so it only ever holds the most
     * recently built intent.
     */
    private Intent intent2; // 跳转指定界面

    /**
     * Read from the "account" extra. It keys the image cache, names the saved avatar file and the
     * preference entries, and is sent as the patient account on every request.
     */
    private String accountNo; // 病人账号
    private String doctorAccountNo; // 医生账号
    private String mobile; // 用户电话
    private String sex; // 性别
    private String marriage; // 婚姻状况
    private String city; // 居住地
    /**
     * Set only when a location is picked in this session. Otherwise the save request carries
     * whatever value the field already holds, which starts unset.
     */
    private String cityId;
    /**
     * Server-side avatar name returned by a successful upload. It is written on the upload thread
     * and copied into patient on the next save, and only when it is non-empty.
     */
    private String pic;

    /**
     * Static, so the camera's target file name survives until the camera result arrives even if
     * another instance of this activity handles it. It is set just before the camera is launched
     * and read again in the FLAG_CHOOSE_PHONE branch.
     */
    private static String localTempImageFileName = ""; // 本地照片名称

    /**
     * These values double as activity request codes and as MyHandler message codes.
     * FLAG_CHOOSE_PHONE also means "server accepted the update", FLAG_MODIFY_FINISH means
     * "validate and submit" and FLAG_PICK_DATE means "show server error text".
     */
    private static final int FLAG_CHOOSE_IMG = 5;
    private static final int FLAG_CHOOSE_PHONE = 6;
    private static final int FLAG_MODIFY_FINISH = 7;
    private static final int FLAG_PICK_LOCATION = 8;
    private static final int FLAG_PICK_MARRIAGE = 9;
    private static final int FLAG_PICK_GENDER = 10;
    private static final int FLAG_PICK_DATE = 11;

    private Context context;
    private SharedPreferences sharedata;

    private ArrayList<String> sexList = new ArrayList<>();
    private ArrayList<String> marriageList = new ArrayList<>();
    /**
     * The name lists and the matching id lists are index-aligned: provinceList.get(i) and
     * provinceIdList.get(i) describe one province, and cityLists.get(i).get(j) pairs with
     * cityIdLists.get(i).get(j).
     */
    public ArrayList<String> provinceList;
    private ArrayList<String> provinceIdList;
    public ArrayList<ArrayList<String>> cityLists;
    private ArrayList<ArrayList<String>> cityIdLists;
    private Button exitBtn, mShareBtn;

    /**
     * Taken from the "patient" extra and mutated in place on save, so the same object is written
     * to the database and returned to the caller.
     */
    private Patient patient;
    /**
     * Created in onCreate on the main thread, so every message it handles runs on the UI thread
     * even when sent from the worker threads below.
     */
    private MyHandler handler;

    private String province;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_update);
        context = UpdatePatientInfoActivity.this;
        // The handler must exist before initData and initEvent, because both the save button and
        // the network callbacks post to it.
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);

        // The order matters: views must be bound before initData fills them, and listeners are
        // attached last so no tap arrives before the fields hold the patient's data.
        initView();
        initData();
        initEvent();
    }


    private void initEvent() {
        accountIconIV.setOnClickListener(this);
        accountIconChangeIV.setOnClickListener(this);
        rlName.setOnClickListener(this);
        rlSex.setOnClickListener(this);
        rlBirthday.setOnClickListener(this);
        rlMarriage.setOnClickListener(this);
        rlLocation.setOnClickListener(this);
        backIV.setOnClickListener(this);
        tvupdateInfo.setOnClickListener(this);
    }

    /**
     * Fills the two fixed option lists, resets the location lists, then copies the patient's
     * fields into the views. If neither a patient nor an account arrived, it logs and returns,
     * leaving the views empty.
     */
    private void initData() {

        sexList.add("男");
        sexList.add("女");
        marriageList.add("未婚");
        marriageList.add("已婚");

        provinceList = new ArrayList<>();
        cityLists = new ArrayList<>();
        provinceIdList = new ArrayList<>();
        cityIdLists = new ArrayList<>();
        // Reads the location text before it is filled from the patient, so city starts as the
        // layout's initial text.
        city = locationTV.getText().toString();

        accountNo = getIntent().getStringExtra("account");

        patient = (Patient) getIntent().getSerializableExtra("patient");
        if (patient == null && TextUtils.isEmpty(accountNo)) {
            Log.e("患者数据传送失败", "患者数据传送失败");
            return;
        }
        // The logged-in account saved under "loginname". It is sent with the update as the
        // doctor's account, and an empty string is used when it is missing.
        doctorAccountNo = sharedata.getString("loginname", "");
        //处理头像图片

        setIcon();

        accountNoTV.setText(patient.getAccountNo());
        fullNameET.setText(patient.getFullName());
        sexTV.setText(patient.getSex());
        birthdayTV.setText(patient.getBirthday());
        locationTV.setText(patient.getCityName());
        mgeTV.setText(patient.getMarriage());
        mobileEt.setText(patient.getMobile());
        memoEt.setText(patient.getMemo());
        
    }


    /**
     * Hides the keyboard so the bottom sheet is not covered, then opens the two-item gender list.
     * The chosen text comes back as "content" under FLAG_PICK_GENDER.
     */
    private void showSexSelect() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sexTV.getWindowToken(), 0);

        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", sexList);
        intent.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, FLAG_PICK_GENDER);
    }

    private void showMarriageSelect() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mgeTV.getWindowToken(), 0);

        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", marriageList);
        intent.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, FLAG_PICK_MARRIAGE);
    }

    /**
     * Uses the patient's stored picture path when present. Otherwise it falls back to a gender
     * default, treating a missing gender as male. A gender that is neither option leaves the path
     * empty before it is resolved to a URL.
     */
    private void setIcon() {
        String filepath = patient.getPic();
        if (TextUtils.isEmpty(filepath)) {
            String sex = patient.getSex();
            if (TextUtils.isEmpty(sex)) {
                sex = "男";
            }
            if (sex.equals("男")) {
                filepath = "/media/account/icon_man.png";
            } else if (sex.equals("女")) {
                filepath = "/media/account/icon_women.png";
            }
        }

        try {
            String url = MyApplication.getInstance().parseAnanUrl(filepath);
            // Glide loads a quarter-size thumbnail first, then crops the full image to a circle.
            // The placeholder shows until the image arrives, and both the original and the
            // transformed versions are cached on disk.
            Glide.with(UpdatePatientInfoActivity.this).load(url).thumbnail(0.25f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.icon_man).into(accountIconIV);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void initView() {
        accountIconIV = findViewById(R.id.account_iv_pic);
        accountIconChangeIV = (ImageView) findViewById(R.id.account_iv_1);
        accountNoTV = (TextView) findViewById(R.id.account_tv_account_no);
        fullNameET = (EditText) findViewById(R.id.fullname_et);
        sexTV = (TextView) findViewById(R.id.account_tv_sex);
        mgeTV = (TextView) findViewById(R.id.account_tv_marriage);
        mobileEt = findViewById(R.id.mobile_et);
        memoEt = (EditText) findViewById(R.id.memo_et);
        tvupdateInfo = findViewById(R.id.tst_updateInfo);
        tvupdateInfo.setText("保存");
        birthdayTV = findViewById(R.id.account_tv_birthday);
        locationTV = (TextView) findViewById(R.id.account_tv_location);
        rlName = (RelativeLayout) findViewById(R.id.rl_name);
        rlSex = (RelativeLayout) findViewById(R.id.rl_sex);
        rlBirthday = findViewById(R.id.rl_birthday);
        rlMarriage = (RelativeLayout) findViewById(R.id.rl_Marriage);
        rlLocation = (RelativeLayout) findViewById(R.id.rl_location);
        rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
        backIV = findViewById(R.id.toback);
    }

    // 控件的点击事件
    @Override
    public void onClick(View v) {
        // Every clickable row opens a picker or an action, and the save button goes through the
        // handler instead of calling checkInfoAndUpdate directly.
        switch (v.getId()) {

            case R.id.rl_sex:
                showSexSelect();
                break;
            case R.id.rl_birthday:
                intent2 = new Intent();
                // The picker opens on the patient's stored birthday, or on a fixed default date
                // when none is stored.
                intent2.putExtra("birthday", !TextUtils.isEmpty(patient.getBirthday()) ? patient.getBirthday() : "1990-01-01");
                intent2.setClass(this, DatePickActivity.class);
                intent2.putExtra("title", "请选择出生日期");
                startActivityForResult(intent2, FLAG_PICK_DATE);
                break;
            case R.id.rl_Marriage:
                showMarriageSelect();
                break;
            case R.id.rl_location:
                // The row stays disabled while the city list loads so that repeated taps cannot
                // start overlapping requests. hideLocation or a picker result enables it again.
                if (rlLocation != null) {
                    rlLocation.setEnabled(false);
                }
                // 点击拾取地址后，如果有网络连接，则联网获取地址列表
                rlLoading.setVisibility(View.VISIBLE);
                if (NetworkUtil.isNetworkAvail(getApplicationContext())) {
                    getCityList();
                } else {
                    Toast.makeText(UpdatePatientInfoActivity.this, "网络无法连接", Toast.LENGTH_SHORT).show();
                    if (rlLocation != null) {
                        rlLocation.setEnabled(true);
                        rlLoading.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.account_iv_1:
            case R.id.account_iv_pic:
                showTakePictureSelect();
                break;
            case R.id.tst_updateInfo:
                Log.e("确认提交", "确认提交");
                // MyHandler closes the loading overlay before it runs checkInfoAndUpdate for this
                // message.
                handler.sendEmptyMessage(FLAG_MODIFY_FINISH);
                break;
            default:
                break;
        }

    }

    /**
     * Offers "take photo" or "pick from album" in the bottom sheet. The choice returns under
     * ACTIVITY_REQUEST_TAKE_PICTURE and is matched by its exact text.
     */
    protected void showTakePictureSelect() {
        Intent i = new Intent();

        ArrayList<String> list = new ArrayList<>();
        list.add("拍照");
        list.add("从相册选择");

        i.putStringArrayListExtra("list", list);
        i.setClass(UpdatePatientInfoActivity.this, BottomSelectDialogActivity.class);
        startActivityForResult(i, ACTIVITY_REQUEST_TAKE_PICTURE);
    }

    /**
     * Branches are tried in order, so the FLAG_PICK_LOCATION branch with RESULT_OK runs before the
     * catch-all FLAG_PICK_LOCATION branch, which handles a cancelled picker. The avatar flow
     * chains three results: the pick or capture, then CropImageActivity under FLAG_MODIFY_FINISH,
     * then save and upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 2 with result 1 carries an edited name under "content".
        if (requestCode == 2 && resultCode == 1) {
            String value = data.getStringExtra("content");
            fullNameET.setText(value);

        } else if (requestCode == FLAG_PICK_GENDER && resultCode == RESULT_OK) {
            // A null choice, such as a sheet closed without selection, leaves the field unchanged
            // but still clears sex.
            String value = data.getStringExtra("content");
            sex = value;
            if (sex != null) {
                sexTV.setText(sex);
            }
        } else if (requestCode == FLAG_PICK_DATE && resultCode == RESULT_OK) {
            if (data != null) {
                birthdayTV.setText(data.getStringExtra("birthday"));
            }
        } else if (requestCode == FLAG_PICK_MARRIAGE && resultCode == RESULT_OK) {
            String value = data.getStringExtra("content");
            marriage = value;
            if (marriage != null) {
                mgeTV.setText(marriage);
            }
        } else if (requestCode == FLAG_PICK_LOCATION && resultCode == RESULT_OK) {
            if (data != null) {

                // 根据返回的坐标，赋值给成员变量的对象
                int proPosition = data.getIntExtra("province", 0);
                // The picker returns positions rather than names. For example, province 2 and city
                // 0 resolve to provinceList.get(2), cityIdLists.get(2).get(0) and
                // cityLists.get(2).get(0). This relies on the lists still holding the data sent to
                // the picker.
                province = provinceList.get(proPosition);

                int cityPosition = data.getIntExtra("city", 0);
                cityId = cityIdLists.get(proPosition).get(cityPosition);

                city = cityLists.get(proPosition).get(cityPosition);

                // The displayed text joins province and city. This combined text is what
                // checkInfoAndUpdate later sends as cityName.
                locationTV.setText(province + " , " + city);

                if (rlLocation != null) {
                    rlLocation.setEnabled(true);
                }

                rlLoading.setVisibility(View.GONE);
            }
        } else if (requestCode == FLAG_PICK_LOCATION) {
            // Any other outcome of the location picker re-enables the row and hides the overlay so
            // the user can try again.
            hideLocation();
        } else if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
            // 照片的原始资源地址

            if (data != null) {
                Uri originalUri = data.getData();
                // A content URI has an authority and is resolved to a file path through
                // MediaStore's DATA column. A URI without one is treated as a plain file path.
                if (!TextUtils.isEmpty(originalUri.getAuthority())) {
                    //从相册查询真实路径
                    Cursor cursor = context.getContentResolver().query(originalUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    // A null cursor returns immediately, so super.onActivityResult is not reached
                    // on this path.
                    if (cursor == null) {
                        Toast.makeText(context, "图片没找到", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        cursor.moveToFirst();
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        cursor.close();
                        Log.i("iamge path", "path=" + path);
                        Intent intent = new Intent(context, CropImageActivity.class);
                        intent.putExtra("path", path);
                        startActivityForResult(intent, FLAG_MODIFY_FINISH);
                    }
                } else {
                    Log.i("iamge path", "path=" + originalUri.getPath());
                    Intent intent = new Intent(context, CropImageActivity.class);
                    intent.putExtra("path", originalUri.getPath());
                    startActivityForResult(intent, FLAG_MODIFY_FINISH);
                }
            }
        } else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {
            // The camera was told to write to this folder under localTempImageFileName, so the
            // same path is rebuilt here and handed to the cropper.
            String path = MyApplication.getInstance().getFileFolder("/.anan") + "/account/icon/";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File mediafile = new File(folder, localTempImageFileName);

            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra("path", mediafile.getAbsolutePath());
            startActivityForResult(intent, FLAG_MODIFY_FINISH);


        } else if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK) {
            if (data != null) {
                // The cropper returns the path of the cropped image file under "path".
                String path = data.getStringExtra("path");
                Log.i("image path", "截取到的图片路径是 = " + path);

                File tempfile = new File(path);
                if (tempfile.exists()) {
                    // The decoded bitmap is cached under accountNo first, so uploadPicSuccess can
                    // show it without decoding again.
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    ImageCache.getInstance().save(accountNo, bitmap);
                    // The suffix comes from the cropped file, for example ".jpg" from "crop.jpg",
                    // giving accountNo + ".jpg". The bitmap is still written with PNG compression
                    // by savePhotoToSDCard.
                    String houzhui = path.substring(path.lastIndexOf("."));
                    String targetFolderPath = MyApplication.getInstance().getFileFolder("/.anan") + "/account/icon/";
                    String filename = accountNo + houzhui;
                    String fileRealPath = savePhotoToSDCard(targetFolderPath, filename, bitmap);
                    String iconPath = "/.anan/account/icon/" + accountNo + houzhui;
                    // Stores the path relative to the app folder rather than the absolute path
                    // returned by savePhotoToSDCard.
                    sharedata.edit().putString("iconfilepath" + accountNo, iconPath).commit();
                    Log.e("上传图片路径", fileRealPath);

                    //更新至服务器
                    uploadFile(fileRealPath,filename);
                }
            }
        } else if (requestCode == ACTIVITY_REQUEST_TAKE_PICTURE) {
            // A cancelled sheet yields no data, so the choice becomes empty and neither branch
            // runs.
            String takePictureType = data != null ? data.getStringExtra("content") : null;
            if (takePictureType == null) {
                takePictureType = "";
            }
            if (takePictureType.equals("拍照")) {

                // Without mounted external storage the camera is not launched and nothing is
                // shown.
                String sdStatus = Environment.getExternalStorageState();
                if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                } else {
                    try {
                        localTempImageFileName = "";
                        // Names the capture with the current time in milliseconds, so each photo
                        // gets a new file name.
                        localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
                        String path = MyApplication.getInstance().getFileFolder("/.anan") + "/account/icon/";
                        File folder = new File(path);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(folder, localTempImageFileName);
                        intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        } else {
                            // The authority string must match the FileProvider entry declared for
                            // this app, or getUriForFile throws.
                            Uri uri = FileProvider.getUriForFile(context, "com.cyvonor.doctor.activity.fileprovider", file);
                            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        }
                        // If no app handles the capture intent, the exception is caught below and
                        // nothing further happens.
                        startActivityForResult(intent, FLAG_CHOOSE_PHONE);

                    } catch (ActivityNotFoundException e) {

                    }
                }
            } else if (takePictureType.equals("从相册选择")) {
                Intent it = new Intent();
                it.setAction(Intent.ACTION_PICK);
                it.setType("image/*");
                startActivityForResult(it, FLAG_CHOOSE_IMG);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the absolute path of the written PNG, or an empty string when external storage is
     * not mounted. On a write error the file is deleted but its path is still returned.
     */
    public String savePhotoToSDCard(String path, String photoName, Bitmap photoBitmap) {

        String fileRealPath = "";
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
        } else {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File photoFile = new File(path, photoName);
            fileRealPath = photoFile.getAbsolutePath();
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                if (photoBitmap != null) {
                    // Quality 100 is passed, which PNG, being lossless, does not use. The stream
                    // is flushed only when compression reports success.
                    if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                        fileOutputStream.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileRealPath;
    }


    /**
     * The response arrives asynchronously in onSuccess or onFailure, which both post to the
     * handler to open the picker or restore the row.
     */
    private void getCityList() { // 跳转到拾取位置的界面前，先要获取位置的省市信息

        Map<String, String> kv = new HashMap<>();
        kv.put("fromAccountType", "doctor");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getProvincesWithCities.action", kv, this);
    }


    //更新用户信息
    private void checkInfoAndUpdate() {
        // Every value is read from the views, so picker results that only updated a view are still
        // saved. Mobile and memo may be empty, but the other five fields are checked in order and
        // the first empty one stops the save with a toast.
        String fullName = fullNameET.getText().toString();
        String sex = sexTV.getText().toString();
        String birthday = birthdayTV.getText().toString();
        String marriage = mgeTV.getText().toString();
        String city = locationTV.getText().toString();
        String mobile = mobileEt.getText().toString();
        String memo = memoEt.getText().toString();

        // pic is set only by a finished avatar upload, so an avatar uploaded earlier in this
        // session is carried into the save here.
        if (!TextUtils.isEmpty(pic)) {
            patient.setPic(pic);
        }
        if (TextUtils.isEmpty(fullName)) {
            Toast.makeText(UpdatePatientInfoActivity.this, "姓名不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(sex)) {
            Toast.makeText(UpdatePatientInfoActivity.this, "性别不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(birthday)) {
            Toast.makeText(UpdatePatientInfoActivity.this, "生日不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(marriage)) {
            Toast.makeText(UpdatePatientInfoActivity.this, "婚姻不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(city)) {
            Toast.makeText(UpdatePatientInfoActivity.this, "居住地不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }

        patient.setFullName(fullName);
        // The initials and their sort number are stored on the patient, presumably for
        // alphabetical grouping elsewhere.
        String pingyin = getPingYin(fullName);
        patient.setPingyin(pingyin);
        patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));

        Log.e("患者姓名", fullName);
        Log.e("患者拼音", pingyin);
        Log.e("患者拼音号码", getPingYinOrderNo(pingyin) + "");

        patient.setSex(sex);
        patient.setBirthday(birthday);
        patient.setMarriage(marriage);
        patient.setMobile(mobile);
        patient.setCityName(city);
        patient.setMemo(memo);

        // The overlay stays visible until the worker posts its result and MyHandler closes it.
        rlLoading.setVisibility(View.VISIBLE);
        // The form values are copied into the thread at this moment. accountNo and doctorAccountNo
        // are read from the activity when the thread runs.
        UpdatePatientInfo upinfoThread = new UpdatePatientInfo(fullName, mobile, sex, birthday, marriage, cityId, city, memo, patient.getPic());
        upinfoThread.setHandler(handler);
        upinfoThread.start();

    }

    /**
     * Builds a string of initials, one per character: each Chinese character gives the first
     * letter of its first pinyin reading, and any other character is kept as is. For example, a
     * two-character name whose readings start with z and s gives "ZS". If the uppercased, trimmed
     * result is empty or does not start with A to Z, it returns "{}".
     */
    private String getPingYin(String inputString) {
        String resultPingYin = "";
        // 逐字取拼音首字母
        for (int i = 0; i < inputString.length(); i++) {
            char c = inputString.charAt(i);
            // A null array means the character has no Hanyu Pinyin reading, as with Latin letters,
            // digits or symbols.
            String[] temp = PinyinHelper.toHanyuPinyinStringArray(c);
            if (temp != null) {
                resultPingYin += temp[0].charAt(0);//取首字母
            } else {//如果是英文或者其他符号,返回原文.
                resultPingYin += inputString.charAt(i);
            }
        }
        Log.e("姓名字母", resultPingYin.toUpperCase().trim() + "----------------");
        String trim = resultPingYin.toUpperCase().trim();
        if (trim.toCharArray().length > 0) {
            char c = trim.toCharArray()[0];
            if (c >= 'A' && c <= 'Z') {
                return trim;
            }
        }
        return "{}";
    }

    /**
     * Maps the first letter to its alphabet position: 'A' (65) gives 1 and 'Z' (90) gives 26.
     * Anything else, including "{}" and an empty or null string, gives 27, so those names sort
     * after Z.
     */
    private int getPingYinOrderNo(String pingyin) {
        int order = 27;
        if (pingyin != null && !pingyin.equals("")) {
            char index = pingyin.trim().toCharArray()[0];
            Log.e("char", index + "");
            if (index >= 'A' && index <= 'Z') {
                order = index - 64;
            }
        }
        return order;
    }

    @Override
    public void onSuccess(String url, String response) {
        // Only the province list request is handled here. Any other URL reported to this callback
        // is ignored.
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/getProvincesWithCities.action")) {
            Log.e("省", response);
            try {
                JSONObject object = new JSONObject(response);
                JSONArray array = object.getJSONArray("provinces");

                // The id lists and name lists are filled in parallel, so index i refers to the
                // same province in both, and index j to the same city. The lists are cleared
                // first, so opening the picker again does not append a second copy of the data.
                provinceIdList.clear();
                provinceList.clear();
                cityIdLists.clear();
                cityLists.clear();
                for (int i = 0; i < array.length(); i++) {
                    provinceIdList.add(array.getJSONObject(i).getString("locId"));
                    provinceList.add(array.getJSONObject(i).getString("name"));

                    JSONArray cityArray = array.getJSONObject(i).getJSONArray("cities");
                    ArrayList<String> cityIdList = new ArrayList<>();
                    ArrayList<String> cityList = new ArrayList<>();
                    for (int j = 0; j < cityArray.length(); j++) {
                        // Each city entry supplies both an id and a name, kept at the same index j
                        // in the two inner lists.
                        cityIdList.add(array.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("locId"));
                        cityList.add(array.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("name"));
                    }
                    cityIdLists.add(cityIdList);
                    cityLists.add(cityList);
                }

                // Code 5 opens the picker once parsing has finished. Code 10 re-enables the row
                // after a parse error or a network failure reported to onFailure.
                handler.sendEmptyMessage(5);

            } catch (JSONException e) {
                handler.sendEmptyMessage(10);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(String error) {
        // A failed request re-enables the location row through message 10.
        handler.sendEmptyMessage(10);
    }

    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Performs the blocking update request off the main thread and reports the outcome only
     * through mHandler. FLAG_CHOOSE_PHONE means accepted, FLAG_PICK_DATE carries the server's
     * message, and 100 means the request failed or the reply had no errorCode.
     */
    private class UpdatePatientInfo extends Thread {

        private String fullName; // 姓名
        private String mobile; // 用户电话
        private String sex; // 性别
        private String birthdate; // 出生日期
        private String cityId; // 居住地id
        private String marriage; // 婚姻状况
        private String cityName; // 居住地
        private String memo; // 备注
        private String pic;

        private Handler mHandler; // 消息处理器

        public UpdatePatientInfo(String fullName, String mobile, String sex, String birthdate, String marriage, String cityId, String cityName, String memo, String pic) {

            this.fullName = fullName;
            this.mobile = mobile;
            this.sex = sex;
            this.birthdate = birthdate;
            this.marriage = marriage;
            this.cityId = cityId;
            this.cityName = cityName;
            this.memo = memo;
            this.pic = pic;
        }

        /**
         * Must be called before start(), because run() posts to mHandler on every path.
         */
        public void setHandler(Handler handler) {

            this.mHandler = handler;
        }

        @Override
        public void run() {
            try {
                Map<String, String> kv = new HashMap<>();
                kv.put("patientAccountNo", accountNo);
                kv.put("fullName", fullName);
                kv.put("mobile", mobile);
                kv.put("sex", sex);
                kv.put("marriage", marriage);
                kv.put("birthday", birthdate);
                kv.put("memo", memo);
                kv.put("cityId", cityId);
                kv.put("cityName", cityName);
                kv.put("doctorAccountNo", doctorAccountNo);
                // pic is the patient's stored avatar, which may be the newly uploaded name if
                // checkInfoAndUpdate replaced it.
                kv.put("pic", pic);

                Log.e("pic", String.valueOf(pic));

                // 访问网络，更新病人个人信息，记录下返回结果
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/updatePatientInfo.action", kv);
                if (result != null) {
                    JSONObject json = new JSONObject(result);
                    // A reply without "errorCode", or a null result from synPost, reports a
                    // network error so the loading overlay is hidden.
                    if (!json.has("errorCode")) {
                        mHandler.sendEmptyMessage(100);
                        return;
                    }
                    // Only the exact errorCode "ACK" counts as success. Any other code shows the
                    // reply's "message" text, and a missing message throws and falls through to
                    // code 100.
                    if (json.getString("errorCode") != null && json.getString("errorCode").equals("ACK"))
                        mHandler.sendEmptyMessage(FLAG_CHOOSE_PHONE);
                    else {
                        String errmsg = json.getString("message");
                        Log.e("错误信息", errmsg);
                        mHandler.obtainMessage(FLAG_PICK_DATE, errmsg).sendToTarget();
                    }
                } else {
                    mHandler.sendEmptyMessage(100);
                }
            } catch (Exception e) {

                e.printStackTrace();
                mHandler.sendEmptyMessage(100);
            }
            super.run();
        }
    }

    private void closeLoading() {
        rlLoading.setVisibility(View.GONE);
    }

    /**
     * The cached bitmap saved after cropping is shown directly. The "profilestring" preference for
     * this account is set to empty.
     */
    private void uploadPicSuccess() {
        Toast.makeText(context, "头像上传服务器成功", Toast.LENGTH_SHORT).show();
        accountIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(accountNo));
        sharedata.edit().putString("profilestring" + accountNo, "").commit();
    }

    /**
     * Writes the edited patient into the local database row that matches its account, then
     * broadcasts "action.updatePatient" with the account and guest flag, returns the full patient
     * to the caller and closes the activity. The broadcast goes out only after the row update.
     */
    private void syncPatientToLocalDB() {
        FinalDb db = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        // Single quotes in the account are doubled so the value stays inside the SQL string
        // literal of the where clause.
        db.update(patient, "accountNo='" + String.valueOf(patient.getAccountNo()).replace("'", "''") + "'");

        Intent intent = new Intent();
        intent.putExtra("patient", patient.getAccountNo());
        intent.putExtra("patientGuest", patient.getGuest());
        intent.setAction("action.updatePatient");
        sendBroadcast(intent);

        Log.e("患者信息更新完成", "患者信息更新完成");

        Intent intent2 = new Intent(UpdatePatientInfoActivity.this, PatientActivity.class);
        intent2.putExtra("patient", patient);
        setResult(RESULT_OK, intent2);
        finish();
    }

    /**
     * Holds the activity weakly, so a message still queued after the activity is destroyed does
     * not keep it in memory. Such a message is simply dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<UpdatePatientInfoActivity> mActivity;

        MyHandler(UpdatePatientInfoActivity activity) {
            mActivity = new WeakReference<UpdatePatientInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final UpdatePatientInfoActivity activity = mActivity.get();

            // 已经被回收，就不再弹出Toast，以免造成报错
            if (activity == null) {
                return;
            }

            if (activity != null) {
                // Every message hides the loading overlay before the switch, so each result,
                // success or failure, ends the loading state.
                activity.closeLoading();
            }

            switch (msg.what) {
                // Codes 1 and 2 come from the upload thread: 1 means the server accepted the
                // avatar and 2 means it did not.
                case 1:
                    activity.uploadPicSuccess();
                    break;

                case 2:
                    Toast.makeText(activity, "头像上传服务器失败", Toast.LENGTH_SHORT).show();
                    break;

                // Codes 5 and 10 come from the city list callbacks: 5 opens the picker with the
                // parsed lists, and 10 restores the location row.
                case 5:
                    activity.showLocation();
                    break;

                case FLAG_CHOOSE_PHONE:
                    activity.syncPatientToLocalDB();
                    break;

                case FLAG_MODIFY_FINISH:
                    Log.e("更新个人信息", "更新个人信息");
                    activity.checkInfoAndUpdate();
                    break;

                case 10:
                    activity.hideLocation();
                    break;

                case FLAG_PICK_DATE:
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;

                // Code 100 from the update thread, or any other unhandled code, lands here as a
                // generic network error.
                default:
                    Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Re-enables the location row and hides the overlay, undoing what the location tap set up.
     */
    private void hideLocation() {
        if (rlLocation != null) {
            rlLocation.setEnabled(true);
        }
        rlLoading.setVisibility(View.GONE);
    }

    /**
     * Passes the province names and nested city names to the picker. The picker returns positions
     * into these same lists, which the FLAG_PICK_LOCATION branch resolves.
     */
    private void showLocation() {
        rlLoading.setVisibility(View.GONE);
        intent2 = new Intent();
        intent2.setClass(UpdatePatientInfoActivity.this, LocationPickActivity.class);
        intent2.putExtra("isUpdate", true);
        intent2.putExtra("provinceList", provinceList);
        intent2.putExtra("cityLists", cityLists);
        startActivityForResult(intent2, FLAG_PICK_LOCATION);
    }


    /**
     * Uploads the saved avatar on a background thread. A null or empty reply, an unparseable
     * result or a non-"ACK" code posts 2. Success stores the returned name in pic when non-empty
     * and then posts 1.
     */
    public void uploadFile(String inputFile, String picName) {

        try {
            String accountNo1 = accountNo;
            // The account is sent as a query parameter, and the file path and name are copied into
            // locals for the thread to use.
            String requestURL = "https://upload.clinic.example/uploadServlet" + "?fromAccountNo=" + accountNo1;
            String filePath1 = inputFile;
            String fileName1 = picName;


            new Thread(new Runnable() {

                public void run() {
                    String response = FileUploadUtil.uploadFile(requestURL, filePath1, fileName1);

                    if (response == null || response.equals("")) {
                        handler.sendEmptyMessage(2);
                        return;
                    }
                    Gson gson = new Gson();
                    Result result = gson.fromJson(response, Result.class);
                    // Gson maps the reply onto Result. Only an errorCode of exactly "ACK" counts
                    // as success.
                    if(result ==null || result.getErrorCode()==null || !"ACK".equals(result.getErrorCode())){
                        handler.sendEmptyMessage(2);
                        return;
                    }

                    // pic is written from this worker thread and read later on the main thread by
                    // checkInfoAndUpdate.
                    if(!TextUtils.isEmpty(result.getResult())){
                        pic = result.getResult();
                    }

                    handler.sendEmptyMessage(1);


                }
            }).start();


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}

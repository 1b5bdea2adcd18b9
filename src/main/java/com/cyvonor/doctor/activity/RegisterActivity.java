/*
 * Runs a registration screen that collects account, password, name, sex, marital status, birthday
 * and an optional avatar, then posts them to a patient-update endpoint. An avatar comes from a
 * gallery pick or a camera capture, passes through the crop screen, and comes back into
 * onActivityResult, which keeps the cropped path and decoded bitmap in fields. On submit,
 * createAccount checks the inputs. With no avatar it posts the profile at once; otherwise it saves
 * the bitmap as a PNG, uploads it on a worker thread, and posts the profile only after the upload
 * succeeds. The post's reply arrives in onSuccess and becomes handler messages that dismiss the
 * loading dialog and show a toast or store the credentials.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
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
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Result;
import com.cyvonor.thirdparty.icon.CropImageActivity;
import com.cyvonor.thirdparty.icon.ModifyAvatarDialog;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Title:注册页面
 * 
 */
@SuppressLint("SdCardPath")
public class RegisterActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    /**
     * Views are bound by ViewInject, and the click attribute sends taps to click(View), which
     * picks the action by view id.
     */
    @ViewInject(click = "click", id = R.id.login_btn_submit)
    private Button submitBtn;
    @ViewInject(click = "click", id = R.id.register_tv_submit)
    private TextView registerIv;
    @ViewInject(id = R.id.register_et_accountno)
    private EditText accountNoEt;
    @ViewInject(id = R.id.register_et_password)
    private EditText password;
    @ViewInject(id = R.id.register_et_fullname)
    private EditText fullnameET;
    @ViewInject(id = R.id.register_sp_sex)
    private Spinner sexSpinner;

    @ViewInject(id = R.id.register_sp_marriage)
    private Spinner marriageSpinner;
    /**
     * onCreate sets a null input type on this field, so its text changes only through the date
     * picker listener.
     */
    @ViewInject(click = "click", id = R.id.register_tv_birthday)
    private TextView birthdayTV;

    @ViewInject(id = R.id.account_iv_pic)
    private ImageView accountIconIV;



    /**
     * The cropped image path set in onActivityResult; when it is null or empty, createAccount
     * skips the upload and posts the profile directly.
     */
    private String accountIconPath;
    /**
     * Set in createAccount to the account number plus the cropped file's extension, then used as
     * the upload file name and as the "pic" value in the profile post.
     */
    private String accountIconName;

    private DialogLoading dialog_load;

    // 用户账户名

    private String accountNo;

    /**
     * Read from the password field in createAccount and again in updatePatient, and written to
     * shared preferences when the handler gets message 4.
     */
    private String passwordVal;

    /**
     * Taken from the starting intent's "mobile" extra; it pre-fills the account field and is sent
     * as "mobile" in the profile post.
     */
    private String mobile;

    /**
     * Filled once in onCreate; the selected entry's text is sent as is, and the first entry is the
     * default selection.
     */
    private List<String> sexList =new ArrayList<String>();

    private List<String> marriageList =new ArrayList<String>();

    private ArrayAdapter<String> sexAdapter;

    private ArrayAdapter<String> marriageAdapter;

    /**
     * Holds the bitmap decoded from the cropped file; savePhotoToSDCard re-encodes it to the
     * avatar folder before upload.
     */
    private Bitmap preUploadBM;

    //各种请求码的标志值
    private static final int FLAG_CHOOSE_IMG = 5;       //从本地图库读取
    /**
     * Code 5 or 6 leads to a crop request with code 7, whose result supplies the final avatar.
     */
    private static final int FLAG_CHOOSE_PHONE = 6;     //拍摄
    private static final int FLAG_MODIFY_FINISH = 7;    //剪切完成

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView tobackIV;

    /**
     * 拍照保存的临时文件名
     */
    private static String localTempImageFileName = "";

    /**
     * 系统异常提示
     */
    private TextView error_des;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // One loading dialog serves the whole screen: createAccount shows it, and the handler,
        // onSuccess and onDestroy dismiss it.
        dialog_load = new DialogLoading(RegisterActivity.this);

        // If the extra is absent, the account field starts empty and a null mobile value goes into
        // the profile map.
        mobile = getIntent().getStringExtra("mobile");
        // With no input type the keyboard cannot edit the birthday, so onDateSetListener is its
        // only writer.
        birthdayTV.setInputType(InputType.TYPE_NULL);
        birthdayTV.clearFocus();
        accountNoEt.setText(mobile);
        // The focus listener clears placeholder text from the password field the first time it
        // gains focus.
        password.setOnFocusChangeListener(focusListener);
        sexList.add("男");
        sexList.add("女");
        marriageList.add("未婚");
        marriageList.add("已婚");
        sexAdapter =new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sexList);
        marriageAdapter =new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,marriageList);
        // 设置样式
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        marriageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 加载适配器
        sexSpinner.setAdapter(sexAdapter);
        marriageSpinner.setAdapter(marriageAdapter);
        // Both spinners force themselves visible whenever the selection changes or is cleared.
        sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                parent.setVisibility(View.VISIBLE);
            }
        });

        marriageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                parent.setVisibility(View.VISIBLE);
            }
        });

        //设置点击监听
        accountIconIV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //显示对话框
                ModifyAvatarDialog ma_dialog = new ModifyAvatarDialog(RegisterActivity.this)
                {
                    @Override
                    public void doGoToImg()
                    {
                        dismiss();
                        //进入图片选择
                        Intent intent = new Intent();
                        // ACTION_PICK with an image type returns a Uri that the FLAG_CHOOSE_IMG
                        // branch turns into a file path.
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, FLAG_CHOOSE_IMG);
                    }

                    @Override
                    public void doGoToPhone()
                    {
                        dismiss();
                        //进入相机选择
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                        {
                            try
                            {
                                // The name is the current time in milliseconds plus ".png". It is
                                // kept in a static field because the FLAG_CHOOSE_PHONE branch
                                // rebuilds the same path from it after the camera returns.
                                localTempImageFileName = "";
                                localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";

                                // The folder is created before the camera app is asked to write
                                // into it.
                                File filePath =new File(MyApplication.getInstance().getFileFolder("/.anan")+"/register/");
                                if (!filePath.exists()) {
                                    filePath.mkdirs();
                                }

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                File f = new File(filePath, localTempImageFileName);
                                // Before API 24 a plain file Uri is passed. From N on, file Uris
                                // shared with other apps throw, so a FileProvider content Uri is
                                // used, and its authority must match the app's declared provider.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(f));
                                }else {
                                    Uri uriForFile = FileProvider.getUriForFile(getApplicationContext(), "com.cyvonor.doctor.activity.fileprovider", f);
                                    // Read and write access to the content Uri is granted to every
                                    // activity that can handle the capture intent, so whichever
                                    // camera app opens can write the photo.
                                    List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    for (ResolveInfo resolveInfo : resInfoList) {
                                        String packageName = resolveInfo.activityInfo.packageName;
                                        getApplicationContext().grantUriPermission(packageName, uriForFile,
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    }
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                                }

                                intent.putExtra("orientation", 0);
                                // If no activity handles the capture, the exception is caught and
                                // nothing further happens.
                                startActivityForResult(intent, FLAG_CHOOSE_PHONE);
                            }
                            catch (ActivityNotFoundException e)
                            {
                            }
                        }
                    }
                };
                //设置标题
                AlignmentSpan.Standard as1 =new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                // The title is drawn centered at 25 dip across its whole length.
                AbsoluteSizeSpan ass =new AbsoluteSizeSpan(25,true);
                SpannableStringBuilder spanText = new SpannableStringBuilder();
                String gl_choose_title =getString(R.string.gl_choose_title);
                spanText.append(gl_choose_title);
                spanText.setSpan(as1, 0, gl_choose_title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanText.setSpan(ass, 0, gl_choose_title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ma_dialog.setTitle(spanText);
                ma_dialog.show();
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Each branch runs only on RESULT_OK, so a cancelled pick, capture or crop leaves the
        // current avatar as it was.
        if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                //用户从图库选择图片后会返回所选图片的Uri
                Uri uri;

                //获取到用户所选图片的Uri
                uri = data.getData();

                //Uri带有authority时查询图片路径，否则直接使用Uri的路径
                if (!TextUtils.isEmpty(uri.getAuthority()))
                {
                    //查询选择图片的路径
                    Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    // A null cursor means the provider could not answer the query, so the flow
                    // stops with a toast.
                    if (cursor == null)
                    {
                        Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // moveToFirst fails on an empty result, and getColumnIndex returns -1 when the
                    // DATA column is absent; the cursor is closed before returning in both cases.
                    if (!cursor.moveToFirst() || columnIndex < 0)
                    {
                        cursor.close();
                        Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String path = cursor.getString(columnIndex);
                    cursor.close();
                    Log.i("iamge path", "path=" +path);

                    //跳转到剪切页面
                    Intent intent = new Intent(RegisterActivity.this, CropImageActivity.class);
                    // The crop screen takes the source path under "path" and returns the cropped
                    // file's path under the same key.
                    intent.putExtra("path", path);
                    startActivityForResult(intent, FLAG_MODIFY_FINISH);
                }
                else
                {
                    Log.i("iamge path", "path=" +uri.getPath());

                    //跳转到剪切页面
                    Intent intent = new Intent(RegisterActivity.this, CropImageActivity.class);
                    intent.putExtra("path", uri.getPath());
                    startActivityForResult(intent, FLAG_MODIFY_FINISH);
                }
            }
        }
        //拍摄返回
        else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK)
        {
            // This rebuilds the folder used in doGoToPhone, so the photo is found only if
            // localTempImageFileName still holds the name set before the capture.
            String mSelectPath = MyApplication.getInstance().getFileFolder("/.anan") + "/register/";
            File path=new File(mSelectPath);
            if(!path.exists()) {
                path.mkdirs();
            }

            File tempFile = new File(path,localTempImageFileName);

            //跳转到剪切页面
            Intent intent = new Intent(RegisterActivity.this, CropImageActivity.class);
            intent.putExtra("path", tempFile.getAbsolutePath());
            startActivityForResult(intent, FLAG_MODIFY_FINISH);
        }
        //从剪切图片返回的数据
        else if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                //得到图片的全路径
                String strPath = data.getStringExtra("path");
                Log.i("image path", "截取到的图片路径是 = " +strPath);
                File file =new File(strPath);
                // Bitmap and path are stored only when the cropped file exists; otherwise the
                // earlier avatar stays.
                if (file.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(strPath);
                    preUploadBM=bm;
                    accountIconIV.setImageBitmap(bm);
                    accountIconPath = strPath;
                }
            }
        }
    }

    /*修改头像上传*/
    public void uploadFile(final String filePath,final String fileName) {
        try {
            // fromAccountNo carries the accountNo field, which createAccount sets before calling
            // this method.
            final String requestUrl = "https://upload.clinic.example/uploadServlet?fromAccountNo="+accountNo;
            // The upload runs on its own thread because network calls on the main thread throw on
            // Android; results return through the handler, which was created on the main thread.
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = FileUploadUtil.uploadFile(requestUrl, filePath, fileName);
                    // Success needs a non-empty body that Gson parses to a Result with error code
                    // "ACK". The profile is then posted and message 1 is sent; any other outcome
                    // sends message 2, which dismisses the loader and shows a failure toast.
                    if (response != null && !response.equals("")) {
                        Gson gson = new Gson();
                        Result result = gson.fromJson(response, Result.class);
                        if (result != null && result.getErrorCode() != null
                                && "ACK".equals(result.getErrorCode())) {
                            updatePatient(accountIconName);
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            });
            mThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.register_tv_submit:
                register(this);
                break;
            case R.id.toback:
                finish();
                break;
            // The soft keyboard is hidden first so it does not cover the date picker.
            case R.id.register_tv_birthday:
                //隐藏软件盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // The picker always opens at 1980, month index 6 (July, since months are
                // zero-based), day 15, whatever the field already shows.
                new DatePickerDialog(RegisterActivity.this,
                        onDateSetListener,
                        1980, 6, 15).show();
                break;
            default:
                break;
        }
    }

    /**
     * The context argument is not read; this simply delegates to createAccount.
     */
    private void register(Context c) {
        createAccount();
    }

    /**
     * 用户注册
     */
    private void createAccount() {
        // Checks run in order: account, password, full name, birthday. The first one that fails
        // shows a toast and returns before the loader appears. Only the name and birthday are
        // trimmed, so an account or password made only of spaces passes.
        accountNo = accountNoEt.getText().toString();
        passwordVal = password.getText().toString();
        String birthday =birthdayTV.getText().toString();

        if (accountNo == null || accountNo.equals("") ) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
            return;
        }

        if (passwordVal == null || passwordVal.equals("") ) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String fullname = fullnameET.getText().toString();
        if (fullname == null || fullname.trim().equals("") ) {
            Toast.makeText(this, "请选输入姓名", Toast.LENGTH_SHORT).show();
            return;
        }


        if ((birthday == null || birthday.trim().equals(""))) {
            Toast.makeText(this, "请选择出生年月", Toast.LENGTH_SHORT).show();
            return;
        }

        // The loader is shown only after every check has passed.
        dialog_load.show();
        // With no avatar chosen, the profile is posted straight away and the upload step is
        // skipped.
        if (accountIconPath == null || accountIconPath.equals("")) {
            updatePatient("");
            return;
        }

        //本地保存
        String iconName = this.accountNo + accountIconPath.substring(accountIconPath.lastIndexOf("."));

        // The file name is the account number plus the cropped path's extension; for account "abc"
        // and ".../crop.jpg" it is "abc.jpg", though the content is always PNG. The method returns
        // an empty path when external storage is not mounted.
        String desPath = savePhotoToSDCard(MyApplication.getInstance().getFileFolder("/.anan") + "/account/icon/",iconName,
                preUploadBM);

      /*上传头像*/
        accountIconName = iconName;
        // The upload is asynchronous, so createAccount returns with the loader still showing until
        // a handler message or onSuccess dismisses it.
        uploadFile(desPath, accountIconName);
    }

    //更新用户信息
    private void updatePatient(String picName) {
        // Fields are read again at call time. When this runs after an upload, edits made while the
        // upload was in progress are what get sent.
        accountNo = this.accountNoEt.getText().toString();
        passwordVal = this.password.getText().toString();
        String fullName = this.fullnameET.getText().toString();
        // getSelectedItem is non-null here because both spinner lists were filled in onCreate.
        String sex = sexSpinner.getSelectedItem().toString();
        String marriage = marriageSpinner.getSelectedItem().toString();
        String birthday = this.birthdayTV.getText().toString();

        Map<String, String> stringMap = new HashMap<String, String>();
        stringMap.put("fromAccountNo", accountNo);
        stringMap.put("password", passwordVal);
        stringMap.put("fullName", fullName);
        stringMap.put("sex", sex);
        stringMap.put("marriage", marriage);
        stringMap.put("birthday", birthday);
        stringMap.put("mobile",mobile);
        stringMap.put("pic", accountIconName);
        // The reply is delivered to this activity's onSuccess, which tells this request apart by
        // its URL.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/updatePatient.action", stringMap, this);
    }


    /**
     * Messages come from the upload thread (1, 2) and from onSuccess (4, 100), and are handled on
     * the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://上传图片成功
                    break;
                case 2:
                    dialog_load.dismiss();
                    Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                    break;
                case 4:

                    dialog_load.dismiss();
                    //注册成功之后,保存用户名和密码。
                    SharedPreferences msp = getSharedPreferences("data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = msp.edit();
                    editor1.putString("loginname", accountNo);
                    editor1.putString("loginpassword", passwordVal);
                    editor1.commit();
                    Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    break;
                // Codes 5 to 7 start the activity registered for the given action and finish this
                // screen; 6 and 7 also show a toast.
                case 5://登陆
                    dialog_load.dismiss();
                    Intent intent = new Intent();
                    intent.setAction("com.cyvonor.doctor.activity.index");
                    startActivity(intent);
                    finish();
                    break;
                case 6://登陆失败
                    dialog_load.dismiss();
                    Intent intent1 = new Intent();
                    intent1.setAction("com.cyvonor.doctor.activity.login");
                    startActivity(intent1);
                    finish();
                    Toast.makeText(RegisterActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    dialog_load.dismiss();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.cyvonor.doctor.activity.login");
                    startActivity(intent2);
                    finish();
                    Toast.makeText(RegisterActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
                // Any other code, such as the 100 sent by onSuccess on a rejected registration,
                // only dismisses the loader.
                default:
                    dialog_load.dismiss();
                    break;
            }
        }
    };

    //修改生日
    DatePickerDialog.OnDateSetListener onDateSetListener=new DatePickerDialog.OnDateSetListener(){
        public void onDateSet(DatePicker arg0, int year,
                              int month, int dayOfMonth) {
            // The picker's month is zero-based, so one is added, and single digits get a leading
            // zero; the default 1980, 6, 15 becomes "1980-07-15".
            String birthday = year+"-"+(month+1<10?("0"+(month+1)):(month+1))+"-"+(dayOfMonth<10?("0"+dayOfMonth):dayOfMonth);
            birthdayTV.setText(birthday);
        }
    };

    View.OnFocusChangeListener focusListener = new android.view.View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                switch (v.getId()) {
                    case R.id.register_et_accountno:
                        if (accountNoEt.getText().toString().equals("请输入您的账号")) {
                            accountNoEt.setText("");
                        }
                        break;
                    case R.id.register_et_password:
                        if (password.getText().toString().equals("设置至少6位登陆密码")) {
                            // When the placeholder text is still shown, focusing the field clears
                            // it and switches to a masked password type so that what the user
                            // types is hidden.
                            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            password.setText("");
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    };

    /**
     * Returns the target file's absolute path, or "" when external storage is not mounted. The
     * path is returned even if writing failed and the file was deleted.
     */
    public String savePhotoToSDCard(String path, String photoName, Bitmap photoBitmap) {
        String savePathStr = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            File photoFile = new File(path,  photoName);
            savePathStr = photoFile.getAbsolutePath();
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                // A null bitmap leaves an empty file at the returned path; PNG is lossless, so the
                // quality value of 100 does not change the output.
                if (photoBitmap != null) {
                    if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                        fileOutputStream.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                // A partly written file is deleted when opening or writing the stream fails.
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, on success or error, and a failure while
                // closing is only printed.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return savePathStr;
    }


    /**
     * 界面销毁时 释放掉资源
     */
    @Override
    protected void onDestroy() {
        // A failure while dismissing the dialog is caught and printed, so super.onDestroy always
        // runs.
        try {
            dialog_load.dismiss();
        } catch (Exception e) {
            System.out.println("myDialog取消，失败！");
        }
        super.onDestroy();
    }

    @Override
    public void onLoading(long count, long current) {

    }

    @Override
    public void onSuccess(String url, String t) {
        // Only replies to the profile-update URL are handled; other URLs are ignored.
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/updatePatient.action")) {
            Gson gson = new Gson();
            // An "ACK" error code counts as success and sends message 4. Otherwise the server's
            // message, or a generic failure text when parsing gave null, is shown, and message 100
            // dismisses the loader.
            Result result = gson.fromJson(t, Result.class);
            if (result != null && result.getErrorCode() != null
                    && "ACK".equals(result.getErrorCode())) {
                dialog_load.dismiss();
                handler.sendEmptyMessage(4);
            } else {
                Toast.makeText(RegisterActivity.this, result != null ? result.getMessage() : "注册失败", Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessage(100);
            }
        }
    }

    @Override
    public void onFailure(String strMsg) {

    }
}

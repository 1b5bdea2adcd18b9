/*
 * Lets a doctor attach up to three prescription photos for a patient, upload each photo on its own
 * thread, and then post a picture prescription to the server with the returned URLs, the memo, the
 * fee and the extras this screen was launched with. uploadPicPaths is shared with the grid
 * adapter; it holds real file paths plus "add" and "" markers, and the adapter sends delete
 * requests back as handler message 6. On submit, the screen counts the pictures and asks for a
 * doctor signature if none is stored, then gotoSubmit starts one upload per picture. Each upload
 * reply returns as message 3, and once all replies are counted, UploadPrescriptionThread posts the
 * prescription and reports back as message 1, 2 or 5. Worker threads only write fields such as
 * urls and expressInfo; all screen changes go through MyHandler on the main thread.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.UploadPicGridAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimplePicturePrescriptionActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_CAMERA = 0;
    private RelativeLayout rlPatientInfo, rlTip1, rlMemo;

    private TextView tvPatientInfo, tvMemo;
    private String mobile;
    private String sex;
    private Patient patient = null;
    private DialogSelect existDialog;
    private String mAccountNo;
    private SharedPreferences sharedata;
    private TitleTextView ttvTitleName;
    private Context context;
    private Doctor doctor;
    private TitleImageView backTV;
    private EditText costET;
    private Button submitBtn;
    private DialogLoading dialog_load;
    private int screenWidth;
    private LinearLayout prescriptionDemoLL;
    private String recordContent;
    private DialogSelect uploadedDialog;
    private boolean again;
    private String diagnosis;

    private GridView uploadPicGV;

    /**
     * Holds real picture paths first, then at most one "add" entry for the add tile; "" entries
     * pad only the initial and reset state. Every count of pictures skips null, "" and "add".
     */
    private List<String> uploadPicPaths;
    private UploadPicGridAdapter uploadAdapter;
    /**
     * Number of uploads started by the current gotoSubmit; uploadPictureSuccess compares
     * resultNumber against it to know when every reply is in.
     */
    private int upLoadThreadCount;
    /**
     * One slot per grid position, three in all. An unused slot stays "", and a failed upload sets
     * its slot to null, so the two states can be told apart.
     */
    private String[] urls;
    private int resultNumber;
    private MyHandler handler;

    private String cost = "0";
    private String memo, age, patientAccountNo;
    private String drugType = "";
    private String fullName;
    private JSONArray expressInfo = null;

    private String patientInfo = "";
    /**
     * 处方加工方式
     */
    private int processingWay = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_simple_picture_prescription);
        // Created before the adapter so the grid can post delete (6) and permission (301) messages
        // to this activity.
        handler = new MyHandler(this);
        upLoadThreadCount = 0;
        resultNumber = 0;
        urls = new String[]{"", "", ""};
        backTV = findViewById(R.id.toback);
        backTV.setOnClickListener(this);

        prescriptionDemoLL = findViewById(R.id.ll_view_demo);
        prescriptionDemoLL.setOnClickListener(this);
        rlPatientInfo = findViewById(R.id.rl_patient_info);
        tvPatientInfo = findViewById(R.id.tv_patient_info);
        rlTip1 = (RelativeLayout) findViewById(R.id.rl_tip1);
        costET = findViewById(R.id.cost_et);
        submitBtn = findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(this);
        rlMemo = (RelativeLayout) findViewById(R.id.memo_rl);
        rlMemo.setOnClickListener(this);
        tvMemo = (TextView) findViewById(R.id.tv_memo);


        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        patient = (Patient) getIntent().getSerializableExtra("patient");
        if (patient != null) {
            patientAccountNo = patient.getAccountNo();
            patientInfo = "患者信息：" + patient.getFullName();
            sex = patient.getSex();
            if (!Util.isEmpty(sex)) {
                patientInfo = patientInfo + "," + sex;

            }
            if (patient.getAge() != null && patient.getAge() > 0) {
                patientInfo = patientInfo + "," + patient.getAge() + "岁";
            }
            mobile = patient.getMobile();
            if (!Util.isEmpty(mobile)) {
                patientInfo = patientInfo + "," + mobile;

            }
            rlPatientInfo.setVisibility(View.VISIBLE);
            tvPatientInfo.setText(patientInfo);

            rlTip1.setVisibility(View.GONE);

        } else {
            rlPatientInfo.setVisibility(View.GONE);
            tvPatientInfo.setText("");
            rlTip1.setVisibility(View.VISIBLE);
        }

        // The login name read here keys the fee and doctor entries read from the same preferences
        // file below.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        mAccountNo = sharedata.getString("loginname", "");
        dialog_load = new DialogLoading(this);

        ttvTitleName = findViewById(R.id.tv_title);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            ttvTitleName.setText(title);
        }
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Pre-fills the fee box with the last fee stored for this account, or leaves it empty when
        // none is stored.
        String inquiryFee = sharedata.getString("inquiryFee_" + mAccountNo, "");
        if (TextUtils.isEmpty(inquiryFee)) {
            inquiryFee = "";
        }
        costET.setText(inquiryFee);

        // If the stored doctor JSON is missing or cannot be parsed, doctor stays null, and
        // submitting then always goes through the signature screen first.
        String doctorJson = sharedata.getString("doctor" + mAccountNo, "");
        if (!doctorJson.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorJson, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }


        again = getIntent().getBooleanExtra("again", false);
        diagnosis = getIntent().getStringExtra("diagnosis");
        recordContent = getIntent().getStringExtra("recordContent");
        drugType = getIntent().getStringExtra("drugType");
        processingWay = getIntent().getIntExtra("processingWay", -1);
        // Overwrites the account number taken from patient above, but only when the extra is
        // present.
        String extraAccountNo = getIntent().getStringExtra("patientAccountNo");
        if (extraAccountNo != null) {
            patientAccountNo = extraAccountNo;
        }

        uploadPicGV = findViewById(R.id.gv_upload_pic);
        // Starts as the add tile plus two empty slots, the same three-entry shape that
        // resetUploadPicPaths restores.
        uploadPicPaths = new ArrayList<String>();
        uploadPicPaths.add("add");
        uploadPicPaths.add("");
        uploadPicPaths.add("");
        uploadAdapter = new UploadPicGridAdapter(context, handler, uploadPicPaths, screenWidth,
                0, 3);
        uploadPicGV.setAdapter(uploadAdapter);
        uploadPicGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        handleCameraPermission();


    }

    private void initUploadAdapter() {
        uploadAdapter.notifyDataSetChanged();
    }




    /**
     * Request code 27 is matched in onActivityResult, which forwards the finish page's OK result
     * to this screen's caller and closes it. expressInfo is set by the upload thread just before
     * it sends message 1, so it is available here.
     */
    private void gotoFinishPage() {
        Intent intent = new Intent(SimplePicturePrescriptionActivity.this, PrescriptionFinishedActivity.class);
        intent.putExtra("fromActivity", "picture");

        if (expressInfo != null) {
            intent.putExtra("expressInfo", expressInfo.toString());
        }
        if (patient != null) {
            intent.putExtra("patient", patient);
        }
        startActivityForResult(intent, 27);
    }



    /**
     * Handles message 6 from the grid adapter; the path to remove comes in the message Bundle
     * under "delPic", and a missing or empty path is ignored.
     */
    private void deletePicProcess(Message msg) {
        Bundle data = msg.getData();
        String path = data.getString("delPic");
        if (path != null && !path.equals("")) {
            delPic(path);
        }
    }






    /**
     * Runs on the main thread for every message 3, whether the upload worked or not. Each call
     * counts one result, and the prescription is posted once the count reaches the number of
     * uploads started and every upload returned a URL. With two pictures, the second reply
     * triggers the post.
     */
    private void uploadPictureSuccess(Message msg) {
        resultNumber++;
        String url = (String) msg.obj;
        int i = msg.arg1;
        urls[i] = url;
        // Uses >= rather than == so the post still fires if more replies arrive than were counted.
        // resultNumber is reset in gotoSubmit before each round.
        if (resultNumber >= upLoadThreadCount) {
            // Only null marks a failed upload. Unused slots keep their "" from gotoSubmit and
            // pass. Example: two pictures where the second upload fails gives ["x", null, ""], so
            // the error toast shows and nothing is posted.
            for (String u : urls) {
                if (u == null) {
                    submitPicturePreFailure("网络异常，请稍后重试");
                    return;
                }
            }
            // memo and cost are read here on the main thread so the worker thread does not touch
            // the views.
            memo = tvMemo.getText().toString();
            cost = costET.getText().toString();
            UploadPrescriptionThread exRecordThread = new UploadPrescriptionThread();
            exRecordThread.start();
        }
    }



    /**
     * Re-enables the submit button that gotoSubmit disabled, so the doctor can retry after a
     * server or network error.
     */
    private void submitPicturePreFailure(String msg) {
        if (dialog_load != null)
            dialog_load.dismiss();
        submitBtn.setEnabled(true);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }



    /**
     * Both buttons act the same way: with the "again" extra set, the form is cleared for another
     * prescription; otherwise the screen returns RESULT_OK and closes.
     */
    private void showUploadedDialog(String msg) {
        if (dialog_load != null)
            dialog_load.dismiss();
        uploadedDialog = new DialogSelect(context, msg, "", null, null, new View
                .OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        uploadedDialog.dismiss();
                        if (again) {
                            refreshView();
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                    case R.id.rl_cancel:
                        uploadedDialog.dismiss();
                        if (again) {
                            refreshView();
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                }
            }
        });
        uploadedDialog.show();
    }

    /**
     * Clears the pictures, fee and memo so another prescription can be entered. urls and
     * resultNumber are not touched here because gotoSubmit resets them before each round.
     */
    private void refreshView() {
        submitBtn.setEnabled(true);
        resetUploadPicPaths();
        costET.setText("");
        tvMemo.setText("");
        memo = "";
        cost = "";
    }
    private void resetUploadPicPaths(){
        uploadPicPaths.clear();
        uploadPicPaths.add("add");
        uploadPicPaths.add("");
        uploadPicPaths.add("");
        uploadAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    protected static String getAbsoluteImagePath(Context context, Uri uri) {
        String imagePath = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null,
                null, null);

        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        imagePath = cursor.getString(column_index);

        return imagePath;
    }


    /**
     * Builds an android.resource style string for the bundled prescription_demo drawable from its
     * package, type and entry names, and passes it through File.getAbsolutePath before handing it
     * to the preview screen.
     */
    private String getIdentify() {
        String uriStr = "android.resource://" + getResources().getResourcePackageName(R.drawable
                .prescription_demo) + "/"
                + getResources().getResourceTypeName(R.drawable.prescription_demo) + "/"
                + getResources().getResourceEntryName(R.drawable.prescription_demo);

        File file = new File(uriStr);
        return file.getAbsolutePath();
    }

    @Override
    public void onClick(View view) {
        // Reuses this activity's own launch intent, so the signature and edit screens receive
        // every extra this screen was started with, plus the ones added below.
        Intent intent = getIntent();
        switch (view.getId()) {
            case R.id.toback:
                // Leaving with at least one real picture asks for confirmation first; with none,
                // the screen closes at once.
                int uploadPicNumber = 0;
                for (String path : uploadPicPaths) {
                    if (path != null && !path.equals("") && !path.equals("add")) {
                        uploadPicNumber++;
                    }
                }
                if (uploadPicNumber > 0) {
                    showExistDialog();
                } else {
                    finish();
                }

                break;
            case R.id.btn_submit:
                int uploadCount = 0;
                for (String path : uploadPicPaths) {
                    if (path != null && !path.equals("") && !path.equals("add")) {
                        uploadCount++;
                    }
                }
                if (uploadCount == 0) {
                    Toast.makeText(this, "请添加至少一张图片", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A missing doctor profile or an empty signature picture routes to
                // SignatureActivity under request code 5. onActivityResult calls gotoSubmit when a
                // signature path comes back.
                if (doctor == null || TextUtils.isEmpty(doctor.getDoctorSignPic())) {
                    intent.setClass(context, SignatureActivity.class);
                    intent.putExtra("fromActivity", "prescription");
                    startActivityForResult(intent, 5);
                } else {
                    gotoSubmit();
                }
                break;
            case R.id.ll_view_demo:
                Intent demoIntent = new Intent(this, PicturePreviewActivity.class);
                demoIntent.putExtra("url", getIdentify());
                demoIntent.putExtra("smallPath", getIdentify());
                demoIntent.putExtra("isDemo", "Y");
                startActivity(demoIntent);
                break;
            case R.id.inquery_fee_rl:
                intent.setClass(this, EditActivity.class);
                intent.putExtra("title", "请输入咨询费");
                intent.putExtra("number", true);
                startActivityForResult(intent, 4);
                break;


        }
    }

    /**
     * The confirm button only closes the dialog and keeps the edits; the cancel button closes the
     * dialog and leaves the screen, dropping the pictures.
     */
    private void showExistDialog() {
        existDialog = new DialogSelect(context, "您上传了处方,是否放弃？", "", "继续编辑", "放弃",
                new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm:
                                existDialog.dismiss();

                                break;
                            case R.id.rl_cancel:
                                existDialog.dismiss();

                                finish();
                                break;

                        }
                    }
                });
        existDialog.show();
    }

    /**
     * Counts the pictures again because it is also reached from the signature result. Each round
     * resets resultNumber and urls before any upload starts, so replies from an earlier round do
     * not mix in.
     */
    private void gotoSubmit() {
        upLoadThreadCount = 0;
        for (String path : uploadPicPaths) {
            if (path != null && !path.equals("") && !path.equals("add")) {
                upLoadThreadCount++;
            }
        }
        if (upLoadThreadCount == 0) {
            Toast.makeText(this, "请添加至少一张图片", Toast.LENGTH_SHORT).show();
        } else {
            submitBtn.setEnabled(false);
            if (dialog_load != null)
                dialog_load.show("上传中");
            resultNumber = 0;
            urls = new String[]{"", "", ""};
            // The index i is the position in uploadPicPaths, counting markers too. resetPath and
            // delPic keep real paths at the front, so with two pictures the list [a, b, "add"]
            // uploads a to slot 0 and b to slot 1.
            int i = 0;
            for (String path : uploadPicPaths) {
                if (path != null && !path.equals("") && !path.equals("add")) {
                    uploadFile(path, i);
                }
                i++;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Request 1 returns a newly picked or captured picture path, 27 returns from the finish
        // page, and 5 returns from the signature screen; all three are acted on only when the
        // result is OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String path = i.getStringExtra("path");
                if (path != null && !path.equals("")) {
                    resetPath(path);
                }

            } else if (requestCode == 27) {
                setResult(RESULT_OK, i);
                finish();
            } else if (requestCode == 5) {//签名返回
                String path = i.getStringExtra("doctorSignPic");
                if (!TextUtils.isEmpty(path)) {
                    gotoSubmit();
                } else {
                    Toast.makeText(this, "签名失败，处方不能提交", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // The memo editor reports success with result code 1 rather than RESULT_OK, so it is
        // checked outside the OK branch.
        if (requestCode == 3 && resultCode == 1) {//备注
            tvMemo.setText(i.getStringExtra("content"));
        }
    }


    /**
     * Rebuilds the list as the existing real paths plus the new one, then adds the add tile only
     * while fewer than three pictures are held. Example: [a, "add"] plus b gives [a, b, "add"],
     * and [a, b, "add"] plus c gives [a, b, c] with no add tile.
     */
    private void resetPath(String path) {
        List<String> tempPaths = new ArrayList<>();
        for (String temp : uploadPicPaths) {
            if (temp != null && !temp.equals("") && !temp.equals("add")) {
                tempPaths.add(temp);
            }
        }
        tempPaths.add(path);
        if (tempPaths.size() < 3) {
            tempPaths.add("add");
        }
        uploadPicPaths.clear();
        uploadPicPaths.addAll(tempPaths);
        initUploadAdapter();
    }

    /**
     * Drops every entry equal to picPath, including duplicates, and puts the add tile back
     * whenever fewer than three pictures remain.
     */
    private void delPic(String picPath) {
        List<String> tempPaths = new ArrayList<>();
        for (String temp : uploadPicPaths) {
            if (temp != null && !temp.equals("") && !temp.equals("add") && !temp.equals(picPath)) {
                tempPaths.add(temp);
            }
        }
        if (tempPaths.size() < 3) {
            tempPaths.add("add");
        }
        uploadPicPaths.clear();
        uploadPicPaths.addAll(tempPaths);

        initUploadAdapter();
    }

    /**
     * Decodes the file at half its width and height, then center-crops it to a square on the
     * shorter side. Example: a 4000x3000 photo decodes to 2000x1500 and is cropped to 1500x1500.
     * Any exception, such as an unreadable file, returns null.
     */
    public Bitmap createBitmap(String path) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int realWidth = opts.outWidth;
            int realHeight = opts.outHeight;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            options.inJustDecodeBounds = false;
            options.outHeight = 0;
            options.outWidth = 0;
            Bitmap slightBmp = BitmapFactory.decodeFile(path, options);
            if (slightBmp.getHeight() == slightBmp.getWidth()) {
                return slightBmp;
            } else if (slightBmp.getHeight() > slightBmp.getWidth()) {
                return ThumbnailUtils.extractThumbnail(slightBmp, slightBmp.getWidth(), slightBmp.getWidth());
            } else {
                return ThumbnailUtils.extractThumbnail(slightBmp, slightBmp.getHeight(), slightBmp
                        .getHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }



    /**
     * Runs off the main thread. It reads memo and cost, which uploadPictureSuccess sets just
     * before start, and urls. It reports back only through handler messages 1, 2 and 5.
     */
    private class UploadPrescriptionThread extends Thread {

        @Override
        public void run() {
            // isSuccess here means a usable reply was sent (1 or 2). Any other outcome, including
            // a null response, a reply with no errorCode, or a non-ACK reply with no message,
            // falls through to message 5.
            try {
                boolean isSuccess = false;
                Map<String, String> maps = new HashMap<>();
                maps.put("fromAccountNo", mAccountNo);
                maps.put("fromAccountType", "doctor");
                maps.put("patientAccountNo", patientAccountNo);
                maps.put("picType", "picture");
                // The three URL slots map to picPath, picPath2 and picPath3; an unused slot is
                // posted as "".
                maps.put("picPath", urls[0]);
                maps.put("picPath2", urls[1]);
                maps.put("picPath3", urls[2]);

                maps.put("memo", memo);
                maps.put("inquiryFee", cost);
                maps.put("diagnosis", diagnosis);
                maps.put("recordContent", recordContent);
                // drugType is posted only when it is not blank, while diagnosis and recordContent
                // are always put in the map even when the intent had no such extra.
                if (UtilString.isNotBlank(drugType)) {
                    maps.put("drugType", drugType);
                }
                maps.put("processingWay", "" + processingWay);
                String str = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic-app.example/gateway/addPicturePrescription.action", maps);
                if (str != null) {
                    Log.e("收到上传图片处方返回值", str);
                    JSONObject j = new JSONObject(str);
                    if (j.has("errorCode")) {
                        if (j.getString("errorCode") != null && j.getString("errorCode").equals
                                ("ACK")) {
                            String msg = j.getString("message");
                            // An ACK reply without an expressInfo array throws here, before
                            // message 1 is sent, and ends in the catch block, which sends message
                            // 5.
                            expressInfo = j.getJSONArray("expressInfo");
                            Message message = handler.obtainMessage(1);
                            message.obj = msg;
                            message.sendToTarget();
                            isSuccess = true;
                        } else {
                            if (j.has("message")) {

                                String msg = j.getString("message");
                                if (msg != null) {
                                    Message message = handler.obtainMessage(2);
                                    message.obj = msg;
                                    message.sendToTarget();
                                    isSuccess = true;
                                }
                            }

                        }
                    }
                }
                if (!isSuccess) {
                    handler.sendEmptyMessage(5);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }
            super.run();
        }
    }

    //定义Handler对象
    static class MyHandler extends Handler {
        //定义弱引用实例
        WeakReference<SimplePicturePrescriptionActivity> mActivity;

        MyHandler(SimplePicturePrescriptionActivity activity) {
            mActivity = new WeakReference<SimplePicturePrescriptionActivity>(activity);
        }

        //在handleMessage()方法中处理消息
        @Override
        public void handleMessage(Message msg) {
            SimplePicturePrescriptionActivity activity = mActivity
                    .get();

            if (activity == null) {
                return;
            }
            // Every message, including each single upload reply and the delete message, hides the
            // loading dialog before it is dispatched.
            activity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    String message = (String) msg.obj;
                    activity.gotoFinishPage();
                    break;
                case 2:
                    String presMsg = (String) msg.obj;
                    activity.submitPicturePreFailure(presMsg);
                    break;
                case 3:// 上传图片返回
                    activity.uploadPictureSuccess(msg);
                    break;
                case 5:
                    activity.submitPicturePreFailure("网络异常，请稍后重试");
                    break;
                case 6:
                    activity.deletePicProcess(msg);
                    break;
                // Message 301 re-runs the camera permission check that onCreate first starts.
                case 301:
                    activity.handleCameraPermission();
                    break;
            }

        }

    }

    /**
     * Uploads one picture on a new thread and always answers with message 3, where arg1 is the
     * grid slot i and obj is the server's "result" path on an ACK reply. The file name is the text
     * after the last "/", or the whole path when it has none.
     */
    public void uploadFile(final String fullPath, final int i) {
        final String filename = fullPath.substring(fullPath.lastIndexOf("/") + 1);
        Log.e("上传文件名", filename);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fileUrl = "https://upload.clinic-app.example/uploadServlet?picType=prescription";
                    boolean isSuccess = false;
                    String result = FileUploadUtil.uploadForumPicFile(fileUrl, fullPath, filename);
                    if (result != null && !result.equals("")) {
                        Log.e("上传图片返回值", result);
                        JSONObject returnJson = new JSONObject(result);

                        // A reply whose "result" is null, or whose errorCode is not ACK, is
                        // treated as a failed upload below.
                        if (returnJson.getString("errorCode") != null && returnJson.getString
                                ("errorCode").equals("ACK")) {
                            String picPath = returnJson.getString("result");
                            if (picPath != null) {
                                Message message = handler.obtainMessage(3);
                                message.arg1 = i;
                                message.obj = picPath;
                                message.sendToTarget();
                                isSuccess = true;
                            }
                        }
                    } else {
                        Log.e("上传图片返回值", "为空");
                    }
                    // Failure still sends message 3, with obj left null, so the completion count
                    // in uploadPictureSuccess still reaches its total.
                    if (!isSuccess) {
                        //上传失败
                        Message message = handler.obtainMessage(3);
                        message.arg1 = i;
                        message.sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message message = handler.obtainMessage(3);
                    message.arg1 = i;
                    message.sendToTarget();
                }
            }
        }).start();
    }


    /**
     * On each touch down, the keyboard is hidden when the inherited isShouldHideKeyboard check
     * says the touch is outside the focused view. The event is then passed on as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }


}

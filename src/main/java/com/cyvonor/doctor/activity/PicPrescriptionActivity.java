/*
 * Lets a doctor attach up to three prescription photos, enter a dose count, fee and memo, and send
 * them as one picture prescription for a patient. Photos come from CameraActivity results or an
 * initial "path" extra. Each is shown as a square thumbnail in picLL, and its local path is kept
 * in pathList in the same order. On submit, each path is uploaded on its own thread, and the
 * main-thread handler collects the returned URLs into urls by slot. Once every slot has answered
 * with a URL, UploadPrescriptionThread posts the form, and handler messages 1, 2 or 5 end the
 * submit.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.MyLinearLayout4;
import com.cyvonor.view.MyXYImageView;
import com.cyvonor.view.MyXYImageView16;
import com.cyvonor.view.TitleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图文处方
 */
public class PicPrescriptionActivity extends Activity implements
        View.OnClickListener {
    private TitleImageView backTV;
    private String mAccountNo;
    private SharedPreferences sharedata;
    private DialogLoading dialog_load;
    private MyLinearLayout4 picLL;// 放置多图片的线性布局
    private LayoutInflater inflater;
    private MyXYImageView prescriptionDemoIV;
    private MyXYImageView addIV;
    private int screenWidth;
    private EditText inquiryFeeET;
    private RelativeLayout inquiryFeeRL;
    private TextView memoTV;// 备注
    private RelativeLayout memoLL;
    private String memo;// 备注信息
    private Button submitBtn;
    private int upLoadThreadCount;// 需要上传的图片数量
    private int resultNumber;// 返回的图片上传结果数量
    private int inquiryFee;// 咨询费
    private String[] urls; // 上传到服务器的url地址：0-1张图片，1-2张图片，2-3张图片
    private String patientAccountNo;//患者账号

    /**
     * Kept in the same order as the thumbnails in picLL, because each new path is appended right
     * after its view is inserted at index pathList.size(). On submit, entries 0 to 2 are uploaded
     * into the matching urls slots.
     */
    private List<String> pathList;// 图片的本地地址集合
    private EditText qtyET;

    private RelativeLayout processingWayLL;//处理方式
    private TextView processingWayTV;
    private String processWay;//处理方式
    private int qty;//处方付数

    /**
     * Set from the "gone" extra of a request-code-2 result. When true, submit skips the dose-count
     * and processing-way checks.
     */
    private boolean noShow=false;
    private String drugType;
    private RelativeLayout  amountRL;//中药付数的ui
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_prescription);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The screen width in pixels sets the thumbnail size that createBitmap aims for.
        screenWidth = dm.widthPixels;
        upLoadThreadCount = 0;// 初始上传图片线程数
        resultNumber = 0;
        inquiryFee = 0;
        memo = "";
        // Three empty slots, one for each possible photo. Submit replaces this array before
        // uploading, so these values only matter before the first submit.
        urls = new String[]{"","",""};
        float density = dm.scaledDensity;
        pathList = new ArrayList<String>();
        backTV = this.findViewById(R.id.toback);
        backTV.setOnClickListener(this);
        picLL = this.findViewById(R.id.pic_ll);
        inflater = LayoutInflater.from(this);

        /**
         * 处方示例图片
         */
        prescriptionDemoIV = this.findViewById(R.id.prescriptionDemoPic);
        prescriptionDemoIV.setOnClickListener(this);

        /**
         * 添加
         */
        addIV = findViewById(R.id.add_iv);
        addIV.setOnClickListener(this);

        inquiryFeeRL = findViewById(R.id.inquery_fee_rl);
        inquiryFeeET = findViewById(R.id.inquery_fee_tv);
        qtyET = findViewById(R.id.et_qty);
        processingWayTV = findViewById(R.id.tv_processing_way);

        memoLL = findViewById(R.id.memo_rl);
        memoLL.setOnClickListener(this);
        memoTV = findViewById(R.id.memo_tv);

        submitBtn = findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(this);

        // An optional first photo handed in by the caller goes in at index 0 before any other
        // photo is added.
        String path = getIntent().getStringExtra("path");
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        if (path != null && path.length() > 0) {
            addPic(path, 0);
            pathList.add(path);
        }
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // The sender's account number comes from the "loginname" preference and is empty if none
        // was saved.
        mAccountNo = sharedata.getString("loginname", "");
        dialog_load = new DialogLoading(this);
        // Both values must be read before initDrugType runs, because it builds the label from
        // them.
        drugType = getIntent().getStringExtra("drugType");
        processWay  = getIntent().getStringExtra("processWay");
        initDrugType();
    }

    /**
     * Shows a label for drugType. For ZY only, processWay picks the label: codes 0 to 3 each have
     * one, and any other code leaves the text unchanged. If either value is empty, the view keeps
     * its layout default.
     */
    private void initDrugType(){
        if(!TextUtils.isEmpty(drugType) && !TextUtils.isEmpty(processWay)){
            if("KLJ".equals(drugType)){
                processingWayTV.setText("中药颗粒剂");
            }else if("ZCY".equals(drugType)){
                processingWayTV.setText("西药及中成药");
            }else if("ZY".equals(drugType)){
                if(processWay.equals("0")){
                    processingWayTV.setText("饮片");
                }else if(processWay.equals("1")){
                    processingWayTV.setText("制丸");
                }else if(processWay.equals("2")){
                    processingWayTV.setText("打粉");
                }else if(processWay.equals("3")){
                    processingWayTV.setText("膏方");
                }
            }

        }
    }

    /**
     * Created on the UI thread while the activity is constructed, so the no-argument Handler runs
     * every message on the main thread. The upload threads only send messages here, and all view
     * and counter updates happen in handleMessage.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 上传处方服务返回
                    // Messages 1, 2 and 5 each end a submit. Each one re-enables the button that
                    // onClick disabled and closes the loading dialog if it is still up.
                    submitBtn.setEnabled(true);
                    if (dialog_load.isShowing()) {
                        dialog_load.dismiss();
                    }
                    // Passing true makes the dialog's OK button return RESULT_OK and close this
                    // screen.
                    showResultDialog((String) msg.obj, true);
                    break;
                case 2:// 连接成功，处理失败
                    submitBtn.setEnabled(true);
                    if (dialog_load.isShowing()) {
                        dialog_load.dismiss();
                    }
                    Toast.makeText(PicPrescriptionActivity.this, (String) msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:// 上传图片返回
                    resultNumber++;
                    String imgUrl = (String) msg.obj;
                    // msg.arg1 is the slot index given to uploadFile. Answers may arrive in any
                    // order and still land in the slot of their own photo.
                    urls[msg.arg1] = imgUrl;
                    // Every upload thread sends exactly one message 3, success or not, so the
                    // prescription post starts once all slots have answered, and only when no
                    // upload failed. A failed slot holds null; the slots are reset to "" at each
                    // submit.
                    if (resultNumber >= upLoadThreadCount) {
                        if (Arrays.asList(urls).contains(null)) {
                            handler.sendEmptyMessage(5);
                        } else {
                            new UploadPrescriptionThread().start();
                        }
                    }
                    // Hidden on every upload answer, whatever the outcome of the submit.
                    prescriptionDemoIV.setVisibility(View.GONE);
                    break;
                case 5:// 无效连接
                    submitBtn.setEnabled(true);
                    if (dialog_load.isShowing()) {
                        dialog_load.dismiss();
                    }
                    Toast.makeText(PicPrescriptionActivity.this, "上传处方失败",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * With isFinish false the button only closes the dialog. Every call in this class passes true.
     */
    private void showResultDialog(String msg, final boolean isFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                PicPrescriptionActivity.this);
        builder.setMessage(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isFinish) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private String getIdentify(){
        // Builds a resource-style string from the package, type and entry name of the demo
        // drawable and returns it through File.getAbsolutePath. The preview receives it as its
        // "url", with isDemo set to Y.
        String uriString = "android.resource://"+getResources().getResourcePackageName(R.drawable.prescription_demo)+"/"
                +getResources().getResourceTypeName(R.drawable.prescription_demo)+"/"
                +getResources().getResourceEntryName(R.drawable.prescription_demo);
       return new File(uriString).getAbsolutePath();
    }

    @Override
    public void onClick(View v) {
        // This is the intent that started the activity, so the camera, memo and fee screens
        // receive all of its extras, such as path and patientAccountNo, along with the ones set
        // here.
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.prescriptionDemoPic://预览图片
                Intent picIntent = new Intent(this, PicturePreviewActivity.class);
                picIntent.putExtra("url", getIdentify());
                picIntent.putExtra("isDemo", "Y");
                this.startActivity(picIntent);
                break;
            case R.id.add_iv:// 处方照片
                // A size above 2 stops the add, so at most three photos are allowed, matching the
                // three urls slots.
                if (pathList.size() > 2) {
                    Toast.makeText(PicPrescriptionActivity.this, "最多只能添加三张图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.setClass(PicPrescriptionActivity.this, CameraActivity.class);
                intent.putExtra("isFirst", false);
                // The reply comes back under request code 1, where onActivityResult appends the
                // returned photo.
                startActivityForResult(intent, 1);
                break;
            case R.id.memo_rl:// 处方备注
                intent.setClass(PicPrescriptionActivity.this,
                        NameEditActivity.class);
                intent.putExtra("title", "请输入备注");
                intent.putExtra("number", false);
                // The current memo text is passed in so it can be edited. The reply comes back
                // under request code 3.
                intent.putExtra("content", memoTV.getText().toString());
                startActivityForResult(intent, 3);
                break;
            case R.id.btn_submit:
                // The dose count and the fee are read from their fields on each submit, and an
                // empty field counts as 0.
                qty = 0;
                String inputQty = qtyET.getText().toString().trim();
                if(inputQty!=null && inputQty.length()>0){
                    qty = Integer.parseInt(inputQty);
                }else {
                    qty = 0;
                }
                String inputInquiryFee = inquiryFeeET.getText().toString().trim();
                if (inputInquiryFee != null && inputInquiryFee.length() > 0)
                    inquiryFee = Integer.parseInt(inputInquiryFee);
                else
                    inquiryFee = 0;

                // Unless noShow is set, a count below 1 or a missing processing way stops the
                // submit before anything is uploaded. For example, an empty count field gives qty
                // 0 and shows the count toast.
                if(!noShow) {
                    if (qty < 1) {
                        Toast.makeText(PicPrescriptionActivity.this, "请输入处方付数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (processWay == null || processWay.length() == 0) {
                        Toast.makeText(PicPrescriptionActivity.this, "请选择中药剂型", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (pathList.size() == 0) {
                    Toast.makeText(PicPrescriptionActivity.this, "请添加至少一张图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog_load.show();
                // Stays disabled until the handler receives message 1, 2 or 5, so a second tap
                // cannot start a parallel set of uploads.
                submitBtn.setEnabled(false);
                // 上传图片
                upLoadThreadCount = Math.min(3, pathList.size());
                resultNumber = 0;
                urls = new String[]{"","",""};
                for (int i = 0; i < upLoadThreadCount; i++) {
                    uploadFile(pathList.get(i), i);
                }
                break;
            case R.id.inquery_fee_rl:// 咨询费
                intent.setClass(PicPrescriptionActivity.this,
                        EditActivity.class);
                intent.putExtra("title", "请输入咨询费");
                intent.putExtra("number", true);
                // The reply comes back under request code 4.
                startActivityForResult(intent, 4);
                break;
            case R.id.toback:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {// 拍照或者选择图片
            String path = data.getStringExtra("path");
            if (path != null && !path.equals("")) {
                prescriptionDemoIV.setVisibility(View.GONE);
                // Inserting the view at pathList.size() before appending the path keeps the view
                // index and the list index equal.
                addPic(path, pathList.size());
                pathList.add(path);
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {// 中药处方
            // Only the "gone" flag is kept from this result, and it switches the submit checks
            // through noShow.
            data.getStringExtra("drugType");
            noShow=data.getBooleanExtra("gone",false);
        } else if (requestCode == 3 && resultCode == Activity.RESULT_FIRST_USER) {// 处方备注
            // The memo screen answers with RESULT_FIRST_USER rather than RESULT_OK, and only that
            // code updates memo.
            memo = data.getStringExtra("content");
            memoTV.setText(memo);
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {// 咨询费
            // A value that cannot be parsed leaves the fee at 0. The field then shows the number
            // with the 元 suffix, so content "50" appears as 50元.
            inquiryFee = 0;
            String inputInquiryFee = data.getStringExtra("content");
            if (inputInquiryFee != null && inputInquiryFee.length() > 0) {
                try {
                    inquiryFee = Integer.parseInt(inputInquiryFee);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                inquiryFeeET.setText(inquiryFee + "元");
            }
        }else if (requestCode == 27 && resultCode == Activity.RESULT_OK) {
            // Passes the result data unchanged to this activity's caller and closes this screen.
            setResult(Activity.RESULT_OK,data);
            finish();
        }

    }

    /**
     * 添加图片信息
     */
    private void addPic(final String path, int index) {
        // Inflated without a parent so it can be inserted at the given index in picLL.
        View view = inflater.inflate(R.layout.view_forum_pic, null);
        MyXYImageView iv = view.findViewById(R.id.image);
        // createBitmap returns null when decoding fails, and the view then shows no image.
        Bitmap thumb = createBitmap(path);
        iv.setImageBitmap(thumb);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a thumbnail previews the full local file, with isDemo set to N.
                Intent intent = new Intent(PicPrescriptionActivity.this,
                        PicturePreviewActivity.class);
                intent.putExtra("url", path);
                intent.putExtra("isDemo", "N");
                startActivity(intent);
            }
        });
        picLL.addView(view, index);
        MyXYImageView16 deleteIV = (MyXYImageView16) view
                .findViewById(R.id.delete_iv);
        deleteIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this view and this path, so delete removes the first equal
                // path string from pathList. Once no photo is left, the demo image shows again.
                picLL.removeView(view);
                pathList.remove(path);
                if (pathList.size() <= 0) {
                    prescriptionDemoIV.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 获取bitmap，按屏幕宽度的四分之一左右缩放，并裁剪为正方形
     */
    public Bitmap createBitmap(String path) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int width = opts.outWidth;
            int height = opts.outHeight;
            int sampleSize = 1;

            // Doubles the sample size while both sides are still above a quarter of the screen
            // width. On a 1080-pixel screen the limit is 270, so a 4000x3000 photo goes through 2,
            // 4 and 8 to 16, where its width of 250 ends the loop.
            while (width / sampleSize > screenWidth / 4 && height / sampleSize > screenWidth / 4) {
                sampleSize *= 2;
            }

            // 设置分辨率
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;// 设置图片缩放大小
            options.inJustDecodeBounds = false;
            options.outHeight = 0;
            options.outWidth = 0;
            // At a sample size of 16, the 4000x3000 example decodes to about 250x187.
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // 按较短边裁剪为正方形
            if (bitmap.getHeight() == bitmap.getWidth()) {
                return bitmap;
            } else if (bitmap.getHeight() > bitmap.getWidth()) {
                return ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getWidth());
            } else {
                return ThumbnailUtils.extractThumbnail(bitmap, bitmap.getHeight(), bitmap.getHeight());
            }
        } catch (Exception e) {
        }
        // Any exception, including one from a failed decode that left bitmap null, ends here with
        // null.
        return null;
    }

    /**
     * 上传本地图片文件
     */
    public void uploadFile(final String path, final int id) {
        // The name is the text after the last slash, or the whole path when there is none.
        final String fileName = path.substring(path.lastIndexOf("/") + 1);
        Log.e("上传文件名", fileName);
        // Runs off the main thread because uploadForumPicFile returns the server's response
        // directly, and that response is read right away.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://upload.clinic.example/uploadServlet?picType=prescription";
                try {
                    boolean uploadResult = false;
                    String result = FileUploadUtil.uploadForumPicFile(url,
                            path, fileName);
                    // Only a non-empty response whose errorCode is ACK counts as success, and its
                    // result field becomes the slot's URL.
                    if (result != null && !result.equals("")) {
                        Log.e("上传图片返回值", result);
                        JSONObject jObj = new JSONObject(result);
                        if (jObj.getString("errorCode") != null
                                && jObj.getString("errorCode").equals("ACK")) {
                            String imgUrl = jObj.getString("result");
                            if (imgUrl != null) {
                                Message msg = handler.obtainMessage(3);
                                msg.arg1 = id;
                                msg.obj = imgUrl;
                                msg.sendToTarget();
                                uploadResult = true;
                            }
                        }
                    } else {
                        Log.e("上传图片返回值", "为空");
                    }
                    // uploadResult stays false for an empty response or a non-ACK code. The
                    // message then carries no obj, and the handler stores null for the slot.
                    if (!uploadResult) {
                        Message msg = handler.obtainMessage(3);
                        msg.arg1 = id;
                        msg.sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing field or a malformed response still answers for this slot, so the
                    // handler's count can reach upLoadThreadCount.
                    Message msg = handler.obtainMessage(3);
                    msg.arg1 = id;
                    msg.sendToTarget();
                }
            }
        }).start();
    }

    /**
     * 上传处方
     *
     */
    private class UploadPrescriptionThread extends Thread {
        @Override
        public void run() {
            // Started by the handler only after every photo slot has answered with a URL. It reads
            // urls, qty, inquiryFee, memo and processWay straight from the activity's fields.
            try {
                // success means message 1 or 2 has already been sent. Otherwise message 5 reports
                // the failure, so each run that finishes or throws an Exception sends exactly one
                // closing message.
                boolean success = false;
                String webUrl = "https://m.clinic.example/gateway/addPicturePrescription.action";
                Map params = new HashMap();
                params.put("fromAccountNo", mAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("patientAccountNo", patientAccountNo);
                params.put("picType", "picture");
                // Slots for photos that were not taken keep their empty string.
                params.put("picPath", urls[0]);
                params.put("picPath2", urls[1]);
                params.put("picPath3", urls[2]);
                params.put("processingWay", processWay);
                params.put("inquiryFee", inquiryFee + "");
                params.put("memo", memo);
                params.put("qty", qty + "");
                Log.e("付数",qty+"");
                Log.e("processWay",processWay);
                String result = WebRequestUtils.getInstance(
                        PicPrescriptionActivity.this.getApplicationContext())
                        .synPost(webUrl, params);
                if (result != null) {
                    Log.e("收到上传图片处方返回值", result);
                    JSONObject jObj = new JSONObject(result);
                    // An ACK code yields message 1, whose server message goes into the result
                    // dialog. Any other code that comes with a message yields message 2 and a
                    // toast.
                    if (jObj.has("errorCode")) {
                        if (jObj.getString("errorCode") != null
                                && jObj.getString("errorCode").equals("ACK")) {
                            String finishMsg = jObj.getString("message");
                            Message message = handler.obtainMessage(1);
                            message.obj = finishMsg;
                            message.sendToTarget();
                            success = true;
                        } else if (jObj.has("message")) {
                            String failureMsg = jObj.getString("message");
                            if (failureMsg != null) {
                                Message message = handler.obtainMessage(2);
                                message.obj = failureMsg;
                                message.sendToTarget();
                                success = true;
                            }
                        }
                    }
                }
                if (!success) {
                    handler.sendEmptyMessage(5);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }
            super.run();
        }
    }

}

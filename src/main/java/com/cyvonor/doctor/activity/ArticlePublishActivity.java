/*
 * Lets a doctor write a new article or edit an existing one in a rich HTML editor, add, replace or
 * delete images in it, and save it to a server. onCreate sets up the editor, the image popup and a
 * main-thread handler; when the isFrom extra is 1 it also fills the title and HTML from the
 * intent. Picked or cropped images go to uploadFile, whose background thread posts the stored path
 * to the handler as message 4; uploadPictureSuccess then inserts that image or swaps it for the
 * one at currentUrl. Saving passes through a confirm dialog and a worker thread whose reply,
 * message 2, leads to afterSubmitSuccess, which opens the follow-up screen with request code 12.
 * The threads started here reach the UI only through the handler.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;

import com.cyvonor.doctor.activity.databinding.ActivityArticlePublishBinding;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.PicCrop;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogSelect;
import com.example.qrcode.ScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.leo.copytoutiao.utils.KeyBoardUtils;
import com.leo.copytoutiao.utils.RichUtils;
import com.leo.copytoutiao.utils.popup.CommonPopupWindow;
import com.leo.copytoutiao.view.RichEditor;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.pictureselector.PictureSelectorUtils;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlePublishActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the multi-image return that onActivityResult matches together with result
     * code 1004; it must stay distinct from 11, 12 and the crop request code handled there.
     */
    private final int SELECT_IMAGE_RESULT = 104;
    ActivityArticlePublishBinding binding;
    /**
     * A value of 1 means an existing article is being edited. Only then does onCreate read title,
     * content, articleId and the group extras; otherwise they stay null.
     */
    private int isFrom;
    /**
     * 图片选择集合
     */
    private ArrayList<ImageItem> selectImages = new ArrayList<>();
    /**
     * Snapshots of the form, refreshed by cancelEdit and saveArticle just before use, because
     * saveArticleThread reads them from another thread and afterSubmitSuccess forwards title.
     */
    private String title;
    private String content;
    /**
     * Null for a new article, in which case the save request carries no articleId.
     */
    private String articleId;
    private String doctorAccountNo;
    /**
     * The group values are forwarded to the follow-up screen only when groupType is not blank.
     */
    private String groupType;
    private String groupNo,groupName;
    /**
     * Normalised to an empty string in onCreate, so the value forwarded in afterSubmitSuccess is
     * never null.
     */
    private String patientAccountNo;
    private Context context;
    /**
     * Preferences file "data"; supplies the login name and the per-doctor first-scan flag read in
     * onClick.
     */
    private SharedPreferences sharedata;
    /**
     * Created lazily by showLoadingDialog and hidden by the handler on every message. onStop and
     * onDestroy set it to null, so the next show builds a new one.
     */
    private DialogLoading loadingDialog;
    /***返回退出编辑**/
    private DialogSelect existDialog;
    /**
     * 更新图片弹框
     */
    private CommonPopupWindow popupWindow;
    /**
     * src of the image last tapped in the editor. Empty means the next uploaded picture is
     * inserted; otherwise it replaces this image. It is cleared after a replace or a delete.
     */
    private String currentUrl = "";
    private ImageDownLoader mImageDownLoader;
    private String fromPage = "";

    /**
     * Holds the activity only weakly, so messages still queued from the upload or save threads do
     * not keep a finished screen alive; if the activity is gone, the message is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<ArticlePublishActivity> mActivity;

        MyHandler(ArticlePublishActivity activity) {
            mActivity = new WeakReference<ArticlePublishActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArticlePublishActivity activity = mActivity.get();
            if (null == activity) {
                return;
            }
            // Runs for every message code, including ones whose sender never showed the dialog;
            // hideLoadingDialog returns early when there is no dialog.
            activity.hideLoadingDialog();
            // Codes used in this class: 2 carries the save reply in the "resultJsonStr" data key,
            // 3 carries a message in "errorMsg", and 4 carries an uploaded picture path in
            // msg.obj.
            switch (msg.what) {
                case 2://请求成功
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.afterSubmitSuccess(resultJsonStr);
                    break;
                case 3://网络异常
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // The picture path travels in msg.obj rather than in the data bundle, unlike
                    // codes 2 and 3.
                    activity.uploadPictureSuccess(msg);
                    break;
                case 1://更新成功
                    Toast.makeText(activity,"更新成功",Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    private MyHandler handler;
    RxPermissions rxPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The generated binding gives typed access to the title field, the rich editor and the
        // toolbar buttons used throughout.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_article_publish);
        context = this;
        // The layout routes its clicks through the binding to onClick below, which switches on the
        // view id.
        binding.setOnClickListener(this);
        rxPermissions = new RxPermissions(this);
        // The popup must exist before any editor image can be tapped, since the image click
        // listener calls showBottom on it.
        initPop();
        initEditor();
        // The handler is created here, before any upload or save can start, because both worker
        // paths post to it.
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Falls back to an empty string when no login name is stored; the value is sent as
        // fromAccountNo and is part of the scan flag key.
        doctorAccountNo = sharedata.getString("loginname", "");
        isFrom = getIntent().getIntExtra("isFrom", 0);
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        if (patientAccountNo == null) {
            patientAccountNo = "";
        }
        // Edit mode: fills the form from the intent. In any other mode the screen opens empty.
        if (isFrom == 1){
            Intent intent = getIntent();
            title = intent.getStringExtra("title");
            content = intent.getStringExtra("content");
            articleId = intent.getStringExtra("articleId");
            groupType = getIntent().getStringExtra("groupType");
            groupName = getIntent().getStringExtra("groupName");
            groupNo = getIntent().getStringExtra("groupNo");
            if (content == null) {
                content = "";
            }
            // The HTML arrives entity-escaped and is unescaped once, so for example "&lt;p&gt;"
            // becomes "<p>" and the editor renders markup instead of showing the entities.
            if (UtilString.isNotBlank(content)) {
                content = StringEscapeUtils.unescapeHtml(content);
            }
            binding.editName.setText(title);
            binding.richEditor.setHtml(content);
        }
    }
    /**
     * 初始化编辑器及其监听
     */
    private void initEditor() {
        // Styles the editor and installs four listeners: content changes, title changes,
        // formatting state and image taps.
        binding.richEditor.setEditorBackgroundColor(Color.WHITE);
        binding.richEditor.setPadding(10, 10, 10, 10);
        binding.richEditor.setPlaceholder("在此输入文章内容");
        //监听文本输入
        binding.richEditor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                // The publish button is enabled only when the trimmed title is non-empty and the
                // editor HTML has visible text. An empty title disables it whatever the content.
                String title = binding.editName.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    binding.txtPublish.setSelected(false);
                    binding.txtPublish.setEnabled(false);
                    return;
                }
                if (TextUtils.isEmpty(text)) {
                    binding.txtPublish.setSelected(false);
                    binding.txtPublish.setEnabled(false);
                } else if (TextUtils.isEmpty(Html.fromHtml(text))){
                    binding.txtPublish.setSelected(false);
                    binding.txtPublish.setEnabled(false);
                }else {
                    binding.txtPublish.setSelected(true);
                    binding.txtPublish.setEnabled(true);
                }

            }
        });
        //监听标题输入
        binding.editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-runs the content checks when the title changes. With no content it only
                // clears the selected look and leaves enabled as it was. The title is not trimmed
                // here, so a title of spaces passes this watcher, but saveArticle trims and
                // rejects it.
                String content = binding.richEditor.getHtml();
                if (TextUtils.isEmpty(content)) {
                    binding.txtPublish.setSelected(false);
                    return;
                }
                if (TextUtils.isEmpty(Html.fromHtml(content))) {
                    binding.txtPublish.setSelected(false);
                    return;
                }
                binding.txtPublish.setSelected(true);
                // The title watcher changes the selected look of the publish button, after the
                // same content checks as the editor listener; with content it also enables it.
                if (TextUtils.isEmpty(s.toString())) {
                    binding.txtPublish.setSelected(false);
                    binding.txtPublish.setEnabled(false);
                } else {
                    binding.txtPublish.setSelected(true);
                    binding.txtPublish.setEnabled(true);
                }
            }
        });

        binding.richEditor.setOnDecorationChangeListener(new RichEditor.OnDecorationStateListener() {

            @Override
            public void onStateChangeListener(String text, List<RichEditor.Type> types) {
                // Converts the active decoration types to their enum names so the checks below can
                // test membership by string.
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < types.size(); i++) {
                    list.add(types.get(i).name());
                }
                // Each toolbar icon has a plain and an underscored drawable; the underscored one
                // marks the style as active at the cursor.
                if (list.contains("BOLD")) {
                    binding.buttonBold.setImageResource(R.mipmap.bold_);
                } else {
                    binding.buttonBold.setImageResource(R.mipmap.bold);
                }
                if (list.contains("UNDERLINE")) {
                    binding.buttonUnderline.setImageResource(R.mipmap.underline_);
                } else {
                    binding.buttonUnderline.setImageResource(R.mipmap.underline);
                }
                // The unordered check runs last. When both list types are reported, the unordered
                // icon ends up highlighted and the ordered one plain; with only ordered, ol is
                // highlighted and ul is plain.
                if (list.contains("ORDEREDLIST")) {
                    binding.buttonListUl.setImageResource(R.mipmap.list_ul);
                    binding.buttonListOl.setImageResource(R.mipmap.list_ol_);
                } else {
                    binding.buttonListOl.setImageResource(R.mipmap.list_ol);
                }
                if (list.contains("UNORDEREDLIST")) {
                    binding.buttonListOl.setImageResource(R.mipmap.list_ol);
                    binding.buttonListUl.setImageResource(R.mipmap.list_ul_);
                } else {
                    binding.buttonListUl.setImageResource(R.mipmap.list_ul);
                }
            }
        });
        //图片点击回调
        binding.richEditor.setImageClickListener(new RichEditor.ImageClickListener() {
            @Override
            public void onImageClick(String url) {
                // Remembers which image was tapped, so the popup's replace and delete actions and
                // the later upload know which src to act on.
                currentUrl = url;
                // 显示更换图片框
                popupWindow.showBottom(binding.getRoot(), 0.5f);

            }
        });
    }

    /**
     * 初始化更新图片框
     */
    private void initPop() {
        View view = LayoutInflater.from(this).inflate(R.layout.newapp_pop_picture, null);
        // Cancel only closes the popup; currentUrl keeps its value.
        view.findViewById(R.id.linear_cancle).setOnClickListener(v -> popupWindow.dismiss());
        // 更换图片
        view.findViewById(R.id.linear_editor).setOnClickListener(v -> {
            // Below Android 13 the storage permissions are requested first; on 13 and above the
            // image is downloaded straight away.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe(aBoolean -> {
                            if (aBoolean) {
                                // Both permissions are checked again after the grant. If either is
                                // still missing, nothing happens and no message is shown.
                                if (ActivityCompat.checkSelfPermission(ArticlePublishActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(ArticlePublishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    // Downloads the tapped remote image to a local file and hands
                                    // that path to the cropper; the cropped result is uploaded
                                    // later from onActivityResult.
                                    mImageDownLoader.downloadImageV3(currentUrl, null, new ImageDownLoader.onImageLoaderV2Listener() {
                                        @Override
                                        public void onImageLoader(Bitmap bitmap, String url, String path) {
                                            gotoEditImage(path);
                                        }
                                    });
                                }
                            } else {
                                Toast.makeText(ArticlePublishActivity.this, "相册需要此权限", Toast.LENGTH_SHORT).show();
                            }
                        });
            }else {
                mImageDownLoader.downloadImageV3(currentUrl, null, new ImageDownLoader.onImageLoaderV2Listener() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String url, String path) {
                        gotoEditImage(path);
                    }
                });
            }
        });
        // 删除图片
        view.findViewById(R.id.linear_delete_pic).setOnClickListener(v -> {
            // Removes the tapped image from the HTML, then closes the popup.
            removeEditImage();
            popupWindow.dismiss();
        });

        // Full-width popup that wraps its content in height and closes when touched outside.
        popupWindow = new CommonPopupWindow.Builder(this)
                .setView(view)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOutsideTouchable(true)
                .setAnimationStyle(R.style.pop_animation)
                .create();
        // Input is re-enabled whenever the popup closes, whichever of its buttons was used.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                binding.richEditor.setInputEnabled(true);
            }
        });
    }
    /**
     * 删除照片
     */
    private void removeEditImage() {
        // Matches the literal text <img src="URL"> built from currentUrl. Every occurrence of
        // exactly that tag is removed; a tag written with other attributes is not matched.
        String html = "<img src=\"" + currentUrl + "\">";
        String content = binding.richEditor.getHtml().replace(html, "");
        currentUrl = "";
        binding.richEditor.setHtml(content);
        // When only empty markup is left, the editor is reset to an empty string, so the
        // placeholder and the emptiness checks see a truly empty editor.
        if (RichUtils.isEmpty(binding.richEditor.getHtml())) {
            binding.richEditor.setHtml("");
        }
    }

    /**
     * 跳转裁剪
     */
    final void gotoEditImage(String path) {
        Uri imageUri;
        File file = new File(path);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageUri = Uri.fromFile(file);
        } else {
            imageUri = FileProvider.getUriForFile(context, "com.cyvonor.doctor.activity.fileprovider", file);
        }
        // PicCrop keeps the Uri so the crop branch of onActivityResult can read it back with
        // getUri and upload it.
        PicCrop.setUri(imageUri);
        PicCrop.setType(2);
        PicCrop.startCropActivity(ArticlePublishActivity.this, imageUri);
        // The popup is closed only after the crop screen has been launched.
        popupWindow.dismiss();
    }
    @Override
    public void onResume() {
        super.onResume();

    }
    /**
     * 返回键
     */
    private void cancelEdit() {
        // Leaves at once when both the title and the HTML are blank; otherwise it asks for
        // confirmation before discarding the edits.
        title = binding.editName.getText().toString().trim();
        content = binding.richEditor.getHtml();
        if (UtilString.isBlank(title) && UtilString.isBlank(content)){
            finish();
        }else {
            existDialog = new DialogSelect(this, "确定放弃编辑吗？", "",
                    "确定", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel just closes the dialog. Confirm closes it and finishes without
                    // saving.
                    switch (v.getId()) {
                        case R.id.rl_cancel://取消
                            existDialog.dismiss();
                            break;
                        case R.id.rl_confirm://确定
                            existDialog.dismiss();
                            finish();
                            break;
                    }
                }
            });
            existDialog.show();
        }
    }
    /**
     * 发表
     */
    private void saveArticle() {
        // Writes the current title and HTML into the fields that saveArticleThread reads. Both are
        // checked for blankness before the confirm dialog is shown.
        title = binding.editName.getText().toString().trim();
        content = binding.richEditor.getHtml();
        if (UtilString.isBlank(title)) {
            Toast.makeText(context, "请输入文章标题", Toast.LENGTH_SHORT).show();
            return;
        }
        if (UtilString.isBlank(content)) {
            Toast.makeText(context, "请输入文章详情", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e("editor",content);
        // existDialog is reused for this prompt, so onStop and onDestroy dismiss whichever prompt
        // is open.
        existDialog = new DialogSelect(context, "确定保存文章吗？", "",
                "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel://取消
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm://确定
                        existDialog.dismiss();
                        // Each confirm starts a new save thread; no progress dialog is shown while
                        // it runs.
                        new saveArticleThread().start();
                        break;
                }
            }
        });
        existDialog.show();

    }
    /**
     * 保存文章
     */
    private class saveArticleThread extends Thread {
        /**
         * Builds the form parameters, posts them synchronously off the UI thread and reports back
         * through the handler: code 2 with the raw reply, or code 3 with a generic message on any
         * exception.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("title",title);
                params.put("content", content);
                // contentType is always sent, as an empty value.
                params.put("contentType", "");
                // A null articleId leaves the key out; a present one is sent so the server can
                // tell which article to save over.
                if (articleId == null) {
                } else {
                    params.put("articleId", articleId+"");
                }
                WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String url = "https://m.medapp.example/gateway/saveArticleV2.action";
                // synPost blocks until the server replies, which is why this runs on its own
                // thread.
                String result = requestUtils.synPost(url, params);
                Log.e("请求返回", result);
                // obtainMessage ties the message to the handler, so sendMessage delivers it to
                // handleMessage on the main thread.
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches toolbar and header clicks by view id. Undo and redo act on the editor
        // directly; the formatting buttons first refocus the editor.
        switch (v.getId()) {
            case R.id.txt_finish://返回
                cancelEdit();
                break;
            case R.id.txt_publish://发表
                saveArticle();
                break;
            case R.id.button_rich_undo://向左
                binding.richEditor.undo();
                break;
            case R.id.button_rich_do://向右
                binding.richEditor.redo();
                break;
            case R.id.button_bold://标粗
                // againEdit focuses the editor first, so the style is applied at the editor cursor
                // and not to the title field.
                againEdit();
                binding.richEditor.setBold();
                break;
            case R.id.button_underline://下划线
                againEdit();
                binding.richEditor.setUnderline();
                break;
            case R.id.button_list_ul://列表
                againEdit();
                binding.richEditor.setBullets();
                break;
            case R.id.button_list_ol://有序列表
                againEdit();
                binding.richEditor.setNumbers();
                break;
            case R.id.button_image://图片
                // With existing content, images already in the HTML are counted: fewer than 9, or
                // a null list, allows another pick, and 9 or more shows the limit toast.
                if (!TextUtils.isEmpty(binding.richEditor.getHtml())){
                    ArrayList<String>  images =  RichUtils.returnImageUrlsFromHtml(binding.richEditor.getHtml());
                    if (images == null || images.size() < 9){
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    .subscribe(aBoolean -> {
                                        if (aBoolean) {
                                            // As in initPop, both storage permissions are checked
                                            // again after the grant; if either is missing, nothing
                                            // happens.
                                            if (ActivityCompat.checkSelfPermission(ArticlePublishActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                                    && ActivityCompat.checkSelfPermission(ArticlePublishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                selectImage(SELECT_IMAGE_RESULT, selectImages);
                                                //收起键盘
                                                KeyBoardUtils.closeKeybord(binding.editName, ArticlePublishActivity.this);
                                            }
                                        } else {
                                            Toast.makeText(ArticlePublishActivity.this, "相册需要此权限~", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                        }else {
                            selectImage(SELECT_IMAGE_RESULT, selectImages);
                            //收起键盘
                            KeyBoardUtils.closeKeybord(binding.editName, ArticlePublishActivity.this);
                        }
                        }else{
                        Toast.makeText(ArticlePublishActivity.this, "最多添加9张照片~", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }else {
                    // An empty editor skips the image count and goes straight to the permission
                    // check or the picker.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                .subscribe(aBoolean -> {
                                    if (aBoolean) {
                                        if (ActivityCompat.checkSelfPermission(ArticlePublishActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                                && ActivityCompat.checkSelfPermission(ArticlePublishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                            selectImage(SELECT_IMAGE_RESULT, selectImages);
                                            //收起键盘
                                            KeyBoardUtils.closeKeybord(binding.editName, ArticlePublishActivity.this);
                                        }
                                    } else {
                                        Toast.makeText(ArticlePublishActivity.this, "相册需要此权限~", Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }else {
                        selectImage(SELECT_IMAGE_RESULT, selectImages);
                        //收起键盘
                        KeyBoardUtils.closeKeybord(binding.editName, ArticlePublishActivity.this);
                    }
                }
                break;
            case R.id.rl_consult_tip://去扫码
                // The flag key is per doctor. The default "N" sends the doctor to the scan tips
                // screen; any other stored value starts the scanner directly.
                String isClick = sharedata.getString("first_click_scan_login_"+doctorAccountNo, "N");
                if (isClick.equals("N")) {
                    //进入扫码登录提示页
                    Intent intent = new Intent(context, ScanLoginTipsActivity.class);
                    startActivity(intent);

                } else {
                    scan();
                }
                break;
        }
    }

    private void againEdit() {
        // Focuses the editor and then opens the soft keyboard, passing the title field as the
        // view.
        binding.richEditor.focusEditor();
        //弹出软键盘
        KeyBoardUtils.openKeybord(binding.editName,this);

    }
    /**
     * 选择照片上传
     */
    public void selectImage(int requestCode, ArrayList<ImageItem> selectImages) {
        // Opens the picker with a count of 1. Its result arrives in MeOnResultCallbackListener,
        // not in onActivityResult.
        PictureSelectorUtils pictureSelectorUtils = new PictureSelectorUtils(context);
        pictureSelectorUtils.showMultiplePhotoPicker(1, new MeOnResultCallbackListener());
    }

    /**
     * Takes only the first picked item, refocuses the editor and uploads the file by its real
     * path; an empty path is skipped without a message.
     */
    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {
        @Override
        public void onResult(ArrayList<LocalMedia> result) {
            // 图片选择结果回调，取第一张的真实路径上传
            LocalMedia media = result.get(0);
            // 选择照片后重新聚焦
            againEdit();
            String path = media.getRealPath();
            if (!TextUtils.isEmpty(path)){
                uploadFile(path);
            }

        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * <p>在Activity中获得回调结果</p>
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three routes end here: the crop screen (matched by request code alone), the multi-image
        // picker (result code 1004) and the follow-up article screen (request 12 with RESULT_OK).
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case UCrop.REQUEST_CROP://剪切成功之后回调

                // The Uri stored by gotoEditImage is uploaded whatever resultCode the crop screen
                // returned, as long as PicCrop still holds one.
                Uri uri = PicCrop.getUri();
                if (uri != null){
                    uploadFile(uri.getPath());
                }
                break;

        }

        if (resultCode == 1004) {//从我的多选界面返回
            switch (requestCode) {
                case SELECT_IMAGE_RESULT://多图选取
                    // The list is cleared first so it holds only this pick; the first item's path
                    // is the one uploaded.
                    selectImages.clear();
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                    selectImages.addAll(images);
                    // 选择照片后重新聚焦
                    againEdit();
                    String path =  selectImages.get(0).path;
                    if (!TextUtils.isEmpty(path)){
                        uploadFile(path);
                    }

                    break;
                default:
                    break;
            }
        }else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The crop output URI string is passed to uploadFile as is.
                case 11: {//照片裁剪
                    final String resultUri = data.getStringExtra(UCrop.EXTRA_OUTPUT_URI);
                    if (!TextUtils.isEmpty(resultUri)){
                        uploadFile(resultUri);
                    }

                    break;
                }
                // The follow-up screen returned OK. Its data, if any, is passed on as this
                // screen's result and this screen finishes, so the screen that opened this one
                // sees the outcome.
                case 12://文章详情页返回
                    if (data != null){
                        setResult(RESULT_OK,data);
                    }else {
                        setResult(RESULT_OK);
                    }
                    finish();
                    break;
            }
        }

    }

    /**
     * 上传图片成功后 插入图片
     */
    private void uploadPictureSuccess(Message msg) {
        // msg.obj holds either a path relative to the image host or a full address. A value
        // without "http" gets the host prefixed, which undoes the host stripping in uploadFile.
        String picturePath = (String) msg.obj;
        if (!TextUtils.isEmpty(picturePath)) {
            if (picturePath.indexOf("http") < 0) {
                picturePath = "https://image.medapp.example" + picturePath;
            }
            // With no tapped image the picture is inserted. Otherwise every occurrence of the old
            // URL text in the HTML is replaced by the new one, and currentUrl is cleared.
            if (UtilString.isBlank(currentUrl)){
                // 输入图片
                binding.richEditor.insertImage(picturePath,"");

            }else {
                String updateUrl = binding.richEditor.getHtml().replace(currentUrl,picturePath);
                binding.richEditor.setHtml(updateUrl);
                currentUrl = "";
            }
            // Reopens the keyboard and scrolls the editor to the bottom 200 ms later. The null
            // check covers the delayed run.
            KeyBoardUtils.openKeybord(binding.editName,this);
            binding.richEditor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (binding.richEditor != null){
                        binding.richEditor.scrollToBottom();
                    }
                }
            }, 200);

        }

    }
    /**
     * 保存文章成功之后
     */
    private void afterSubmitSuccess(String resultJsonStr) {
        // A blank reply is ignored without a message; the handler has already hidden the dialog.
        if (UtilString.isBlank(resultJsonStr)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(resultJsonStr);
            // Only errorCode "ACK" counts as success. A missing key or any other code shows
            // nothing, and malformed JSON is only logged.
            if (object.has("errorCode")) {
                if ("ACK".equals(object.getString("errorCode"))) {
                    Toast.makeText(this, object.getString("message"), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(context, PatientEducationNewActivity.class);
                    intent.putExtra("objectType", "article");
                    // The reply's "result" is the saved article's id; it is passed to the
                    // follow-up screen together with the title and patient.
                    intent.putExtra("articleId",object.getString("result"));
                    intent.putExtra("title",title);
                    intent.putExtra("patientAccountNo", patientAccountNo);
                    if (UtilString.isNotBlank(groupType)){
                        intent.putExtra("groupNo", groupNo);
                        intent.putExtra("groupType", groupType);
                        intent.putExtra("groupName", groupName);
                    }
                    fromPage = "updatePage";
                    intent.putExtra("fromPage", fromPage);
                    // Request code 12 makes onActivityResult finish this screen when the follow-up
                    // screen returns RESULT_OK.
                    startActivityForResult(intent,12);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    @Override protected void onDestroy() {
        // Closing the dialogs before the window goes away keeps them from outliving the activity.
        if (null != existDialog) {
            existDialog.dismiss();
            existDialog = null;
        }
        //加载进度框
        if (null != loadingDialog){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    @Override protected void onStop() {
        // Dialogs are also dropped when the screen stops. A reply that arrives later calls
        // hideLoadingDialog, which finds null and returns.
        if (null != existDialog) {
            existDialog.dismiss();
            existDialog = null;
        }
        //加载进度框架
        if (null != loadingDialog){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onStop();
    }
    /**
     * 扫一扫
     */
    private void scan() {
        // The camera is always required; write storage is requested as well only below Android 13.
        String[] permissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.CAMERA};
        rxPermissions.request(permissions)
                .subscribe(aBoolean -> {
                    if (aBoolean) {
                        // Re-checks what was actually granted; on Android 13 and above the storage
                        // check is bypassed.
                        if (ActivityCompat.checkSelfPermission(ArticlePublishActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                || ActivityCompat.checkSelfPermission(ArticlePublishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                            Intent intent = new Intent(context, ScannerActivity.class);

                            Bundle bundle = new Bundle();
                            // Restricts the scanner to QR codes through a serializable map stored
                            // under "scan_code_type".
                            Map<String, Set<BarcodeFormat>> map = new HashMap<>();
                            Set<BarcodeFormat> set = new HashSet<>();
                            set.add(BarcodeFormat.QR_CODE);
                            map.put("support_barcode_format", set);
                            bundle.putSerializable("scan_code_type", (Serializable) map);
                            intent.putExtras(bundle);
                            intent.putExtra("auto_focus", true);
                            intent.putExtra("beep_play", true);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(ArticlePublishActivity.this, "扫码需要此权限", Toast.LENGTH_SHORT).show();
                    }
                });

    }


    /**
     * 上传图片，已是网络地址的去掉域名后直接插入
     */
    public void uploadFile(String path){

        // A path that already contains "http" is not uploaded again. The image host is stripped
        // and message 4 is posted straight away, and uploadPictureSuccess adds the host back.
        if (path.indexOf("http") >= 0) {
            String relativePath = path.replaceAll("https://image.medapp.example","");
            Message msg = handler.obtainMessage(4);
            msg.obj = relativePath;
            msg.sendToTarget();
            return;
        }
        // The dialog is shown on the calling thread before the worker starts; the handler hides it
        // when either outcome message arrives.
        showLoadingDialog("图片上传中");
        // File name is the text after the last slash, for example "a.jpg" from
        // "/sdcard/DCIM/a.jpg". A path without a slash gives index -1 + 1 = 0, so the whole path
        // is used.
        String name = path.substring(path.lastIndexOf("/") + 1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = FileUploadUtil.uploadForumPicFile("https://upload.medapp.example/uploadServlet?picType=patientEducation", path, name);
                    boolean success = false;
                    if (data != null && !data.equals("")) {
                        Log.e("上传图片返回值", data);
                        JSONObject js = new JSONObject(data);
                        // Success needs errorCode "ACK" and a result value. org.json's getString
                        // throws on a missing key, which lands in the catch and becomes code 3.
                        if (js.getString("errorCode") != null && js.getString("errorCode").equals("ACK")) {
                            String result = js.getString("result");
                            if (result != null) {
                                Message msg = handler.obtainMessage(4);
                                msg.obj = result;
                                msg.sendToTarget();
                                success = true;
                            }
                        }
                    } else {
                        Log.e("上传图片返回值", "为空");
                    }
                    // Every failed outcome, including an empty reply, produces the same code 3
                    // network error toast.
                    if (!success) {
                        Message msg = handler.obtainMessage(3);
                        msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage(3);
                    msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 显示加载进度框
     *
     */
    public void showLoadingDialog(String msg) {
        // Reuses one dialog instance and swallows any failure to show it, so a window problem does
        // not stop the upload that follows.
        try {
            if (loadingDialog == null) {
                loadingDialog = new DialogLoading(context);
            }
            if (loadingDialog != null) {
                loadingDialog.show(msg);
            }
        } catch (Exception e) {
        }

    }

    /**
     * 隐藏加载进度框
     */
    public void hideLoadingDialog() {
        // Only dismisses the dialog; the instance is kept for the next show unless onStop or
        // onDestroy has cleared it.
        try {
            if (loadingDialog == null) {
                return;
            }
            loadingDialog.dismiss();
        } catch (Exception e) {
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the trimmed title and the raw editor HTML so a recreated activity can refill the
        // form.
        outState.putString("title", binding.editName.getText().toString().trim());
        outState.putString("content",binding.richEditor.getHtml());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The platform calls this after onCreate, so in edit mode the saved values take the place
        // of those just read from the intent.
        binding.editName.setText(savedInstanceState.getString("title"));
        binding.richEditor.setHtml(savedInstanceState.getString("content"));
        super.onRestoreInstanceState(savedInstanceState);
    }
}

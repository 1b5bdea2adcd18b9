/*
 * Runs the launch screen. It drops a duplicate launcher start, sets immersive window flags, opens
 * the ORM database, and reads the stored login name. It also posts any SMS activation id from the
 * launching URI and keeps push or call extras for later. Until the privacy agreement is confirmed,
 * it shows the privacy dialog; after that, business() clears notifications, starts the IM SDK and
 * a login-stat post, runs a one-time schema upgrade, and routes to the first-use, login or index
 * screen. The raw db handle is opened only by upgradeLocalDb and closed in onDestroy, and
 * pushBundle and chatCallBundle are forwarded only by goToIndex.
 */
package com.cyvonor.doctor.activity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DraftCacheVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PictureFile;
import com.cyvonor.model.VoiceMsgText;
import com.cyvonor.util.BadgeUtil;
import com.cyvonor.util.ShortcutUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogPrivacy;
import com.blankj.utilcode.util.AdaptScreenUtils;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.presentation.event.RefreshEvent;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.UserInfo;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.SqlBuilder;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private Context context;
    /**
     * ORM handle created in onCreate; in the shown code only gotoLogin uses it, to delete the
     * account's Patient rows.
     */
    private FinalDb finalDb;
    /**
     * Login name from the "loginname" preference. Both worker threads overwrite it with a fresh
     * read of the same key, and gotoLogin uses it as the suffix of per-account preference keys.
     */
    private String doctorAccountNo;
    /**
     * True until business() stores "newfirstuse" as false, so only the first launch after install
     * takes the first-use path.
     */
    private boolean isFirstUse;


    /**
     * The "data" preferences file. It is reassigned in business() and in both worker threads,
     * always to the same file name, so every reader sees the same keys.
     */
    SharedPreferences sharedata;
    /**
     * Filled by saveUserLoginStatThread from the package version name; the login-stat post is
     * skipped when it stays blank.
     */
    private String appVersion="";
    private String firstGotoUrl="";
    /**
     * The smsid query parameter of the launching URI. addSmsActiveLogTrhead posts it only when it
     * is not blank.
     */
    private String smsActiveId = "";
    private DialogPrivacy privacyDialog;
    /**
     * Push payload extra, which may be null. goToIndex forwards it under the same key, so it is
     * lost if the user is routed to login or first use.
     */
    private Bundle pushBundle;
    /**
     * Holds the whole extras bundle, but only when its "ext" JSON names one of the two video call
     * business types; otherwise it stays null.
     */
    private Bundle chatCallBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher MAIN start into a task that already has other activities finishes at once and
        // returns before any setup, so the existing task is shown rather than a second splash.
        if (!this.isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        // Stored as a field so the anonymous click listener and the inner thread classes can reach
        // the activity context.
        context=this;
        // Android requires window features to be requested before setContentView, so this must
        // stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Versions above Honeycomb and below KitKat get a raw flag value on the decor view. KitKat
        // and later get hidden navigation plus immersive mode through the window attributes.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB&&Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
            View decorView = getWindow().getDecorView();
            int uiOptions = 8;
            decorView.setSystemUiVisibility(uiOptions);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
            window.setAttributes(winParams);
        }
        setContentView(R.layout.activity_splash);
        // Opens the ORM database under the same file name that upgradeLocalDb later opens directly
        // with SQLiteDatabase, passing 4 and an update listener.
        finalDb = FinalDb.create(MyApplication.getInstance(),"ananjiayouhaoyi.db",true,4,new FinalDbUpdateListener());
        sharedata=getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo=sharedata.getString("loginname","");

        // For example, a launching link whose query is smsid=abc sets smsActiveId to "abc" and
        // starts the post. Without the parameter, getQueryParameter returns null.
        Uri uri= getIntent().getData();
        if(uri!=null){
            smsActiveId = uri.getQueryParameter("smsid");
            if(!UtilString.isBlank(smsActiveId)){
                new addSmsActiveLogTrhead().start();
            }
        }

        // Read independently of the "ext" check below, so a launch can carry both a push bundle
        // and a call bundle.
        pushBundle=getIntent().getBundleExtra("com.cyvonor.push.msg.bundle");

        // When "ext" parses as JSON with businessType "vedioConnecting" or "vedioDisconnected",
        // the whole extras bundle is kept. Example: {"businessType":"vedioConnecting"} sets
        // chatCallBundle, while {"businessType":"text"} leaves it null. Malformed JSON or a
        // missing businessType throws, is caught and logged, and chatCallBundle stays null.
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null&&UtilString.isNotBlank(bundle.getString("ext"))){
            String ext=bundle.getString("ext");
            try {
                JSONObject msgJson = new JSONObject(ext);
                String businessType= msgJson.getString("businessType");
                if (businessType.equals("vedioConnecting")||businessType.equals("vedioDisconnected")) {
                    chatCallBundle=bundle;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }else{
            // Also logged when extras exist but "ext" is blank, not only when there are no extras.
            Log.e("push==2","bundle is null ");
        }
        // The key stays empty until saveShowPrivacy writes "N", so the dialog returns on every
        // launch until the user confirms. Any non-blank value skips it.
        String isShowPrivacy = sharedata.getString("show_privacy_agreement_", "");
        if(UtilString.isBlank(isShowPrivacy)){
            showPrivacy();
        }else{
            gotoUse();
        }

    }

    /**
     * Single continuation point, reached from onCreate when the agreement is already stored and
     * from the dialog's confirm button.
     */
    private void gotoUse(){
        business();
    }

    /**
     * Returns resources whose metrics are scaled so the screen width counts as 360 design units.
     * Every lookup through this activity's getResources gets the scaled values.
     */
    @Override
    public Resources getResources() {
        return AdaptScreenUtils.adaptWidth(super.getResources(),360);
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Confirm stores the flag and continues into business(), and cancel ends the process. The two
     * link ids open WebViewActivity with a "pageUrl" extra and leave the dialog showing, so the
     * user returns to the same choice.
     */
    private void showPrivacy() {
        privacyDialog = new DialogPrivacy(context, "", "", "", "", "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        privacyDialog.dismiss();
                        saveShowPrivacy();
                        break;
                    case R.id.rl_cancel:
                        quitAPP();
                        break;
                    case R.id.tv_privacy:
                        //隐私政策
                        Intent intent=new Intent();
                        intent.setClass(SplashActivity.this,WebViewActivity.class);
                        intent.putExtra("pageUrl", "https://m.doctor-app.example/service-doctor-privacy.jsp");
                        SplashActivity.this.startActivity(intent);
                        break;
                    case R.id.agreement1:
                        //服务条款
                        Intent intent1=new Intent();
                        intent1.setClass(SplashActivity.this,WebViewActivity.class);
                        intent1.putExtra("pageUrl", "https://m.doctor-app.example/service-agreement.jsp");
                        SplashActivity.this.startActivity(intent1);
                        break;
                }
            }
        });
        privacyDialog.show();
    }

    /**
     * finish() followed by System.exit(0) ends the whole process, so business() never runs. The
     * privacy key stays empty, so the dialog appears again on the next launch.
     */
    private void quitAPP() {
        SplashActivity.this.finish();
        System.exit(0);
    }

    /**
     * commit() writes synchronously, so the flag is on disk before gotoUse starts routing; a crash
     * later in startup still does not bring the dialog back.
     */
    private void saveShowPrivacy() {
        Editor editor =sharedata.edit();
        //是否展示隐私政策,
        editor.putString("show_privacy_agreement_", "N");
        editor.commit();
        privacyDialog.dismiss();
        gotoUse();
    }

    /**
     * Raw SQLite handle to the same file FinalDb uses. It is set only when upgradeLocalDb runs its
     * guarded block and stays null otherwise. Both check helpers dereference it, so they must be
     * called after it is opened.
     */
    private SQLiteDatabase db;//本地数据库

    /**
     * Counts sqlite_master rows of type table with the bound name and returns true when the count
     * is above zero; for example, an existing table gives 1 and so true. Any exception also yields
     * false, which upgradeLocalDb treats as a missing table and tries to create.
     */
    private boolean checkTableExist1(String tableName) {
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = db.rawQuery("select count(*)  from sqlite_master where type='table' and name = ? ", new String[] {tableName});
            if (cursor != null) {
                cursor.moveToFirst();
                long result1 = cursor.getLong(0);
                if (result1 > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * A LIMIT 0 query returns no rows, but the cursor still carries the table's column names, so
     * getColumnIndex gives -1 exactly when the column is absent. Errors, such as a missing table,
     * are swallowed and give false.
     */
    private boolean checkColumnExist(String tableName,String columnName){
        boolean result = false;
        Cursor  cursor = null;
        try{
            // empty query, only the column names are needed
            cursor = db.rawQuery("SELECT * FROM " + tableName +" LIMIT 0",null);
            result = cursor != null && cursor.getColumnIndex(columnName) != -1;
        }catch (Exception e){
        }finally{
            if(cursor!=null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Runs only while the "anan_upgrade_database_v63" preference is "Y", which is also the
     * default, and sets it to "N" at the end. Each model table is created from its class with
     * SqlBuilder when missing; otherwise missing columns are appended one ALTER TABLE ADD at a
     * time. If an SQLException escapes before the flag write, the flag stays "Y" and the whole
     * pass runs again on the next launch.
     */
    private void upgradeLocalDb() {
        Cursor cursor1=null;
        Cursor cursor2=null;
        String createTableSql;
        try {
            if(sharedata.getString("anan_upgrade_database_v63", "Y").equals("Y")){
                // The parent directory of the database path is created first, so
                // openOrCreateDatabase can create the file on a fresh install.
                File file=context.getDatabasePath("ananjiayouhaoyi.db").getParentFile();
                if(!file.exists()){
                    file.mkdirs();
                }
                db = SQLiteDatabase.openOrCreateDatabase(file.getPath() + "/ananjiayouhaoyi.db", null);
                // VoiceMsgText and DraftCacheVO are only created when missing. The cursor opened
                // in their else branches reads column names but nothing is checked against it.
                if(!checkTableExist1("com_cyvonor_model_VoiceMsgText")) {
                    db.beginTransaction();
                    try {
                        createTableSql = SqlBuilder.getCreatTableSQL(VoiceMsgText.class);
                        db.execSQL(createTableSql);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                } else {
                    cursor1 = db.rawQuery("SELECT * FROM com_cyvonor_model_VoiceMsgText LIMIT 0", null);

                }

                if(!checkTableExist1("com_cyvonor_model_DraftCacheVO")) {
                    db.beginTransaction();
                    try {
                        createTableSql = SqlBuilder.getCreatTableSQL(DraftCacheVO.class);
                        db.execSQL(createTableSql);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                } else {
                    cursor1 = db.rawQuery("SELECT * FROM com_cyvonor_model_DraftCacheVO LIMIT 0", null);

                }

                // Patient is created from its model class when missing; otherwise the columns
                // added by later model versions are appended below.
                if(!checkTableExist1("com_cyvonor_model_Patient")){
                    try {
                        createTableSql = SqlBuilder.getCreatTableSQL(Patient.class);
                        db.beginTransaction();
                        db.execSQL(createTableSql);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }else {
                    // Every check reads the column list captured before any ALTER, so one pass
                    // adds all missing columns. For example, a table lacking only tags and level
                    // gets exactly two ALTER statements. SQLite fills new columns with NULL for
                    // existing rows.
                    cursor1 = db.rawQuery("SELECT * FROM com_cyvonor_model_Patient LIMIT 0", null);
                    if (cursor1 != null && cursor1.getColumnIndex("patientId") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Patient add patientId varchar(20)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("fromType") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Patient add fromType varchar(20)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("tags") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Patient add tags varchar(4000)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("nameFirstLetter") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Patient add nameFirstLetter varchar(50)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("level") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Patient add level integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("important") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Patient add important integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("addFriendTime") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Patient add addFriendTime varchar(20)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("diseaseManage") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Patient add diseaseManage integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("latestActualPatientId") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Patient add latestActualPatientId varchar(20)");
                    }

                }

                if(!checkTableExist1("com_cyvonor_model_PictureFile")){
                    try {
                        createTableSql = SqlBuilder.getCreatTableSQL(PictureFile.class);
                        db.beginTransaction();
                        db.execSQL(createTableSql);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }else {
                    // PictureFile gains only base64str, typed TEXT rather than varchar like the
                    // other added string columns.
                    cursor1 = db.rawQuery("SELECT * FROM com_cyvonor_model_PictureFile LIMIT 0", null);

                    if (cursor1 != null && cursor1.getColumnIndex("base64str") == -1) {
                        db.execSQL("alter table com_cyvonor_model_PictureFile add base64str TEXT");
                    }
                }

                // Branch order is the reverse of the tables above: an existing ActualPatient is
                // altered, a missing one is created.
                if(checkTableExist1("com_cyvonor_model_ActualPatient")){
                    cursor1 = db.rawQuery("SELECT * FROM com_cyvonor_model_ActualPatient LIMIT 0",null);
                    if (cursor1 != null && cursor1.getColumnIndex("latestDiagnosis") == -1) {
                        db.execSQL("alter table com_cyvonor_model_ActualPatient add latestDiagnosis varchar(250)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("ageInfo") == -1) {
                        db.execSQL("alter table com_cyvonor_model_ActualPatient add ageInfo varchar(30)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("status") == -1) {
                        db.execSQL("alter table com_cyvonor_model_ActualPatient add status integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("familyRelation") == -1) {
                        db.execSQL("alter table com_cyvonor_model_ActualPatient add familyRelation integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("relationName") == -1) {
                        db.execSQL("alter table com_cyvonor_model_ActualPatient add relationName varchar(30)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("diseaseManage") == -1) {
                        db.execSQL("alter table com_cyvonor_model_ActualPatient add diseaseManage integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("latestActualPatientId") == -1) {
                        db.execSQL("alter table com_cyvonor_model_ActualPatient add latestActualPatientId varchar(20)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("guardianId") == -1) {
                        db.execSQL("alter table com_cyvonor_model_ActualPatient add guardianId long");
                    }
                }else{
                    try {
                        createTableSql = SqlBuilder.getCreatTableSQL(ActualPatient.class);
                        db.beginTransaction();
                        db.execSQL(createTableSql);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }

                // Doctor follows the same pattern, with the longest list of columns added over
                // time.
                if(checkTableExist1("com_cyvonor_model_Doctor")){
                    cursor1 = db.rawQuery("SELECT * FROM com_cyvonor_model_Doctor LIMIT 0",null);
                    if (cursor1 != null && cursor1.getColumnIndex("defaultDiscountId") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add defaultDiscountId long");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("defaultDiscountTitle") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add defaultDiscountTitle varchar(30)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("hospitalLevel") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add hospitalLevel varchar(30)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("lastTime") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add lastTime varchar(30)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("jsHosId") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add jsHosId integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("assUnreadNum") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add assUnreadNum integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("openInquiryFee") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add openInquiryFee integer");
                    }
                    if ( cursor1 != null&&cursor1.getColumnIndex("zyOpenInquiryFee") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add zyOpenInquiryFee integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("doctorAccountNo") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add doctorAccountNo varchar(30)");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("personalCert") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add personalCert integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("sortByEndTime") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add sortByEndTime integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("quickConsult") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add quickConsult integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("hideRecomDrug") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add hideRecomDrug integer");
                    }

                    if (cursor1 != null && cursor1.getColumnIndex("quickPhoneCall") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add quickPhoneCall integer");
                    }

                    if (cursor1 != null && cursor1.getColumnIndex("openAssistant") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add openAssistant integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("beAssistant") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add beAssistant integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("privateClinic") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add privateClinic integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("quickConsultNotify") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add quickConsultNotify integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("changePrice") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add changePrice integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("availExpertAnswer") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add availExpertAnswer integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("companySeller") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add companySeller integer");
                    }
                    if (cursor1 != null && cursor1.getColumnIndex("closeCommisionPush") == -1) {
                        db.execSQL("alter table com_cyvonor_model_Doctor add closeCommisionPush integer");
                    }

                }else {
                    try {
                        createTableSql = SqlBuilder.getCreatTableSQL(Doctor.class);
                        db.beginTransaction();
                        db.execSQL(createTableSql);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }
                // ChatVO differs from the other tables: the column checks below run whether or not
                // the table was just created. On a table freshly built from ChatVO.class, every
                // checked column is normally present, so no ALTER fires.
                if (!checkTableExist1("com_cyvonor_model_ChatVO")) {

                    try {
                        createTableSql = SqlBuilder.getCreatTableSQL(ChatVO.class);
                        db.beginTransaction();
                        db.execSQL(createTableSql);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                }
                // Uses its own cursor2, so this column list is not mixed up with the one reused in
                // cursor1.
                cursor2 = db.rawQuery("SELECT * FROM com_cyvonor_model_ChatVO LIMIT 0", null);

                if (cursor2 != null && cursor2.getColumnIndex("buyDrug") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add buyDrug integer");
                }
                if (cursor2 != null && cursor2.getColumnIndex("fromType") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add fromType varchar(20)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("buyDrugMemo") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add buyDrugMemo varchar(200)");
                }
                if (cursor2 != null && cursor2.getColumnIndex("vip") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add vip integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("chatRemainDays") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add chatRemainDays integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("consultRange") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add consultRange varchar(20)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("important") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add important integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("chatTimes") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add chatTimes integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("blackList") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add blackList integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("urgent") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add urgent integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("handleLater") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add handleLater integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("groupNo") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add groupNo varchar(20)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("chatRemainTimes") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add chatRemainTimes integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("accountNo") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add accountNo varchar(20)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("avail") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add avail integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("paidStatus") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add paidStatus integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("startTime") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add startTime varchar(30)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("endTime") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add endTime varchar(30)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("latestChatTime") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add latestChatTime varchar(30)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("consultTimes") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add consultTimes long");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("statusName") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add statusName varchar(30)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("memo") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add memo varchar(50)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("medicalServiceNum") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add medicalServiceNum integer");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("latestMsOrderNo") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add latestMsOrderNo varchar(30)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("lastAccountNo") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add lastAccountNo varchar(30)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("assAccountNo") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add assAccountNo varchar(30)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("assName") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add assName varchar(30)");
                }
                if ( cursor2 != null&&cursor2.getColumnIndex("assPic") == -1) {
                    db.execSQL("alter table com_cyvonor_model_ChatVO add assPic varchar(200)");
                }

                // Reached only after every table step, so a partial pass cut off by an escaping
                // exception is retried on the next launch.
                Editor editor2 = sharedata.edit();
                editor2.putString("anan_upgrade_database_v63", "N");
                editor2.commit();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Only the last cursors held in cursor1 and cursor2 are closed here, because each
            // rawQuery above reassigns cursor1.
            if (cursor1 != null&&!cursor1.isClosed()) {
                cursor1.close();
            }
            if (cursor2 != null&&!cursor2.isClosed()) {
                cursor2.close();
            }
        }
    }

    /**
     * Posts login statistics only when a login name was stored at onCreate time. The thread then
     * reads the name again itself.
     */
    private void addUserLogin(){
        if(!UtilString.isBlank(doctorAccountNo)){
            new saveUserLoginStatThread().start();
        }
    }

    /**
     * Steps run in this order on the main thread: clear notifications, start the IM SDK with 3,
     * register push, start the login-stat thread, upgrade the schema. Navigation comes last, so
     * the next screen opens against upgraded tables.
     */
    private void business() {
        Log.e( "indexActivity-splash","business");
        clearNotification();
        MyApplication.getInstance().initImsdk(getApplicationContext(),3);
        registerPush();
        addUserLogin();
        upgradeLocalDb();
        // Reloaded through the application context; it is the same "data" file, so the keys read
        // below match the ones onCreate used.
        sharedata = MyApplication.getContext().getSharedPreferences("data",Context.MODE_PRIVATE);
        String loginname= sharedata.getString("loginname",""); //登录的账号

        // The three keys are per account, suffixed with the login name. An empty login name still
        // forms keys, which normally hold nothing and so lead to login.
        String sig = sharedata.getString("IMUserSig_" + loginname, "");
        String userMobile = sharedata.getString("IMUserMobile" + loginname, "");
        String bindMobile = sharedata.getString("IM_USER_BINDMOBILE_" + loginname, "0");

        // First use creates a launcher shortcut, clears the flag before navigating, and opens the
        // first-use action. Otherwise an empty signature goes to login; a signature with
        // bindMobile "0" also goes to login, and "0" is the default when the key is missing; any
        // other bindMobile goes to the index. Example: sig "abc" with no bindMobile key gives "0"
        // and so login.
        isFirstUse = sharedata.getBoolean("newfirstuse", true);
        if(isFirstUse){
            ShortcutUtils.createShortCut(this,R.drawable.ic_launcher,R.string.app_name);
            Editor editor=sharedata.edit();
            editor.putBoolean("newfirstuse", false);
            editor.commit();
            Intent intent=new Intent();
            intent.setAction("com.cyvonor.doctor.activity.firstuse");
            startActivity(intent);
            finish();
        }else{
            if(!TextUtils.isEmpty(sig)) {
                if(bindMobile.equals("0")){
                    navToLogin();
                }else{
                    goToIndex();
                }
            } else {
                navToLogin();
            }
        }
    }

    /**
     * Opens the login screen through an implicit action intent in a new task, then finishes so the
     * splash is not left in the back stack.
     */
    private void navToLogin() {
        Intent intent = new Intent();
        intent.setAction("com.cyvonor.doctor.activity.login");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Marks the start with "fromSplash" and forwards the push and call bundles under separate
     * keys. A failure to start, such as an unresolvable activity, is caught and logged, and the
     * splash stays open.
     */
    private void goToIndex(){
        try {
            Intent intent=new Intent(this, IndexActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromSplash",true);
            if(pushBundle!=null){
                intent.putExtra("com.cyvonor.push.msg.bundle", pushBundle);
            }
            if(chatCallBundle!=null){ //带有push bundle
                intent.putExtra("com.cyvonor.push.msg.bundle.chatcall", chatCallBundle);
            }
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels every notification posted through NotificationManager and through the push client,
     * then resets the launcher badge count, so a cold start begins with no pending indicators.
     */
    private void clearNotification(){
        NotificationManager mNotificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        MiPushClient.clearNotification(getApplicationContext());
        BadgeUtil.resetBadgeCount(getApplicationContext(), R.drawable.ic_launcher,null);
    }

    private void registerPush() {
    }

    /**
     * Closes the raw handle only if upgradeLocalDb opened it; errors on close are logged so
     * super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if(db!=null){
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Clears the cached IM user and event state, and deletes this account's Patient rows, doubling
     * single quotes so O'Neil becomes 'O''Neil' in the where clause. It then blanks the login name
     * and signature keys and sets the chat first-use flag. Finally it restarts the splash in a
     * cleared task and kills the package's background processes.
     */
    private void gotoLogin(){

        //清空im用户状态缓存
        UserInfo.getInstance().setId(null);
        MessageEvent.getInstance().clear();
        RefreshEvent.getInstance().clear();
        FriendshipInfo.getInstance().clear();

        finalDb.deleteByWhere(Patient.class,"doctorAccountNo='"+doctorAccountNo.replace("'", "''")+"'");
        Editor editor = sharedata.edit();
        editor.putString("loginname","");
        editor.putString("IMUserSig_" + doctorAccountNo,"");
        editor.putString("IMUserSigExpireTime_" + doctorAccountNo,"");
        editor.putBoolean("emchatfirstuse" + doctorAccountNo, true);
        editor.commit();

        Intent intent=new Intent(this,SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mActivityManager.killBackgroundProcesses(getPackageName());
    }

    /**
     * Reads the installed version name and stops when it is blank. Otherwise it re-reads the login
     * name and posts account type, account, version and device type. It writes the activity fields
     * appVersion, doctorAccountNo and sharedata from this worker thread while business() continues
     * on the main thread.
     */
    private class saveUserLoginStatThread extends Thread {
        public void run() {
            try {
                PackageManager pm = context.getApplicationContext().getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName;
                if(UtilString.isBlank(appVersion)){
                    return;
                }
                sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
                doctorAccountNo = sharedata.getString("loginname", "");

                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("appVersion", appVersion);
                params.put("deviceType", "android");

                // The post is made on this worker thread, so the main thread is not held up by the
                // network call. Failures are only logged.
                WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/addUserLoginStat.action",params);

            }catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Repeats the blank check on smsActiveId even though onCreate already guards the start. It
     * then posts the id with the freshly read login name, which may be empty before the user has
     * logged in.
     */
    private class addSmsActiveLogTrhead extends Thread {
        public void run() {
            try {
                if(UtilString.isBlank(smsActiveId)){
                    return;
                }
                sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
                doctorAccountNo = sharedata.getString("loginname", "");

                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("smsActiveId", smsActiveId);
                params.put("deviceType", "android");

                WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/addSmsActiveLog.action",params);


            }catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
}

/*
 * Shows a doctor's patients in a pull-to-refresh list. The list is fetched a page at a time from a
 * server endpoint and filtered by four tab menus and a search box. loadDoctorPatients posts the
 * current filters through WebRequestUtils. onSuccess routes each response by URL into MyHandler
 * messages, and those call the after* methods that update lists, which PatientListAdapter shares.
 * Broadcast receivers registered in onCreate and unregistered in onDestroy keep lists and the
 * local FinalDb tables in step with additions, updates, deletions and invitations. A non-zero
 * pickPatient extra turns a row tap into a selection that is returned to the caller instead of
 * opening the patient's record.
 */
package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.PatientListAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientList;
import com.cyvonor.model.PatientState;
import com.cyvonor.model.Result;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the web callback so that asynchronous POST results arrive in onSuccess, onFailure and
 * onLoading, where they are told apart only by the request URL.
 */
public class PatientListV2Activity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    /**
     * Tab views in display order. Index i in menuTextList and radioLineList matches currentPage
     * value i, so changeMenu can highlight by position.
     */
    private List<RelativeLayout> radioList;
    private List<TextView> menuTextList;
    private List<View> radioLineList;
    @ViewInject(id = R.id.iv_first_icon)
    private ImageView menuIcon1;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.tv_menu_text3)
    private TextView menuText3;
    @ViewInject(id = R.id.tv_menu_text4)
    private TextView menuText4;
    @ViewInject(id = R.id.lv_patient)
    private PullToRefreshListView patientlistView;
    @ViewInject(id = R.id.title_tv)
    private TitleTextView mTitleTV;
    @ViewInject(click = "click", id = R.id.add_patient)
    private RelativeLayout addPatientRL;
    @ViewInject(click = "click", id = R.id.rl_menu1)
    private RelativeLayout radio1;
    @ViewInject(click = "click", id = R.id.rl_menu2)
    private RelativeLayout radio2;
    @ViewInject(click = "click", id = R.id.rl_menu3)
    private RelativeLayout radio3;
    @ViewInject(click = "click", id = R.id.rl_menu4)
    private RelativeLayout radio4;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.select_iv_3)
    private View selectIV3;
    @ViewInject(id = R.id.select_iv_4)
    private View selectIV4;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;
    @ViewInject(click = "click", id = R.id.rl_clinic_notice)
    private RelativeLayout clinicNoticeRL;
    @ViewInject(click = "click", id = R.id.rl_patient_group)
    private RelativeLayout patientGroupRL;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    @ViewInject(id = R.id.search_ll)
    private RelativeLayout searchLL;
    @ViewInject(id = R.id.ll_patient_opt)
    private LinearLayout patientOptLL;
    /**
     * Visible range of the list. The scroll listener sets mStart to the first visible position and
     * mEnd to first plus visible count, which is one past the last visible row. The search watcher
     * overwrites both with first and last visible positions.
     */
    private int mStart;
    private int mEnd;

    /**
     * Starts true in onCreate. The search watcher sets it back to true, and the first scroll
     * callback with at least one visible row sets it to false.
     */
    private boolean mFirstIn;
    private List<String> picUrls;
    @ViewInject(click = "click", id = R.id.selector_tv)
    private TextView selectorTV;
    @ViewInject(id = R.id.ll_tab_menu)
    private LinearLayout tabMenuLL;
    @ViewInject(click = "click", id = R.id.doctorlist_iv_select_city)
    private ImageView selectCityIV;

    /**
     * Selected tab from 0 to 3. Only tab 0 updates the title count. Tab 3 makes a row tap open the
     * chronic disease screen instead of the patient record.
     */
    private int currentPage;
    /**
     * Patient named by the launching intent's patientAccountNo extra, read from the local
     * database. afterLoadPagePatientList pins it at the top of page 1 when its guest value is 0,
     * and it removes the same account from every server page while this field is set.
     */
    private Patient notifyPatient;

    private java.lang.String notifyAccountNo;
    private java.lang.String fullName;
    private MyHandler handler;
    private FinalDb finalDb;
    private Doctor doctor;
    private Context context;
    private boolean isUpdating;
    private List<Patient> lists;
    private List<Patient> optLists;
    private String latestQueryDate;
    private boolean isLoading;
    private int totalCount;
    /**
     * Page count from the last paged response. A pull-up requests another page only while
     * myPageNumber stays at or below this value.
     */
    private int totalPages = 0;
    /**
     * One-based page sent as pageNumber. A tab change, a new search keyword or a pull-down resets
     * it to 1. A pull-up increments it before comparing with totalPages.
     */
    private int myPageNumber = 1;
    /**
     * Tab filters sent with every list request. An empty string sends the parameter with no value.
     * click sets at most one of level, important and diseaseManage to a non-empty value.
     */
    private java.lang.String level = "";
    private java.lang.String important = "";
    private java.lang.String diseaseManage = "";
    private Patient patient;
    private SharedPreferences sharedata;
    /**
     * Created once in initView around the same lists instance, so any change to lists must be
     * followed by notifyDataSetChanged to show up.
     */
    private PatientListAdapter doctorListAdapter = null;
    private java.lang.String doctorAccountNo = "";
    private java.lang.String patientAccountNo = "";
    private java.lang.String getPatientAccountNo;
    private PatientLoadSuccessReceiver patientLoadReceiver = null;
    private NewPatientReceiver newPatientReceiver;
    private UpdatePatientReceiver updatePatientReceiver;
    private DeletePatitentReceiver deletePatientReceiver;
    private InvitePatientReceiver invitePatientReceiver;
    /**
     * Read from preferences in onCreate with a default of true. afterLoadPatientList stores false
     * after a successful full sync.
     */
    private boolean force_update_patient = false;
    private RequestQueue requestQueue;
    /**
     * Selection mode from the launching intent. 0 browses and opens records, 1 confirms sending to
     * the tapped patient, and 2 loads that patient's actual patients and asks for one. Any
     * non-zero value hides the patient options bar.
     */
    private int pickPatient = 0;
    private java.lang.String patientInfo;
    private java.lang.String actualPatientId;
    /**
     * Set to 1 by pull-down and 2 by pull-up, recording which gesture started the last load.
     */
    private int refreshMode = 1;
    private DialogSelect existDialog;
    private TextWatcher watcher0;
    private java.lang.String searchKeyword = "";

    /**
     * Filled by LoadActualPatientThread on a background thread and read on the main thread after
     * message 11. sendPreToPatient also passes it back to the caller.
     */
    ArrayList<ActualPatient> actualPatientList = new ArrayList<ActualPatient>();
    private List<Patient> localLists;
    private PatientState patientState;
    private String today;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patientlist_v2);
        context = this;
        mFirstIn = true;
        picUrls = new ArrayList<String>();
        handler = new MyHandler(PatientListV2Activity.this);

        // Opens the app-wide local database at schema version 4, with the update listener handling
        // upgrades. Patient and ActualPatient rows are cached here for later lookups.
        finalDb = FinalDb.create(MyApplication.getInstance(),
                "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        // Private preferences hold the login name, the cached doctor JSON, the cached total count
        // and the sync flags used throughout this screen.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        pickPatient = getIntent().getIntExtra("pickPatient", 0);
        // Selection modes hide the management options so only picking a row is possible.
        if(pickPatient != 0){
            patientOptLL.setVisibility(View.GONE);
        }
        fullName = getIntent().getStringExtra("fullName");
        notifyAccountNo = getIntent().getStringExtra("patientAccountNo");

        // Missing extras become empty strings so the later isNotBlank and equals checks never need
        // a null test.
        if (fullName == null) {
            fullName = "";
        }
        if (notifyAccountNo == null) {
            notifyAccountNo = "";
        }
        // Looks up the pinned patient only when an account was passed in. Otherwise notifyPatient
        // stays null and no page filtering happens.
        if (UtilString.isNotBlank(notifyAccountNo)) {
            notifyPatient = getPatient(notifyAccountNo);
        }
        // lists must exist before initView, which hands it to the adapter.
        lists = new ArrayList<Patient>();
        radioList = new ArrayList<RelativeLayout>();
        radioList.add(radio1);
        radioList.add(radio2);
        radioList.add(radio3);
        radioList.add(radio4);
        menuTextList = new ArrayList<TextView>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);
        menuTextList.add(menuText3);
        menuTextList.add(menuText4);
        radioLineList = new ArrayList<View>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);
        radioLineList.add(selectIV3);
        radioLineList.add(selectIV4);
         // Cached doctor JSON is stored per login under "doctor" plus the account. A parse failure
         // only prints the trace and leaves doctor null, and then shareToPatient does nothing.
         String doctorstr = sharedata.getString("doctor" + doctorAccountNo, ""); //本地缓存中的 Doctor
        force_update_patient = sharedata.getBoolean("force_update_patient_version_2", true);
        if (!doctorstr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorstr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls it again, so registrations stay paired.
        if (newPatientReceiver == null) {

            newPatientReceiver = new NewPatientReceiver();
            IntentFilter filter = new IntentFilter("chat.newpatientDoctor");
            context.registerReceiver(newPatientReceiver, filter);
        }
        if (updatePatientReceiver == null) {
            updatePatientReceiver = new UpdatePatientReceiver();
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("action.updatePatient");
            context.registerReceiver(updatePatientReceiver, filter2);
        }
        if (deletePatientReceiver == null) {

            deletePatientReceiver = new DeletePatitentReceiver();
            IntentFilter filter3 = new IntentFilter();
            filter3.addAction("action.deletePatient");
            context.registerReceiver(deletePatientReceiver, filter3);

        }
        if (invitePatientReceiver == null) {

            invitePatientReceiver = new InvitePatientReceiver();
            IntentFilter filter3 = new IntentFilter();
            filter3.addAction("activity.invitePatient");
            context.registerReceiver(invitePatientReceiver, filter3);

        }
        if (patientLoadReceiver == null) {
            patientLoadReceiver = new PatientLoadSuccessReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("activity.patient.load.success");
            context.registerReceiver(patientLoadReceiver, filter);
        }
        // Reloads from page 1 only when the trimmed text differs from searchKeyword. For example,
        // typing "ab" after "a" sends a request with keywords "ab", while adding a trailing space
        // to "ab" trims to the same key and only records the visible range.
        watcher0 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                String searchKey = s.toString().trim();
                if (!searchKey.equals(searchKeyword)) {
                    searchKeyword = searchKey;
                    myPageNumber = 1;
                    loadDoctorPatients(context);
                } else {
                    mFirstIn = true;
                    mStart = patientlistView.getRefreshableView().getFirstVisiblePosition();
                    mEnd = patientlistView.getRefreshableView().getLastVisiblePosition();
                }
            }
        };
        mSearchET.addTextChangedListener(watcher0);
        // Focus shows the cancel button and blanks the hint. Losing focus hides the button and
        // restores the hint. Both hints use a 14 dip size span so the hint size stays fixed
        // regardless of the text size.
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        // The IME search key only hides the keyboard and keeps the cancel button visible.
        // Searching is driven by the text watcher, not by this action.
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isHandled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    isHandled = true;
                }
                return isHandled;
            }
        });

        // Must run before the first load: loadDoctorPatients calls
        // doctorListAdapter.notifyDataSetChanged when offline, and the adapter is created here.
        initView();
        // Shows the last cached total in the title before any network reply. A count of 0 leaves
        // the layout's own title in place.
        int total_count = sharedata.getInt("patient_total_num_" + doctorAccountNo, 0);
        if (total_count > 0) {
            mTitleTV.setText("患者管理(" + total_count + ")");
        }
        isUpdating = false;
        latestQueryDate = sharedata.getString("lastdatetoupdatepatientlist", "");

        // First request, sent with page 1, empty filters and an empty keyword.
        loadDoctorPatients(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Bound to views by the click attribute of the ViewInject annotations above. Each tab case
     * sets the filters and page before changeMenu reloads.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.selector_tv:

                // The selector view is clickable but its case does nothing.
                break;
            case R.id.rl_clinic_notice:
                gotoPatientEducation();
                break;
            // Unlike the other tabs, this case doesn't clear lists. The page-1 response clears it
            // in afterLoadPagePatientList before adding rows.
            case R.id.rl_menu1:
                currentPage = 0;
                myPageNumber = 1;
                level = "";
                important = "";
                diseaseManage = "";
                changeMenu();
                break;
            case R.id.rl_menu2:
                currentPage = 1;
                myPageNumber = 1;
                level = "2";
                important = "";
                diseaseManage = "";
                lists.clear();
                changeMenu();
                break;
            case R.id.rl_menu3:
                currentPage = 2;
                myPageNumber = 1;
                level = "";
                important = "1";
                diseaseManage = "";
                lists.clear();
                changeMenu();
                break;
            case R.id.rl_menu4:
                currentPage = 3;
                myPageNumber = 1;
                level = "";
                important = "";
                diseaseManage = "1"; // 慢病管理
                lists.clear();
                changeMenu();
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.tv_cancel_search:
                // Emptying the text fires the watcher first. If a keyword was active, it already
                // differs from "", so a page-1 reload is sent before searchKeyword is reset here.
                mSearchET.setText("");
                searchKeyword = "";
                mSearchET.clearFocus();
                hideSoftKeyboard();
                break;
            case R.id.rl_patient_group:
                Intent groupIntent = new Intent();
                groupIntent.setClass(this, PatientGroupActivity.class);
                // Uses request code 2, the same code as the education screen. When either returns
                // RESULT_OK, onActivityResult opens PatientEducationActivity.
                startActivityForResult(groupIntent, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the notice editor with request code 2, so a successful return leads on to the
     * education list.
     */
    private void gotoPatientEducation() {
        Intent i = new Intent();
        i.setClass(context, PatientEducationNewActivity.class);
        i.putExtra("objectType", "notice");
        startActivityForResult(i, 2);
    }

    /**
     * Colors the text and underline of the currentPage tab green and every other tab normal or
     * transparent, then reloads with the filters click just set.
     */
    private void changeMenu() {
        int greenColor = getResources().getColor(R.color.green_default);
        int normalColor = getResources().getColor(R.color.news_title_color);
        TextView currentMenuIcon;
        View currentLineView;
        for (int i = 0; i < menuTextList.size(); i++) {
            // which menu is currently selected
            currentMenuIcon = menuTextList.get(i);
            if (i == currentPage) {
                currentMenuIcon.setTextColor(greenColor);

            } else {
                currentMenuIcon.setTextColor(normalColor);

            }
        }
        for (int i = 0; i < radioLineList.size(); i++) {
            currentLineView = radioLineList.get(i);
            if (i == currentPage) {
                currentLineView.setBackgroundColor(greenColor);
            } else {
                currentLineView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        loadDoctorPatients(context);
    }

    /**
     * Runs on the handler thread for message 20, after a receiver has saved the patient. It reads
     * the stored row back and appends it to the end of lists. A missing row or any exception
     * leaves the list unchanged.
     */
    private void addPatientToList(java.lang.String accountNo) {


        try {
            final Patient tmp = DBUtil.getPatient(finalDb, accountNo);
            if (tmp != null) {
                lists.add(tmp);
                doctorListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs on the main thread after LoadActualPatientThread sends message 11. It hides the dialog,
     * then continues the pick flow chosen by pickPatient.
     */
    private void afterLoadedActualPatient() {

        hideLoadingDialog();

        if (pickPatient == 1) {
            sendPreToPatient();
        } else if (pickPatient == 2) {
            showActualPatientSelect();
        }

    }

    /**
     * Opens a bottom chooser with request code 14. Nothing opens when no row has been tapped yet,
     * because patientAccountNo is still empty.
     */
    private void showActualPatientSelect() {

        if (TextUtils.isEmpty(patientAccountNo)) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("title", "请选择就诊人");
        intent.putExtra("options", genActualPatientOptions());

        intent.setClass(this, BottomSelectDialogActivity.class);

        startActivityForResult(intent, 14);
    }

    /**
     * Builds one option per actual patient that has an id, for example fullName "A", sex "F", age
     * 30 giving "A F 30岁". Sex is added only when not blank and age only when above 0. The id,
     * turned into a string, is the option's value.
     */
    private ArrayList<OptionVO> genActualPatientOptions() {

        ArrayList<OptionVO> optionVOList = new ArrayList<>();

        for (ActualPatient patient : actualPatientList) {

            if (patient.getActualPatientId() == null) {
                continue;
            }

            String displayName = patient.getFullName();

            // 性别
            if (!UtilString.isBlank(patient.getSex())) {
                displayName = displayName + " " + patient.getSex();
            }
            // 年龄
            if (patient.getAge() != null && patient.getAge() > 0) {
                displayName = displayName + " " + patient.getAge() + "岁";
            }
            optionVOList.add(new OptionVO(
                    displayName,
                    null,
                    patient.getActualPatientId() + "",
                    null, null));
        }

        return optionVOList;
    }

    /**
     * Stops the pull-to-refresh indicator. MyHandler calls this for message 19 on every path that
     * ends a load without new data.
     */
    private void closeLoading() {

        patientlistView.onRefreshComplete();

    }

    /**
     * Opens the share board for inviting a patient. It does nothing when the cached doctor
     * couldn't be read, and it attaches the patient only when one is given.
     */
    private void shareToPatient(Patient patient) {
        if (doctor != null) {

            Intent intent = new Intent();
            intent.setClass(context, CustomShareBoard.class);
            intent.putExtra("inviteOption", 2);
            intent.putExtra("inviteDoctor",0);
            intent.putExtra("doctor", doctor);

            if(patient != null){
                intent.putExtra("patient", patient);
            }

            startActivity(intent);

        }
    }

    /**
     * Only RESULT_OK returns are handled. Cancelled screens leave the list and cached rows
     * untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            // Marks the matching listed patient's guest value from 1 to 2 and writes it to the
            // database, the same change freshenList makes.
            if (requestCode == 56 && data != null) {
                Toast.makeText(context, "更新", Toast.LENGTH_SHORT).show();
                Log.e("更新", "更新啊");
                final java.lang.String account = data.getStringExtra("patientAccountNo");
                if (account != null && account.length() > 0) {
                    for (Patient tmp : lists)
                        if (tmp.getAccountNo().equals(account)
                                && tmp.getGuest() == 1) {
                            tmp.setGuest(2);
                            finalDb.update(tmp);
                            break;
                        }
                    doctorListAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == 27) {
                // 更新列表
                if (data != null) {
                    // Code 27 comes back from the record or chronic disease screen. A
                    // deleteAccountNo extra removes that patient from the list.
                    String deleteAccountNo = data.getStringExtra("deleteAccountNo");
                    if (!UtilString.isBlank(deleteAccountNo) && lists != null && lists.size() > 0) {
                        for (Patient tmp : lists) {
                            if (tmp.getAccountNo() != null
                                    && tmp.getAccountNo().equals(deleteAccountNo)) {
                                // Breaks right after removing so the for-each loop never continues
                                // over the modified list.
                                lists.remove(tmp);
                                break;
                            }
                        }
                    }
                    // When needRefreshPatient is set, copies memo and tags from the stored row
                    // onto the listed object, so the row shows them without a reload.
                    boolean needRefreshPatient = data.getBooleanExtra("needRefreshPatient", false);
                    String refreshAccountNo = data.getStringExtra("patientAccountNo");
                    if (needRefreshPatient && !UtilString.isBlank(refreshAccountNo)) {
                        Patient dbPatient = DBUtil.getPatient(finalDb, refreshAccountNo);
                        if (dbPatient != null && lists != null && lists.size() > 0) {
                            for (Patient p : lists) {
                                if (p.getAccountNo() != null
                                        && p.getAccountNo().equals(refreshAccountNo)) {
                                    p.setMemo(dbPatient.getMemo());
                                    p.setTags(dbPatient.getTags());
                                    break;
                                }
                            }
                        }
                    }
                }
                // Notifies even when data is null, so any change above is shown.
                doctorListAdapter.notifyDataSetChanged();

            } else if (requestCode == 14) {
                // 已选择就诊人

                patientInfo = data.getStringExtra("content");

                // voValue carries the chosen actual patient id. Only a non-blank id ends the
                // screen with a result.
                actualPatientId = data.getStringExtra("voValue");

                if (!UtilString.isBlank(actualPatientId)) {

                    returnToReferral();
                }

            } else if (requestCode == 2) {
                // Any successful return under code 2, from the group screen or the notice editor,
                // opens the education list on its notice menu.
                Intent intent = new Intent();
                intent.setClass(context, PatientEducationActivity.class);
                intent.putExtra("showMenu", "notice");
                startActivity(intent);
            }


        }

    }

    /**
     * Creates the adapter and attaches the click, refresh and scroll listeners. The null check
     * makes any later call do nothing.
     */
    private void initView() {


        try {


            if (doctorListAdapter == null) {


                doctorListAdapter = new PatientListAdapter(PatientListV2Activity.this,
                        lists, handler, doctorAccountNo);
                patientlistView.setAdapter(doctorListAdapter);
                patientlistView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                try {

                                    // Click positions are taken as one past the index into lists,
                                    // so position 1 maps to the first patient.
                                    patient = lists.get(position - 1);
                                    if (patient == null)
                                        return;

                                    // Stored before branching because sendPreToPatient,
                                    // LoadActualPatientThread and returnToReferral all read this
                                    // field.
                                    patientAccountNo = patient.getAccountNo();

                                    if (pickPatient == 1) {
                                        sendPreToPatient();

                                    } else if (pickPatient == 2) {
                                        // 查找就诊人
                                        loadActualPatient(patient);
                                    } else {
                                        // Replaces the stored row with the clicked object stamped
                                        // with this doctor's account, so the detail screens read
                                        // the same data the list shows.
                                        Patient tmp = DBUtil.getPatient(finalDb, patient.getAccountNo());
                                        if (tmp != null) {
                                            finalDb.delete(tmp);
                                        }
                                        patient.setDoctorAccountNo(doctorAccountNo);
                                        finalDb.save(patient);
                                        Intent intent = new Intent();
                                        intent.putExtra("doctorAccountNo", doctorAccountNo);
                                        intent.putExtra("patientAccountNo", patient.getAccountNo());
                                        intent.putExtra("userId", patient.getAccountNo());
                                        intent.putExtra("guest", "" + patient.getGuest());
                                        // On the chronic disease tab, opens that screen with the
                                        // latest actual patient id when present and diseaseManage
                                        // defaulting to 0. Other tabs open the patient record.
                                        if (currentPage == 3) {  //进入慢病管理界面
                                            if (patient.getLatestActualPatientId() != null)
                                                intent.putExtra("actualPatientId", "" + patient.getLatestActualPatientId());
                                            intent.putExtra("patient", patient);
                                            intent.putExtra("diseaseManage", patient.getDiseaseManage() != null ? patient.getDiseaseManage() : 0);
                                            intent.setClass(context, ChronicDiseaseManageActivity.class); //慢病管理界面
                                        } else {
                                            intent.setClass(context, PatientRecordActivity.class);
                                        }
                                        // Request code 27 lets onActivityResult apply deletions
                                        // and memo or tag changes made on the next screen.
                                        startActivityForResult(intent, 27);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                patientlistView.setMode(PullToRefreshBase.Mode.BOTH);// 设置上拉下拉刷新
                patientlistView
                        .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                            @Override
                            public void onPullDownToRefresh(
                                    PullToRefreshBase refreshView) {
                                // Pull-down clears the list and asks for page 1 again with the
                                // current filters and keyword.
                                myPageNumber = 1;
                                isLoading = true;
                                refreshMode = 1;
                                lists.clear();
                                doctorListAdapter.notifyDataSetChanged();
                                loadDoctorPatients(context);
                            }

                            @Override
                            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                                Log.e("上拉加载", "上拉加载");
                                // Increments before checking. With totalPages 3 and myPageNumber
                                // 3, the page becomes 4, no request is sent, and message 19 closes
                                // the indicator after 500 ms. The counter stays at 4 until a
                                // reset.
                                myPageNumber++;
                                refreshMode = 2;
                                if (myPageNumber <= totalPages) {
                                    isLoading = true;
                                    loadDoctorPatients(context);
                                } else {
                                    patientlistView.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            handler.sendEmptyMessage(19);
                                        }
                                    }, 500);
                                }
                            }

                        });
                patientlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int currentPosition, int visibleCount, int totalCount) {

                        // Recorded on every scroll so mStart and mEnd always reflect the rows on
                        // screen.
                        mStart = currentPosition;
                        mEnd = currentPosition + visibleCount;
                        if (mFirstIn && visibleCount > 0) {
                            mFirstIn = false;
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog and starts the fetch. The thread reads the patientAccountNo field
     * set by the click, not the argument.
     */
    private void loadActualPatient(Patient patient) {

        showLoadingDialog();

        new LoadActualPatientThread().start();
    }

    /**
     * Removes every cached actual patient for the current patient so the fresh server list can be
     * saved without duplicates.
     */
    private void deleteActualPatient() {

        try {

            if (TextUtils.isEmpty(patientAccountNo)) {
                return;
            }

            // The account is quoted through sqlLiteral before it goes into the where clause.
            finalDb.deleteByWhere(ActualPatient.class, "patientAccountNo=" + sqlLiteral(patientAccountNo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback when the server gives nothing: cached actual patients for the current patient,
     * newest id first. A null result becomes an empty list, and an exception keeps the previous
     * list.
     */
    private void loadActualPatientsFromLocal() {

        try {

            actualPatientList = (ArrayList) finalDb.findAllByWhere(ActualPatient.class, "patientAccountNo=" + sqlLiteral(patientAccountNo), "actualPatientId desc");
            if (actualPatientList == null) {
                actualPatientList = new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline, it only refreshes the adapter and sends message 19 to stop the indicator, with no
     * request. Otherwise it posts the filters, and the reply comes through onSuccess or onFailure.
     */
    private void loadDoctorPatients(Context context) {
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            doctorListAdapter.notifyDataSetChanged();
            handler.sendEmptyMessage(19);
            return;
        }

        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("doctorAccountNo", doctorAccountNo);
        params.put("level", level);
        params.put("important", important);
        params.put("diseaseManage", diseaseManage);
        params.put("pageNumber", myPageNumber + "");
        params.put("keywords", searchKeyword);
        // In send mode the server is asked to return only patients registered in the app.
        if (pickPatient == 1) {
            params.put("registeredAPP", "1");  //返回必须是已注册的用户
        }
        WebRequestUtils
                .getInstance(this.getApplicationContext())
                .asynPost(
                        "https://m.gateway.example/gateway/getDoctorPatientsV2.action",
                        params, this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {

        // Records in preferences that the list has been shown once. It is written on every stop.
        sharedata.edit().putBoolean("isFirstPatientList", false).commit();
        super.onStop();
    }

    /**
     * Unregisters each receiver still held, dismisses the confirm dialog, and stops the Volley
     * queue so pending new-patient requests are dropped.
     */
    @Override
    public void onDestroy() {
        if (newPatientReceiver != null) {
            context.unregisterReceiver(newPatientReceiver);
            newPatientReceiver = null;
        }
        if (updatePatientReceiver != null) {
            context.unregisterReceiver(updatePatientReceiver);
            updatePatientReceiver = null;
        }
        if (deletePatientReceiver != null) {
            context.unregisterReceiver(deletePatientReceiver);
            deletePatientReceiver = null;
        }
        if (invitePatientReceiver != null) {
            context.unregisterReceiver(invitePatientReceiver);
            invitePatientReceiver = null;
        }
        if (patientLoadReceiver != null) {
            context.unregisterReceiver(patientLoadReceiver);
            patientLoadReceiver = null;
        }
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Asks for the doctor's patient summary. The reply goes through message 16 to
     * afterLoadPatientSummary and then to refreshTask. It returns silently when offline.
     */
    public void updatePatientState() {

        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            return;
        }

        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils
                .getInstance(this.getApplicationContext())
                .asynPost(
                        "https://m.gateway.example/gateway/getDoctorPatientsSummary.action",
                        params, this);
    }

    /**
     * Changes the first listed patient whose account matches and whose guest value is 1 to guest
     * 2, saves that row, and redraws. Patients with other guest values are left alone.
     */
    public void freshenList(java.lang.String accountNo) {
        if (accountNo != null && accountNo.length() > 0) {
            for (Patient tmp : lists)
                if (tmp.getAccountNo().equals(accountNo)
                        && tmp.getGuest() == 1) {
                    tmp.setGuest(2);

                    finalDb.update(tmp);
                    break;
                }
            doctorListAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Reloads the current page with the current filters whenever a patient load success broadcast
     * arrives.
     */
    public class PatientLoadSuccessReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("患者信息加载成功通知", "启动");
            java.lang.String identify = intent.getStringExtra("identify");
            loadDoctorPatients(context);
        }

    }

    /**
     * Handles message 18 on the main thread. It always stops the indicator, then changes lists
     * only for an ACK reply. A page number of 1 or lower clears the list and pins notifyPatient
     * first when its guest value is 0.
     */
    private void afterLoadPagePatientList(String resultMaps) {
        patientlistView.onRefreshComplete();
        try {
            if (!UtilString.isBlank(resultMaps)) {
                PatientList patientList = new Gson().fromJson(resultMaps, PatientList.class);
                if (patientList != null && patientList.getErrorCode() != null && patientList.getErrorCode().equals("ACK")) {

                    if (patientList.getPageNumber() <= 1) {
                        lists.clear();
                        if (notifyPatient != null && notifyPatient.getGuest() == 0) {
                            lists.add(notifyPatient);
                        }
                    }
                    ArrayList<Patient> temptPatientList = patientList.getPatients();
                    ArrayList<Patient> patientList2 = new ArrayList<>();
                    if (temptPatientList != null && temptPatientList.size() > 0) {
                        // Drops the notified account from every page so it isn't shown twice. For
                        // example, page 1 with 20 rows, one of them the notified account, yields
                        // the pinned patient plus 19 rows.
                        if (notifyPatient != null) {
                            for (Patient patient : temptPatientList) {
                                if (UtilString.isNotBlank(patient.getAccountNo()) && UtilString.isNotBlank(notifyAccountNo) && notifyAccountNo.equals(patient.getAccountNo())) {
                                } else {
                                    patientList2.add(patient);
                                }
                            }
                        } else {
                            patientList2.addAll(temptPatientList);
                        }
                    }
                    lists.addAll(patientList2);
                    doctorListAdapter.notifyDataSetChanged();
                    // Stored for the pull-up check. Only the all-patients tab writes the total
                    // into the title and the per-doctor cache read in onCreate.
                    totalPages = patientList.getTotalPages(); // 总的页数
                    if (currentPage == 0) {
                        mTitleTV.setText("患者管理(" + patientList.getTotalCount() + ")");
                        if (patientList.getTotalCount() != null) {
                            sharedata.edit().putInt("patient_total_num_" + doctorAccountNo, patientList.getTotalCount()).commit();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns the first stored row for the account, or null when none exists.
     */
    private Patient getPatient(java.lang.String accountNo) {
        List<Patient> dbList = finalDb.findAllByWhere(Patient.class,
                "accountNo=" + sqlLiteral(accountNo));
        if (dbList != null && dbList.size() > 0) {
            return dbList.get(0);
        }
        return null;
    }

    /**
     * Handles message 15. On an ACK reply a background thread saves the sync date, clears the
     * force flag, deletes rows listed as deleted, and stores each returned patient. A row already
     * saved under the same doctor account is skipped.
     */
    private void afterLoadPatientList(String resultMaps) {
        try {
            isUpdating = false;

            Log.e("获取患者列表", String.valueOf(resultMaps.length()));

            final PatientList patientList = new Gson().fromJson(resultMaps, PatientList.class);
            if (patientList != null && patientList.getErrorCode() != null && patientList.getErrorCode().equals("ACK")) {
                new Thread() {
                    public void run() {
                        java.lang.String todays = UtilDate.formatDateToString(new Date(),
                                UtilDate.SOMEDATEANDTIME_EN);
                        sharedata.edit()
                                .putString("lastdatetoupdatepatientlist", todays)
                                .putBoolean("force_update_patient_version_2", false)
                                .commit();
                        ArrayList<Patient> deletedList = patientList.getDeletedPatients();
                        ArrayList<Patient> patientsList = patientList.getPatients();
                        if (deletedList != null && deletedList.size() > 0) {
                            for (final Patient tmp : deletedList) {
                                Log.e("被动删除患者1", String.valueOf(tmp.getFullName()));
                                try {
                                    finalDb.deleteByWhere(Patient.class, "accountNo=" + sqlLiteral(tmp.getAccountNo()));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (patientsList != null && patientsList.size() > 0) {
                            for (final Patient tmp : patientsList) {
                                Log.e("新增的患者", String.valueOf(tmp.getFullName()));
                                try {

                                    Patient tmpPatient = DBUtil.getPatient(finalDb, tmp.getAccountNo());
                                    if (tmpPatient != null && tmpPatient.getDoctorAccountNo().equals(tmp.getDoctorAccountNo())) {
                                        continue;
                                    }
                                    // A stored row under another doctor is deleted and re-saved
                                    // under this doctor's account.
                                    if (tmpPatient != null) {
                                        finalDb.deleteByWhere(Patient.class, "accountNo=" + sqlLiteral(tmpPatient.getAccountNo()));
                                    }
                                    tmp.setDoctorAccountNo(doctorAccountNo);
                                    finalDb.save(tmp);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // MyHandler has no case for 1 or 100, so either message only hides the
                            // loading dialog.
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(100);
                        }
                        sharedata.edit().putString("patientlistupdatedate2" + doctorAccountNo, today).commit();
                        super.run();
                    }
                }.start();

            }
        } catch (Exception o) {

        }
    }

    /**
     * Ignores blank bodies. Otherwise it hands the body to the handler so list and UI updates run
     * on the thread that created it in onCreate.
     */
    @Override
    public void onSuccess(java.lang.String url, java.lang.String resultMaps) {

        if (UtilString.isBlank(resultMaps)) {
            return;
        }

        if (TextUtils.equals(url, "https://m.gateway.example/gateway/getDoctorPatientsV2.action")) {  //分页加载患者信息
            if (null != resultMaps) {
                Message msg = handler.obtainMessage(18);
                msg.getData().putString("resultJsonStr", resultMaps);
                handler.sendMessage(msg);
            }
        } else if (TextUtils.equals(url, "https://m.gateway.example/gateway/getDoctorPatientsSummary.action")) {
            Message msg = handler.obtainMessage(16);
            msg.getData().putString("resultJsonStr", resultMaps);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Keeps the parsed summary in patientState, which refreshTask reads, and starts that task only
     * for an ACK reply. Parse errors are swallowed.
     */
    private void afterLoadPatientSummary(String resultJsonStr) {
        try {
            Log.e("成功获取医生所属患者的状态", "成功获取医生所属患者的状态");
            PatientState tmpState = new Gson().fromJson(resultJsonStr, PatientState.class);
            patientState = tmpState;
            java.lang.String errorCode = tmpState.getErrorCode();
            if (!TextUtils.isEmpty(errorCode) && errorCode.equals("ACK")) {
                new refreshTask().execute();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Compares the summary with this doctor's stored patients on a background thread. When the
     * summary is non-empty and the counts differ, it sends message 6, which MyHandler treats only
     * as a dialog close, and updates nothing.
     */
    class refreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                localLists = new ArrayList<Patient>();
                for (Patient p : finalDb.findAll(Patient.class)) {
                    if (TextUtils.equals(p.getDoctorAccountNo(), doctorAccountNo)) {
                        localLists.add(p);
                    }
                }

                // 两个数量不等时不逐个更新
                if (patientState.getPatients().size() > 0 && (patientState.getPatients().size() != localLists.size())) {

                    handler.sendEmptyMessage(6);
                    return null;
                }
                // Matches stored rows by the summary's initial account. Tags are saved when
                // present. A new account or a changed guest value rewrites the row found under its
                // old account. For example, initial "A1", account "B2", guest 2 updates the A1 row
                // to B2 with guest 2.
                for (PatientState.State tState : patientState.getPatients()) {
                    for (Patient patient : localLists) {
                        if (patient.getAccountNo().equals(tState.getInitAccountNo())) {
                            if (tState.getTags() != null) {
                                patient.setTags(tState.getTags());
                                finalDb.update(patient, "accountNo=" + sqlLiteral(patient.getAccountNo()));
                            }
                            java.lang.String newAccountNo = tState.getAccountNo();
                            int guest = tState.getGuest();
                            // A null new account isn't equal to "", so it doesn't take this skip.
                            // isEmpty then keeps the old account and only the guest value is
                            // written.
                            if (TextUtils.equals(newAccountNo, "") && patient.getGuest() == guest) {//没有新账号、没有状态变化
                                continue;
                            }
                            java.lang.String old_id = patient.getAccountNo();
                            if (!TextUtils.isEmpty(newAccountNo)) { // 有新的账号
                                patient.setAccountNo(newAccountNo);
                            }
                            patient.setGuest(guest);
                            finalDb.update(patient, "accountNo=" + sqlLiteral(old_id));
                            Log.e("数据库保存的患者(后)", patient.getAccountNo() + "---" + patient.getGuest());
                            Log.e("更新", "更新");
                        }
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
        }
    }

    /**
     * Only a failed list request clears the updating flag and stops the indicator. Other failures
     * are ignored.
     */
    @Override
    public void onFailure(java.lang.String url) {
        if (TextUtils.equals(url, "https://m.gateway.example/gateway/getDoctorPatientsV2.action")) {
            isUpdating = false;
            handler.sendEmptyMessage(19);
        }
    }

    /**
     * Holds the activity weakly so queued messages don't keep a destroyed screen alive. Each
     * message first hides the loading dialog, then dispatches by what.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientListV2Activity> mActivity;
        MyHandler(PatientListV2Activity activity) {
            mActivity = new WeakReference<PatientListV2Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PatientListV2Activity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 11:
                    theActivity.afterLoadedActualPatient();
                case 20:
                    theActivity.addPatientToList(msg.getData().getString("patientAccountNo"));
                    break;

                case 55:
                    theActivity.shareToPatient((Patient) msg.getData().getSerializable("patient"));
                    break;

                case 15:
                    theActivity.afterLoadPatientList(msg.getData().getString("resultJsonStr"));
                    break;

                case 16:
                    theActivity.afterLoadPatientSummary(msg.getData().getString("resultJsonStr"));
                    break;

                case 18: //重新获取患者信息
                    theActivity.afterLoadPagePatientList(msg.getData().getString("resultJsonStr"));
                    break;
                case 19: //结束刷新
                    theActivity.closeLoading();
                    break;
            }
        }
    }

    /**
     * Acts only on broadcastID 1 and on accounts not already listed. It fetches the patient with a
     * signed Volley POST, stores it under this doctor, and sends message 20 to append it from the
     * database.
     */
    private class NewPatientReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int broadcastID = intent.getIntExtra("broadcastID", -1);
            switch (broadcastID) {
                case 1:
                    Log.e("新增患者广播1", "启动");
                    final java.lang.String patientAccount = intent.getStringExtra("patient");
                    Log.e("新增患者号", patientAccount + "   ====");
                    boolean canAdd = true;
                    if (patientAccount != null) {
                        // 判断是否可以新增
                        for (Patient tmp : lists) {
                            if (tmp != null && tmp.getAccountNo() != null) {
                                if (patientAccount.equals(tmp.getAccountNo())) {
                                    canAdd = false;
                                    Log.e("新增患者", "不可以新增");
                                    break;
                                }
                            }
                        }
                        if (canAdd) {
                            Log.e("新增患者", "可以新增");
                            StringRequest postRequest = new StringRequest(Request.Method.POST, "https://m.gateway.example/gateway/getPatientV3.action",
                                    new Response.Listener<java.lang.String>() {

                                        @Override
                                        public void onResponse(java.lang.String response) {

                                            Gson gson = new Gson();
                                            Result tmp = gson.fromJson(response, Result.class);
                                            Log.e("patientListFragment收到新患者信息", response);

                                            // The same response body is parsed twice: first as
                                            // Result to check the ACK code, then as Patient for
                                            // the row to save.
                                            if (tmp != null && tmp.getErrorCode() != null && "ACK".equals(tmp.getErrorCode())) {

                                                Patient patient = gson
                                                        .fromJson(response, Patient.class);
                                                if (patient != null) {


                                                    Log.e("patient!=null", "来自网络");
                                                    patient.setDoctorAccountNo(doctorAccountNo);
                                                    savePatient(patient);
                                                    Log.e("新增患者信息插入数据库", "成功");

                                                    final Message msg = handler.obtainMessage(20);
                                                    msg.getData().putString("patientAccountNo", patientAccount);
                                                    handler.sendMessage(msg);


                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(context, "加载新患者失败", Toast.LENGTH_SHORT).show();

                                }
                            }) {
                                @Override
                                protected Map<java.lang.String, java.lang.String> getParams() throws AuthFailureError {
                                    Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
                                    params.put("fromAccountNo", doctorAccountNo);
                                    params.put("patientAccountNo", patientAccount);
                                    params.put("partner", "APP");
                                    // The signature is the uppercase hex MD5 of labels and values
                                    // joined in a fixed order, followed by a fixed trailing
                                    // string. Changing the order or the labels changes the digest.
                                    java.lang.String sign = "doctorAccountNo" + doctorAccountNo + "patientAccountNo" + patientAccount + "partnerAPP" + "SIGN_SECRET_PLACEHOLDER";
                                    java.lang.String md5 = new java.lang.String(Hex.encodeHex(DigestUtils.md5(sign.getBytes()))).toUpperCase();
                                    params.put("sign", md5);
                                    return params;
                                }
                            };
                            // The queue is created on first use and kept for the activity's
                            // lifetime. onDestroy stops it.
                            if (requestQueue == null) {
                                requestQueue = Volley.newRequestQueue(getApplicationContext());
                            }
                            requestQueue.add(postRequest);

                        }
                    }
                    break;
            }
        }
    }

    /**
     * Handles only patients currently listed. It removes the row, fetches fresh data synchronously
     * on a new thread, saves it, and re-adds it through message 20, so the updated patient moves
     * to the end of the list.
     */
    private class UpdatePatientReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("更新患者广播", "启动");
            final java.lang.String patientAccount = intent.getStringExtra("patient");
            intent.getIntExtra("patientGuest", 0);
            if (patientAccount != null) {
                boolean hasThisPatientInList = false;
                for (Patient tmp : lists) {
                    if (tmp != null && tmp.getAccountNo() != null) {
                        if (patientAccount.equals(tmp.getAccountNo())) {
                            hasThisPatientInList = true;
                            Log.e("删除原成员", "删除原成员");
                            lists.remove(tmp);
                            break;
                        }
                    }
                }
                if (hasThisPatientInList) {

                    new Thread() {
                        public void run() {
                            try {
                                Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
                                params.put("patientAccountNo", patientAccount);
                                params.put("fromAccountNo", doctorAccountNo);
                                java.lang.String result = WebRequestUtils
                                        .getInstance(getApplicationContext())
                                        .synPost("https://m.gateway.example/gateway/getPatientV3.action", params);
                                Gson gson = new Gson();
                                Result tmp = gson.fromJson(result, Result.class);
                                Log.e("patientListFragment收到患者信息", String.valueOf(result.length()));
                                if (tmp != null && tmp.getErrorCode() != null && "ACK".equals(tmp.getErrorCode())) {
                                    Patient patient = gson.fromJson(result, Patient.class);
                                    if (patient != null) {

                                        patient.setDoctorAccountNo(doctorAccountNo);
                                        savePatient(patient);
                                        final Message msg = handler.obtainMessage(20);
                                        msg.getData().putString("patientAccountNo", patientAccount);
                                        handler.sendMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            super.run();
                        }
                    }.start();

                }
            }
        }

    }

    /**
     * Removes the patient from the on-screen list only. The database row is left in place. It then
     * redraws and sends message 1, which only closes the dialog.
     */
    public class DeletePatitentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("删除患者广播", "启动");
            java.lang.String patientAccountNo = intent.getStringExtra("patient");
            Log.e("需要删除的患者", patientAccountNo + "  =====");
            if (patientAccountNo != null) {
                for (Patient tmp : lists) {
                    if (tmp != null && tmp.getAccountNo() != null) {
                        if (patientAccountNo.equals(tmp.getAccountNo())) {
                            Log.e("需要删除的患者", patientAccountNo);
                            lists.remove(tmp);
                            Log.e("页面删除成功", "成功");
                            Log.e("已经删除的患者", String.valueOf(tmp.getFullName()));
                            doctorListAdapter.notifyDataSetChanged();
                            handler.sendEmptyMessage(1);
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Reads the invited account from the account extra and passes it to freshenList.
     */
    private class InvitePatientReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                java.lang.String patientAccount = intent.getStringExtra("account");
                freshenList(patientAccount);
            }
        }
    }


    /**
     * Deletes any row for the account before saving, so each account keeps a single stored row.
     */
    private void savePatient(Patient patient) {
        finalDb.deleteByWhere(Patient.class, "accountNo=" + sqlLiteral(patient.getAccountNo()));
        finalDb.save(patient);
    }

    /**
     * Quotes a value as an SQL string literal and doubles any embedded single quote, so "a'b"
     * becomes 'a''b'. A null value becomes the quoted text null.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Hides the keyboard using the decor view's token, so it works whichever view has focus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Reuses the launching intent as the result, adding patientAccountNo, and closes the screen.
     */
    private void returnToReferral() {

        Intent intent = getIntent();
        intent.putExtra("patientAccountNo", patientAccountNo);
        setResult(RESULT_OK, intent);
        finish();


    }

    /**
     * Asks for confirmation naming the tapped patient. Confirming returns the patient, its account
     * numbers, guest value and actualPatientList to the caller on the launching intent and closes
     * the screen. Cancel only dismisses the dialog.
     */
    private void sendPreToPatient() {

        existDialog = new DialogSelect(
                context, "发送给：" + patient.getFullName() + "？",
                "",
                "确定", "取消",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                    existDialog.dismiss();
                                break;

                            case R.id.rl_confirm:
                                    existDialog.dismiss();
                                    Intent intent = getIntent();
                                    intent.putExtra("doctorAccountNo", doctorAccountNo);
                                    intent.putExtra("patientAccountNo", patientAccountNo);
                                    intent.putExtra("userId", patient.getAccountNo());
                                    intent.putExtra("patient", patient);
                                    intent.putExtra("actualPatientList", actualPatientList);
                                    intent.putExtra("guest", "" + patient.getGuest());
                                    intent.putExtra("noNeedPhoto", true);
                                    intent.putExtra("entryClass","PatientListActivity" );
                                    setResult(RESULT_OK, intent);
                                    finish();

                                break;

                            default:

                                break;
                        }
                    }
                });
        existDialog.show();
    }

    /**
     * Fetches the tapped patient's actual patients synchronously off the main thread. Each parsed
     * entry is tagged with the patient account, added to the list and saved, after the old cached
     * rows are deleted. A non-empty ACK array is required for this.
     */
    private class LoadActualPatientThread extends Thread {

        public void run() {
            try {
                actualPatientList.clear();

                // Empty account numbers end the thread at once, before the local fallback and
                // before message 11 is sent.
                if (TextUtils.isEmpty(patientAccountNo)) {
                    return;
                }

                if (TextUtils.isEmpty(doctorAccountNo)) {
                    return;
                }

                Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);

                java.lang.String result2 = WebRequestUtils
                        .getInstance(getApplicationContext())
                        .synPost(
                                "https://m.gateway.example/gateway/getDoctorActualPatientsV2.action",
                                params);
                if (result2 != null && result2.length() > 0) {
                    Log.e("获取处方药品明细返回值", result2);
                    JSONObject jsonObject = new JSONObject(result2);
                    // getString throws when errorCode is absent, and the catch below then leads to
                    // the local fallback.
                    java.lang.String errorCode = jsonObject.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("actualPatients");
                        if (jsonArray != null && jsonArray.length() > 0) {

                            actualPatientList.clear();
                            deleteActualPatient();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject temp = jsonArray.getJSONObject(i);
                                Gson gson = new Gson();
                                ActualPatient actualPatient = gson.fromJson(temp.toString(),
                                        ActualPatient.class);
                                if (actualPatient != null) {
                                    actualPatient.setPatientAccountNo(patientAccountNo);

                                    actualPatientList.add(actualPatient);
                                    finalDb.save(actualPatient);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When the server yields nothing, including after a network or parse failure, the
            // cached rows are used instead.
            if (actualPatientList.size() <= 0) {
                loadActualPatientsFromLocal();
            }

            // Sends message 11 so the main thread closes the dialog and continues the pick flow.
            handler.sendEmptyMessage(11);

            super.run();
        }
    }

}

/*
 * Shows a doctor's patients as a list ordered by pinyin initials, backed by a local FinalDb table
 * that is filtered on doctorAccountNo. When the view is created, InitViewTask reads and sorts the
 * stored patients off the UI thread and then builds the adapter. If nothing is stored, it asks the
 * server for the full list; while the isFirstPatientList preference is true, it also asks for a
 * summary of account and guest changes. Replies arrive in onSuccess, which merges them into the
 * database on worker threads and passes the results to the handler, whose message codes 1 to 4
 * rebuild or refresh the adapter on the UI thread. Four broadcast receivers, registered in
 * onCreate and unregistered in onDestroy, add, replace, remove or re-mark entries in the shared
 * lists field that each DoctorListAdapter is built from.
 */
package com.cyvonor.doctor.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.NewPatientWayActivity;
import com.cyvonor.doctor.activity.PatientGroupActivity;
import com.cyvonor.doctor.activity.PatientRecordActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.ReportToDoctorActivity;
import com.cyvonor.doctor.adapter.DoctorListAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientList;
import com.cyvonor.model.PatientState;
import com.cyvonor.model.Result;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SideBar;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Implementing WebRequestUtils.CallBack lets the POSTs from getData and updatePatientState report
 * back through onSuccess and onFailure, which tell the two requests apart by comparing the url
 * argument.
 */
public class PatientListFragment extends Fragment implements WebRequestUtils.CallBack<java.lang.String> {

    /**
     * Filled by FinalActivity.initInjectedView in onCreateView. The click listener set in initView
     * does nothing for position 0, opens patient groups for position 1 and casts every item from
     * position 2 onward to Patient.
     */
    @ViewInject(id = R.id.doctor_list)
    private ListView recordslist;

    /**
     * In-memory patient list. loadPatient assigns it on the background thread, the receivers and
     * handler change it, and several blocks use it as their lock object. It is null until
     * loadPatient has run.
     */
    private List<Patient> lists;
    /**
     * Replaced by a fresh DoctorListAdapter in initView and on handler message 1. Messages 3 and 4
     * and freshenList reuse whichever instance is current.
     */
    private DoctorListAdapter doctorListAdapter;

    /**
     * The click attribute routes taps on this view to click(View) through FinalActivity's
     * injection.
     */
    @ViewInject(click="click",id=R.id.add_patient)
    private ImageView addPatientTV;

    /**
     * Also routed to click(View), which ignores every id except add_patient. Its text is set to
     * the patient count only when the list is non-empty.
     */
    @ViewInject(click="click",id=R.id.title_tv)
    private TextView mTitleTV;
    /**
     * Injected here and assigned again by findViewById in onCreateView from the same inflated
     * view.
     */
    @ViewInject(click="click",id=R.id.doctorlist_iv_select_city)
    private ImageView selectCityIV;//选择搜索

    /**
     * The hosting Activity, captured in onCreate. Receivers are registered on it and onDestroy
     * must unregister them from this same Context, because Android only unregisters a receiver
     * through the Context it was registered with.
     */
    private Context context;

    /**
     * The four receivers are kept as fields so that onDestroy can unregister exactly the instances
     * that onCreate registered.
     */
    private NewPatientReceiver newPatientReceiver;
    private UpdatePatientReceiver updatePatientReceiver;
    private DeletePatitentReceiver deletePatientReceiver;
    private InvitePatientReceiver invitePatientReceiver;

    /**
     * Reused for all four registrations. Each receiver is registered before the field is pointed
     * at a new IntentFilter, so every receiver keeps its own action.
     */
    private IntentFilter filter;//广播

    /**
     * Shared by the loading code, the receivers and the worker threads. Every query for this
     * screen filters on doctorAccountNo, and rows are replaced by accountNo.
     */
    private FinalDb finalDb;

    private LayoutInflater inflater;
    private SideBar indexBar;
    private TextView selectorTV;
    /**
     * Private "data" preferences. Keys read or written here: loginname,
     * lastdatetoupdatepatientlist, isFirstPatientList and patientlistupdatedate2 followed by the
     * doctor's account.
     */
    private SharedPreferences sharedata;

    /**
     * Set true by InitViewTask after it starts the full download. Set false by onSuccess or
     * onFailure when the reply is for the patient list url.
     */
    private boolean isUpdating;

    private RequestQueue requestQueue;

    /**
     * Sent to the server as latestQueryDate. onSuccess stores the new time only in preferences, so
     * a later getData in the same fragment instance sends the value read in onCreate.
     */
    private String latestQueryDate;

    private int visibleLastIndex = 0;// 最后一项的索引
    private int pageNumber = 1;

    private String userId = "";
    /**
     * Login name read from preferences, or an empty string when none is stored. When it is empty,
     * getData returns at once and the database queries match only rows whose doctorAccountNo is
     * the empty string.
     */
    private String doctorAccountNo="";

    /**
     * Date in DATE_EN format, fixed at onCreate. After a full list merge it is written as the
     * patientlistupdatedate2 value.
     */
    private  String today;

    private int totalPage = 1;

    /**
     * Receivers registered here stay active until onDestroy, even while the view is destroyed and
     * created again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();


        // Opens the database through the application context so that it does not hold the
        // Activity. The arguments are the database name, a debug flag, schema version 4 and a
        // FinalDbUpdateListener.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true,
                4,new FinalDbUpdateListener());

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo=sharedata.getString("loginname","");

        // One Date supplies both today and the fallback query time, so the two always describe the
        // same moment.
        Date date = new Date();
        today = UtilDate.formatDateToString(date,UtilDate.DATE_EN);
        // When no earlier update time has been saved, the current time in SOMEDATEANDTIME_EN
        // format is used instead.
        latestQueryDate = sharedata.getString("lastdatetoupdatepatientlist",
                UtilDate.formatDateToString(date,UtilDate.SOMEDATEANDTIME_EN));

        //注册广播
        newPatientReceiver = new NewPatientReceiver();
        updatePatientReceiver = new UpdatePatientReceiver();
        deletePatientReceiver = new DeletePatitentReceiver();
        invitePatientReceiver =new InvitePatientReceiver();
        // NewPatientReceiver also requires a broadcastID extra of 1 before it acts on this action.
        filter = new IntentFilter("chat.newpatientDoctor");
        context.registerReceiver(newPatientReceiver, filter);
        filter = new IntentFilter();
        filter.addAction("action.updatePatient");
        context.registerReceiver(updatePatientReceiver, filter);
        filter = new IntentFilter();
        filter.addAction("action.deletePatient");
        context.registerReceiver(deletePatientReceiver, filter);
        filter =new IntentFilter();
        filter.addAction("activity.invitePatient");
       context.registerReceiver(invitePatientReceiver, filter);

        // Used only by NewPatientReceiver's Volley request. The other calls go through
        // WebRequestUtils.
        requestQueue = Volley.newRequestQueue(context);

        Log.e("patientListFragment","onCreate");

        isUpdating=false;
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so the database
     * read never blocks the UI and views are touched only after lists has been assigned.
     */
    class InitViewTask extends AsyncTask<Void, Void, Void> {//第一次打开该页面的任务

        @Override
        protected Void doInBackground(Void... params) {
            // Assigns lists, and never leaves it null, because loadPatient's catch falls back to
            // an empty list.
            loadPatient();//加载患者列表

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Builds the adapter and click listener. freshenList, onActivityResult and handler
            // message 4 all need the adapter this creates.
            initView();

            // Defaults to false, and onStop writes false. The summary request therefore runs only
            // while the flag still holds a true value written earlier.
            boolean isFirst=sharedata.getBoolean("isFirstPatientList",false);
            if(isFirst){
                //然后更新患者状态
                updatePatientState();
            }

            // The views passed here were looked up in onCreateView, which finished before this
            // task started.
            indexBar.setListView(recordslist);
            indexBar.setTextView(selectorTV);
            //如果是第一次加载,此时无患者数据,则获取全部的患者信息
            if(lists!=null&&lists.size()==0){
                getData(context,doctorAccountNo);
                isUpdating=true;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Injection must happen before the task starts, because onPostExecute uses the injected list
     * and title views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        View v = inflater.inflate(R.layout.fragment_patientlist,container,false);
        // Fills every @ViewInject field from v and binds the click attributes to the click(View)
        // method by name.
        FinalActivity.initInjectedView(this, v);
        selectorTV=v.findViewById(R.id.selector_tv);
        selectCityIV=v.findViewById(R.id.doctorlist_iv_select_city);
        indexBar=v.findViewById(R.id.sideBar);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        // Runs each time the view is created, so a recreated view reloads the list from the
        // database.
        new InitViewTask().execute();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Used by InvitePatientReceiver. Finds the first patient whose account matches and whose guest
     * value is 1, sets guest to 2, writes that row back and refreshes the adapter. A null or empty
     * account does nothing. When nothing matches, the adapter is still refreshed. Needs lists and
     * doctorAccountNo's adapter, both set up by InitViewTask.
     */
    public void freshenList(String accountNo) {
        if(accountNo!=null&&accountNo.length()>0) {

            for (Patient pat : lists) {
                if (pat.getAccountNo().equals(accountNo) && pat.getGuest() == 1) {
                    pat.setGuest(2);
                    finalDb.update(pat);

                    // Stops at the first match, so at most one row changes per call.
                    break;
                }
            }
            doctorListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Request code 56 with RESULT_OK applies the same guest 1 to 2 change as freshenList. Request
     * code 1 is the add flow started by click(View). Results for request code 27 are not handled
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 56 && resultCode == Activity.RESULT_OK) {
            if(data!=null) {
                Toast.makeText(context, "更新", Toast.LENGTH_SHORT).show();
                Log.e("更新", "更新啊");
                String accountNo=data.getStringExtra("patientAccountNo");
                if(accountNo!=null&&accountNo.length()>0) {

                    for (Patient pat : lists) {
                        if (pat.getAccountNo().equals(accountNo) && pat.getGuest() == 1) {
                            pat.setGuest(2);
                            finalDb.update(pat);

                            break;
                        }
                    }
                    doctorListAdapter.notifyDataSetChanged();
                }
            }
        }else if(requestCode == 1 && resultCode == Activity.RESULT_OK){//从新增患者界面返回

            // The add screen is expected to return the new Patient as a Serializable extra named
            // "patient".
            Patient newPatient = (Patient) data.getSerializableExtra
                    ("patient");
            if (newPatient != null){
                // Blanks the patientlistupdatedate2 entry for this doctor. onSuccess sets the same
                // key to today after a full list merge.
                sharedata.edit().putString("patientlistupdatedate2"+doctorAccountNo,"").commit();

                Intent newIntent=new Intent();
                newIntent.putExtra("doctorAccountNo", doctorAccountNo);
                newIntent.putExtra("patientAccountNo", newPatient.getAccountNo());
                newIntent.putExtra("userId", newPatient.getAccountNo());
                newIntent.putExtra("patient", newPatient);
                newIntent.putExtra("guest", ""+newPatient.getGuest());
                newIntent.setClass(context, PatientRecordActivity.class);
                // Opens the new patient's record with the same extras as a tap on a list row, plus
                // the Patient object itself.
                startActivityForResult(newIntent, 27);
            }
        }

    }

    /**
     * Reads this doctor's patients into the lists field, then gives every entry an
     * uppercase-initials pingyin and an order number from 1 to 27. Finally it sorts the list and
     * moves any leading entries with order number 0 to the end.
     */
    private void loadPatient() {

        try {
            //从数据库中获取所有的病人信息 根据doctorid来
            lists = finalDb.findAllByWhere(Patient.class,"doctorAccountNo="+quoteSql(doctorAccountNo));

            // If the finder returned null, size() throws here and the catch below replaces the
            // list with an empty one.
            Log.e("数据库中患者人数===",lists.size()+"");

            for(Patient patient:lists){//如果拼音数据库中没有 或者 为空
                if(patient.getPingyin()==null||patient.getPingyin().equals("")){
                    if(patient.getFullName()!=null) {
                        // A missing pingyin is rebuilt from the full name. For example, a name
                        // whose characters read zhang and san becomes "ZS", with order number 26 -
                        // 90 minus 65 plus 1 - taken from 'Z'.
                        String pinyin = getPingYin(patient.getFullName());
                        patient.setPingyin(pinyin);
                        patient.setPingyinOrderNo(getPingYinOrderNo(pinyin));

                    }else {
                        // "{}" with order number 27 marks a patient without a usable initial. '{'
                        // is char 123, above 'Z' at 90, so String.compareTo sorts these patients
                        // after every letter.
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }
                }else {
                    String content=patient.getPingyin();
                    content=content.toUpperCase().trim();
                    if(content.toCharArray().length>0){
                        char c = content.toCharArray()[0];
                        // The letter check uses the uppercased copy, but the order number is
                        // computed from the stored string. A stored "zs" therefore passes this
                        // check but gets order number 27 from getPingYinOrderNo.
                        if (c >= 65 && c <= 90) {
                            patient.setPingyinOrderNo(getPingYinOrderNo(patient.getPingyin()));
                        }else{
                            patient.setPingyin("{}");
                            patient.setPingyinOrderNo(27);
                        }
                    }else {
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            lists = new ArrayList<Patient>();
        }


        if (lists.size() > 0) {
            //首先进行拼音的排序
            Collections.sort(lists, new ContentComparator());
            int count = lists.size();// 一共多少个
            if (count > 0) {// 将排序号为0的患者移到列表的末尾
                int count2 = 0;
                // The count2 bound limits rotation to one pass over the list, so a list whose
                // entries all have order number 0 still ends the loop.
                while (lists.get(0) != null && lists.get(0).getPingyinOrderNo() == 0 && count2 < count) {
                    Patient patient=lists.get(0);
                    lists.remove(patient);
                    lists.add(patient);
                    count2++;
                }
            }
        }


    }


    /**
     * Repeats loadPatient's query, normalizing and ordering on a local list that shadows the
     * field. It returns that list without changing the fragment's list or adapter.
     */
    public List<Patient> updatePatient() {
        List<Patient> lists=null;
        try {
            //从数据库中获取所有的病人信息 根据doctorid来
            lists = finalDb.findAllByWhere(Patient.class,"doctorAccountNo="+quoteSql(doctorAccountNo));


            for(Patient patient:lists){//如果拼音数据库中没有 或者 为空
                if(patient.getPingyin()==null||patient.getPingyin().equals("")){
                    if(patient.getFullName()!=null) {
                        String pinyin = getPingYin(patient.getFullName());
                        patient.setPingyin(pinyin);
                        patient.setPingyinOrderNo(getPingYinOrderNo(pinyin));

                    }else {
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }
                }else {
                    String content=patient.getPingyin();
                    content=content.toUpperCase().trim();
                    if(content.toCharArray().length>0){
                        char c = content.toCharArray()[0];
                        if (c >= 65 && c <= 90) {
                            patient.setPingyinOrderNo(getPingYinOrderNo(patient.getPingyin()));
                        }else{
                            patient.setPingyin("{}");
                            patient.setPingyinOrderNo(27);
                        }
                    }else {
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            lists = new ArrayList<Patient>();
        }


        if (lists.size() > 0) {
            //首先进行拼音的排序
            Collections.sort(lists, new ContentComparator());
            int count = lists.size();// 一共多少个
            if (count > 0) {// 将排序号为0的患者移到列表的末尾
                int count2 = 0;
                while (lists.get(0) != null && lists.get(0).getPingyinOrderNo() == 0 && count2 < count) {
                    Patient patient=lists.get(0);
                    lists.remove(patient);
                    lists.add(patient);
                    count2++;
                }
            }
        }

        // Never null. An empty list comes back when the query fails or finds nothing.
        return lists;
    }

    /**
     * Builds a new adapter over the current lists and attaches the row click handling. When the
     * list is empty, the title keeps whatever text the layout gave it.
     */
    private void initView() {

        try {
            if(lists.size()>0){

                // Locks on the list object, as the receivers and handler do, while reading its
                // size.
                synchronized (lists) {
                    mTitleTV.setText("患者  ( " + lists.size() + " )");
                }
            }

            doctorListAdapter = new DoctorListAdapter(getActivity(),lists,2,handler,doctorAccountNo,0);
            recordslist.setAdapter(doctorListAdapter);

            recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    if (position == 1) {//患者分组
                        intent.setClass(context, PatientGroupActivity.class);
                        startActivity(intent);

                    } else if (position >= 2) {
                        Patient item = (Patient) parent.getItemAtPosition(position);

                        // An item whose account is the marker "patientreport" opens the report
                        // screen instead of a patient record.
                        if (TextUtils.equals(item.getAccountNo(), "patientreport")) {
                            intent.setClass(context, ReportToDoctorActivity.class);
                            startActivity(intent);
                        } else {
                            // The patient's account is sent both as patientAccountNo and as
                            // userId. Guest is sent as a String.
                            intent.putExtra("doctorAccountNo", doctorAccountNo);
                            intent.putExtra("patientAccountNo", item.getAccountNo());
                            intent.putExtra("userId", item.getAccountNo());
                            intent.putExtra("guest", ""+item.getGuest());
                            intent.setClass(context, PatientRecordActivity.class);
                            startActivityForResult(intent,
                                    27);
                        }
                    }
                }
            });


        } catch ( Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The title and search icon are also bound here, but only the add_patient id acts. The
     * broadcastID of 1 matches the only value NewPatientReceiver accepts.
     */
    public void click(View v){
        if(v.getId()==R.id.add_patient){
            Intent intentnewpatient = new Intent(getActivity(),
                NewPatientWayActivity.class);
            intentnewpatient.putExtra("broadcastID",1);
            startActivityForResult(intentnewpatient,1);
        }
    }

    //获取信息 doctortoken不为空
    private void getData(Context context, String doctortoken) {
        // The token parameter only gates the call. The request body uses the doctorAccountNo
        // field, and the context parameter is not read.
        if ((doctortoken != null && !"".equals(doctortoken))) {
            // Without a network the method returns silently, so isUpdating keeps whatever value
            // the caller sets.
            if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {// 检测网络是否可用
                return;
            }
            String url="https://m.doctorapp.example/gateway/getDoctorPatients.action";
            Map<String,String> paraMap=new HashMap<>();
            paraMap.put("doctorAccountNo",doctorAccountNo);
            // Asks for changes since latestQueryDate. The reply is handled in the first branch of
            // onSuccess.
            paraMap.put("latestQueryDate",latestQueryDate);

            Log.e("患者列表上次更新事件",latestQueryDate);
            WebRequestUtils webInstance=WebRequestUtils.getInstance(getActivity().getApplicationContext());
            webInstance.asynPost(url, paraMap, this);

        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }
    @Override
    public void onStop() {

        // Clears the first-run flag, so the summary request in InitViewTask is not repeated on
        // later view creations.
        sharedata.edit().putBoolean("isFirstPatientList",false).commit();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters each receiver from the Context it was registered on in onCreate.
        context.unregisterReceiver(newPatientReceiver);
        newPatientReceiver = null;
        context.unregisterReceiver(updatePatientReceiver);
        updatePatientReceiver = null;
        context.unregisterReceiver(deletePatientReceiver);
        deletePatientReceiver = null;
        context.unregisterReceiver(invitePatientReceiver);
        invitePatientReceiver =null;
        super.onDestroy();
    }


    /**
     * 更新患者的状态，是否是游客,肯定是 登录后
     */
    public void updatePatientState(){

        // Asks the server for this doctor's patient summary with only the doctorAccountNo
        // parameter. The reply is handled by the second branch of onSuccess. Without a network
        // nothing happens.
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {// 检测网络是否可用
            return;
        }

        String url="https://m.doctorapp.example/gateway/getDoctorPatientsSummary.action";

        Map<String,String> paraMap=new HashMap<>();
        paraMap.put("doctorAccountNo",doctorAccountNo);

        WebRequestUtils webInstance=WebRequestUtils.getInstance(getActivity().getApplicationContext());
        webInstance.asynPost(url, paraMap, this);
    }


    /**
     * Removes the first listed patient whose account equals the "patient" extra and sends message
     * 1 to rebuild the adapter. Only the in-memory list changes; the database row stays as it is.
     */
    public class DeletePatitentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("删除患者广播","启动");
            String patient = intent.getStringExtra("patient");
            Log.e("需要删除的患者",patient+"  =====");
            if (patient != null) {

                for (Patient pat : lists) {
                    if (pat != null && pat.getAccountNo() != null
                            && patient.equals(pat.getAccountNo())) {
                        Log.e("需要删除的患者",patient);
                        Log.e("页面删除成功","成功");
                        // Removing an item while a for-each loop runs over the same list is
                        // allowed only because the loop stops immediately afterwards. Another
                        // iteration step would throw ConcurrentModificationException.
                        lists.remove(pat);
                        Log.e("已经删除的患者",String.valueOf(pat.getFullName()));
                        handler.sendEmptyMessage(1);
                        break;
                    }
                }

            }
        }
    }

    // 将汉字转换为拼音首字母（大写），不以字母开头时返回"{}"
    private String getPingYin(String src) {
        // For each character, pinyin4j returns the readings of a Chinese character, or null for
        // anything else. For example, "张三" gives 'z' and 's'. "Amy王" gives 'A', 'm', 'y' and 'w',
        // which become "AMYW" after uppercasing.
        String initials="";
        for(int i=0;i<src.length();i++){
            char ch=src.charAt(i);
            String[] pinyins=PinyinHelper.toHanyuPinyinStringArray(ch);
            if(pinyins!=null){
                // Only the first reading of a character with several readings is used.
                initials=initials+pinyins[0].charAt(0);
            }else{
                initials=initials+ch;
            }
        }
        String upper=initials.toUpperCase().trim();
        // An empty name yields an empty string and falls through to "{}". So does a name starting
        // with a digit, such as "1号", whose first character is not A to Z.
        if(upper.toCharArray().length>0){
            char c=upper.toCharArray()[0];
            if(c >= 65 && c <= 90){
                return upper;
            }
        }
        return "{}";
    }

    private static String quoteSql(String value) {
        // String.valueOf turns a null account into the four-letter string null, so the clause
        // compares against 'null' instead of SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    // 首字母A-Z对应排序号1-26，其余为27
    private int getPingYinOrderNo(String src){
        // The string is trimmed but not uppercased, so only an initial between 'A' and 'Z' counts.
        // For example, "WL" gives 87 minus 65 plus 1, which is 23, and "wl" gives 27.
        if (src != null &&!src.equals("")){
            src = src.trim();
            char[] ch = src.toCharArray();
            char c = ch[0];
            if (c >= 65 && c <= 90)
                return c - 65 + 1;
            else
                return 27;
        }
        return 27;
    }

    /**
     * Accepts only broadcasts with broadcastID 1 and ignores accounts already in the list. For a
     * new account it posts a signed Volley request for the patient, normalizes the pingyin, saves
     * the patient to the database and inserts it into lists in pingyin order.
     */
    private class NewPatientReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int id=intent.getIntExtra("broadcastID",-1);
            if(id!=1){//1表示新增患者的广播
                return;
            }
            Log.e("新增患者广播1","启动");
            final String  patientAccountNo = intent.getStringExtra("patient");

            Log.e("新增患者号",patientAccountNo+"   ====");
            if (patientAccountNo != null) {
                boolean isFind = false;
                // 判断患者是否已在列表中，是就不添加，否就添加
                for (Patient pat : lists) {
                    if (pat != null && pat.getAccountNo() != null
                            && patientAccountNo.equals(pat.getAccountNo())) {
                        Log.e("新增患者","不可以新增");
                        isFind = true;
                        break;
                    }
                }
                if (isFind == false) {
                    Log.e("新增患者","可以新增");
                    // Volley delivers both the response and error listeners on the main thread, so
                    // the list changes and Toast below run on the UI thread.
                    StringRequest request = new StringRequest(Request.Method.POST, "https://m.doctorapp.example/gateway/getPatientV3.action", new Response.Listener<java.lang.String>() {
                        @Override
                        public void onResponse(java.lang.String s) {

                            Gson gson=new Gson();
                            // The same JSON is parsed twice. Result supplies the error code, and
                            // Patient takes its fields from the top level of the reply.
                            Result result=gson.fromJson(s,Result.class);

                            Log.e("patientListFragment收到新患者信息",s);
                            if(result!=null&&result.getErrorCode()!=null&&"ACK".equals(result.getErrorCode())) {
                                Patient patient = gson.fromJson(s,Patient.class);

                                if (patient != null) {

                                    Log.e("patient!=null", "来自网络");

                                    String content=patient.getPingyin();
                                    // The literal text "null" is treated like a missing pingyin
                                    // and rebuilt from the full name.
                                    if(content!=null&&!content.equals("")&&!content.equals("null")){

                                        String upper=content.toUpperCase().trim();
                                        if(upper.toCharArray().length>0){
                                            char c = upper.toCharArray()[0];
                                            if (c >= 65 && c <= 90) {//65-90:A-Z 97-122 a-z

                                                patient.setPingyinOrderNo(getPingYinOrderNo(content));

                                            }else{
                                                patient.setPingyin("{}");
                                                patient.setPingyinOrderNo(27);
                                            }
                                        }else {
                                            patient.setPingyin("{}");
                                            patient.setPingyinOrderNo(27);
                                        }
                                    }else{//如果拼音为空
                                        if(patient.getFullName()!=null){
                                            content=getPingYin(patient.getFullName());
                                            Log.e("拼音调用",content);
                                            patient.setPingyin(content);//重新设置
                                            patient.setPingyinOrderNo(getPingYinOrderNo(content));
                                        }else {
                                            patient.setPingyin("{}");
                                            patient.setPingyinOrderNo(27);
                                        }
                                    }

                                    // Tagged with this doctor before saving, so later queries in
                                    // loadPatient find the row.
                                    patient.setDoctorAccountNo(doctorAccountNo);

                                    //新增患者保存到数据库中
                                    Log.e("新增患者信息",""+patient.toString());

                                    finalDb.save(patient);
                                    Log.e("新增患者信息插入数据库","成功");
                                    synchronized (lists){
                                        if(lists!=null){
                                            if(lists.size()==0){//如果当前集合中无数据
                                                lists.add(patient);//直接把patient加入集合中
                                                handler.sendEmptyMessage(1);
                                            }else {
                                                // Walks the list until the first entry whose pingyin
                                                // is not below content, then inserts there. For
                                                // example, with ["LS","WW"] and content "ML", index
                                                // 0 is passed and the patient goes in at index 1.
                                                // Content above every entry is appended when the
                                                // last index is reached.
                                                int size=lists.size();
                                                Boolean isAdd=false;
                                                for(int i=0;i<size;i++){
                                                    Log.e(content, lists.get(i).getPingyin());
                                                    if(content.compareTo(lists.get(i).getPingyin())>0){
                                                        Log.e(content,"大于成立");
                                                        if(i==size-1){
                                                            Log.e("加入集合中","加入集合中,位置n-1");
                                                            lists.add(patient);
                                                            handler.sendEmptyMessage(1);
                                                            break;
                                                        }
                                                        continue;
                                                    }else if(!patient.getAccountNo().equals(lists.get(i).getAccountNo())){
                                                        Log.e("加入集合中", "加入集合中,位置" + i);
                                                        lists.add(i, patient);
                                                        handler.sendEmptyMessage(1);
                                                        break;
                                                    }

                                                }
                                            }
                                        }
                                    }

                                }

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(context, "加载新患者失败", Toast.LENGTH_SHORT).show();
                        }
                    }){
                        @Override
                        protected Map<java.lang.String, java.lang.String> getParams() throws AuthFailureError {
                            // Sent as form fields of the POST: the doctor's account as
                            // fromAccountNo, the patient's account and partner APP.
                            Map<String,String> map=new HashMap<String, String>();
                            String fromAccountNo= doctorAccountNo;
                            String patientNo=patientAccountNo;

                            map.put("fromAccountNo",fromAccountNo);
                            map.put("patientAccountNo",patientNo);
                            map.put("partner","APP");

                            // The signature text is the field names and values concatenated in a
                            // fixed order, followed by a constant. The server can only check it if
                            // it builds the same string.
                            String signBefore = "doctorAccountNo"+fromAccountNo+"patientAccountNo"+patientNo+"partnerAPP"+"SIGN_SECRET_PLACEHOLDER";
                            // md5 yields 16 bytes, which encodeHex renders as 32 lowercase hex
                            // characters. The next lines uppercase them. getBytes uses the
                            // platform default charset, UTF-8 on Android.
                            char[] sign= Hex.encodeHex(DigestUtils.md5(signBefore.getBytes()));
                            String signStr=new String(sign);
                            signStr=signStr.toUpperCase();
                            map.put("sign",signStr);

                            return map;
                        }
                    };
                    requestQueue.add(request);

                }
            }



        }

    }

    /**
     * When the "patient" extra names a listed account, removes that entry, fetches the current
     * record on a new thread and posts its insertion back to the UI thread. Accounts not in the
     * list are ignored. The database is not written here.
     */
    private class UpdatePatientReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("更新患者广播","启动");
            final String patientAccountNo = intent.getStringExtra("patient");
            int patientGuest = intent.getIntExtra("patientGuest",0);

            if (patientAccountNo != null) {
                boolean isFind = false;

                for (Patient pat : lists) {
                    if (pat != null && pat.getAccountNo() != null
                            && patientAccountNo.equals(pat.getAccountNo())) {
                        isFind = true;
                        Log.e("删除原成员","删除原成员");
                        lists.remove(pat);
                        break;
                    }
                }

                if (isFind == true) {
                    // synPost returns the reply body directly, so it blocks. It must run on this
                    // worker thread and not on the UI thread.
                    new Thread() {

                        @Override
                        public void run() {
                            try {

                                Map<String,String> paraMap=new HashMap<>();
                                paraMap.put("patientAccountNo",patientAccountNo);
                                paraMap.put("fromAccountNo",doctorAccountNo);

                                WebRequestUtils webInstance=WebRequestUtils.getInstance(getActivity().getApplicationContext());
                                String s = webInstance.synPost("https://m.doctorapp.example/gateway/getPatientV3.action", paraMap);

                                Gson gson=new Gson();
                                Result result=gson.fromJson(s,Result.class);

                                Log.e("patientListFragment收到患者信息",s);
                                if(result!=null&&result.getErrorCode()!=null&&"ACK".equals(result.getErrorCode())) {
                                    Patient patient=gson.fromJson(s,Patient.class);
                                if (patient != null) {

                                    Log.e("patient!=null", "来自网络");

                                    String content=patient.getPingyin();
                                    if(content!=null&&!content.equals("")&&!content.equals("null")){

                                        String upper=content.toUpperCase().trim();
                                        if(upper.toCharArray().length>0){
                                            char c = upper.toCharArray()[0];
                                            if (c >= 65 && c <= 90) {//65-90:A-Z 97-122 a-z

                                                patient.setPingyinOrderNo(getPingYinOrderNo(content));

                                            }else{
                                                patient.setPingyin("{}");
                                                patient.setPingyinOrderNo(27);
                                            }
                                        }else {
                                            patient.setPingyin("{}");
                                            patient.setPingyinOrderNo(27);
                                        }
                                    }else{//如果拼音为空
                                        if(patient.getFullName()!=null){
                                            content=getPingYin(patient.getFullName());
                                            Log.e("拼音调用",content);
                                            patient.setPingyin(content);//重新设置
                                            patient.setPingyinOrderNo(getPingYinOrderNo(content));
                                        }else {
                                            patient.setPingyin("{}");
                                            patient.setPingyinOrderNo(27);
                                        }
                                    }

                                    // lists is the adapter's list: the row is put in on the UI thread, placed by the pinyin set on
                                    // the patient above
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                    synchronized (lists){
                                        if(lists!=null){
                                            if(lists.size()==0){//如果当前集合中无数据
                                                lists.add(patient);//直接把patient加入集合中
                                            }else {
                                                int size=lists.size();
                                                for(int i=0;i<size;i++){
                                                    // Uses the same ordering rule as NewPatientReceiver.
                                                    // Here the comparison uses the patient's pingyin
                                                    // after normalizing, so a patient set to "{}" lands
                                                    // after every lettered entry.
                                                    if(patient.getPingyin().compareTo(lists.get(i).getPingyin())>0){
                                                        if(i==size-1){
                                                            lists.add(patient);
                                                            handler.sendEmptyMessage(1);
                                                            patient.setDoctorAccountNo(doctorAccountNo);
                                                            break;
                                                        }
                                                        continue;
                                                    }else if(!patient.getAccountNo().equals(lists.get(i).getAccountNo())){
                                                        lists.add(i, patient);
                                                        handler.sendEmptyMessage(1);
                                                        patient.setDoctorAccountNo(doctorAccountNo);
                                                        break;
                                                    }

                                                }
                                            }
                                        }
                                    }
                                        }
                                    });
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

    // 按拼音升序排列，拼音为空的排在后面
    private class ContentComparator implements Comparator<Patient> {

        /**
         * Orders by String.compareTo on pingyin, so uppercase letters come first, then lowercase,
         * then "{}". For example, 'Z' is 90, 'a' is 97 and '{' is 123. A null pingyin sorts after
         * any non-null one.
         */
        @Override
        public int compare(Patient lhs, Patient rhs) {

            if (lhs.getPingyin() == null){
                return 1;
            }
            if (rhs.getPingyin() == null){
                return -1;
            }
            return lhs.getPingyin().compareTo(rhs.getPingyin());
        }
    }

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the fragment.
     * Every message therefore runs there. Codes: 1 rebuilds the adapter, 2 rebuilds and persists a
     * downloaded list, 3 reattaches the current adapter, 4 replaces the list contents or just
     * refreshes.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:{
                    Log.e("页面刷新","页面刷新");
                    if(lists.size()>0){
                        synchronized (lists) {
                            mTitleTV.setText("患者  ( " + lists.size() + " )");
                        }
                    }
                    // A new adapter is created instead of calling notifyDataSetChanged, so the
                    // list view rebinds from scratch after an insert or removal.
                    doctorListAdapter = new DoctorListAdapter(getActivity(), lists, 2,handler,doctorAccountNo,0);
                    recordslist.setAdapter(doctorListAdapter);
                }
                    break;
                case 2:
                    // The server's patients from the full list reply, sent by onSuccess right
                    // after message 4.
                    final ArrayList<Patient> newPatients= (ArrayList<Patient>) msg.obj;
                    Log.e("接口返回的患者数",newPatients.size()+"===");

                    // Message 4 was queued first on the same looper, so lists already holds the
                    // merged rows when this rebuild reads it.
                    initView();

                    // 新开启新线程，来更新数据库，防止阻塞
                     new Thread(){

                        @Override
                        public void run() {

                            synchronized (newPatients){
                                List<Patient> tempPatients = new ArrayList<>(newPatients);
                                if (tempPatients.size() > 0) {
                                    for(Patient patient:tempPatients){
                                        // Deletes any stored row with the patient's account,
                                        // whichever doctor it was saved under, then saves the
                                        // fresh copy tagged with this doctor. This way each
                                        // account keeps only one row.
                                        finalDb.deleteByWhere(Patient.class,
                                                "accountNo=" + quoteSql(patient.getAccountNo()));
                                        patient.setDoctorAccountNo(doctorAccountNo);
                                        finalDb.save(patient);
                                    }
                                }
                            }

                            super.run();
                        }
                    }.start();
                    break;
                case 3:
                    recordslist.setAdapter(doctorListAdapter);
                    break;
                case 4:
                    // onSuccess's summary branch sends 4 with no object after changing patients in
                    // place. In that case only the adapter refresh below runs.
                    if (msg.obj != null) {
                        synchronized (lists) {
                            lists.clear();
                            lists.addAll((List<Patient>) msg.obj);
                        }
                    }
                    doctorListAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

    };


    @Override
    public void onSuccess(java.lang.String url,java.lang.String s) {

        if(TextUtils.equals(url,"https://m.doctorapp.example/gateway/getDoctorPatients.action")){
            isUpdating=false;

            Log.e("获取患者列表",s);

            Gson gson=new Gson();
            final PatientList patientList=gson.fromJson(s,PatientList.class);

            // Only an "ACK" error code leads to a merge. Any other reply leaves the list and the
            // stored update time unchanged.
            if(patientList!=null&&patientList.getErrorCode()!=null&&patientList.getErrorCode().equals("ACK")) {
                //存在数据
                new Thread() { // 添加新线程, 以免阻塞主线程

                    @Override
                    public void run() {
                        // Saves the current time as the next query start before the merge runs.
                        String nowDate = UtilDate.formatDateToString(new Date(), UtilDate.SOMEDATEANDTIME_EN);
                        sharedata.edit()
                                .putString("lastdatetoupdatepatientlist", nowDate)
                                .commit();

                        ArrayList<Patient> deletedPatient = patientList.getDeletedPatients() != null ? patientList.getDeletedPatients() : new ArrayList<Patient>();
                        ArrayList<Patient> patients = patientList.getPatients();

                        // Accounts the server reports as deleted are removed from the database
                        // first. Each delete has its own try, so one failing row does not stop the
                        // rest.
                        for(Patient deleted:deletedPatient){//首先如果有被动删除的患者，删除原有的
                            Log.e("被动删除患者1",String.valueOf(deleted.getFullName()));
                            try{
                                finalDb.deleteByWhere(Patient.class,
                                        "accountNo=" + quoteSql(deleted.getAccountNo()));
                            } catch ( Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The accounts being returned are also removed from the database, so the
                        // query below reads only stored patients the server did not resend. The
                        // downloaded copies are saved later by handler message 2.
                        for(Patient deleted:patients){//删除将要重新加入的患者的旧记录
                            Log.e("被动删除患者2",String.valueOf(deleted.getFullName()));
                            try{
                                finalDb.deleteByWhere(Patient.class,
                                        "accountNo=" + quoteSql(deleted.getAccountNo()));
                            } catch ( Exception e) {
                                e.printStackTrace();
                            }
                        }

                        List<Patient> originPatients = finalDb.findAllByWhere(
                                Patient.class, "doctorAccountNo=" + quoteSql(doctorAccountNo));

                        for(Patient originPatient:originPatients) {//打印现有患者
                            Log.e("现有患者",originPatient.getFullName()+"====");
                        }
                        // Stored and downloaded patients are combined into one list that message 4
                        // will place into lists.
                        originPatients.addAll(patients);

                        for(int i = 0; i < originPatients.size(); i++){
                            Patient patient = originPatients.get(i);
                            if(patient != null){
                                //处理拼音的为空情况，方便排序
                                String content=patient.getPingyin();

                                if(content!=null&&!content.equals("")&&!content.equals("null")){

                                    // A stored "{}" passes through getPingYin unchanged, because
                                    // '{' has no pinyin reading and is not a letter. It therefore
                                    // keeps order number 27.
                                    if("{}".equals(content.trim())){//重新处理该字段
                                        content=getPingYin(content);
                                    }

                                    String upper=content.toUpperCase().trim();
                                    if(upper.toCharArray().length>0){
                                        char c = upper.toCharArray()[0];
                                        if (c >= 65 && c <= 90) {//65-90:A-Z 97-122 a-z

                                            patient.setPingyinOrderNo(getPingYinOrderNo(content));

                                        }else{
                                            patient.setPingyin("{}");
                                            patient.setPingyinOrderNo(27);
                                        }
                                    }else{
                                        patient.setPingyin("{}");
                                        patient.setPingyinOrderNo(27);
                                    }

                                }else {
                                    if(patient.getFullName()!=null){
                                        String nameNew=getPingYin(patient.getFullName());
                                        Log.e("拼音调用",nameNew);
                                        patient.setPingyin(nameNew);//重新设置
                                        patient.setPingyinOrderNo(getPingYinOrderNo(nameNew));
                                    }else {
                                        patient.setPingyin("{}");
                                        patient.setPingyinOrderNo(27);
                                    }
                                }

                            }

                        }

                        Collections.sort(originPatients, new ContentComparator());
                        int count = originPatients.size();// 一共多少个
                        if (count > 0) {// 将末尾排序号为0的患者移到列表开头
                            // Moves entries with order number 0 from the end of the sorted list to
                            // its front. This mirrors loadPatient, which rotates them the other
                            // way.
                            while (originPatients.get(count-1) != null && originPatients.get(count-1).getPingyinOrderNo() == 0 && count >0) {
                                Patient patient=originPatients.get(count-1);
                                originPatients.remove(patient);
                                originPatients.add(0,patient);
                            }
                        }

                        // the adapter reads lists: message 4 replaces its rows on the UI thread
                        handler.obtainMessage(4,originPatients).sendToTarget();
                        // Gives message 2 the downloaded patients so it can persist them.
                        // Preference updates run on this worker thread, independently of the
                        // queued UI work.
                        handler.obtainMessage(2,patients).sendToTarget();
                        sharedata.edit()
                                .putString("patientlistupdatedate2"+doctorAccountNo, today)
                                .commit();

                        super.run();
                    }
                }.start();

            }

        }else if(TextUtils.equals(url,"https://m.doctorapp.example/gateway/getDoctorPatientsSummary.action")){
            Log.e("成功获取医生所属患者的状态","成功获取医生所属患者的状态");

            Gson gson=new Gson();
            final PatientState patientState=gson.fromJson(s,PatientState.class);

            // Only an "ACK" error code starts the worker thread that applies the summary.
            String errorCode=patientState.getErrorCode();
            if(!TextUtils.isEmpty(errorCode)&&errorCode.equals("ACK")){
                //开启线程更新数据库
                new Thread(){
                    @Override
                    public void run() {

                        Log.e("网络请求的患者数",patientState.getPatients().size()+"个");
                        Log.e("数据库保存的患者数",lists.size()+"个");

                        // A different count means the local list is out of step. For example, if
                        // the server reports 12 patients and the list holds 11, the full download
                        // runs again from this worker thread instead of per-patient updates.
                        if(patientState.getPatients().size()!=lists.size()){
                            getData(context, doctorAccountNo);
                            return;
                        }

                        for(PatientState.State temp:patientState.getPatients()){

                            for(Patient patient:lists){
                                // Matches the server's initAccountNo against each patient's
                                // current account to find the row to change.
                                if(patient.getAccountNo().equals(temp.getInitAccountNo())){//先前的账号和编号相同，进行更新
                                        String newPatientAccountNo = temp.getAccountNo();
                                        int newPatientGuest = temp.getGuest();
                                            // Nothing to change when the server gives no new
                                            // account and the guest value is already the same.
                                            if (TextUtils.equals(newPatientAccountNo,"")&&patient.getGuest()==newPatientGuest) {
                                                continue;
                                            }
                                            // The old account is captured before setAccountNo,
                                            // because the database update must find the row by the
                                            // account it was saved under.
                                            String acc=patient.getAccountNo();
                                            if(!TextUtils.isEmpty(newPatientAccountNo)){
                                                patient.setAccountNo(newPatientAccountNo);
                                            }

                                            patient.setGuest(newPatientGuest);

                                            finalDb.update(patient,"accountNo="+quoteSql(acc));

                                            Log.e("数据库保存的患者(后)",patient.getAccountNo()+"---"+patient.getGuest());
                                            Log.e("更新","更新");
                                }
                            }

                        }
                        // Patients were changed in place, so message 4 is sent with no object and
                        // only refreshes the adapter.
                        handler.sendEmptyMessage(4);
                    }
                }.start();
            }

        }
    }

    @Override
    public void onLoading(long currentLength, long totalLength) {

    }

    @Override
    public void onFailure(java.lang.String url) {

        // Only the patient list request clears isUpdating. A failed summary request leaves
        // everything unchanged.
        if(TextUtils.equals(url,"https://m.doctorapp.example/gateway/getDoctorPatients.action")){
            isUpdating=false;
        }
    }

    /**
     * Receives the activity.invitePatient action and passes its "account" extra to freshenList,
     * which sets that patient's guest value from 1 to 2.
     */
    private class InvitePatientReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null){

                String accountNo=intent.getStringExtra("account");

                freshenList(accountNo);
            }
        }
    }

}

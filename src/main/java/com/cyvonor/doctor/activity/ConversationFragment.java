/*
 * Shows a doctor's chat conversations, loaded in pages from the IM SDK, in one list with a patient
 * tab (currentPage 0) and a doctor tab (currentPage 1). It combines them with a local database of
 * patients, doctors, chat records (ChatVO), groups and hidden ids. Background threads and
 * AsyncTasks do database and network work and post numbered messages to MyHandler, which calls
 * back into the fragment on the main thread. Sorting runs in SortConversationTask
 * (sortConversions), which fills bucket lists that afterSort then joins into conversationShowList.
 * That list is the one the adapter draws, so it is changed in place and followed by
 * notifyDataSetChanged. Broadcast receivers registered in initReceiver and unregistered in
 * onDestroy turn outside events such as reconnects, deletions and revokes into the same handler
 * messages.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.Fragment;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DoctorPatientTag;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientHide;
import com.cyvonor.model.Result;
import com.cyvonor.util.ChatStatusLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.presenter.ConversationPresenter;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ConversationView;
import com.tencent.qcloud.timchat.adapters.ConversationAdapter;
import com.tencent.qcloud.timchat.model.Conversation;
import com.tencent.qcloud.timchat.model.FriendshipConversation;
import com.tencent.qcloud.timchat.model.GroupManageConversation;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.model.NomalConversation;
import com.tencent.qcloud.timchat.utils.PushUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//会话消息列表
public class ConversationFragment extends Fragment implements ConversationView, WebRequestUtils.CallBack<String> {
    private View view;
    /**
     * Every conversation returned since the last getConversation reset, across all pages;
     * afterGetConversation reads it to build the first screen.
     */
    private List<V2TIMConversation> timConversationsAll = new LinkedList<>();
    /**
     * Only the latest non-first page, cleared at the start of each successful page load and
     * consumed by afterGetPageConversation through message 902.
     */
    private List<V2TIMConversation> timConversationsPage = new LinkedList<>();

    /**
     * Patient and doctor conversations together; search, unread totals and id lookups walk this
     * list, not the tab lists.
     */
    private List<NomalConversation> conversationListAll = new LinkedList<>();
    /**
     * Source for the patient tab; afterSort rebuilds it in the order top, unread, chatting, ended.
     */
    private List<NomalConversation> conversationPatientList = new LinkedList<>();
    /**
     * Source for the doctor tab; callers sort it with the conversations' natural order before
     * copying it into conversationShowList.
     */
    private List<NomalConversation> conversationDoctorList = new LinkedList<>();
    /**
     * The list the adapter holds by reference, so it is always cleared and refilled in place,
     * never replaced; it mirrors the current tab or the search results.
     */
    private List<NomalConversation> conversationShowList = new LinkedList<>();
    private List<String> avatarUrlList = new ArrayList<>();
    private IMFriendProvileChangedReceiver frcReceiver = null;
    private ConversationSortReceiver conversationSortReceiver = null;
    private QuitGroupReceiver quitGroupReceiver = null;
    /**
     * Patient records keyed by patient account number, shared with the adapter and filled from the
     * database and from patient-info responses.
     */
    private Map<String, Patient> patientNameMap = new HashMap<>();
    private Map<String, ChatGroup> groupMaps = new HashMap<>();
    private FinalDb finalDb;
    private final String TAG = "ConversationFragment";
    protected Activity mainActivity;
    private SharedPreferences sharedata = null;
    private String accountNo = null;
    private MyHandler handler;
    private ListView listView;
    @ViewInject(id = R.id.iv_more)
    private ImageView moreIV;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout menuLL;
    private PatientLoadSuccessReceiver patientLoadReceiver = null;
    /**
     * Makes onScroll load status tags once for the first visible rows; refreshChatStatus sets it
     * back to true after each rebuild.
     */
    private boolean mFirstIn = true;
    private String reportedPatientAccountNo = "";
    private IMReloginSuccessBroadcastReceiver reloginSuccessBroadcastReceiver;//重新登录成功广播接收器
    private ClearAllConversationBroadcastReceiver clearAllConversationBroadcastReceiver;
    private IMReloginConnectingBroadcastReceiver connectingBroadcastReceiver;
    private IMRevokeMessageBroadcastReceiver imRevokeMessageBroadcastReceiver;//撤回消息广播接收
    /**
     * Hidden conversation ids (hideNo) kept in step with PatientHide rows; ids found here are
     * skipped when conversations are loaded or refreshed.
     */
    private Map<String, PatientHide> patientHideMap = new HashMap<>();
    private DeletePatientBroadcastReceiver deletePatientBroadcastReceiver;//删除患者广播接收器
    private UpdatePatientReceiver updatePatientReceiver;//患者更新广播接收器
    private PatientUpdateTagReceiver patientUpdateTagReceiver;//患者标签更新广播接收器
    private FriendshipManagerPresenter friendshipManagerPresenter;
    private TitleTextView pateTitle;
    private Map<String, Doctor> doctorFriendMap = new HashMap<>();
    /**
     * Conversations keyed by user id or group id; filterConversation uses it to skip entries
     * already seen and updateMessage uses it to reuse a cached conversation.
     */
    private Map<String, NomalConversation> conversationMap = new HashMap<>();
    private Map<String, V2TIMConversation> timConversationMap = new HashMap<>();
    private V2TIMConversation csConversation = null;
    /**
     * Buckets filled by sortConversions on a background thread and joined by afterSort on the main
     * thread; both clear and rebuild them on every sort.
     */
    List<NomalConversation> conversationListChatting = new LinkedList<>();
    List<NomalConversation> conversationListOther = new LinkedList<>();
    List<NomalConversation> conversationListEnd = new LinkedList<>();
    List<NomalConversation> conversationListUnread = new LinkedList<>();
    List<NomalConversation> conversationListTop = new LinkedList<>();
    private EditText mSearchET;//搜索框
    private TextWatcher watcher0;
    private int onSearch = 0;
    private String nickName;
    private ConversationAdapter adapter;
    private ConversationPresenter presenter;
    /**
     * 0 shows patient conversations, 1 shows doctor conversations; most list-building branches
     * test it.
     */
    private int currentPage = 0;
    private List<TextView> menuTextList;
    private List<RelativeLayout> radioList;
    private List<View> radioLineList;
    private int latestSuccessNum = 0;
    private int totalConversationNum = 0;
    @ViewInject(id = R.id.im_unread_msg1)
    private ImageView unreadFlag1;
    @ViewInject(id = R.id.im_unread_msg2)
    private ImageView unreadFlag2;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(click = "click", id = R.id.rl_menu1)
    private RelativeLayout radio1;
    @ViewInject(click = "click", id = R.id.rl_menu2)
    private RelativeLayout radio2;
    private TextView cancelSearchTV;//取消按钮
    @ViewInject(id = R.id.search_ll)
    private RelativeLayout searchLL;
    @ViewInject(click = "click", id = R.id.rl_search)
    private RelativeLayout searchBtnRL;
    @ViewInject(click = "click", id = R.id.rl_add_group)
    private RelativeLayout addGroupRL;
    @ViewInject(click = "click", id = R.id.ll_ai_assistant)
    private LinearLayout aiAssLL;

    /**
     * Set to 1 while checkConversationPatientCache runs so a second call returns at once;
     * SyncPatientTask.onPostExecute puts it back to 0.
     */
    private int patientSyncTaskFlag = 0;

    private SyncPatientTask syncPatientTask = null;
    private SortConversationTask sortConversationTask = null;
    private SyncChatVoTask syncChatVoTask = null;

    private PopupWindow chatMenuWindow;
    /**
     * Read per account from preferences in onCreateView; 0 sorts unread and ongoing patient chats
     * by last message, any other value sorts them by chat end time.
     */
    private Integer sortQuestionTime = 1;
    private Integer sortByEndTime = 0;
    @ViewInject(id = R.id.rl_conn_fail)
    private RelativeLayout connFailRL;
    private NetworkChangeReceiverV2 networkChangeReceiverV2;
    @ViewInject(click = "click", id = R.id.ll_tag_menu)
    private LinearLayout tagMenuLL;//标签菜单
    @ViewInject(click = "click", id = R.id.rl_vedio_comm)
    private RelativeLayout vedioCommRL;//视频问诊
    @ViewInject(click = "click", id = R.id.rl_phone_call)
    private RelativeLayout phoneCallRL;//电话问诊

    @ViewInject(click = "click", id = R.id.rl_wait_for_reply)
    private RelativeLayout waitForReplyRL;//待回复患者

    @ViewInject(click = "click", id = R.id.rl_medical_inquiry)
    private RelativeLayout medicalInquiryRL;//开药申请

    @ViewInject(click = "click", id = R.id.rl_medical_service)
    private RelativeLayout medicalServiceRL;//医疗服务
    @ViewInject(click = "click", id = R.id.rl_pre_memo)
    private RelativeLayout preMemoRL;//预备忘录
    @ViewInject(click = "click", id = R.id.rl_handle_later)
    private RelativeLayout handleLaterRL;//稍后处理
    @ViewInject(click = "click", id = R.id.rl_audit_draft)
    private RelativeLayout auditDraftRL;//审方草稿

    @ViewInject(click = "click", id = R.id.rl_all_patient)
    private RelativeLayout allPatientRL;//全部患者

    /**
     * Read from preferences; 1 turns the more button into a scan entry and shows the all-patients
     * row.
     */
    private Integer isAssistant = null;
    /**
     * Value sent by doctorHandleLaterThread: 1 marks the patient for later handling, null leaves
     * the parameter out so the mark is cleared.
     */
    private Integer handleLater = null;
    private String groupNo;
    private String selectedPatientAccountNo;
    private String handlerLaterAccountNo = "";
    /**
     * Taken from the cached doctor profile; 0 lets checkChatType open every conversation directly
     * without looking up group chats.
     */
    private Integer openAssistant = 0;
    private DialogMsgOpt forceDialog;
    private Conversation selectedConversation = null;
    private String chatToAccountNo;
    private String newPatientAccountNo;
    private Map<String, ChatVO> chatMap = new HashMap<>();
    private List<V2TIMConversation> initConversationList = new LinkedList<>();
    private List<Doctor> doctorList = new ArrayList<Doctor>();
    private FriendshipConversation friendshipConversation;
    private GroupManageConversation groupManageConversation;
    /**
     * Paging state for loadConversation: conversationLoading blocks overlapping requests,
     * conStartSeq is the SDK cursor for the next page and loadFinished stops further requests once
     * the SDK reports the end.
     */
    private boolean conversationLoading = false;
    private long conStartSeq = 0;
    private boolean loadFinished = false;
    private List<String> groupList;//群聊ID列表
    private String reloadGroupNo;
    private long conStartSeqV2 = 0;
    private Integer conPageSizeV2 = 100;
    /**
     * Visible row range passed to chatStatusLoader; onScroll stores an exclusive end,
     * refreshChatStatus stores the last visible index.
     */
    private int mStart, mEnd;
    private String appVersion;
    private String doctorName;
    private ChatStatusLoader chatStatusLoader;

    /**
     * Conversations queued for bulk deletion by initMoreDelView and cleared by delMoreConversation
     * after the loop.
     */
    private List<V2TIMConversation> moreDelConversationsAll = new LinkedList<>();

    /**
     * Builds the view only once and reuses it on later calls; the state, handler, receivers and
     * the first conversation load are set up around that single inflation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view still attached to an old parent would throw when returned again, so the
        // old parent drops all its children first.
        if (view != null) {
            if (view.getParent() != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeAllViews();
            }
        }
        sharedata = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        // Opens the local database at schema version 4, with FinalDbUpdateListener handling
        // upgrades; every query in this class goes through this handle.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        chatStatusLoader = ChatStatusLoader.getInstance(mainActivity);
        mFirstIn = true;
        // Sort preference is stored per account, so switching accounts on one device keeps
        // separate choices.
        sortByEndTime = sharedata.getInt("sortByEndTime_" + accountNo, 0);

        // Cached doctor profile JSON; a parse failure is only logged and openAssistant keeps its
        // previous value, 0 on first creation.
        String doctorStr = this.sharedata.getString("doctor" + accountNo, "");
        if (!doctorStr.equals("")) {
            Gson gson = new Gson();
            Doctor doctor = null;
            try {
                doctor = gson.fromJson(doctorStr, Doctor.class);
                openAssistant = doctor.getOpenAssistant();
                if (openAssistant == null) {
                    openAssistant = 0;
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        // A new handler on every call; queued messages hold it weakly so a destroyed fragment is
        // not kept alive.
        handler = new MyHandler(this);
        // Created but not executed here; refreshMessage checks its status and replaces it before
        // running a patient sync.
        syncPatientTask = new SyncPatientTask();
        // Everything inside runs only for the first inflation; later calls skip straight to
        // initReceiver.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_conversation, container,
                    false);
            FinalActivity.initInjectedView(this, view);
            isAssistant = this.sharedata.getInt("user_is_assistant_" + accountNo, 0);
            if (isAssistant != null && isAssistant == 1) {
                moreIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_default_scan_3x));
                allPatientRL.setVisibility(View.VISIBLE);
            }
            menuText1.getPaint().setFakeBoldText(true);
            menuText2.getPaint().setFakeBoldText(true);

            // The three lists are indexed by page number, and changeMenu colours the entry whose
            // index equals currentPage, so the order must stay radio1 then radio2.
            this.radioList = new ArrayList<>();
            radioList.add(radio1);
            radioList.add(radio2);

            this.menuTextList = new ArrayList<>();
            this.menuTextList.add(menuText1);
            this.menuTextList.add(menuText2);

            this.radioLineList = new ArrayList<>();
            radioLineList.add(selectIV1);
            radioLineList.add(selectIV2);

            this.cancelSearchTV = view.findViewById(R.id.tv_cancel_search);
            this.mSearchET = view.findViewById(R.id.search_edittext);
            initSearchView();

            // Loaded before the adapter is built because the adapter keeps this map reference;
            // loadMyChats and afterGetChatVO later add to the same map.
            this.chatMap = getChatVOMap(accountNo);

            listView = view.findViewById(R.id.lv_patient);
            // The adapter shares the show list and the lookup maps by reference, so all updates
            // mutate these objects and then call notifyDataSetChanged.
            adapter = new ConversationAdapter(mainActivity, R.layout.item_conversation,
                    conversationShowList, patientNameMap, doctorFriendMap, chatMap, handler);
            listView.setAdapter(adapter);

            // The clicked position indexes conversationShowList directly, which works only while
            // that list is exactly what the adapter draws.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Conversation conversation = conversationShowList.get(i);
                    selectedConversation = conversation;
                    checkChatType(selectedConversation);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // When scrolling stops, status tags load for the visible rows, and reaching
                    // the last row requests 10 more conversations; while scrolling, pending tag
                    // loads are cancelled.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        //停止滚动时加载可见项的状态标签
                        chatStatusLoader.loadTagImageViewInListView(mStart, mEnd, conversationShowList, accountNo, listView, doctorFriendMap, conversationMap);
                        if (listView.getLastVisiblePosition() == (conversationShowList.size() - 1)) {
                            // Does nothing if a page is already loading or the SDK reported the
                            // end, so repeated idle events at the bottom are harmless.
                            loadConversation(10);
                        }
                    } else {
                        //滑动时取消所有任务，防止界面卡顿
                        chatStatusLoader.cancelAllTask();
                    }
                }

                /**
                 * 滚动时一直回调
                 * @param view
                 * @param firstVisibleItem 当前能看见的第一个列表项ID（从0开始）
                 * @param visibleItemCount 当前能看见的列表项个数（小半个也算）
                 * @param totalItemCount 列表项共数
                 */
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // End is exclusive here: first row 3 with 5 rows visible gives mStart 3 and
                    // mEnd 8.
                    mStart = firstVisibleItem;
                    mEnd = firstVisibleItem + visibleItemCount;
                    //第一次显示页面
                    if (mFirstIn && visibleItemCount > 0) {
                        //加载第一页数据
                        chatStatusLoader.loadTagImageViewInListView(mStart, mEnd, conversationShowList, accountNo, listView, doctorFriendMap, conversationMap);
                        mFirstIn = false;
                    }
                }
            });

            // Long-press opens the menu built by onCreateContextMenu and handled by
            // onContextItemSelected.
            registerForContextMenu(listView);

            // These threads fill the hidden-id, patient, doctor and group maps in parallel with no
            // join, so the first conversation load may run before they finish;
            // loadDoctorFriendFromLocal signals its end with message 115.
            Thread thread0 = new getPatientHideMapThread();
            thread0.start();

            Thread thread = new checkToDoThread();
            thread.start();

            Thread thread1 = new getLocalPatientsThread();
            thread1.start();

            Thread thread2 = new getLocalDoctorsThread();
            thread2.start();

            Thread thread3 = new getLocalGroupsThread();
            thread3.start();

            // Fetches the AI assistant conversation asynchronously; csConversation stays null
            // until the callback runs.
            initCSConversation();

            presenter = new ConversationPresenter(this);
            // Loads conversations only if the SDK is already logged in; otherwise the reconnect
            // broadcast later posts message 3, which loads them when the list is still empty.
            int status = V2TIMManager.getInstance().getLoginStatus();
            if (status == V2TIMManager.V2TIM_STATUS_LOGINED) {
                getConversation();
            }

            //指定用户移除智能助手窗口
            if (accountNo.equals("10000001")) {
                aiAssLL.setVisibility(View.GONE);
            } else {
                aiAssLL.setVisibility(View.VISIBLE);
            }
            // Syncs chat records from the server unless a previous sync task is still running.
            if (syncChatVoTask == null || syncChatVoTask.getStatus() != AsyncTask.Status.RUNNING) {
                this.syncChatVoTask = new SyncChatVoTask();
                this.syncChatVoTask.execute();
            }
            initPopupMenu();
        }
        // Runs on every onCreateView, but each receiver is registered only while its field is
        // null.
        initReceiver();
        return view;
    }

    @Override
    public void onResume() {
        // Redraws the list, resets push state and refreshes the tab dots, then asks the SDK for
        // the first 10 conversations. An empty result or an error posts 901, which sends the user
        // back to the splash screen only when the network is up.
        super.onResume();
        resumeConversation();
        checkUnReadNum();
        V2TIMManager.getConversationManager().getConversationList(0, 10, new V2TIMValueCallback<V2TIMConversationResult>() {
            @Override
            public void onSuccess(V2TIMConversationResult v2TIMConversationResult) {
                long nextSeq = v2TIMConversationResult.getNextSeq();
                if (v2TIMConversationResult.getConversationList() == null || v2TIMConversationResult.getConversationList().size() <= 0) {
                    handler.sendEmptyMessage(901);//离线重新获取会话
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.i("imsdk", "failure, code:" + i + ", desc:" + s);
                handler.sendEmptyMessage(901);//离线重新获取会话
            }
        });

        //更新待办事项
        try {
            // Refreshes the to-do shortcut rows each time the fragment resumes.
            Thread thread = new checkToDoThread();
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no network nothing happens, so an offline device stays on this screen instead of
     * looping through the splash page.
     */
    private void checkIMAvail() {
        boolean isAvail = NetworkUtil.isNetworkAvail(mainActivity);
        if (isAvail) {
            gotoWelcomePage();
        }
    }

    //id聊天类型
    private void checkChatType(Conversation conversation) {
        // Decides which chat to open. With the assistant off, or for a group (type 2), it opens
        // the conversation directly. Otherwise it looks for a local ChatVO that links this peer to
        // a group and opens that group, hiding the C2C entry. With no local link it asks the
        // server on loadChatVOThread, and the answer arrives in afterGetChatVO through message
        // 113.
        NomalConversation nomalConversation = (NomalConversation)conversation;
        String originId = conversation.getIdentify();
        String patientAccountNo = SystemUtils.filterChatIdentity(conversation.getIdentify());//聊天人ID
        int chatType = nomalConversation.getType();
        if (openAssistant == 0) {
            gotoChat(conversation);
        } else {
            //如果是群聊或者是医生就直接进
            if (chatType == 2) {
                gotoChat(conversation);
            } else {
                String peerAccountType = "";
                if (chatType == 2){
                    peerAccountType = patientAccountNo.startsWith("D")?"doctor":"";
                }else{
                    peerAccountType = doctorFriendMap.containsKey(patientAccountNo)?"doctor":"";
                }

                ChatVO chatVO = getChatVO(patientAccountNo, accountNo, accountNo);
                // A local record with a group number redirects the tap to that group conversation;
                // the SDK callback opens the detail screen.
                if (chatVO != null && UtilString.isNotBlank(chatVO.getGroupNo())) {
                    String conversationID = "group_" + chatVO.getGroupNo();
                    V2TIMManager.getConversationManager().getConversation(conversationID, new V2TIMValueCallback<V2TIMConversation>() {
                        @Override
                        public void onSuccess(V2TIMConversation v2TIMConversation) {
                            Log.i("imsdk", "success");
                            NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                            nomalConversation.navToDetail(mainActivity);
                        }
                        @Override
                        public void onError(int code, String desc) {
                            Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                        }
                    });
                    // Only a C2C conversation is hidden after the redirect, so the same peer does
                    // not appear twice.
                    if (chatType == 1) {
                        deleteConversationList(nomalConversation, false);
                    }
                } else {
                    // The thread reads this field when it runs, so the id must be set before
                    // start.
                    chatToAccountNo = patientAccountNo;
                    Thread thread = new loadChatVOThread();
                    thread.start();
                }
            }
        }
    }

    //获取会话类型
    private void gotoChat(Conversation conversation) {
        // Picks the screen for a conversation: the reminder id goes to RemindChatActivity,
        // everything else to ChatActivity with a peer type that is "doctor" or empty.
        if (conversation == null) {
            return;
        }
        NomalConversation nomalConversation = (NomalConversation)conversation;
        String originId = conversation.getIdentify();//聊天人ID

        int chatType = nomalConversation.getType();
        String peerAccountType = "";
        // For groups the peer type comes from a "D" id prefix, for C2C from membership in
        // doctorFriendMap.
        if (chatType == 2) {
            peerAccountType = originId.startsWith("D") ? "doctor" : "";
        } else {
            peerAccountType = doctorFriendMap.containsKey(originId) ? "doctor" : "";
        }

        if (conversation.getIdentify().equals("80581058")) {
            Intent intent = new Intent(mainActivity, RemindChatActivity.class);
            intent.putExtra("identify", nomalConversation.getIdentify());
            intent.putExtra("type", 1);//1为C2C聊天，2为群聊
            intent.putExtra("toAccountType", "");
            mainActivity.startActivity(intent);
        } else {
            ChatActivity.navToChat(mainActivity, nomalConversation.getIdentify(), nomalConversation.getType(),peerAccountType);
        }
    }

    private void initSearchView() {
        // Every edit stores the trimmed, upper-cased query and searches at once, but only while
        // the search bar is visible.
        watcher0 = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                nickName = s.toString().trim().toUpperCase();
                if (searchLL.getVisibility() == View.VISIBLE) {
                    searchConversations();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };


        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    // The hint is blank while the field has focus and shows the search prompt
                    // otherwise, both at 14sp.
                    SpannableString ss = new SpannableString("");//定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索");//定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是sp
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // The IME search key only closes the keyboard and is consumed; the text watcher
                // has already run the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    flag = true;
                }
                return flag;
            }
        });
        mSearchET.addTextChangedListener(watcher0);
        cancelSearchTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSearch();
            }
        });
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mainActivity.getWindow().getDecorView().getWindowToken(), 0);
    }

    //搜索会话
    private void searchConversations() {
        // Filters conversationListAll by patient full name, then memo, then tags, then doctor
        // name; the continue after a hit adds each conversation at most once. A blank query leaves
        // the result empty. The query is upper-cased but matching is case-sensitive indexOf, so
        // typing "ab" searches for "AB" and does not match "ab" in a memo.
        List<NomalConversation> patientListSearch = new LinkedList<>();
        if (!UtilString.isBlank(nickName)) {
            for (NomalConversation nomalConversation : conversationListAll) {
                String patientAccountNo = nomalConversation.getIdentify();
                Patient patient = patientNameMap.get(patientAccountNo);
                if (patient != null) {
                    String fullName = patient.getFullName();
                    if (fullName == null) {
                        fullName = "";
                    }
                    int index1 = fullName.indexOf(nickName);
                    if (index1 >= 0) {
                        //用户名符合条件
                        patientListSearch.add(nomalConversation);
                        continue;
                    }

                    String memo = patient.getMemo();
                    if (memo == null) {
                        memo = "";
                    }

                    index1 = memo.indexOf(nickName);
                    if (index1 >= 0) {
                        //备注符合条件
                        patientListSearch.add(nomalConversation);
                        continue;
                    }

                    String tags = patient.getTags();
                    if (tags == null) {
                        tags = "";
                    }
                    index1 = tags.indexOf(nickName);
                    if (index1 >= 0) {
                        //标签符合条件
                        patientListSearch.add(nomalConversation);
                        continue;
                    }
                }

                // Conversations with no patient record, or with no match in it, can still match
                // through a doctor friend's conversation name.
                if (doctorFriendMap.containsKey(patientAccountNo)) {
                    String doctorName = nomalConversation.getName();
                    if (doctorName == null) {
                        doctorName = "";
                    }
                    int index= doctorName.indexOf(nickName);
                    if (index>= 0) {
                        //医生名称符合条件
                        patientListSearch.add(nomalConversation);
                        continue;
                    }
                }
            }
        }
        // Results replace the show list in place; message 106 then queues the background sort and
        // refreshChatStatus reloads tags for the visible rows.
        conversationShowList.clear();
        conversationShowList.addAll(patientListSearch);
        adapter.notifyDataSetChanged();
        handler.sendEmptyMessage(106);
        refreshChatStatus();
    }

    /**
     * Reloads status tags for the rows on screen now and re-arms the first-scroll load.
     */
    private void refreshChatStatus() {
        mFirstIn = true;
        mStart = listView.getFirstVisiblePosition();
        mEnd = listView.getLastVisiblePosition();
        chatStatusLoader.loadTagImageViewInListView(mStart, mEnd, conversationShowList, accountNo, listView, doctorFriendMap, conversationMap);
    }

    /**
     * Clears the query before hiding the bar, then changeMenu refills the list from the current
     * tab.
     */
    private void cancelSearch() {
        hideSoftKeyboard();
        this.mSearchET.setText("");
        this.nickName = "";
        this.mSearchET.clearFocus();
        this.searchLL.setVisibility(View.GONE);
        this.onSearch = 0;
        changeMenu();
    }

    /**
     * Keeps only the 500 most recent records by lastTime. When several rows share a patient, later
     * puts win, so the oldest of them stays: rows with lastTime 9 and 5 for P1 leave the 5 row in
     * the map.
     */
    private Map<String, ChatVO> getChatVOMap(String accountNo) {
        Map<String, ChatVO> chatVOMap = new HashMap<>();
        List<ChatVO> chatVOList = finalDb.findAllByWhere(ChatVO.class, "accountNo='" + accountNo + "'", " lastTime desc limit 500");
        if (chatVOList != null && chatVOList.size() > 0) {
            for (ChatVO chatVO : chatVOList) {
                chatVOMap.put(chatVO.getPatientAccountNo(), chatVO);
            }
        }
        return chatVOMap;
    }

    /**
     * Same mapping as getChatVOMap but with no row limit.
     */
    private Map<String, ChatVO> getAllChatVOMap(String accountNo) {
        Map<String, ChatVO> chatVOMap = new HashMap<>();
        List<ChatVO> chatVOList = finalDb.findAllByWhere(ChatVO.class, "accountNo='" + accountNo + "'", " lastTime desc ");
        if (chatVOList != null && chatVOList.size() > 0) {
            for (ChatVO chatVO : chatVOList) {
                chatVOMap.put(chatVO.getPatientAccountNo(), chatVO);
            }
        }
        return chatVOMap;
    }

    /**
     * Finds a record for the account whose group number equals the given id, or whose from/to pair
     * links the peer and the doctor in either direction; the first row returned wins, with no
     * ordering applied.
     */
    private ChatVO getChatVO(String patientAccountNo, String doctorAccountNo, String accountNo) {
        List<ChatVO> chatVOList = finalDb.findAllByWhere(ChatVO.class, "accountNo='" + accountNo + "' and ( groupNo='" + patientAccountNo + "' or ( fromAccountNo ='" + patientAccountNo + "' and toAccountNo='" + doctorAccountNo + "') or (fromAccountNo ='" + doctorAccountNo + "' and toAccountNo='" + patientAccountNo+"') )");
        if (chatVOList != null && chatVOList.size() > 0) {
            return chatVOList.get(0);
        }
        return null;
    }

    /**
     * Like the three-argument lookup, but the group number is matched separately from the peer id.
     */
    private ChatVO getChatVO(String groupNo, String patientAccountNo, String doctorAccountNo, String accountNo) {
        List<ChatVO> chatVOList = finalDb.findAllByWhere(ChatVO.class, "accountNo='" + accountNo + "' and ( groupNo='" + groupNo + "' or ( fromAccountNo ='" + patientAccountNo + "' and toAccountNo='" + doctorAccountNo + "') or (fromAccountNo ='" + doctorAccountNo + "' and toAccountNo='" + patientAccountNo+"') )");
        if (chatVOList != null && chatVOList.size() > 0) {
            return chatVOList.get(0);
        }
        return null;
    }

    /**
     * First group row stored for this account and doctor, or null.
     */
    private ChatGroup getChatGroup(String accountNo, String doctorAccountNo) {
        List<ChatGroup> groupList = finalDb.findAllByWhere(ChatGroup.class, "accountNo='" + accountNo + "' and  doctorAccountNo='" + doctorAccountNo + "' ");
        if (groupList != null && groupList.size() > 0) {
            return groupList.get(0);
        }
        return null;
    }

    /**
     * Runs on getLocalPatientsThread and on the main thread after a patient report; existing map
     * entries with the same account number are replaced.
     */
    private void loadPatientsFromLocal() {
        try {
            List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "doctorAccountNo = '" + this.accountNo + "'");
            if (patientList != null && patientList.size() > 0) {
                for (Patient item : patientList) {
                    patientNameMap.put(item.getAccountNo(), item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the 50 most recently active doctor friends of this account. Message 115 then registers
     * them on the main thread, and it is sent even when the query returns an empty list.
     */
    private void loadDoctorFriendFromLocal() {
        try {
            List<Doctor> doctorList = finalDb.findAllByWhere(Doctor.class, "doctorAccountNo = '" + this.accountNo + "'"," lastTime desc  limit 50");
            if (doctorList != null) {
                if (doctorList.size() > 0) {
                    for (Doctor item : doctorList) {
                        this.doctorList.add(item);
                    }
                }
                this.handler.sendEmptyMessage(115);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a doctor by account number only; filterConversation and refreshMessage call it per
     * conversation to tell doctors from patients.
     */
    private Doctor getLocalDoctor(String accountNo) {
        try {
            List<Doctor> doctorList = finalDb.findAllByWhere(Doctor.class, "accountNo = '" + accountNo + "'");
            if (doctorList != null && doctorList.size() > 0) {
                return doctorList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered from the same context it was registered on: application
        // context for most, the activity for the patient update and tag receivers. Fields are
        // nulled so initReceiver can register again. Exceptions are swallowed so super.onDestroy
        // always runs.
        try {
            if(this.frcReceiver != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.frcReceiver);
                this.frcReceiver = null;
            }
            if(this.conversationSortReceiver != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.conversationSortReceiver);
                this.conversationSortReceiver = null;
            }
            //此接收器注册在Activity上
            if(this.updatePatientReceiver != null){
                mainActivity.unregisterReceiver(this.updatePatientReceiver);
                this.updatePatientReceiver = null;
            }
            //此接收器注册在Activity上
            if(this.patientUpdateTagReceiver != null){
                mainActivity.unregisterReceiver(this.patientUpdateTagReceiver);
                this.patientUpdateTagReceiver = null;
            }
            if(this.quitGroupReceiver != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.quitGroupReceiver);
                this.quitGroupReceiver = null;
            }
            if(this.imRevokeMessageBroadcastReceiver != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.imRevokeMessageBroadcastReceiver);
                this.imRevokeMessageBroadcastReceiver = null;
            }
            if(this.patientLoadReceiver != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.patientLoadReceiver);
                this.patientLoadReceiver = null;
            }
            if(this.reloginSuccessBroadcastReceiver != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.reloginSuccessBroadcastReceiver);
                this.reloginSuccessBroadcastReceiver = null;
            }
            if(this.clearAllConversationBroadcastReceiver != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.clearAllConversationBroadcastReceiver);
                this.clearAllConversationBroadcastReceiver = null;
            }
            if(this.connectingBroadcastReceiver != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.connectingBroadcastReceiver);
                this.connectingBroadcastReceiver = null;
            }
            if(this.deletePatientBroadcastReceiver != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.deletePatientBroadcastReceiver);
                this.deletePatientBroadcastReceiver = null;
            }
            if(this.networkChangeReceiverV2 != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.networkChangeReceiverV2);
                this.networkChangeReceiverV2 = null;
            }
            if(this.updatePatientReceiver != null){
                mainActivity.getApplicationContext().unregisterReceiver(this.updatePatientReceiver);
                this.updatePatientReceiver = null;
            }
        }catch (Exception e){}
        super.onDestroy();
    }

    /**
     * Redraws the list and resets the push helper whenever the fragment resumes.
     */
    private void resumeConversation() {
        refresh();
        PushUtil.getInstance().reset();
    }

    /**
     * Keeps the AI assistant conversation on the patient tab. If it has not been fetched, the
     * fetch is started and message 905 retries after 2 seconds, repeating until the callback sets
     * csConversation. Once fetched, it is inserted at the top if the list lacks it. An empty list
     * or the doctor tab skips all of this.
     */
    private void checkCsConversation() {
        if (currentPage == 0) {
            if (conversationShowList != null && conversationShowList.size() > 0) {
                if (csConversation == null) {
                    initCSConversation();
                    handler.sendEmptyMessageDelayed(905, 2000);
                } else {
                    boolean isExist = false;
                    for (NomalConversation nomalConversation : conversationShowList) {
                        String patientAccountNo = nomalConversation.getIdentify();//聊天人ID
                        if (patientAccountNo.equals("ananfordoctor")) {
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist == false && csConversation != null) {
                        NomalConversation nomalConversation = new NomalConversation(csConversation);
                        conversationShowList.add(0, nomalConversation);
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }

    }

    /**
     * The thread reads newPatientAccountNo when it runs; the response comes back as message 904.
     */
    private void syncPatientInfo(String patientAccountNo) {
        newPatientAccountNo = patientAccountNo;
        loadPatientInfoThread thread = new loadPatientInfoThread();
        thread.start();
    }

    /**
     * Stores any returned patient, then redraws whether or not the response was usable.
     */
    private void afterLoadPatientInfo(String resultStr) {
        try {
            if (!UtilString.isBlank(resultStr)) {
                Patient patient = afterLoadAccountInfoSuccess(resultStr);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the server ChatVO for a tapped conversation. An empty response opens the normal
     * chat. A response with a group number opens that group and hides the tapped C2C conversation
     * when the record's sender is that peer. Otherwise it falls back to gotoChat.
     */
    private void afterGetChatVO(String resultStr) {
        String groupNo = "";
        String fromAccountNo = "";
        if (UtilString.isBlank(resultStr)) {
            gotoChat(selectedConversation);
        } else {
            try {
                // Parsing into JSONObject first makes malformed text throw JSONException, which
                // skips the map update and leaves groupNo empty, so the tap still opens the normal
                // chat.
                JSONObject jsonObject = new JSONObject(resultStr);
                ChatVO chatVO;
                Gson gson = new Gson();
                chatVO = gson.fromJson(resultStr, ChatVO.class);
                if (chatVO != null) {
                    groupNo = chatVO.getGroupNo();
                    fromAccountNo = chatVO.getFromAccountNo();
                    String toAccountNo = chatVO.getToAccountNo();
                    chatMap.put(chatVO.getPatientAccountNo(), chatVO);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (UtilString.isNotBlank(groupNo)) {
                String conversationID = "group_" + groupNo;
                V2TIMManager.getConversationManager().getConversation(conversationID, new V2TIMValueCallback<V2TIMConversation>() {
                    @Override
                    public void onSuccess(V2TIMConversation v2TIMConversation) {
                        Log.i("imsdk", "success");
                        NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                        nomalConversation.navToDetail(mainActivity);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                    }
                });

                if (selectedConversation != null) {
                    String selectedPatientAccountNo = selectedConversation.getIdentify();
                    NomalConversation nomalConversation = (NomalConversation)selectedConversation;
                    if (selectedPatientAccountNo.equals(fromAccountNo) && nomalConversation.getType() == 1) {
                        deleteConversationList(nomalConversation, false);
                    }
                }
            } else {
                gotoChat(selectedConversation);
            }
        }
    }

    /**
     * Joins the buckets from sortConversions in display order top, unread, chatting, ended, and
     * shows the current tab. Message 1 updates the tab dots, 905 checks the AI conversation, and
     * refreshChatStatus reloads tags.
     */
    private void afterSort() {
        conversationPatientList.clear();
        conversationPatientList.addAll(conversationListTop);
        conversationPatientList.addAll(conversationListUnread);
        conversationPatientList.addAll(conversationListChatting);
        conversationPatientList.addAll(conversationListEnd);
        conversationShowList.clear();
        conversationShowList.addAll(currentPage == 0 ? conversationPatientList : conversationDoctorList);
        adapter.notifyDataSetChanged();
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessage(905);
        refreshChatStatus();
    }

    /**
     * On an "ACK" response the local ChatVO takes the new handle-later value (null stored as 0),
     * the selection fields are reset and the to-do counts are reloaded; any other code does
     * nothing.
     */
    private void afterSetHandleLater(String resultStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            String errorCode = jsonObject.getString("errorCode");
            if (errorCode.equals("ACK")) {
                Toast.makeText(mainActivity, "设置成功", Toast.LENGTH_SHORT).show();
                if (UtilString.isNotBlank(selectedPatientAccountNo)) {
                    ChatVO chatVO = getChatVO(selectedPatientAccountNo, accountNo, accountNo);
                    chatVO.setHandleLater(this.handleLater != null ? this.handleLater : 0);
                    saveChatVO(chatVO);
                    selectedPatientAccountNo = "";
                    groupNo = "";
                }
                Thread thread = new checkToDoThread();
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //打开聊天界面
    private void openChat(String patientAccountNo) {
        // Always opens a C2C chat (type 1) with an empty peer type.
        ChatActivity.navToChat(mainActivity, patientAccountNo, 1,"");
    }

    private void afterDelConversation() {
        Toast.makeText(mainActivity, "隐藏后可以通过搜索找回会话！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs a new sort when none is running. Otherwise it cancels the running task and starts a
     * fresh one once that task reports cancelled, so the newest list state gets sorted.
     */
    private void startSortConversation() {
        if ((sortConversationTask == null) || (sortConversationTask != null && sortConversationTask.getStatus() != AsyncTask.Status.RUNNING)) {
            this.sortConversationTask = new SortConversationTask();
            this.sortConversationTask.execute();
        } else {
            if (this.sortConversationTask.getStatus() == AsyncTask.Status.RUNNING) {
                this.sortConversationTask.cancel(true);
            }
            if (this.sortConversationTask.isCancelled()) {
                this.sortConversationTask = new SortConversationTask();
                this.sortConversationTask.execute();
            }
        }
    }

    /**
     * Parses the response twice: as Result to read errorCode, then as Patient. On "ACK" the stored
     * row for that patient is replaced, stamped with this doctor and cached. Any other code, a
     * missing code or an exception returns null. It is called from the main thread (message 10)
     * and from SyncPatientTask.
     */
    private Patient afterLoadAccountInfoSuccess(String resultStr) {
        try {
            Gson gson = new Gson();
            Result result = gson.fromJson(resultStr, Result.class);
            if (result != null && result.getErrorCode() != null) {
                if ("ACK".equals(result.getErrorCode())) {
                    Patient patient = gson.fromJson(resultStr, Patient.class);
                    if (patient != null) {
                        finalDb.deleteByWhere(Patient.class,"accountNo='" + patient.getAccountNo() + "'");
                        patient.setDoctorAccountNo(this.accountNo);
                        finalDb.save(patient);
                        patientNameMap.put(patient.getAccountNo(), patient);
                        return patient;
                    }
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Hides every to-do shortcut, then shows those whose orderNum is above 0. For example,
     * prescription with 3 and buyDrug with 0 leaves only the medical service row visible. Each
     * item must have orderType, orderNum and orderNo: a missing key throws into the outer catch
     * and stops the loop, so later rows stay hidden. The unReply type toggles nothing here.
     */
    private void afterLoadMedicalInquiry(String resultStr) {
        System.out.println(resultStr);
        if (!TextUtils.isEmpty(resultStr)) {
            try {
                JSONObject jsonObject = new JSONObject(resultStr);
                String errorCode = jsonObject.getString("errorCode");

                if (errorCode != null && errorCode.equals("ACK")) {
                    medicalInquiryRL.setVisibility(View.GONE);
                    vedioCommRL.setVisibility(View.GONE);
                    medicalServiceRL.setVisibility(View.GONE);
                    phoneCallRL.setVisibility(View.GONE);
                    handleLaterRL.setVisibility(View.GONE);
                    preMemoRL.setVisibility(View.GONE);
                    auditDraftRL.setVisibility(View.GONE);
                    JSONArray jsonArray = jsonObject.getJSONArray("orderTypeNums");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            String orderType = item.getString("orderType");
                            Integer orderNum = item.getInt("orderNum");
                            String orderNo = item.getString("orderNo");

                            orderType = orderType == null ? "" : orderType;
                            orderNum = orderNum == null ? 0 : orderNum;
                            if (orderNum > 0) {
                                if (orderType.equals("medicineInquiry")) {
                                    medicalInquiryRL.setVisibility(View.VISIBLE);
                                } else if (orderType.equals("vedioWorkTime")) {
                                    vedioCommRL.setVisibility(View.VISIBLE);
                                } else if (orderType.equals("prescription")) {
                                    medicalServiceRL.setVisibility(View.VISIBLE);
                                } else if (orderType.equals("consultPhoneCall")) {
                                    phoneCallRL.setVisibility(View.VISIBLE);
                                } else if (orderType.equals("unReply")) {
                                } else if (orderType.equals("handleLater")) {
                                    handleLaterRL.setVisibility(View.VISIBLE);
                                } else if (orderType.equals("buyDrug")) {
                                    preMemoRL.setVisibility(View.VISIBLE);
                                } else if (orderType.equals("auditPreDraft")) {
                                    auditDraftRL.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    }
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Runs after loadPatientThread saved a patient, so the map is reloaded from the database
     * before redrawing.
     */
    private void patientReportSuccess() {
        loadPatientsFromLocal();
        refresh();

    }

    /**
     * Rebuilds the patient list: the AI and reminder conversations first, in the order found, then
     * every conversation that is neither "D"-prefixed nor a known doctor friend; changeMenu then
     * shows it.
     */
    private void resetFriendList() {
        conversationPatientList.clear();
        List<NomalConversation> friendsOthers = new LinkedList<>();
        for (NomalConversation nomalConversation : conversationListAll) {
            String patientAccountNo = nomalConversation.getIdentify();
            if (patientAccountNo.equals("ananfordoctor") || patientAccountNo.equals("80581058")) {
                conversationPatientList.add(nomalConversation);
                continue;
            }
            if (patientAccountNo.startsWith("D") || doctorFriendMap.containsKey(patientAccountNo)) {
                continue;
            }
            friendsOthers.add(nomalConversation);
        }
        conversationPatientList.addAll(friendsOthers);
        changeMenu();
    }

    /**
     * Clears the patient list (and the show list only on the patient tab), then restarts paging
     * from the first page; the flag is not read.
     */
    private void reloadConversation(boolean createConv) {
        try {
            conversationPatientList.clear();
            if (currentPage == 0) {
                conversationShowList.clear();
            }
            adapter.notifyDataSetChanged();
            getConversation();
        } catch (Exception e) {
        }
    }

    /**
     * After a reconnect the list is reloaded only if it is empty, so an already loaded list is not
     * filled a second time.
     */
    private void reloadConversationAfterConnected() {
        try {
            if (conversationShowList == null || conversationShowList.isEmpty()) {
                getConversation();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the splash screen and closes the host activity.
     */
    private void gotoWelcomePage() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SplashActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Redraws and also updates the per-tab unread dots; refreshListViewV2 only redraws.
     */
    private void refreshListView() {
        adapter.notifyDataSetChanged();
        checkUnReadNum();
    }

    private void refreshListViewV2() {
        adapter.notifyDataSetChanged();
    }

    private V2TIMMessage initCustomMsg(String content) {
        // getBytes uses the platform default charset.
        byte[] data = content.getBytes();
        return V2TIMManager.getMessageManager().createCustomMessage(data);
    }

    private V2TIMMessage initTextMsg(String content) {
        return V2TIMManager.getMessageManager().createTextMessage(content);
    }

    private V2TIMMessage initImageMsg(String imagePath, boolean isOrigin) {
        return V2TIMManager.getMessageManager().createImageMessage(imagePath);
    }

    @Override
    public void initMoreDelView(List<V2TIMConversation> timConversations) {
        if (timConversations != null && timConversations.size() > 0) {
            this.moreDelConversationsAll.addAll(timConversations);
            delMoreConversationTask task = new delMoreConversationTask();
            task.execute();
        }
    }

    /**
     * Registers each local doctor friend in doctorFriendMap. Each friend not yet in
     * conversationMap gets a C2C conversation from the SDK, appended to conversationDoctorList in
     * a callback after this method returns, so the doctor tab shows them on its next rebuild.
     */
    private void initDoctorConversationListV2() {
        final List<String> c2cIds = new ArrayList<>();
        if(doctorList != null && doctorList.size() > 0){
            for(Doctor doctor : doctorList){
                if(doctor == null){
                    continue;
                }
                String doctorAccountNo = doctor.getAccountNo();
                doctorFriendMap.put(doctorAccountNo,doctor);
                c2cIds.add("c2c_" + doctorAccountNo);
                if(!conversationMap.containsKey(doctor.getAccountNo())){
                    doctorFriendMap.put(doctor.getAccountNo(),doctor);
                    V2TIMManager.getConversationManager().getConversation("c2c_" + doctor.getAccountNo(), new V2TIMValueCallback<V2TIMConversation>() {
                        @Override
                        public void onSuccess(V2TIMConversation v2TIMConversation) {
                            Log.i(TAG, "success");
                            NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                            conversationDoctorList.add(nomalConversation);
                        }
                        @Override
                        public void onError(int code, String desc) {
                            Log.i(TAG, "failure, code:" + code + ", desc:" + desc);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void initView(List<V2TIMConversation> timConversations) {
        if (timConversations != null && timConversations.size() > 0) {
            if (this.groupList == null) {
                this.groupList = new ArrayList<>();
            }
            totalConversationNum = timConversations.size();
            filterConversation(timConversations);
            conversationListAll.clear();
            conversationListAll.addAll(conversationPatientList);
            conversationListAll.addAll(conversationDoctorList);
            refreshUnReadNum();
            if (currentPage == 0) {
                handler.sendEmptyMessage(106);
            }
        }else{
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Classifies SDK conversations into the tab lists. Non-C2C, non-group and already-known
     * conversations are skipped, so a page is never added twice. AI and reminder entries are held
     * aside. "D"-prefixed ids and doctors found locally go to the doctor list unless already
     * friends, since initDoctorConversationListV2 adds friends itself. The rest split into unread
     * and read, each sorted by natural order. Example: a page [A unread, B read, AI] gives the
     * patient list AI, A, B.
     */
    private void filterConversation(List<V2TIMConversation> timConversations) {
        if (timConversations != null && timConversations.size() > 0) {
            NomalConversation nomalConversation = null;
            NomalConversation csNomalConversation = null;
            NomalConversation remindChatConversation = null;
            List<NomalConversation> readConversations = new LinkedList<>();
            List<NomalConversation> infoConversations = new LinkedList<>();
            List<NomalConversation> unReadConversations = new LinkedList<>();
            for (V2TIMConversation conversation : timConversations) {
                if (conversation == null) {
                    continue;
                }
                //只处理单聊和群聊会话
                int timType = conversation.getType();
                if  (timType != V2TIMConversation.V2TIM_C2C && timType !=  V2TIMConversation.V2TIM_GROUP){
                    continue;
                }

                nomalConversation = new NomalConversation(conversation);
                String userID = "";
                if (conversation.getUserID() != null) {
                    userID = conversation.getUserID();
                } else {
                    userID = conversation.getGroupID();
                }

                // Only a new id is recorded and processed; the continue drops repeats.
                if(!conversationMap.containsKey(nomalConversation.getIdentify())){
                    conversationMap.put(userID,nomalConversation);
                }else{
                    continue;
                }
                conversationListAll.add(nomalConversation);
                timConversationMap.put(userID, conversation);
                //获取会话头像
                String faceUrl = nomalConversation.getAvatarUrl();
                if(!TextUtils.isEmpty(faceUrl)){
                    avatarUrlList.add(faceUrl);
                }
                // The special entries also stay in conversationListAll and conversationMap even
                // though they skip classification.
                if (userID.equals("ananfordoctor")) {//AI智能助手
                    csNomalConversation = nomalConversation;
                    continue;
                }
                if (userID.equals("80581058")) {//提示需要点击的会话
                    remindChatConversation = nomalConversation;
                    continue;
                }

                if (userID.startsWith("D")) {
                    if(!doctorFriendMap.containsKey(userID)){
                        conversationDoctorList.add(nomalConversation);
                    }
                    continue;
                }

                if (doctorFriendMap.containsKey(userID)) {//医生好友
                    continue;
                }

                //本地查医生
                Doctor doctor = getLocalDoctor(userID);
                if (doctor != null) {
                    if(!doctorFriendMap.containsKey(userID)){
                        conversationDoctorList.add(nomalConversation);
                    }
                    continue;
                }

                if (nomalConversation.getUnreadNum() > 0) {
                    unReadConversations.add(nomalConversation);
                } else {
                    readConversations.add(nomalConversation);
                }

            }
            // The special entries go first, AI before reminder, ahead of unread and read.
            if (csNomalConversation != null) {
                conversationPatientList.add(csNomalConversation);
                infoConversations.add(csNomalConversation);
            }
            if (remindChatConversation != null) {
                conversationPatientList.add(remindChatConversation);
                infoConversations.add(remindChatConversation);
            }
            Collections.sort(unReadConversations);
            conversationPatientList.addAll(unReadConversations);
            Collections.sort(readConversations);
            conversationPatientList.addAll(readConversations);

            refreshUnReadNum();
            // On the patient tab the new entries are appended without clearing, which is how later
            // pages extend the list; the doctor tab is rebuilt and re-sorted instead.
            if (this.currentPage == 0) {
                conversationShowList.addAll(infoConversations);
                conversationShowList.addAll(unReadConversations);
                conversationShowList.addAll(readConversations);
            } else if (this.currentPage == 1) {
                conversationShowList.clear();
                Collections.sort(conversationDoctorList);
                conversationShowList.addAll(conversationDoctorList);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sums unread counts over a snapshot of conversationListAll, both tabs, and sends the total to
     * the host's message badge.
     */
    private void refreshUnReadNum() {
        try {
            long unreadNum = 0;
            List<NomalConversation> tempList = new ArrayList<>();
            if (this.conversationListAll != null && conversationListAll.size() > 0) {
                tempList.addAll(this.conversationListAll);
                for (NomalConversation nomalConversation : tempList) {
                    unreadNum += nomalConversation.getUnreadNum();
                }
            }
            updateTabUnRead(unreadNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an IndexActivity host shows the badge; a null count shows 0 and the long is narrowed to
     * int.
     */
    private void updateTabUnRead(Long unreadNum) {
        if (mainActivity instanceof IndexActivity) {
            ((IndexActivity) mainActivity).setMsgUnread(unreadNum != null ? unreadNum.intValue() : 0);
        }
    }

    /**
     * Shows the red dot on each tab whose list has any unread message; failures leave the dots as
     * they were.
     */
    private void checkUnReadNum() {
        try {
            long unReadNum = 0;
            for (Conversation conv : conversationPatientList) {
                unReadNum += conv.getUnreadNum();
            }
            if (unReadNum > 0) {
                unreadFlag1.setVisibility(View.VISIBLE);
            } else {
                unreadFlag1.setVisibility(View.INVISIBLE);
            }

            unReadNum = 0;
            for (Conversation conv : conversationDoctorList) {
                unReadNum += conv.getUnreadNum();
            }
            if (unReadNum > 0) {
                unreadFlag2.setVisibility(View.VISIBLE);
            } else {
                unreadFlag2.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {

        }
    }

    //从各本地列表中移除会话，返回其在展示列表中的位置，不存在则返回-1
    private int delLocalConversation(NomalConversation nomalConversation1) {
        // Matches by identity and removes only the first hit in each list. Example: a show list
        // [X, Y, Z] with Y removed returns 1, and refreshConversationNotSort uses that index to
        // put Y back near its old place.
        try {
            for (Iterator<NomalConversation> it = conversationListAll.iterator(); it.hasNext(); ) {
                NomalConversation nomalConversation = it.next();
                if (nomalConversation1.getIdentify().equals(nomalConversation.getIdentify())) {
                    it.remove();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            for (Iterator<NomalConversation> it = conversationPatientList.iterator(); it.hasNext(); ) {
                NomalConversation nomalConversation = it.next();
                if (nomalConversation1.getIdentify().equals(nomalConversation.getIdentify())) {
                    it.remove();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            for (Iterator<NomalConversation> it = conversationDoctorList.iterator(); it.hasNext(); ) {
                NomalConversation nomalConversation = it.next();
                if (nomalConversation1.getIdentify().equals(nomalConversation.getIdentify())) {
                    it.remove();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int i = 0;
        try {
            for (Iterator<NomalConversation> it = conversationShowList.iterator(); it.hasNext(); ) {
                NomalConversation nomalConversation = it.next();
                if (nomalConversation1.getIdentify().equals(nomalConversation.getIdentify())) {
                    it.remove();
                    adapter.notifyDataSetChanged();
                    return i;
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * First stored patient with this account number, or null.
     */
    private Patient getPatient(String accountNo) {
        List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "accountNo='" + accountNo + "'");
        if (patientList != null && patientList.size() > 0) {
            return patientList.get(0);
        }
        return null;
    }

    /**
     * Posts asynchronously with this class as callback, so the response arrives in onSuccess.
     */
    private void loadPatientInfo(String patientAccountNo) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("patientAccountNo", patientAccountNo);
        map.put("fromAccountNo", accountNo);
        WebRequestUtils.getInstance(getContext()).asynPost("https://app.example/gateway/getPatientV3.action", map, this);
    }

    /**
     * Only the patient-info response is forwarded, as message 10 with the body under
     * "resultJsonStr"; other responses are ignored.
     */
    @Override
    public void onSuccess(String url, String content) {
        try {
            if (TextUtils.equals(url, "https://app.example/gateway/getPatientV3.action")) {
                Message message = handler.obtainMessage(10);
                Bundle bundle = message.getData();
                bundle.putString("resultJsonStr", content);
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a new or changed SDK message. A null message only redraws. When update is set, a
     * hidden conversation is unhidden first. A known conversation is refreshed from the cache when
     * update is false; otherwise the conversation is fetched again from the SDK and refreshed in
     * the callback.
     */
    @Override
    public void updateMessage(V2TIMMessage msg, boolean update) {
        if (msg == null) {
            handler.sendEmptyMessage(4);
            return;
        }
        String chargeAccountNo = "";
        if (msg.getUserID() != null) {
            chargeAccountNo = msg.getUserID();
        } else {
            chargeAccountNo = msg.getGroupID();
        }
        if(update && patientHideMap.containsKey(chargeAccountNo)){
            removePatientHide(chargeAccountNo);
        }
        MessageFactory.getMessage(msg);
        if (!update && conversationMap.containsKey(chargeAccountNo)) {
            refreshMessage(msg, conversationMap.get(chargeAccountNo), false);
        } else {
            String conversationID = "";
            if (msg.getUserID() != null) {
                conversationID = "c2c_" + msg.getUserID();
            } else {
                conversationID = "group_" + msg.getGroupID();
            }
            V2TIMManager.getConversationManager().getConversation(conversationID, new V2TIMValueCallback<V2TIMConversation>() {
                @Override
                public void onSuccess(V2TIMConversation v2TIMConversation) {
                    Log.i("getcon", "success=unread=" + v2TIMConversation.getUnreadCount());
                    refreshMessage(msg, new NomalConversation(v2TIMConversation), false);
                }
                @Override
                public void onError(int code, String desc) {
                    Log.i("getcon", "failure, code:" + code + ", desc:" + desc);
                }
            });
        }

    }

    /**
     * Moves one conversation to its place after a new message. It takes the message as last
     * message, caches the conversation, removes it from every list while keeping its old show
     * index, and files it as doctor or patient. It is then put back into the show list only when
     * it belongs to the current tab. Custom messages may trigger a to-do refresh or hide another
     * conversation.
     */
    private void refreshMessage(V2TIMMessage timMessage, NomalConversation nomalConversation, boolean update) {
        if (timMessage == null) {
            return;
        }
        String chargeAccountNo = "";
        if (timMessage.getUserID() != null) {
            chargeAccountNo = timMessage.getUserID();
        } else {
            chargeAccountNo = timMessage.getGroupID();
        }

        nomalConversation.setLastMessage(MessageFactory.getMessage(timMessage));
        conversationMap.put(chargeAccountNo,nomalConversation);
        int patientListIndex = 0;
        patientListIndex = delLocalConversation(nomalConversation);
        boolean existDoctor = false;

        // A conversation counts as a doctor when its id starts with "D", it is a known friend, or
        // the local doctor table has it; a local hit is also added to doctorFriendMap.
        if(chargeAccountNo.startsWith("D")){
            existDoctor = true;
            conversationDoctorList.add(nomalConversation);
        }else if(doctorFriendMap.containsKey(chargeAccountNo)){
            existDoctor = true;
            conversationDoctorList.add(nomalConversation);
        }else{
            Doctor doctor = this.getLocalDoctor(chargeAccountNo);
            if(doctor == null){
                conversationPatientList.add(nomalConversation);
            }else{
                doctorFriendMap.put(chargeAccountNo,doctor);
                existDoctor = true;
                conversationDoctorList.add(nomalConversation);
            }
        }
        conversationListAll.add(nomalConversation);
        if (currentPage == 0) {//患者
            if(!existDoctor){
                refreshConversationNotSort(patientListIndex, nomalConversation);
            }
            //自定义消息：刷新待办或隐藏会话
            try {
                if (timMessage.getCustomElem() != null && timMessage.getCustomElem() instanceof V2TIMCustomElem) {
                    V2TIMCustomElem timElem = timMessage.getCustomElem();
                    // The extension is read as UTF-8 JSON; "businessType" MedicineInquiry reloads
                    // the to-do counts and "hideConversationPatient" removes the named
                    // conversation.
                    String extensionStr = new String(timElem.getExtension(), "utf-8");
                    if (extensionStr.length() > 0) {
                        JSONObject jsonObject = new JSONObject(extensionStr);
                        if (jsonObject.has("businessType")) {
                            String businessType = jsonObject.getString("businessType");
                            if (businessType != null && businessType.equals("MedicineInquiry")) {
                                Thread thread = new checkToDoThread();
                                thread.start();
                            }
                        }
                        if (jsonObject.has("hideConversationPatient")) {
                            String patientAccountNoHide = jsonObject.getString("hideConversationPatient");
                            if (UtilString.isNotBlank(patientAccountNoHide)) {
                                removeConversation(patientAccountNoHide);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {//医生
            // A message from a doctor friend cancels any running patient sort, since that sort
            // would rebuild the show list from the patient buckets while the doctor tab is shown.
            if(doctorFriendMap.containsKey(chargeAccountNo)){
                cancelSortTask();
            }
            if(existDoctor){
                refreshConversationNotSort(patientListIndex, nomalConversation);
            }
        }
        // With update a sync is run for patients missing from the cache, followed by a re-sort or
        // refresh for the current tab; without it only a redraw is posted.
        if (update) {
            if (!patientNameMap.containsKey(chargeAccountNo)) {
                if (syncPatientTask.getStatus() == AsyncTask.Status.RUNNING) {
                    syncPatientTask.cancel(true);
                }
                this.syncPatientTask = new SyncPatientTask();
                this.syncPatientTask.execute();
            }
            if (currentPage == 0) {
                handler.sendEmptyMessage(106);
            } else {
                handler.sendEmptyMessage(117);
            }
        } else {
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Reinserts without a full sort. A conversation with unread messages goes to index 1, just
     * below the top slot. Otherwise it keeps its old index but not above the existing unread rows.
     * A missing index of -1 becomes 1, and the AI conversation always goes to 0. Example: show
     * list [AI, U1, U2, R1] with two unread rows and a read conversation that was absent (-1) gets
     * index 2.
     */
    private void refreshConversationNotSort(int patientListIndex, NomalConversation nomalConversation) {
        try {
            if (conversationShowList.size() > 0) {
                int realIndex = patientListIndex;
                // Clamping to the size keeps add() in range after other rows were removed.
                if (realIndex > conversationShowList.size()) {
                    realIndex = conversationShowList.size();
                }
                //有未读消息则放在第二位
                if (nomalConversation.getUnreadNum() > 0) {
                    realIndex = 1;
                } else {
                    //如果没有未读消息，判断之前的列表中是否有未读消息，有的话，则排在未读消息之后
                    int unReadNum = 0;//未读消息数量
                    for (Conversation nomalConversation1 : conversationShowList) {
                        if (nomalConversation1.getUnreadNum() > 0) {
                            unReadNum++;//未读消息数量
                        }
                    }
                    if (unReadNum > 0) {
                        if (realIndex < unReadNum) {
                            realIndex = unReadNum;
                        }
                    }
                }

                if (realIndex < 0) {
                    realIndex = 1;
                }
                if (nomalConversation.getIdentify().equals("ananfordoctor")) {
                    realIndex = 0;
                }
                conversationShowList.add(realIndex, nomalConversation);
            } else {
                conversationShowList.add(0, nomalConversation);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeConversation(String chargeAccountNo) {
        delConversationByAccountNo(chargeAccountNo);
    }

    @Override
    public void removeConversationWithMsg(String chargeAccountNo) {
        deleteConversationAndLocalMsgs(chargeAccountNo);
    }

    @Override
    public void updateGroupInfo(String chargeAccountNo) {
        reloadGroupNo = chargeAccountNo;
        boolean existConversation = false;
        for (NomalConversation nomalConversation : conversationListAll) {
            String patientAccountNo = nomalConversation.getIdentify();//聊天人ID
            patientAccountNo = SystemUtils.filterChatIdentity(nomalConversation.getIdentify());
            if (nomalConversation.getIdentify() != null && nomalConversation.getIdentify().equals(chargeAccountNo)) {
                existConversation = true;
                break;
            }
        }
        if (!existConversation) {
            String conversationID = "group_" + chargeAccountNo;
            V2TIMManager.getConversationManager().getConversation(conversationID, new V2TIMValueCallback<V2TIMConversation>() {
                @Override
                public void onSuccess(V2TIMConversation v2TIMConversation) {
                    Log.i("imsdk", "success");
                    NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                    conversationListAll.add(nomalConversation);
                    loadGroupThread thread = new loadGroupThread();
                    thread.start();
                }
                @Override
                public void onError(int code, String desc) {
                    Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                }
            });
        } else {
            loadGroupThread thread = new loadGroupThread();
            thread.start();
        }
    }

    @Override
    public void refresh() {
        //如果当前展示的是医生会话
        if (currentPage == 1) {
            conversationShowList.clear();
            Collections.sort(conversationDoctorList);
            conversationShowList.addAll(conversationDoctorList);
        }
        adapter.notifyDataSetChanged();
        refreshUnReadNum();
    }

    /**
     * Runs on SortConversationTask's background thread. AI and reminder conversations go to the
     * top bucket. Unread ones go to the unread bucket. Read ones with an ongoing record (avail 2),
     * or with no record among the 500 newest, go to chatting; the rest go to ended. Sorting of
     * these buckets is skipped on the doctor tab. Message 112 hands the result to afterSort on the
     * main thread.
     */
    private void sortConversions() {
        try {
            Map<String, ChatVO> chatVOMap = getChatVOMap(this.accountNo);
            List<NomalConversation> tempList = new LinkedList<>();
            conversationListChatting.clear();
            conversationListOther.clear();
            conversationListUnread.clear();
            conversationListTop.clear();
            conversationListEnd.clear();
            tempList.clear();
            tempList.addAll(conversationPatientList);
            NomalConversation csConversation = null;
            NomalConversation remindChatConversation = null;
            for (NomalConversation nomalConversation : tempList) {
                String patientAccountNo = SystemUtils.filterChatIdentity(nomalConversation.getIdentify());
                if (patientAccountNo.equals("ananfordoctor")) {
                    csConversation = nomalConversation;
                    continue;
                }

                if (patientAccountNo.equals("80581058")) {
                    remindChatConversation = nomalConversation;
                    continue;
                }
                ChatVO chatVO = chatVOMap.get(patientAccountNo);
                if (nomalConversation.getUnreadNum() > 0) {//有未读消息
                    conversationListUnread.add(nomalConversation);
                } else {
                    if (chatVO != null) {
                        Integer avail = chatVO.getAvail();
                        if (avail != null && avail == 2) {//进行中
                            conversationListChatting.add(nomalConversation);
                        } else {
                            conversationListEnd.add(nomalConversation);
                        }
                    } else {
                        conversationListChatting.add(nomalConversation);
                    }
                }
            }

            // Unread and chatting follow the stored preference; ended chats are always ordered by
            // last message.
            if (currentPage != 1) {
                if (sortByEndTime == 0) {//最近回复
                    sortByLastMessageTime(conversationListUnread);
                    sortByLastMessageTime(conversationListChatting);
                } else {//问诊状态
                    sortByEndTime(conversationListUnread);
                    sortByEndTime(conversationListChatting);
                }
                sortByLastMessageTime(conversationListEnd);
            }

            if (csConversation != null) {
                conversationListTop.add(csConversation);
            }
            if (remindChatConversation != null) {
                conversationListTop.add(remindChatConversation);
            }
            handler.sendEmptyMessage(112);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When both conversations have records with parsable end times, the earlier end comes first
     * (09:00 before 10:00). Otherwise, or when the times are equal, the newer last message comes
     * first. Each comparison runs two database queries, which is why this stays on the background
     * thread.
     */
    private void sortByEndTime(List<NomalConversation> nomalConversations) {
        if (nomalConversations != null && nomalConversations.size() > 0) {
            try {
                Collections.sort(nomalConversations, new Comparator<Conversation>() {
                    @Override
                    public int compare(Conversation leftNomalConversation, Conversation rightNomalConversation) {
                        long returnValue;
                        String leftPatientNo = SystemUtils.filterChatIdentity(leftNomalConversation.getIdentify());
                        String rightPatientNo = SystemUtils.filterChatIdentity(rightNomalConversation.getIdentify());

                        ChatVO leftChatVO = getChatVO(leftPatientNo, accountNo, accountNo);
                        ChatVO rightChatVO = getChatVO(rightPatientNo, accountNo, accountNo);

                        if (leftChatVO != null && rightChatVO != null) {
                            String leftEndTime = leftChatVO.getEndTime();
                            String rightEndTime = rightChatVO.getEndTime();
                            //如果两个都有结束时间，就比较时间
                            Date leftEndTimeDate = UtilDate.stringToDate(leftEndTime, UtilDate.SOMEDATEANDTIME_EN);
                            Date rightEndTimeDate = UtilDate.stringToDate(rightEndTime, UtilDate.SOMEDATEANDTIME_EN);
                            if (leftEndTimeDate != null && rightEndTimeDate != null && leftEndTimeDate.getTime() > rightEndTimeDate.getTime()) {
                                return 1;
                            } else if (leftEndTimeDate != null && rightEndTimeDate != null && leftEndTimeDate.getTime() < rightEndTimeDate.getTime()) {
                                return -1;
                            }
                        }
                        if (leftNomalConversation.getLastMessageTime() > rightNomalConversation.getLastMessageTime()) {
                            returnValue = -1;
                        } else if (leftNomalConversation.getLastMessageTime() < rightNomalConversation.getLastMessageTime()) {
                            returnValue = 1;
                        } else {
                            returnValue = 0;
                        }
                        return (int) returnValue;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Orders by orderKey, largest first; equal keys compare as 0 and keep their relative order,
     * since Collections.sort is stable.
     */
    private void sortByLastMessageTime(List<NomalConversation> nomalConversations) {
        if (nomalConversations != null && nomalConversations.size() > 0) {
            try {
                Collections.sort(nomalConversations, new Comparator<Conversation>() {
                    @Override
                    public int compare(Conversation leftNomalConversation, Conversation rightNomalConversation) {
                        long order = 0;
                        if (leftNomalConversation.getOrderKey() > rightNomalConversation.getOrderKey()) {
                            order = -1;
                        } else if (leftNomalConversation.getOrderKey() < rightNomalConversation.getOrderKey()) {
                            order = 1;
                        }
                        return (int) order;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Conversation conversation = conversationShowList.get(info.position);
        if (conversation instanceof NomalConversation) {
            String patientAccountNo = SystemUtils.filterChatIdentity(conversation.getIdentify());
            menu.add(0, 1, 0, getString(R.string.conversation_del));
            if (!patientAccountNo.equals("ananfordoctor") && !patientAccountNo.equals("80581058")) {
                String doctorAccountNo = accountNo;
                ChatVO chatVO = getChatVO(patientAccountNo, doctorAccountNo ,accountNo);
                if(chatVO != null && chatVO.getHandleLater() != null && chatVO.getHandleLater() == 1){
                    menu.add(0, 2, 0, "已处理");
                }else{
                    menu.add(0, 2, 0, "稍后处理");
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        NomalConversation conversation = conversationShowList.get(info.position);
        switch (item.getItemId()) {
            case 1:
                deleteConversationList(conversation, true);
                break;
            case 2:
                if (conversation != null) {
                    this.selectedPatientAccountNo = conversation.getIdentify();
                    if(conversation.getType() == 2){
                        groupNo = selectedPatientAccountNo;
                    }
                    String doctorAccountNo = accountNo;
                    ChatVO chatVO = getChatVO(selectedPatientAccountNo, doctorAccountNo, accountNo);
                    if(chatVO != null && chatVO.getHandleLater() != null && chatVO.getHandleLater() == 1){
                        handleLater = null;
                    }else{
                        handleLater = 1;
                    }
                    doctorHandleLaterThread thread = new doctorHandleLaterThread();
                    thread.start();
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Hides a conversation from the list without deleting it in the SDK. Ordinary conversations
     * are marked read, removed from conversationMap and stored as hidden, so later loads skip them
     * until a new message unhides them. AI and reminder conversations are only removed locally, so
     * the next load brings them back.
     */
    private void deleteConversationList(NomalConversation conversation, boolean isShow) {
        if (conversation != null) {
            String patientAccountNo = SystemUtils.filterChatIdentity(conversation.getIdentify());
            if (!patientAccountNo.equals("ananfordoctor") && !patientAccountNo.equals("80581058")) {
                conversationMap.remove(patientAccountNo);
                readMessages(conversation.getType(),patientAccountNo);
                addPatientHide(patientAccountNo);
                delLocalConversation(conversation);
                handler.sendEmptyMessage(4);
                if (isShow) {
                    handler.sendEmptyMessage(99);
                }
            } else {
                delLocalConversation(conversation);
                handler.sendEmptyMessage(4);
                if (isShow) {
                    handler.sendEmptyMessage(99);
                }
            }
        }
    }

    /**
     * Replaces the account's row with the same chatId by deleting it before saving.
     */
    private void saveChatVO(ChatVO chatVO) {
        finalDb.deleteByWhere(ChatVO.class, "accountNo='" + this.accountNo +"' and chatId="+chatVO.getChatId());
        finalDb.save(chatVO);
    }

    /**
     * An existing map entry is kept; when the database has no row, null is stored under that id.
     */
    private void addPatientToMap(String friendsAccountNo) {
        Patient patient = this.getPatient(friendsAccountNo);
        if (!this.patientNameMap.containsKey(friendsAccountNo)) {
            this.patientNameMap.put(friendsAccountNo, patient);
        }
    }

    /*删除选中的IM会话
     * */
    public void delConversationByAccountNo(String chargeAccountNo) {
        // The cache entry is dropped even when no conversation matches. Local lists change only if
        // the presenter reports the SDK deletion succeeded, and the view is refreshed in every
        // case.
        conversationMap.remove(chargeAccountNo);
        if (!UtilString.isBlank(chargeAccountNo)) {
            Conversation conversation = null;
            for (NomalConversation nomalConversation : conversationListAll) {
                if (nomalConversation.getIdentify() != null && nomalConversation.getIdentify().equals(chargeAccountNo)) {
                    conversation = nomalConversation;
                    break;
                }
            }
            if (conversation != null) {
                NomalConversation nomalConversation = (NomalConversation)conversation;
                boolean succ = presenter.delConversation(nomalConversation.getType(), nomalConversation.getIdentify());
                if (succ) {
                    delLocalConversation(nomalConversation);
                    handler.sendEmptyMessage(4);
                }
            }
        }
        refresh();
        this.refreshListView();
    }

    /*删除选中的IM会话
     * */
    public void deleteConversationAndLocalMsgs(String chargeAccountNo) {
        // Same flow as delConversationByAccountNo but leaves conversationMap untouched and logs
        // any exception.
        try {
            if (!UtilString.isBlank(chargeAccountNo)) {
                Conversation conversation = null;
                for (NomalConversation nomalConversation : conversationListAll) {
                    if (nomalConversation.getIdentify() != null && nomalConversation.getIdentify().equals(chargeAccountNo)) {
                        conversation = nomalConversation;
                        break;
                    }
                }
                if (conversation != null) {
                    NomalConversation nomalConversation = (NomalConversation)conversation;
                    boolean succ = presenter.delConversation(nomalConversation.getType(), nomalConversation.getIdentify());
                    if (succ) {
                        delLocalConversation(nomalConversation);
                        handler.sendEmptyMessage(4);
                    }
                }
            }
            refresh();
            this.refreshListView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.ll_ai_assistant:
                Intent intent10 = new Intent();
                intent10.setClass(mainActivity, AIAssistantActivity.class);
                startActivity(intent10);
                break;
            case R.id.rl_menu1:
                currentPage = 0;
                tagMenuLL.setVisibility(View.VISIBLE);
                changeMenu();
                Thread thread = new checkToDoThread();
                thread.start();
                break;

            case R.id.rl_menu2:
                currentPage = 1;

                this.medicalInquiryRL.setVisibility(View.GONE);
                tagMenuLL.setVisibility(View.GONE);
                changeMenu();
                break;
            case R.id.rl_search:
                if (currentPage == 0) {//患者
                    Intent intent1 = new Intent();
                    intent1.setClass(mainActivity, DoctorChatsActivity.class);
                    startActivity(intent1);
                } else {
                    Intent intent1 = new Intent();
                    intent1.setClass(mainActivity, DoctorFriendsActivity.class);
                    intent1.putExtra("fromPage", "conversation");
                    startActivity(intent1);
                }

                break;
            case R.id.rl_add_group:
                if (isAssistant != null && isAssistant == 1) {
                    Intent intent = new Intent(mainActivity, ScanLoginTipsActivity.class);
                    startActivity(intent);
                } else {
                    showPopMenu();
                }
                break;
            case R.id.rl_wait_for_reply:
                Intent intent2 = new Intent();
                intent2.setClass(mainActivity, DoctorUnReplyPatientsActivity.class);
                startActivity(intent2);
                break;
            case R.id.rl_medical_inquiry:
                gotoTodoList("medicineInquiry", "开药申请", "");
                break;
            case R.id.rl_medical_service:
                gotoTodoList("prescription", "医疗服务", "ZL");
                break;
            case R.id.rl_phone_call:
                gotoTodoList("consultPhoneCall", "电话问诊", "");
                break;
            case R.id.rl_vedio_comm:
                gotoTodoList("vedioWorkTime", "视频门诊", "");
                break;
            case R.id.rl_handle_later:
                Intent intent4 = new Intent();
                intent4.setClass(mainActivity, DoctorHandleLaterActivity.class);
                startActivity(intent4);
                break;
            case R.id.rl_pre_memo:
                Intent intent5 = new Intent();
                intent5.setClass(mainActivity, DoctorPreMemoActivity.class);
                startActivity(intent5);
                break;
            case R.id.rl_audit_draft:
                Intent intent6 = new Intent();
                intent6.setClass(mainActivity, DoctorAuditDraftListActivity.class);
                startActivity(intent6);
                break;
            case R.id.rl_all_patient:
                Intent intent7 = new Intent();
                intent7.setClass(mainActivity, DoctorPatientChatsActivity.class);
                startActivity(intent7);
                break;
        }
    }

    /**
     * A null drug type is sent as an empty string.
     */
    private void gotoTodoList(String orderType,String pageTitle,String drgType){
        Intent intent8 = new Intent();
        intent8.setClass(mainActivity, ToDoOrderListActivity.class);
        intent8.putExtra("orderType", orderType);
        intent8.putExtra("pageTitle", pageTitle);
        intent8.putExtra("drugType", drgType != null ? drgType : "");
        startActivity(intent8);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent == null || (resultCode != Activity.RESULT_OK)) {
            return;
        }
        switch (requestCode) {
            case 1:
                try {
                    String patientAccountNo = intent.getStringExtra("patientAccountNo");
                    if(UtilString.isNotBlank(patientAccountNo)){
                        String conversationID = "c2c_" + patientAccountNo;
                        V2TIMManager.getConversationManager().getConversation(conversationID, new V2TIMValueCallback<V2TIMConversation>() {
                            @Override
                            public void onSuccess(V2TIMConversation v2TIMConversation) {
                                Log.i("imsdk", "success");
                                NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                                nomalConversation.navToDetail(mainActivity);
                            }
                            @Override
                            public void onError(int code, String desc) {
                                Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                            }
                        });
                    }
                } catch (Exception e) {

                }
                break;
            case 2:
                try {
                    String patientAccountNo = intent.getStringExtra("friendAccountNo");
                    if(UtilString.isNotBlank(patientAccountNo)){
                        String conversationID = "c2c_" + patientAccountNo;
                        V2TIMManager.getConversationManager().getConversation(conversationID, new V2TIMValueCallback<V2TIMConversation>() {
                            @Override
                            public void onSuccess(V2TIMConversation v2TIMConversation) {
                                Log.i("imsdk", "success");
                                NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                                nomalConversation.navToDetail(mainActivity);
                            }
                            @Override
                            public void onError(int code, String desc) {
                                Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                            }
                        });
                    }
                } catch (Exception e) {

                }
                break;
        }
    }

    /**
     * Highlights the label and underline whose index matches currentPage, cancels any running
     * sort, and refills the show list. The patient tab then re-sorts through message 106; the
     * doctor tab is sorted at once and message 1 updates the unread dots.
     */
    private void changeMenu() {
        int colorSelect = mainActivity.getResources().getColor(R.color.green_default);
        int colorNormal = mainActivity.getResources().getColor(R.color.gray2);
        TextView textView = null;
        View radioLine = null;
        for (int i = 0; i < this.menuTextList.size(); i++) {
            textView = menuTextList.get(i);
            if (i == currentPage) {
                textView.setTextColor(colorSelect);
            } else {
                textView.setTextColor(colorNormal);
            }
        }

        for (int i = 0; i < this.radioLineList.size(); i++) {
            radioLine = radioLineList.get(i);
            if (i == currentPage) {
                radioLine.setBackgroundColor(colorSelect);
            } else {
                radioLine.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        cancelSortTask();
        conversationShowList.clear();
        adapter.notifyDataSetChanged();
        if (currentPage == 0) {//患者会话
            conversationShowList.addAll(conversationPatientList);
            adapter.notifyDataSetChanged();
            handler.sendEmptyMessage(106);
        } else if (currentPage == 1) {//医生好友
            Collections.sort(conversationDoctorList);
            conversationShowList.addAll(conversationDoctorList);
            adapter.notifyDataSetChanged();
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Cancels only a running task; a finished or pending one is left alone.
     */
    private void cancelSortTask() {
        if (this.sortConversationTask != null && sortConversationTask.getStatus() == AsyncTask.Status.RUNNING) {
            if (this.sortConversationTask.getStatus() == AsyncTask.Status.RUNNING) {
                this.sortConversationTask.cancel(true);
            }
            this.sortConversationTask.isCancelled();
        }
    }

    /**
     * Runs every callback posted by worker threads, SDK callbacks and receivers on the thread that
     * built it in onCreateView. The weak reference lets a destroyed fragment be collected;
     * messages that arrive after that are dropped. Values travel in the message Bundle under the
     * keys each case reads.
     */
    static class MyHandler extends Handler {
        WeakReference<ConversationFragment> mActivity;

        MyHandler(ConversationFragment conversationFragment) {
            mActivity = new WeakReference<ConversationFragment>(conversationFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ConversationFragment theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 905://检查ai会话
                    theActivity.checkCsConversation();
                    break;
                case 906://获取全部的关注列表
                    theActivity.afterGetDoctorFriedSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 105:
                case 106://更新会话列表
                    theActivity.startSortConversation();
                    break;
                case 112://排序完成后更新会话列表
                    theActivity.afterSort();
                    break;
                case 901://检查网络后重新进入启动页
                    theActivity.checkIMAvail();
                    break;
                case 115://加载医生好友会话
                    theActivity.initDoctorConversationListV2();
                    break;
                case 900://获取全部的会话
                    theActivity.afterGetConversation();
                    break;
                case 902://获取分页会话
                    theActivity.afterGetPageConversation();
                    break;
                case 110://消除所有的消息
                    theActivity.reloadConversation(false);
                    break;
                case 117://刷新会话列表
                    theActivity.refresh();
                    break;
                case 1://更新会话列表
                    theActivity.refreshListView();
                    break;
                case 11:
                    theActivity.openChat(msg.getData().getString("patientAccountNo"));
                    break;
                case 10://获取患者信息完成
                    theActivity.afterLoadAccountInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 102://门诊报到后
                    theActivity.patientReportSuccess();
                    break;
                case 99:
                    theActivity.afterDelConversation();
                    break;
                case 3:
                    theActivity.reloadConversationAfterConnected();
                    break;
                case 100:
                    theActivity.resetFriendList();
                    break;
                case 101:
                    theActivity.delConversationByAccountNo(msg.getData().getString("deleteAccountNo"));
                    break;
                case 111:
                    theActivity.deleteConversationAndLocalMsgs(msg.getData().getString("deleteAccountNo"));
                    break;
                case 303:
                    theActivity.revokeMsgById(msg.getData().getString("imMsgId"));
                    break;
                case 4:
                    theActivity.refreshListViewV2();
                    break;
                case 103://刷新待办list
                    theActivity.afterLoadMedicalInquiry(msg.getData().getString("resultInfoStr"));
                    break;
                case 40://稍后处理
                    theActivity.afterSetHandleLater(msg.getData().getString("resultJsonStr"));
                    break;
                case 903://新消息，同步用户信息
                    theActivity.syncPatientInfo(msg.getData().getString("patientAccountNo"));
                    break;
                case 904://新消息，同步用户信息
                    theActivity.afterLoadPatientInfo(msg.getData().getString("resultStr"));
                    break;
                case 113://加载完聊天状态信息后
                    theActivity.afterGetChatVO(msg.getData().getString("chatVoStr"));
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = activity;
    }

    /**
     * Reads the app version and doctor name, with empty strings when missing, and posts an error
     * log on a background thread.
     */
    private void addSystemError() {
        try {
            PackageManager packageManager = mainActivity.getApplicationContext().getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(mainActivity.getPackageName(), 0);
            appVersion = packInfo.versionName;
        } catch (Exception e) {

        }
        if (appVersion == null) {
            appVersion = "";
        }

        try {
            String doctorStr = this.sharedata.getString("doctor" + this.accountNo, "");
            if (!doctorStr.equals("")) {
                Gson gson = new Gson();
                Doctor doctor = gson.fromJson(doctorStr, Doctor.class);
                doctorName = doctor.getName();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (doctorName == null) {
            doctorName = "";
        }
        addSystemErrorThread thread = new addSystemErrorThread();
        thread.start();
    }

    /**
     * Registers each receiver once. The application context is used for most, with
     * RECEIVER_NOT_EXPORTED; the connectivity receiver has no export flag; the patient update and
     * tag receivers use the activity. onDestroy unregisters from the same contexts.
     */
    private void initReceiver() {
        if (frcReceiver == null) {
            frcReceiver = new IMFriendProvileChangedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.im.friend.profile.changed");
            ContextCompat.registerReceiver(mainActivity.getApplicationContext(), frcReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (conversationSortReceiver == null) {
            conversationSortReceiver = new ConversationSortReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("activity.conversation.sort");
            ContextCompat.registerReceiver(mainActivity.getApplicationContext(), conversationSortReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (quitGroupReceiver == null) {
            quitGroupReceiver = new QuitGroupReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("member_quit_group_success");
            ContextCompat.registerReceiver(mainActivity.getApplicationContext(), quitGroupReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (imRevokeMessageBroadcastReceiver == null) {
            imRevokeMessageBroadcastReceiver = new IMRevokeMessageBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.revoke.im.message");
            ContextCompat.registerReceiver(mainActivity.getApplicationContext(), imRevokeMessageBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (patientLoadReceiver == null) {
            patientLoadReceiver = new PatientLoadSuccessReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("activity.patient.load.success");
            ContextCompat.registerReceiver(mainActivity.getApplicationContext(), patientLoadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (reloginSuccessBroadcastReceiver == null) {
            reloginSuccessBroadcastReceiver = new IMReloginSuccessBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.im.connected.success");
            ContextCompat.registerReceiver(mainActivity.getApplicationContext(), reloginSuccessBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (clearAllConversationBroadcastReceiver == null) {
            clearAllConversationBroadcastReceiver = new ClearAllConversationBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("clear.all.conversations");
            ContextCompat.registerReceiver(mainActivity.getApplicationContext(), clearAllConversationBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (connectingBroadcastReceiver == null) {
            connectingBroadcastReceiver = new IMReloginConnectingBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.im.connecting");
            ContextCompat.registerReceiver(mainActivity.getApplicationContext(), connectingBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (deletePatientBroadcastReceiver == null) {
            deletePatientBroadcastReceiver = new DeletePatientBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.deletePatient");
            ContextCompat.registerReceiver(mainActivity.getApplicationContext(), deletePatientBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (networkChangeReceiverV2 == null) {
            networkChangeReceiverV2 = new NetworkChangeReceiverV2();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            mainActivity.getApplicationContext().registerReceiver(networkChangeReceiverV2, filter);
        }

        if (updatePatientReceiver == null) {
            updatePatientReceiver = new UpdatePatientReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.updatePatient");
            ContextCompat.registerReceiver(mainActivity, updatePatientReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (patientUpdateTagReceiver == null) {
            patientUpdateTagReceiver = new PatientUpdateTagReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("patient.update.tag.success");
            ContextCompat.registerReceiver(mainActivity, patientUpdateTagReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Runs on delMoreConversationTask's thread, skipping the AI conversation; the queue is cleared
     * only after the loop completes without throwing.
     */
    private void delMoreConversation() {
        try {
            if (this.moreDelConversationsAll != null && this.moreDelConversationsAll.size() > 0) {
                for (V2TIMConversation conversation : this.moreDelConversationsAll) {
                    NomalConversation nomalConversation = new NomalConversation(conversation);
                    if (nomalConversation.getIdentify().equals("ananfordoctor")) {
                        continue;
                    }
                    presenter.delConversation(nomalConversation.getType(), nomalConversation.getIdentify());
                }
                this.moreDelConversationsAll.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on SyncPatientTask's background thread. For each patient conversation missing from
     * patientNameMap it makes two blocking requests, patient info and latest ChatVO, one
     * conversation after another. Thirty unknown patients mean sixty sequential requests. A
     * snapshot list is iterated so main-thread changes to conversationPatientList do not break the
     * loop.
     */
    private void checkConversationPatientCache() {
        try {
            Log.i("patientSyncTaskFlag", patientSyncTaskFlag + "");
            if (patientSyncTaskFlag == 1) {
                return;
            }
            patientSyncTaskFlag = 1;
            if (this.conversationPatientList != null && conversationPatientList.size() > 0) {
                Log.i("patientSyncTaskFlag", conversationPatientList.size() + "===conversationPatientList");
                List<Conversation> copyPatientConversationList = new ArrayList<>();
                copyPatientConversationList.addAll(conversationPatientList);
                for (Conversation conversation : copyPatientConversationList) {
                    if (patientNameMap.containsKey(conversation.getIdentify())) {
                        continue;
                    }

                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("patientAccountNo", conversation.getIdentify());
                        params.put("fromAccountNo", accountNo);
                        String resultJsonStr = WebRequestUtils.getInstance(getContext()).synPost("https://app.example/gateway/getPatientV3.action", params);
                        if (!UtilString.isBlank(resultJsonStr)) {
                            afterLoadAccountInfoSuccess(resultJsonStr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("fromAccountNo", conversation.getIdentify());
                        params.put("fromAccountType", "doctor");
                        params.put("toAccountNo", accountNo);
                        String resultJsonStr = WebRequestUtils.getInstance(getContext()).synPost("https://app.example/gateway/getChatVO2.action", params);
                        if (!UtilString.isBlank(resultJsonStr)) {
                            handleChatVO(resultJsonStr, conversation.getIdentify());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On "ACK" the response is stored as the patient's ChatVO for this account, and each tag in
     * "tags" is saved unless the same doctor, patient and trimmed name already exist.
     */
    private void handleChatVO(String jsonStr, String patientAccountNo) {
        //获取该患者的最后一次的问诊单
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String errorCode = jsonObject.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                if (Util.isEmpty(jsonStr))
                    return;
                ChatVO chatVO;
                try {
                    Gson gson = new Gson();
                    chatVO = gson.fromJson(jsonStr, ChatVO.class);
                    if (chatVO != null) {
                        chatVO.setAccountNo(this.accountNo);
                        saveChatVO(chatVO);
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                if (jsonObject.has("tags")) {
                    JSONArray tagArray = jsonObject.getJSONArray("tags");
                    if (tagArray != null && tagArray.length() > 0) {
                        for (int i = 0; i < tagArray.length(); i++) {
                            String tagName = tagArray.getString(i);
                            if (!existDoctorPatientTag(patientAccountNo, tagName)) {
                                DoctorPatientTag doctorPatientTag = new DoctorPatientTag();
                                doctorPatientTag.setTagName(tagName.trim());
                                doctorPatientTag.setDoctorAccountNo(this.accountNo);
                                doctorPatientTag.setPatientAccountNo(patientAccountNo);
                                finalDb.save(doctorPatientTag);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lookup matches the trimmed name for this doctor and patient.
     */
    private boolean existDoctorPatientTag(String patientAccountNo, String tagName) {
        if (Util.isEmpty(tagName)) {
            return true;//标签名称为空，视为已存在，不再保存
        }
        List<DoctorPatientTag> doctorPatientTagList = finalDb.findAllByWhere(DoctorPatientTag.class, "doctorAccountNo='" + this.accountNo + "' and patientAccountNo='" + patientAccountNo + "' and tagName='" + tagName.trim() + "' ");
        if (doctorPatientTagList != null && doctorPatientTagList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs on SyncChatVoTask's background thread. Each entry in "chats" is parsed from its JSON
     * string, saved and added to chatMap, which the adapter reads. An empty response or one
     * without "chats" stops early.
     */
    private void loadMyChats() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("fromAccountNo", this.accountNo);
            params.put("fromAccountType", "doctor");
            String resultJsonStr = WebRequestUtils.getInstance(getContext()).synPost("https://app.example/gateway/getMyChats.action", params);
            if (UtilString.isBlank(resultJsonStr))
                return;

            JSONObject jsonObject = new JSONObject(resultJsonStr);
            if (!jsonObject.has("chats"))
                return;
            JSONArray jsonArray = jsonObject.getJSONArray("chats");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Gson gson = new Gson();
                    String chatJsonStr = jsonArray.getString(i);
                    if (Util.isEmpty(chatJsonStr))
                        continue;
                    ChatVO chatVO = gson.fromJson(chatJsonStr, ChatVO.class);
                    if (chatVO != null) {
                        chatVO.setAccountNo(this.accountNo);
                        saveChatVO(chatVO);
                        chatMap.put(chatVO.getPatientAccountNo(), chatVO);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads every stored group keyed by accountNo, with no filter on the logged-in account.
     */
    private void initGroupMap() {
        List<ChatGroup> chatGroupList = finalDb.findAll(ChatGroup.class);
        if (chatGroupList != null) {
            for (ChatGroup chatGroup : chatGroupList) {
                groupMaps.put(chatGroup.getAccountNo(), chatGroup);
            }
        }
    }

    private void closePopChatMenu() {
        chatMenuWindow.dismiss();
    }

    /**
     * Builds and shows the older chat pop-up menu. The offsets are fixed per screen width: 1176
     * pixels gives x -290 and y -(content height + 40); 1344 and 1440 keep the defaults -380 and
     * 45; other widths above 1080 use -360/50, narrower screens -190/20, and exactly 1080 uses
     * -285/25.
     */
    private void genChatMenu(View view) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(mainActivity);
        View mRootView = mLayoutInflater.inflate(
                R.layout.layout_chat_menu_popwin_top, null);

        // 为MenuView添加OnDismissListener事件
        chatMenuWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        chatMenuWindow.setContentView(mRootView);
        chatMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                closePopChatMenu();
            }
        });
        LinearLayout mRLLayout = mRootView.findViewById(R.id.rl_layout);
        RelativeLayout newChatsRL = mRootView.findViewById(R.id.rl_patient_group);
        RelativeLayout newGroupRL = mRootView.findViewById(R.id.rl_doctor_group);
        RelativeLayout scanRL = mRootView.findViewById(R.id.rl_scan_login);
        newChatsRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, ChatGroupAddActivity.class);
                intent.putExtra("groupType", "team");
                startActivity(intent);
                closePopChatMenu();
            }
        });

        newGroupRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, ChatGroupAddActivity.class);
                intent.putExtra("groupType", "doctor");
                startActivity(intent);
                closePopChatMenu();
            }
        });

        scanRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, ScanLoginTipsActivity.class);
                startActivity(intent);
                closePopChatMenu();
            }
        });
        mRLLayout.setLayoutParams(mRLLayout.getLayoutParams());


        //按屏幕宽度调整弹出位置
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int leftFirst = -380;
        int topFirst = 45;
        if (metrics.widthPixels > 1080) {
            if (metrics.widthPixels == 1344) {
            } else if (metrics.widthPixels == 1440) {
            } else if (metrics.widthPixels == 1176) {
                leftFirst = -290;
                topFirst = 40;
            } else if (metrics.widthPixels == 1152) {
                leftFirst = -240;
                topFirst = 30;
            } else {
                leftFirst = -360;
                topFirst = 50;
            }
        } else if (metrics.widthPixels < 1080) {
            leftFirst = -190;
            topFirst = 20;
        } else {
            leftFirst = -285;
            topFirst = 25;
        }
        int popupHeight = -(chatMenuWindow.getContentView().getMeasuredHeight() + topFirst);
        PopupWindowCompat.showAsDropDown(chatMenuWindow, view, leftFirst, popupHeight, Gravity.TOP);
    }

    /**
     * 获取最近的联系人
     */
    public void getConversation() {
        loadFinished = false;
        conStartSeq = 0;
        timConversationsAll.clear();
        timConversationsPage.clear();
        Integer CON_COUNT = 100;
        loadConversation(CON_COUNT);
    }

    /**
     * Requests the next page from conStartSeq. A page is treated as first only when the cursor was
     * 0 before the call: it goes to message 900 for a full build, later pages to 902 to be
     * appended. An error clears the loading flag but keeps the cursor, so the next scroll to the
     * bottom retries the same page.
     */
    private void loadConversation(Integer showNum) {
        if (loadFinished) {
            return;
        }
        if (conversationLoading) {
            return;
        }
        conversationLoading = true;
        V2TIMManager.getConversationManager().getConversationList(conStartSeq, showNum, new V2TIMValueCallback<V2TIMConversationResult>() {
            @Override
            public void onSuccess(V2TIMConversationResult v2TIMConversationResult) {
                boolean isFirstPage = false;
                if (conStartSeq == 0) {
                    isFirstPage = true;
                }
                timConversationsPage.clear();
                conStartSeq = v2TIMConversationResult.getNextSeq();
                conversationLoading = false;

                List<V2TIMConversation> timConversations = v2TIMConversationResult.getConversationList();// 数据转换
                if( timConversations!= null && timConversations.size() > 0){
                    timConversationsAll.addAll(timConversations);
                    if(isFirstPage){
                        handler.sendEmptyMessage(900);//全部获取会话
                    }else{
                        timConversationsPage.addAll(timConversations);
                        handler.sendEmptyMessage(902);//分页获取会话
                    }
                }
                if (v2TIMConversationResult.isFinished()) {
                    loadFinished = true;
                }
            }
            @Override
            public void onError(int code, String desc) {
                conversationLoading = false;
                Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
            }
        });

    }


    /**
     * 分页获取的会话
     */
    public void afterGetPageConversation() {
        // Appends the latest page through filterConversation, then scrolls to where the list ended
        // before the append, so the first new row comes into view.
        List<V2TIMConversation> timConversationPages = new ArrayList<>();
        timConversationPages.addAll(timConversationsPage);
        int index = conversationShowList.size();
        int lastItemIndex = listView.getLastVisiblePosition();
        int firstItemIndex = listView.getFirstVisiblePosition();
        filterConversation(timConversationPages);
        listView.smoothScrollToPosition(index);
    }


    /**
     * 获取全部的会话
     */
    public void afterGetConversation() {
        // Builds the first screen from everything loaded so far. Hidden ids are skipped. The AI
        // conversation is held for the head. Doctor groups ("D"-prefixed group ids) go straight to
        // the doctor list. Unread conversations come before read ones. If the SDK list lacked the
        // AI conversation, the separately fetched csConversation is used. The head entry may still
        // be null, and filterConversation skips null entries.
        List<V2TIMConversation> sortList = new ArrayList<>();//有聊天记录的列表
        List<V2TIMConversation> unReadTIMConversationsAll = new ArrayList<>();
        V2TIMConversation tipConversation = null;
        for (V2TIMConversation conversation : timConversationsAll) {
            if (conversation == null) {
                continue;
            }
            String patientAccountNo = "";
            if (conversation.getUserID() != null) {
                patientAccountNo = conversation.getUserID();
            } else {
                patientAccountNo = conversation.getGroupID();
            }
            if(patientHideMap.containsKey(patientAccountNo)){
                continue;
            }
            NomalConversation nomalConversation = new NomalConversation(conversation);
            if (patientAccountNo.equals("ananfordoctor")) {//AI智能助手
                tipConversation = conversation;
                continue;
            }

            if(nomalConversation.getType() == 2 && patientAccountNo.startsWith("D")) {
                if(!conversationMap.containsKey(patientAccountNo)){
                    conversationMap.put(patientAccountNo, nomalConversation);
                    conversationDoctorList.add(nomalConversation);
                    continue;
                }
            }

            if(nomalConversation.getUnreadNum() > 0){
                unReadTIMConversationsAll.add(conversation);
            }else{
                sortList.add(conversation);
            }
        }
        if(csConversation != null && tipConversation == null){
            timConversationsAll.add(0,csConversation);
            tipConversation = csConversation;
        }
        List<V2TIMConversation> filterConversation = new ArrayList<>();
        filterConversation.add(tipConversation);
        filterConversation.addAll(unReadTIMConversationsAll);
        filterConversation.addAll(sortList);
        initView(filterConversation);
    }

    @Override
    public void refreshConversationList(List<V2TIMConversation> conversations) {
        for (V2TIMConversation conversation : conversations) {
            NomalConversation nomalConversation = new NomalConversation(conversation);
            String patientAccountNo = SystemUtils.filterChatIdentity(nomalConversation.getIdentify());
            if(patientHideMap.containsKey(patientAccountNo)){
                continue;
            }
            refreshMessage(conversation.getLastMessage(), nomalConversation,false);
        }
        refreshUnReadNum();
    }

    @Override
    public void addNewConversationList(List<V2TIMConversation> conversations) {
        for (V2TIMConversation conversation : conversations) {
            NomalConversation nomalConversation = new NomalConversation(conversation);
            String patientAccountNo = SystemUtils.filterChatIdentity(nomalConversation.getIdentify());
            removePatientHide(patientAccountNo);
            refreshMessage(conversation.getLastMessage(), nomalConversation,false);

            Message message = handler.obtainMessage(903);
            Bundle bundle = message.getData();
            bundle.putString("patientAccountNo", patientAccountNo);
            handler.sendMessageDelayed(message, 1000);
        }
        refreshUnReadNum();
    }

    @Override
    public void refreshTotalUnRead(Long unreadNum) {
        updateTabUnRead(unreadNum);
    }

    /**
     * First hidden row for this account and id, or null.
     */
    public PatientHide getPatientHide(String hideNo){
        try{
            List<PatientHide> patientHideList = finalDb.findAllByWhere(PatientHide.class, "accountNo = '" + accountNo + "' and hideNo='"+hideNo+"'");
            if(patientHideList != null && patientHideList.size() > 0){
                return patientHideList.get(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on getPatientHideMapThread at startup; conversations loaded before it finishes are not
     * filtered by hidden ids.
     */
    public void getPatientHideMap(){
        try{
            List<PatientHide> patientHideList = finalDb.findAllByWhere(PatientHide.class, "accountNo = '" + accountNo + "' ");
            if(patientHideList != null && patientHideList.size() > 0){
                for(PatientHide patientHide : patientHideList){
                    patientHideMap.put(patientHide.getHideNo(),patientHide);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves the row and the map entry together, and only when the id is not already hidden.
     */
    public void addPatientHide(String patientAccountNo){
        try{
            if(!patientHideMap.containsKey(patientAccountNo)){
                PatientHide patientHide = new PatientHide();
                patientHide.setAccountNo(accountNo);
                patientHide.setHideNo(patientAccountNo);
                finalDb.save(patientHide);
                patientHideMap.put(patientAccountNo,patientHide);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes the row and map entry only when the map has the id, so ids never loaded into the map
     * are left alone.
     */
    public void removePatientHide(String patientAccountNo){
        try{
            if(patientHideMap.containsKey(patientAccountNo)){
                finalDb.deleteByWhere(PatientHide.class,"accountNo = '" + accountNo + "' and hideNo='"+patientAccountNo+"'");
                patientHideMap.remove(patientAccountNo);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private class getPatientHideMapThread extends Thread{
        @Override
        public void run() {
            getPatientHideMap();
            super.run();
        }
    }

    /**
     * Groups and C2C conversations use different SDK read calls; the group callback ignores
     * results and the C2C one only logs.
     */
    private void readMessages(int type, String chargeAccountNo) {
            if (type == V2TIMConversation.V2TIM_GROUP){
                V2TIMManager.getMessageManager().markGroupMessageAsRead(chargeAccountNo, new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onError(int code, String desc) {
                    }
                });
            }else{
                V2TIMManager.getMessageManager().markC2CMessageAsRead(chargeAccountNo, new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("read mess=", "success");
                    }
                    @Override
                    public void onError(int code, String desc) {
                        Log.i("read mess=", "code="+code+" msg=="+desc);
                    }
                });
            }
    }

    /**
     * Fetches the AI assistant conversation once; until the callback runs, csConversation is null
     * and callers either skip it or retry.
     */
    private void initCSConversation() {
        V2TIMManager.getConversationManager().getConversation("c2c_ananfordoctor", new V2TIMValueCallback<V2TIMConversation>() {
            @Override
            public void onSuccess(V2TIMConversation v2TIMConversation) {
                csConversation = v2TIMConversation;
            }
            @Override
            public void onError(int code, String desc) {
            }
        });
    }

    private void initDoctorFriendConversation() {
    }

    private void syncLoadFriendGroup() {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public void onLoading(long total, long current) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void updateFriendshipMessage() {
    }

    //网络变化时显示或隐藏连接失败提示
    public class NetworkChangeReceiverV2 extends BroadcastReceiver {
        /**
         * Shows the connection-failure banner when there is no active available network and hides
         * it otherwise.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                connFailRL.setVisibility(View.GONE);
            } else {
                connFailRL.setVisibility(View.VISIBLE);
            }
        }
    }

    class delMoreConversationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            delMoreConversation();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

        }
    }

    class SyncPatientTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            checkConversationPatientCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            //还原loadfalg
            ConversationFragment.this.patientSyncTaskFlag = 0;
            handler.sendEmptyMessage(1);
            super.onPostExecute(unused);
        }
    }

    class SortConversationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Sorting happens off the main thread; the result returns through message 112 rather
            // than onPostExecute.
            sortConversions();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

        }
    }

    class SyncChatVoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            loadMyChats();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            super.onPostExecute(unused);
        }
    }


    private class addSystemErrorThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                // The log text combines the doctor name and app version gathered in
                // addSystemError.
                params.put("content", doctorName + "医生，咨询窗口会话列表获取失败，空,版本号：" + appVersion);
                WebRequestUtils.getInstance(mainActivity)
                        .synPost("https://app.example/gateway/addAppSystemErrorLog.action", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    public class ClearAllConversationBroadcastReceiver extends BroadcastReceiver {
        private final String TAG = "ClearAllConversationBroadcastReceiver";
        private Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Message 110 clears the patient list and reloads conversations from the first page.
            handler.sendEmptyMessage(110);
        }
    }

    //IM重新连接成功后，重新加载会话
    public class IMReloginSuccessBroadcastReceiver extends BroadcastReceiver {
        private final String TAG = "IMReloginSuccessBroadcastReceiver";
        private Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
            // Message 3 reloads conversations only if the show list is empty.
            handler.sendEmptyMessage(3);
        }
    }

    public class IMReloginConnectingBroadcastReceiver extends BroadcastReceiver {
        private final String TAG = "IMReloginConnectingBroadcastReceiver";
        private Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
        }
    }

    public class IMRevokeMessageBroadcastReceiver extends BroadcastReceiver {
        private final String TAG = "IMRevokeMessageBroadcastReceiver";
        private Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;

            // The extra may carry several comma-separated message ids; revokeMsgById splits them.
            String imMsgId = intent.getStringExtra("imMsgId");
            Message message = handler.obtainMessage(303);
            Bundle bundle = message.getData();
            bundle.putString("imMsgId", imMsgId);
            handler.sendMessage(message);
        }
    }

    public class DeletePatientBroadcastReceiver extends BroadcastReceiver {
        private final String TAG = "DeletePatientBroadcastReceiver";
        private Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;

            // The deleted patient's id arrives in the "patient" extra and message 101 removes its
            // conversation.
            String deleteAccountNo = intent.getStringExtra("patient");
            Message message = handler.obtainMessage(101);
            Bundle bundle = message.getData();
            bundle.putString("deleteAccountNo", deleteAccountNo);
            handler.sendMessage(message);
        }
    }

    private class UpdatePatientReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("更新患者广播", "启动");
            // The thread reads this field when it runs, so it must be set first.
            reportedPatientAccountNo = intent.getStringExtra("patient");
            loadPatientThread thread = new loadPatientThread();
            thread.start();
        }
    }

    private class loadPatientThread extends Thread {
        @Override
        public void run() {
            // Fetches the reported patient synchronously and, on "ACK", replaces the stored row.
            // Message 102 then reloads the cache and redraws; the map itself is not updated here.
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("patientAccountNo", reportedPatientAccountNo);
                String resultStr = WebRequestUtils.getInstance(mainActivity).synPost("https://app.example/gateway/getPatientV3.action", params);

                Gson gson = new Gson();
                Result result = gson.fromJson(resultStr, Result.class);
                if (result != null && result.getErrorCode() != null) {
                    if ("ACK".equals(result.getErrorCode())) {
                        Patient patient = gson.fromJson(resultStr, Patient.class);
                        if (patient != null) {
                            Log.i("patient!=null", "来自网络");
                            finalDb.deleteByWhere(Patient.class,"accountNo='" + patient.getAccountNo() + "'");
                            patient.setDoctorAccountNo(ConversationFragment.this.accountNo);
                            finalDb.save(patient);
                            handler.sendEmptyMessage(102);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private class PatientUpdateTagReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the patient from the database on the main thread, replaces the cache entry
            // and redraws; unknown ids are ignored.
            String patientAccountNo = intent.getStringExtra("patientAccountNo");
            if (UtilString.isNotBlank(patientAccountNo)) {
                Patient patient = getPatient(patientAccountNo);
                if (patient == null)
                    return;
                patientNameMap.put(patient.getAccountNo(), patient);
                handler.sendEmptyMessage(4);
            }
        }
    }

    private class QuitGroupReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a non-blank group id posts message 111, which deletes that group's
            // conversation.
            String quitGroupNo = intent.getStringExtra("quitGroupNo");
            if (UtilString.isNotBlank(quitGroupNo)) {
                Message message = handler.obtainMessage(111);
                Bundle bundle = message.getData();
                bundle.putString("deleteAccountNo", quitGroupNo);
                handler.sendMessage(message);
            }
        }
    }

    private class ConversationSortReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Message 106 re-sorts the patient list on a background task.
            handler.sendEmptyMessage(106);
        }
    }

    private class IMFriendProvileChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncLoadFriendGroup();
            refresh();
            refreshListView();
        }
    }

    public class PatientLoadSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("患者信息加载成功通知", "启动");
            // The patient id comes in the "identify" extra and is added to the cache only if
            // absent.
            String patientAccountNo = intent.getStringExtra("identify");
            addPatientToMap(patientAccountNo);
            syncLoadFriendGroup();
            refresh();
        }
    }

    private class getLocalDoctorsThread extends Thread {
        @Override
        public void run() {
            loadDoctorFriendFromLocal();
            super.run();
        }
    }

    private class getLocalGroupsThread extends Thread {
        @Override
        public void run() {
            initGroupMap();
            super.run();
        }
    }

    private class getLocalPatientsThread extends Thread {
        @Override
        public void run() {
            loadPatientsFromLocal();
            super.run();
        }
    }

    private class checkToDoThread extends Thread {
        @Override
        public void run() {
            // Fetches to-do counts per order type; a non-blank response is passed to
            // afterLoadMedicalInquiry through message 103.
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://app.example/gateway/getToDoListGroupNum.action", params);
                if (!UtilString.isBlank(resultJsonStr)) {
                    Message message = handler.obtainMessage(103);
                    Bundle bundle = message.getData();
                    bundle.putString("resultInfoStr", resultJsonStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private class doctorHandleLaterThread extends Thread {
        @Override
        public void run() {
            // Sends the handle-later change for selectedPatientAccountNo, using groupNo when set
            // and handleLater only when non-null; a non-blank response goes to afterSetHandleLater
            // through message 40.
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", accountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", selectedPatientAccountNo);
                map.put("groupNo", groupNo != null ? groupNo : "");
                if(handleLater != null){
                    map.put("handleLater", handleLater + "");
                }
                String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://app.example/gateway/doctorHandleLater.action", map);
                if (!UtilString.isBlank(resultJsonStr)) {
                    Message message = handler.obtainMessage(40);
                    Bundle bundle = message.getData();
                    bundle.putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private class loadChatVOThread extends Thread {
        @Override
        public void run() {
            // Any non-null response, even an empty one, posts message 113 and returns. A null
            // response or an exception posts 113 with an empty string, so afterGetChatVO always
            // opens some chat.
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", chatToAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("toAccountNo", accountNo);
                String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://app.example/gateway/getChatVO2.action", map);
                if (resultJsonStr != null) {
                    Message message = handler.obtainMessage(113);
                    Bundle bundle = message.getData();
                    bundle.putString("chatVoStr", resultJsonStr);
                    handler.sendMessage(message);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
            Message message = handler.obtainMessage(113);
            Bundle bundle = message.getData();
            bundle.putString("chatVoStr", "");
            handler.sendMessage(message);
        }
    }

    private class GetDoctorFriendsThread extends Thread {
        @Override
        public void run() {
            // Requests the first 500 doctor friends; a non-null response reaches
            // afterGetDoctorFriedSuccess through message 906.
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("pageNumber", "1");
                params.put("pageSize", "500");
                String resultJsonStr = WebRequestUtils.getInstance(getContext()).synPost("https://app.example/gateway/getDoctorFriends.action", params);
                if (resultJsonStr != null) {
                    Message message = handler.obtainMessage(906);
                    Bundle bundle = message.getData();
                    bundle.putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private class loadPatientInfoThread extends Thread {
        @Override
        public void run() {
            // Fetches patient info for newPatientAccountNo; only a non-blank response is posted,
            // as message 904.
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("patientAccountNo", newPatientAccountNo);
                params.put("fromAccountNo", accountNo);
                String resultStr = WebRequestUtils.getInstance(MyApplication.getContext()).synPost("https://app.example/gateway/getPatientV3.action", params);
                if (UtilString.isNotBlank(resultStr)) {
                    Message message = handler.obtainMessage(904);
                    Bundle bundle = message.getData();
                    bundle.putString("resultStr", resultStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class loadGroupThread extends Thread {
        @Override
        public void run() {
            // Fetches reloadGroupNo from the server and, on "ACK", replaces the stored group with
            // the same accountNo, then message 1 redraws.
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("groupNo", reloadGroupNo);
                String result = WebRequestUtils.getInstance(MyApplication.getContext()).synPost("https://app.example/gateway/getChatGroupSimple.action", params);
                JSONObject jsonObject = new JSONObject(result);
                String errorCode = jsonObject.getString("errorCode");
                if ("ACK".equals(errorCode)) {
                    JSONObject groupJsonArray = jsonObject.getJSONObject("data");
                    ChatGroup chatGroup = new Gson().fromJson(groupJsonArray.toString(), ChatGroup.class);
                    if (chatGroup != null) {
                        finalDb.deleteByWhere(ChatGroup.class,"accountNo='" + chatGroup.getAccountNo() + "'");
                        finalDb.save(chatGroup);
                        handler.sendEmptyMessage(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves every returned doctor for this account. Doctors without a conversation yet are added
     * to doctorFriendMap and their C2C conversation is fetched into conversationDoctorList. A
     * blank errorCode or a non-"ACK" code changes nothing.
     */
    private void afterGetDoctorFriedSuccess(String resultJson) {
        if (TextUtils.isEmpty(resultJson)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(resultJson);
            String errorCode = jsonObject.getString("errorCode");
            if (Util.isEmpty(errorCode)) {
                return;
            }
            if (errorCode.equals("ACK")) {
                JSONArray jsonArray = jsonObject.getJSONArray("doctors");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            Gson gson = new Gson();
                            Doctor doctor = gson.fromJson(jsonArray.getJSONObject(i).toString(), Doctor.class);
                            doctor.setDoctorAccountNo(accountNo);
                            finalDb.save(doctor);
                            if(!conversationMap.containsKey(doctor.getAccountNo())){
                                doctorFriendMap.put(doctor.getAccountNo(),doctor);
                                V2TIMManager.getConversationManager().getConversation("c2c_" + doctor.getAccountNo(), new V2TIMValueCallback<V2TIMConversation>() {
                                    @Override
                                    public void onSuccess(V2TIMConversation v2TIMConversation) {
                                        Log.i("imsdk", "success");
                                        NomalConversation nomalConversation = new NomalConversation(v2TIMConversation);
                                        conversationDoctorList.add(nomalConversation);
                                    }
                                    @Override
                                    public void onError(int code, String desc) {
                                        Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //初始化菜单
    Balloon balloon;
    private void initPopupMenu() {
        // Builds the pop-over once, anchored with an arrow near the right edge; each row opens its
        // screen and then dismisses the pop-over.
        balloon = new Balloon.Builder(this.mainActivity)
                .setLayout(R.layout.conversation_popover_menu)
                .setArrowDrawable(mainActivity.getResources().getDrawable(R.drawable.arrow_top_custom))
                .setArrowSize(6)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setArrowPosition(0.82f)
                .setHeight(Integer.MIN_VALUE)
                .setBackgroundColor(ContextCompat.getColor(this.mainActivity, R.color.bg_black_menu))
                .setDismissWhenTouchOutside(true)
                .build();
        View view1 = balloon.getContentView().findViewById(R.id.rl_group_chat);
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoGroupChat();
                balloon.dismiss();
            }
        });

        View view2 = balloon.getContentView().findViewById(R.id.rl_doctor_patients);
        view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDoctorPatients();
                balloon.dismiss();
            }
        });

        View view3 = balloon.getContentView().findViewById(R.id.rl_doctor_friends);
        view3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDoctorFriends();
                balloon.dismiss();
            }
        });

        View view4 = balloon.getContentView().findViewById(R.id.rl_scan_login);
        view4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoScanLogin();
                balloon.dismiss();
            }
        });
    }

    private void gotoGroupChat() {
        // The group type follows the current tab: doctor groups from the doctor tab, team groups
        // otherwise.
        String groupType = this.currentPage == 1 ? "doctor" : "team";
        Intent intent = new Intent(mainActivity, ChatGroupAddActivity.class);
        intent.putExtra("groupType", groupType);
        startActivity(intent);
    }

    private void gotoDoctorPatients() {
        Intent intent = new Intent(mainActivity, PatientListV2Activity.class);
        startActivity(intent);
    }

    private void gotoDoctorFriends() {
        Intent intent = new Intent(mainActivity, DoctorFriendsActivity.class);
        startActivity(intent);
    }

    private void gotoScanLogin() {
        Intent intent = new Intent(mainActivity, ScanLoginTipsActivity.class);
        startActivity(intent);
    }

    private void showPopMenu() {
        // The patient tab offers the patient list and the doctor tab the doctor friends list; the
        // menu then opens below the more button.
        if(this.currentPage == 0){
            View view2 = this.balloon.getContentView().findViewById(R.id.rl_doctor_patients);
            view2.setVisibility(View.VISIBLE);
            View view3 = this.balloon.getContentView().findViewById(R.id.rl_doctor_friends);
            view3.setVisibility(View.GONE);
        }else{
            View view2 = this.balloon.getContentView().findViewById(R.id.rl_doctor_patients);
            view2.setVisibility(View.GONE);
            View view3 = this.balloon.getContentView().findViewById(R.id.rl_doctor_friends);
            view3.setVisibility(View.VISIBLE);
        }
        if (balloon != null) {
            balloon.showAlignBottom(this.moreIV);
        }
    }

    //撤回消息
    private void revokeMsgById(String imMsgId){
        // Splits a comma-separated id string and asks the SDK for those messages; each one found
        // is revoked or deleted locally by revokeMessage.
        try{
            if(UtilString.isBlank(imMsgId)){
                return;
            }
            String[] imMsgIds = imMsgId.split(",");
            final List<String> chargeAccountNos = new ArrayList<>();
            for(String itemid : imMsgIds){
                chargeAccountNos.add(itemid);
            }
            V2TIMManager.getMessageManager().findMessages(chargeAccountNos, new V2TIMValueCallback<List<V2TIMMessage>>() {
                @Override
                public void onSuccess(List<V2TIMMessage> msgs) {
                    for (V2TIMMessage msg : msgs) {
                        revokeMessage(msg);
                    }
                }
                @Override
                public void onError(int code, String desc) {
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The timestamp is in seconds. Recall is allowed while now is at most two minutes after
     * sending: sent at 1000 s, now at 1119 s is allowed and 1121 s is not.
     */
    private boolean availRecall(long  msgTimeStamp){
        Date msgTime = new Date(msgTimeStamp * 1000);
        //获取当前时间的时间对象
        Calendar curCalendar = Calendar.getInstance();
        long curS = curCalendar.getTimeInMillis()/1000; //当前秒数
        curCalendar.setTime(msgTime);
        curCalendar.add(Calendar.MINUTE, 2);
        long msgPlusS = curCalendar.getTimeInMillis()/1000; //消息时间加2分钟的秒数
        if(curS <= msgPlusS){
            return true;
        }
        return false;
    }

    private void revokeMessage(V2TIMMessage v2TIMMessage){
        // Own messages inside the window are revoked through the SDK. Anything else is only
        // deleted from local storage. Either way the cached message model is removed.
        long msgTimeStamp = v2TIMMessage.getTimestamp();
        //如果是自己的，且在允许的操作范围内，
        if(v2TIMMessage.getSender().equals(this.accountNo) && availRecall(msgTimeStamp)){
            V2TIMManager.getMessageManager().revokeMessage(v2TIMMessage, new V2TIMCallback() {
                @Override
                public void onError(int code, String desc) {
                    Log.i(TAG, "revokeMessage==" + code + "==desc==" + desc);
                }
                @Override
                public void onSuccess(){
                }
            });
        }else{
            //不能撤回时只删除本地消息
            V2TIMManager.getMessageManager().deleteMessageFromLocalStorage(v2TIMMessage, new V2TIMCallback() {
                @Override
                public void onError(int code, String desc) {
                    Log.e(TAG, "deleteMessageFromLocalStorage==" + code + "==desc==" + desc);
                }
                @Override
                public void onSuccess(){
                }
            });
        }
        com.tencent.qcloud.timchat.model.Message message = MessageFactory.getMessage(v2TIMMessage);
        if(message != null) {
            message.remove();
        }
    }
}

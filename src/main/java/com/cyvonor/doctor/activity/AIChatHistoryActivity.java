/*
 * Shows a doctor's past AI chat sessions under date header rows. A tap returns the chosen session
 * to the caller, and a long press deletes a session. Network calls run on plain background
 * threads, and each result comes back as a numbered message to MyHandler. MyHandler runs the
 * matching after... method on the main thread, so the lists and adapter are changed only there.
 * Deleting is a chain that shares delChatSessionId and qaList: fetch the session's messages (4),
 * always send the delete (5, then 2), and on ACK remove local picture records and reload the list
 * (1).
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.AISessionAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.AIChatMessage;
import com.cyvonor.model.AIChatSession;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.PictureFile;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIChatHistoryActivity extends BaseActivity {

  @ViewInject(id = R.id.list)
  private ListView listView;

  @ViewInject(id = R.id.toback, click = "click")
  private TitleImageView backIV;

  /**
   * Rows for the adapter: each date header (showType "title", no session id) is followed by that
   * date's sessions; the list is rebuilt only in afterGetDataSuccess on the main thread.
   */
  private List<AIChatSession> messageList = new ArrayList<AIChatSession>();
  /**
   * Messages of the session being deleted, filled by afterGetQALIstSuccess and read by
   * delLocalPictureFile once the server confirms the delete.
   */
  private List<AIChatMessage> qaList = new ArrayList<AIChatMessage>();
  private AISessionAdapter adapter;
  private Context context;
  private FinalDb finalDb;
  private SharedPreferences sharedata;
  private String doctorAccountNo;
  private DialogSelect dialog;
  private Doctor doctor;
  private String patientAccountNo;
  private String selfPicUrl;
  /**
   * Session id of the pending delete, set before loadChatSessionQAThread starts and read by it and
   * by delQAThread; a second delete started before the first finishes replaces it.
   */
  private String delChatSessionId;
  private String chatSessionId;
  private MyHandler handler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ai_chat_history);
    context = this;

    handler = new MyHandler(AIChatHistoryActivity.this);

    // The login name keys the cached doctor JSON, which is parsed here only for its picture URL;
    // with no cached entry, doctor and selfPicUrl stay null.
    sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
    doctorAccountNo = sharedata.getString("loginname", "");
    String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
    if (!doctorJson.equals("")) {
      Gson gson = new Gson();
      doctor = gson.fromJson(doctorJson, Doctor.class);
      selfPicUrl = doctor.getPic();
    }

    // This local database holds the PictureFile rows that delLocalPictureFile removes after a
    // session is deleted.
    finalDb =
        FinalDb.create(
            MyApplication.getInstance(),
            "ananjiayouhaoyi.db",
            true,
            4,
            new FinalDbUpdateListener());

    initView();
    // Null when the caller passes no patient; the history request then sends an empty
    // patientAccountNo.
    patientAccountNo = getIntent().getStringExtra("patientAccountNo");
    // The list starts empty; the first rows appear when message 1 arrives.
    new loadHistoryQAThread().start();
  }

  private void initView() {
    // 消息列表
    adapter = new AISessionAdapter(AIChatHistoryActivity.this, messageList);
    listView.setAdapter(adapter);
    listView.setOnScrollListener(
        new AbsListView.OnScrollListener() {

          private int firstItem = 0;

          /** 滑动状态改变时被调用 */
          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {}

          @Override
          public void onScroll(
              AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            firstItem = firstVisibleItem;
          }
        });

    listView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A date header row can be tapped too; it holds no session id, so the tap is ignored.
            AIChatSession aiChatSession = messageList.get(position);
            if (aiChatSession.getChatSessionId() == null) {
              return;
            }
            Intent intent = new Intent();
            intent.putExtra("chatSessionId", "" + aiChatSession.getChatSessionId());
            intent.putExtra("title", "" + aiChatSession.getTitle());
            setResult(RESULT_OK, intent);
            finish();
          }
        });
    // A long press opens the context menu built in onCreateContextMenu, which offers deletion.
    registerForContextMenu(listView);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // Item id 1 is the only id onContextItemSelected acts on.
    menu.add(0, 1, 0, "删除");
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo menuInfo =
        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // menuInfo.position indexes messageList directly, header rows included, because the adapter is
    // backed by that same list.
    AIChatSession qaMessage = messageList.get(menuInfo.position);
    if (item.getItemId() == 1) {
      deleteChatSession(qaMessage);
    }
    return super.onContextItemSelected(item);
  }

  // 处理点击事件
  public void click(View v) {
    Intent intent = getIntent();
    switch (v.getId()) {
      case R.id.toback:
        finish();
        break;
    }
  }

  /** 删除成功后操作 */
  private void afterDelChatSessionSuccess(String jsonStr) {
    // An empty response is dropped with no message; the handler has already hidden the loading
    // dialog.
    if (TextUtils.isEmpty(jsonStr)) {
      return;
    }

    JSONObject obj;

    try {
      obj = new JSONObject(jsonStr);
      String errorCode = obj.getString("errorCode");
      String errorMsg = obj.getString("errorMsg");
      // Only ACK counts as success: pictures are removed using the qaList fetched earlier, then
      // the whole list is reloaded from the server instead of the row being removed in place.
      if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
        delLocalPictureFile();
        new loadHistoryQAThread().start();
        Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
      }
    } catch (JSONException e) {
      e.printStackTrace();

      // A missing errorCode or errorMsg key also ends here, because getString throws when the key
      // is absent.
      Message msg = handler.obtainMessage(3);
      msg.getData().putString("errorMsg", "操作失败");
      handler.sendMessage(msg);
    }
  }

  /** 获取列表成功后操作 */
  private void afterGetDataSuccess(String jsonStr) {
    if (TextUtils.isEmpty(jsonStr)) {
      return;
    }

    JSONObject obj;

    try {
      obj = new JSONObject(jsonStr);
      String errorCode = obj.getString("errorCode");
      String errorMsg = obj.getString("errorMsg");
      if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
        // Cleared only on ACK, so an error response leaves the previous rows on screen.
        messageList.clear();

        JSONArray ja = obj.getJSONArray("data");

        Gson gson = new Gson();
        // For data [{date:D1, items:[a,b]}, {date:D2, items:[c]}] the list becomes D1, a, b, D2,
        // c: five rows, two of them headers.
        if (ja != null && ja.length() > 0) {
          for (int i = 0; i < ja.length(); i++) {
            JSONObject item = ja.getJSONObject(i);
            JSONArray jArray = item.getJSONArray("items");
            String date = item.getString("date");

            AIChatSession title = new AIChatSession();
            title.setTitle(date);
            title.setShowType("title");
            messageList.add(title);

            for (int j = 0; j < jArray.length(); j++) {

              JSONObject jObj = jArray.getJSONObject(j);
              // Gson maps each item onto AIChatSession by field name; these rows carry the
              // chatSessionId used for clicks and deletes.
              AIChatSession message = gson.fromJson(jObj.toString(), AIChatSession.class);

              messageList.add(message);
            }
          }
        }

        adapter.notifyDataSetChanged();
      } else {

        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
      }
    } catch (JSONException e) {
      e.printStackTrace();

      Message msg = handler.obtainMessage(3);
      msg.getData().putString("errorMsg", "操作失败");
      handler.sendMessage(msg);
    }
  }

  // 删除会话：先加载会话消息，删除成功后据此清理本地图片
  private void deleteChatSession(AIChatSession qaMessage) {
    // Stored as text for the request parameters; the delete itself waits until the session's
    // messages have been fetched.
    delChatSessionId = "" + qaMessage.getChatSessionId();
    new loadChatSessionQAThread().start();
  }

  private void submitDelChatSession() {
    new delQAThread().start();
  }

  private void delLocalPictureFile() {
    // qaList is empty when the message fetch failed, so no local pictures are removed then, even
    // though the server delete still goes through.
    if (qaList != null && qaList.size() > 0) {
      for (AIChatMessage qaMessage : qaList) {
        String contentType = qaMessage.getContentType();
        String content = qaMessage.getContent();

        try {
          // Only image and chatRecord messages are parsed as a JSON array of parts. Any exception,
          // including a null contentType or content that is not an array, skips only the rest of
          // that message.
          if (contentType.equals("image") || contentType.equals("chatRecord")) {
            JSONArray aArray = new JSONArray(content);
            for (int i = 0; i < aArray.length(); i++) {
              JSONObject jObject = aArray.getJSONObject(i);
              if (jObject.getString("type").equals("image_url")) {
                String image_url = jObject.getJSONObject("image_url").getString("url");
                // A relative path gets the image host prefix, so the MD5 is always taken over a
                // full URL.
                if (image_url.indexOf("http") < 0) {
                  image_url = "https://image.clinic.example" + image_url;
                }
                // Only the database row is deleted here; getPictureFile returns the first match
                // for this account, or null.
                PictureFile pf = getPictureFile(getMD5(image_url));
                if (pf != null) {
                  finalDb.delete(pf);
                }
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void afterGetQALIstSuccess(String jsonStr) {
    // Cleared first so that a failed or empty response leaves no messages from an earlier delete.
    qaList.clear();
    if (!TextUtils.isEmpty(jsonStr)) {
      JSONObject obj;

      try {
        obj = new JSONObject(jsonStr);
        String errorCode = obj.getString("errorCode");
        String errorMsg = obj.getString("errorMsg");
        if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {

          JSONArray ja = obj.getJSONArray("data");
          Gson gson = new Gson();
          if (ja != null && ja.length() > 0) {
            for (int i = 0; i < ja.length(); i++) {

              AIChatMessage item =
                  JsonUtil.genAIChatMessage(ja.getJSONObject(i));

              qaList.add(item);
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // Sent whatever the outcome, so the delete request follows even when the message list could
    // not be loaded.
    handler.sendEmptyMessage(5);
  }

  private PictureFile getPictureFile(String picUrlMd5) {
    // Matches both the URL hash and the logged-in account, so another account's record for the
    // same picture is kept.
    List<PictureFile> list =
        finalDb.findAllByWhere(
            PictureFile.class, "picUrlMd5='" + picUrlMd5 + "' and accountNo='" + doctorAccountNo + "'");

    if (list != null && list.size() > 0) {
      return list.get(0);
    }
    return null;
  }

  /**
   * Runs the blocking synPost off the main thread; the raw response goes back as message 1, and
   * any exception as message 3 with a network error text.
   */
  private class loadHistoryQAThread extends Thread {

    @Override
    public void run() {

      try {

        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountType", "doctor");
        params.put("fromAccountNo", doctorAccountNo);
        params.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");

        String url =
            "https://m.clinic.example/gateway/getGroupChatSessionList.action";

        String jsonString =
            WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
        Log.e("请求返回", jsonString);

        Message msg = handler.obtainMessage(1);
        msg.getData().putString("resultJsonStr", jsonString);
        handler.sendMessage(msg);
      } catch (Exception e) {
        e.printStackTrace();

        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "网络异常,请稍后再试");
        handler.sendMessage(msg);
      }
      super.run();
    }
  }

  /**
   * Unlike the other threads, an exception here is only printed: jsonString stays empty and
   * message 4 is still sent, which keeps the delete chain going.
   */
  private class loadChatSessionQAThread extends Thread {

    @Override
    public void run() {
      String jsonString = "";
      try {

        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountType", "doctor");
        params.put("fromAccountNo", doctorAccountNo);
        params.put("chatSessionId", delChatSessionId != null ? delChatSessionId : "");

        String url =
            "https://m.clinic.example/gateway/getChatSessionQAList.action";

        jsonString = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
      } catch (Exception e) {
        e.printStackTrace();
      }
      Message msg = handler.obtainMessage(4);
      msg.getData().putString("resultJsonStr", jsonString);
      handler.sendMessage(msg);
      super.run();
    }
  }

  /**
   * Sends the actual delete for delChatSessionId; afterDelChatSessionSuccess handles the response
   * through message 2.
   */
  private class delQAThread extends Thread {

    @Override
    public void run() {

      try {

        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountType", "doctor");
        params.put("fromAccountNo", doctorAccountNo);
        params.put("chatSessionId", delChatSessionId != null ? delChatSessionId : "");

        String url = "https://m.clinic.example/gateway/delChatSession.action";

        String jsonString =
            WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
        Log.e("请求返回", jsonString);

        Message msg = handler.obtainMessage(2);
        msg.getData().putString("resultJsonStr", jsonString);
        handler.sendMessage(msg);
      } catch (Exception e) {
        e.printStackTrace();

        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "网络异常,请稍后再试");
        handler.sendMessage(msg);
      }
      super.run();
    }
  }

  /**
   * Holds the activity weakly so that a pending message does not keep a finished activity in
   * memory; messages that arrive after it is collected are dropped.
   */
  static class MyHandler extends Handler {
    WeakReference<AIChatHistoryActivity> mActivity;

    MyHandler(AIChatHistoryActivity activity) {
      mActivity = new WeakReference<AIChatHistoryActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      AIChatHistoryActivity theActivity = mActivity.get();
      if (theActivity == null) {
        return;
      }

      if (theActivity != null) {
        // Every message hides the loading dialog, including the intermediate messages 4 and 5 of
        // the delete chain.
        theActivity.hideLoadingDialog();
      }

      // Codes: 1 list loaded, 2 delete answered, 3 error text to show, 4 session messages loaded,
      // 5 send the delete.
      switch (msg.what) {
        case 1:
          theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
          break;
        case 2:
          theActivity.afterDelChatSessionSuccess(msg.getData().getString("resultJsonStr"));
          break;
        case 3:
          String errorMsg = msg.getData().getString("errorMsg");
          Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
          break;
        case 4:
          theActivity.afterGetQALIstSuccess(msg.getData().getString("resultJsonStr"));
          break;
        case 5:
          theActivity.submitDelChatSession();
          break;
      }
    }
  }
}

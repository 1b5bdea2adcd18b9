/*
 * End-to-end Robolectric tests for the doctor app's reading and profile screens: news, guidelines,
 * literature, manuals, case sharing, patient education, clinic notices, the forum, expertise,
 * materials and reviews. Each test signs in through AppHost.signIn, which restarts the backend
 * from its seed, so tests share no stored state. A test then moves through the app by tapping
 * views and opening whatever activity the last screen started. It polls with AppHost.waitFor until
 * list rows or screen text show the expected reply. Results are checked on screen, in
 * BackendStandIn.answered(), and in the backend store read over HTTP by backend().
 */
package com.cyvonor.doctor;

import static com.cyvonor.doctor.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvonor.doctor.activity.AccountEditActivity;
import com.cyvonor.doctor.activity.AccountUpdateActivity;
import com.cyvonor.doctor.activity.ArticleDetailActivity;
import com.cyvonor.doctor.activity.CaseShareActivity;
import com.cyvonor.doctor.activity.CaseShareDetailActivity;
import com.cyvonor.doctor.activity.CityCountyPickActivity;
import com.cyvonor.doctor.activity.ClinicNotifyActivity;
import com.cyvonor.doctor.activity.CommentReplyActivity;
import com.cyvonor.doctor.activity.CommentsActivity;
import com.cyvonor.doctor.activity.CustomShareBoard;
import com.cyvonor.doctor.activity.DiseaseManualActivity;
import com.cyvonor.doctor.activity.DoctorCaseShareActivity;
import com.cyvonor.doctor.activity.DoctorMaterialActivity;
import com.cyvonor.doctor.activity.DoctorMaterialAddActivity;
import com.cyvonor.doctor.activity.MedArticleSearchActivity;
import com.cyvonor.doctor.activity.MedGuideDetailActivity;
import com.cyvonor.doctor.activity.MedGuiodeActivity;
import com.cyvonor.doctor.activity.MedLiteratureActivity;
import com.cyvonor.doctor.activity.PatientEducationActivity;
import com.cyvonor.doctor.activity.PatientEducationNewActivity;
import com.cyvonor.doctor.activity.PatientEducationSendActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.model.DiscoverFragmentItemBean;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.leo.copytoutiao.view.RichEditor;
import com.mobeta.android.dslv.DragSortListView;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.ui.DoctorPromoteMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import backend.BackendStandIn;

/**
 * Robolectric drives every activity, looper, dialog and toast from the test thread, so all views
 * are touched on one thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlesProfileTest {
    /**
     * Runs after every test, whether it passed or failed, so the next test starts with no screens
     * left open.
     */
    @org.junit.After
    public void closeScreens() {
        AppHost.closeAll();
    }


    /** Switches to the bottom tab with the given tag, as tapping it does. */
    private static Activity tab(Activity index, String tag) {
        ((TabHost) index.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Runs the work the tab switch posted, such as showing the fragment, before the caller
        // looks up that tab's views.
        AppHost.idle();
        // Hands back the same activity so calls can chain, as in tap(tab(index, "account"),
        // R.id.rl_favorite).
        return index;
    }

    /** Taps a view of the screen (or of the shown tab) and opens the screen it starts. */
    private static Activity tap(Activity from, int id) throws Exception {
        // The whole window is the default search root; fragments of a tabbed screen may share view
        // ids.
        View root = from.getWindow().getDecorView();
        if (from instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) from).getSupportFragmentManager().getFragments()) {
                // Only a visible fragment whose own view holds the id replaces the root, so a
                // hidden tab's copy of a button is never clicked; if several match, the last one
                // listed wins.
                if (f.isVisible() && f.getView() != null && f.getView().findViewById(id) != null) root = f.getView();
            }
        }
        // Throws NullPointerException when no view under the chosen root has the id.
        root.findViewById(id).performClick();
        // Runs what the click posted so any startActivity has been recorded before next() reads
        // it.
        AppHost.idle();
        // Returns null when the click started nothing; if the click finished `from`, next() also
        // destroys it.
        return AppHost.next(from);
    }

    /**
     * Taps the main screen's grid item whose bean item value equals the key, and opens the screen
     * that tap starts.
     */
    private static Activity homeGrid(Activity index, String key) throws Exception {
        AdapterView<?> grid = index.findViewById(R.id.gridview_center);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (key.equals(((DiscoverFragmentItemBean) grid.getAdapter().getItem(i)).getItemValue())) {
                // The row view comes fresh from the adapter because the grid may not have laid out
                // its children; the position doubles as the id.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return AppHost.next(index);
            }
        }
        // Reached only when no grid item has that key, so a renamed key fails loudly instead of
        // clicking nothing.
        throw new AssertionError("no grid item " + key);
    }

    /**
     * Unwraps the pull-to-refresh wrapper to its inner ListView; an id of any other view type
     * throws ClassCastException.
     */
    private static ListView list(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /**
     * Builds every row through the adapter with no recycled view, so rows scrolled off screen
     * count too. Within a row, TextViews join with '|', and rows end with '\n': a row with title
     * "A" and summary "B" gives "A|B|\n".
     */
    private static String rows(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        // The adapter is checked for null on every pass, so a list not yet given one yields ""
        // instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    /** The position of the list's row showing the text. */
    private static int at(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        // The assertion error names the missing text, which is the usual failure when a reply
        // never arrived.
        throw new AssertionError("no row with " + text);
    }

    /**
     * Returns a detached view built by the adapter; clicking its children runs whatever listeners
     * the adapter set on them, without the row being on screen.
     */
    private static View row(ListView list, String text) {
        return list.getAdapter().getView(at(list, text), null, list);
    }

    /**
     * Throws NullPointerException when no dialog other than the red packet is showing.
     */
    private static String dialogText() {
        return texts(AppHost.dialog().getWindow().getDecorView());
    }

    /** Opens the screen of the given class among those the activity started. */
    private static Activity started(Activity from, Class<?> type) throws Exception {
        // Each started intent read here is consumed. Ones of other classes are dropped and cannot
        // be opened later with AppHost.next.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return AppHost.start(i);
        }
        // Reached when every started intent was consumed without a match.
        throw new AssertionError("not started: " + type.getName());
    }

    private static String screen(Activity a) {
        // The whole window's text, joined as texts() joins it.
        return texts(a.getWindow().getDecorView());
    }

    /** The view under root showing exactly the text. */
    static View withText(View root, String text) {
        // The root itself is tested first and the full text must be equal, so "收藏" does not match
        // "已收藏".
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first in child order, so the first match in layout order wins; null comes
                // back when none matches.
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Reads the stand-in's store through a read action, as the backend answers the app. */
    private static String backend(String action, String... params) {
        // Parameters come as name, value pairs: ("fromAccountNo", "10000002") becomes
        // "fromAccountNo=10000002".
        StringBuilder body = new StringBuilder();
        // The bound i + 1 < length drops a trailing name that has no value.
        for (int i = 0; i + 1 < params.length; i += 2) {
            // Only values are URL-encoded, as UTF-8; names go in as written.
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        try {
            // Every read goes to /gateway/<action>.action on the backend's base URL, synchronously
            // on the calling test thread.
            HttpURLConnection c = (HttpURLConnection) new URL(BackendStandIn.baseUrl() + "/gateway/" + action + ".action").openConnection();
            // Turning on output makes HttpURLConnection send a POST instead of a GET.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException for an error status, so a failing action ends in
            // the AssertionError below.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Wraps IOException unchecked so the helper can be called inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void giveResult(Activity from, Activity to) {
        // Robolectric matches `to`'s intent against those `from` started for a result, finds the
        // request code that way, and passes on the result code and data `to` set.
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        // Runs whatever onActivityResult posted, such as a list reload, before the caller checks
        // the screen.
        AppHost.idle();
    }

    /** The news tab lists its catalogs and articles; one opens as a page that can be shared with its picture; search finds a manual. */
    @Test
    public void newsTabReadsSharesAndSearchesArticles() throws Exception {
        // signIn returns the main screen; the news tab is chosen by its tag.
        Activity index = tab(AppHost.signIn(), "newsList");
        ListView news = list(index, R.id.lv_newslist);
        // Rows fill from a reply that arrives on another thread, so the check polls instead of
        // asserting once.
        AppHost.waitFor(() -> rows(news).contains("失眠的中医调理"));
        AdapterView<?> catalogs = index.findViewById(R.id.h_listview);
        AppHost.waitFor(() -> rows(catalogs).contains("心血管"));
        // No row view is passed; the list's item listener gets position 1 and id 0.
        news.performItemClick(null, 1, 0);
        Activity page = AppHost.next(index);
        assertEquals(WebViewActivity.class, page.getClass());
        assertEquals("医学资讯", ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        page.findViewById(R.id.share_iv).performClick();
        // Advances the main looper's clock by 600 ms so delayed posts run; idle() alone runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Consuming the share intent here leaves it out of any later next(page).
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(CustomShareBoard.class.getName(), share.getComponent().getClassName());
        assertEquals("articleShare", share.getStringExtra("shareType"));
        AppHost.start(share).findViewById(R.id.wechat).performClick();
        // Passes once the backend has served the page's picture path, the sign that the share went
        // out with its image.
        AppHost.waitFor(() -> BackendStandIn.answered().contains("/media/ananfordoctor.png")); // the page goes out with its picture

        Activity search = tap(index, R.id.search_ll);
        assertEquals(MedArticleSearchActivity.class, search.getClass());
        ((EditText) search.findViewById(R.id.search_edittext)).setText("失眠");
        ListView found = list(search, R.id.lv_newslist);
        AppHost.waitFor(() -> rows(found).contains("诊疗手册"));
        found.performItemClick(null, 1, 0);
        // started() is used instead of next() so any other screens the search started first are
        // skipped.
        Activity manual = started(search, WebViewActivity.class);
        assertEquals("/manual/101.html", manual.getIntent().getStringExtra("pageUrl"));
        // The favourite button is tapped only once it shows.
        AppHost.waitFor(() -> manual.findViewById(R.id.rl_favorite).getVisibility() == View.VISIBLE);
        manual.findViewById(R.id.rl_favorite).performClick();
        // Passes once the stored manual favourites of account 10000002 are an empty list.
        AppHost.waitFor(() -> backend("getFavoriteDiseaseManual", "fromAccountNo", "10000002").contains("\"favorites\":[]"));
        ((EditText) search.findViewById(R.id.search_edittext)).setText("高血压");
        // Requires the 失眠 results to be gone, so a new search must replace the old rows, not add
        // to them.
        AppHost.waitFor(() -> rows(found).contains("高血压|诊疗手册") && !rows(found).contains("失眠"));
    }

    /** Clinical guidelines list; the chosen guideline opens with its journal, is favourited and listed under Mine → 收藏. */
    @Test
    public void guidelinesListOpensDetail() throws Exception {
        Activity index = tab(AppHost.signIn(), "newsList");
        Activity guides = tap(index, R.id.rl_med_guide);
        assertEquals(MedGuiodeActivity.class, guides.getClass());
        Activity depts = tap(guides, R.id.rl_dept_disease);
        ListView top = depts.findViewById(R.id.lv_top1_catalogs);
        // The first-level department list loads from the backend before a department can be
        // picked.
        AppHost.waitFor(() -> rows(top).contains("心血管内科"));
        top.performItemClick(null, at(top, "心血管内科"), 0);
        AdapterView<?> diseases = depts.findViewById(R.id.gv_top2_catalog);
        // Picking a department must swap the second-level grid: diseases of the other department
        // disappear.
        AppHost.waitFor(() -> rows(diseases).contains("高血压") && !rows(diseases).contains("睡眠障碍"));
        // The id passed is the adapter's own id for position 0, not the position.
        diseases.performItemClick(null, 0, diseases.getAdapter().getItemId(0));
        // The disease's screen lists only that disease's guidelines.
        ListView byDisease = list(AppHost.next(depts), R.id.lv_newslist);
        AppHost.waitFor(() -> rows(byDisease).contains("高血压基层诊疗指南") && !rows(byDisease).contains("失眠"));
        ListView lv = list(guides, R.id.lv_newslist);
        // The guideline screen's own list holds both seeded guidelines.
        AppHost.waitFor(() -> rows(lv).contains("中国成人失眠诊断与治疗指南") && rows(lv).contains("高血压基层诊疗指南"));
        lv.performItemClick(null, at(lv, "高血压基层诊疗指南"), 0);
        Activity detail = AppHost.next(guides);
        assertEquals(MedGuideDetailActivity.class, detail.getClass());
        // The journal name appears once the detail reply is in.
        AppHost.waitFor(() -> screen(detail).contains("中华全科医师杂志"));
        detail.findViewById(R.id.rl_favorite).performClick();
        AppHost.waitFor(() -> screen(detail).contains("已收藏"));
        // Mine's favourites screen, reached from the account tab of the same main screen.
        Activity favorites = tap(tab(index, "account"), R.id.rl_favorite);
        ListView saved = list(favorites, R.id.lv_guide);
        // the screen's two loads of its first tab may answer after the second tab's: the tab is tapped again, as a user would
        AppHost.waitFor(() -> {
            // Each failed poll taps the second tab again, so the tap repeats every 20 ms until
            // that tab's rows show.
            if (rows(saved).contains("高血压基层诊疗指南")) return !rows(saved).contains("失眠");
            favorites.findViewById(R.id.rl_menu2).performClick();
            return false;
        });
    }

    /** The guideline journals searched by name; cancelling the search lists them all again. */
    @Test
    public void guidelineJournalsSearchCancelled() throws Exception {
        // Main screen, news tab, guidelines, then journals, each opened from the screen before.
        Activity journals = tap(tap(tab(AppHost.signIn(), "newsList"), R.id.rl_med_guide), R.id.rl_journal);
        ListView lv = journals.findViewById(R.id.lv_journal);
        AppHost.waitFor(() -> rows(lv).contains("中华神经科杂志") && rows(lv).contains("中华全科医师杂志"));
        ((EditText) journals.findViewById(R.id.search_edittext)).setText("神经");
        // Typing filters the list down to matching journals only.
        AppHost.waitFor(() -> rows(lv).contains("中华神经科杂志") && !rows(lv).contains("中华全科医师杂志"));
        // Cancelling must bring back the full list, both journals again.
        journals.findViewById(R.id.tv_cancel_search).performClick();
        AppHost.waitFor(() -> rows(lv).contains("中华神经科杂志") && rows(lv).contains("中华全科医师杂志"));
    }

    /** A pull up past the last page of the literature ends its refresh. */
    @Test
    public void literaturePulledPastLastPage() throws Exception {
        Activity literature = tap(tab(AppHost.signIn(), "newsList"), R.id.rl_literature);
        // The wrapper is kept, not its inner list, since the pull and isRefreshing belong to it.
        PullToRefreshListView pull = literature.findViewById(R.id.lv_newslist);
        // the list loads at start and again for the first catalog; that answer is in before the pull
        AppHost.waitFor(() -> {
            java.util.List<String> answered = BackendStandIn.answered();
            // Example: answers [loadArticleListV2, getDoctorLiteratureCatalogs, loadArticleListV2]
            // give last index 2 > 1, true; without the second load, 0 > 1 is false.
            return answered.contains("getDoctorLiteratureCatalogs") && answered.lastIndexOf("loadArticleListV2") > answered.indexOf("getDoctorLiteratureCatalogs");
        });
        // Lets 300 ms of real time pass without idling the looper, before the rows are polled.
        Thread.sleep(300);
        AppHost.waitFor(() -> rows(pull.getRefreshableView()).contains("针刺治疗慢性失眠的随机对照试验"));
        // performPull must report that the pull started; the test then needs the refresh to end
        // with no further page.
        assertTrue(pull.performPull(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END));
        AppHost.waitFor(() -> !pull.isRefreshing());
    }

    /** Medical literature opens and is favourited; a disease manual opens as its page. */
    @Test
    public void literatureAndDiseaseManuals() throws Exception {
        Activity index = tab(AppHost.signIn(), "newsList");
        Activity literature = tap(index, R.id.rl_literature);
        assertEquals(MedLiteratureActivity.class, literature.getClass());
        ListView lv = list(literature, R.id.lv_newslist);
        AppHost.waitFor(() -> rows(lv).contains("针刺治疗慢性失眠的随机对照试验"));
        // The literature list must not hold the news tab's articles.
        assertFalse(rows(lv).contains("失眠的中医调理"));
        lv.performItemClick(null, 1, 0);
        Activity article = AppHost.next(literature);
        assertEquals(ArticleDetailActivity.class, article.getClass());
        // The article is favourited only after its text shows.
        AppHost.waitFor(() -> article.findViewById(R.id.tv_html).getVisibility() == View.VISIBLE);
        article.findViewById(R.id.rl_favorite).performClick();
        // Polls the stored article favourites of account 10000002 until the article's title is
        // among them.
        AppHost.waitFor(() -> backend("getFavoriteArticles", "fromAccountNo", "10000002").contains("针刺治疗慢性失眠"));

        Activity manuals = tap(index, R.id.rl_disease_manual);
        assertEquals(DiseaseManualActivity.class, manuals.getClass());
        AdapterView<?> grid = manuals.findViewById(R.id.gv_top2_catalog);
        AppHost.waitFor(() -> rows(grid).contains("失眠"));
        // Position 0 with id 0: the first manual in the catalog grid.
        grid.performItemClick(null, 0, 0);
        Activity page = AppHost.next(manuals);
        assertEquals(WebViewActivity.class, page.getClass());
        // The manual page is a WebViewActivity titled for manuals, unlike the news page titled
        // 医学资讯.
        assertEquals("诊疗手册", ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
    }

    /** The colleagues' cases list; a case opens, is favourited and liked (counted once); a new case is published with its department and shows under Mine; a case is shared into a group's chat, listed and titled with the group's name. */
    @Test
    public void caseShareIsReadAndPublished() throws Exception {
        Activity index = tab(AppHost.signIn(), "newsList");
        Activity cases = tap(index, R.id.rl_case);
        assertEquals(CaseShareActivity.class, cases.getClass());
        ListView lv = list(cases, R.id.lv_caseshare);
        AppHost.waitFor(() -> rows(lv).contains("顽固性失眠一例"));
        // The click goes to the case's main area inside a detached row; idle() then runs the start
        // it posts.
        row(lv, "顽固性失眠一例").findViewById(R.id.rl_case_main).performClick();
        AppHost.idle();
        Activity detail = AppHost.next(cases);
        assertEquals(CaseShareDetailActivity.class, detail.getClass());
        AppHost.waitFor(() -> screen(detail).contains("酸枣仁汤"));
        // Found by its label, so a changed label makes withText return null and the click throw.
        withText(detail.getWindow().getDecorView(), "收藏").performClick();
        AppHost.waitFor(() -> screen(detail).contains("已收藏"));
        // The favourite must reach the backend's store, not only the button label.
        assertTrue(backend("getFavoriteCaseShares", "fromAccountNo", "10000002").contains("顽固性失眠一例"));
        // The like count goes from 2 to 3: one tap counts exactly once.
        withText(detail.getWindow().getDecorView(), "点赞 2").performClick();
        AppHost.waitFor(() -> screen(detail).contains("已赞 3"));
        // A fresh copy of the same screen checks that the like and the favourite come back from
        // the backend.
        Activity reopened = AppHost.start(detail.getIntent());
        AppHost.waitFor(() -> screen(reopened).contains("已赞 3") && screen(reopened).contains("已收藏"));

        Activity add = tap(cases, R.id.rl_new_case);
        // The second menu is chosen before the form is filled.
        add.findViewById(R.id.rl_menu2).performClick();
        ((EditText) add.findViewById(R.id.et_title)).setText("小儿积食");
        ((EditText) add.findViewById(R.id.et_chief)).setText("男，6 岁，食欲差、腹胀两周，保和丸加减三剂而愈。");
        add.findViewById(R.id.tv_startchat).performClick();
        // The four-character title is shorter than the ten characters the dialog asks for, so
        // nothing is sent.
        assertTrue(dialogText().contains("病例主题需至少10个字"));
        AppHost.dialog().dismiss();
        ((EditText) add.findViewById(R.id.et_title)).setText("小儿积食腹胀一例的中医调治");
        add.findViewById(R.id.tv_startchat).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        // The form finishing is the sign that publishing succeeded.
        AppHost.waitFor(add::isFinishing);
        assertEquals("病例发表成功", ShadowToast.getTextOfLatestToast());
        // Hands the form's result to the case list so it reloads with the new case.
        giveResult(cases, add);
        AppHost.waitFor(() -> rows(lv).contains("小儿积食腹胀一例的中医调治"));
        // The new case's row names the doctor's hospital and department.
        assertTrue(texts(row(lv, "小儿积食腹胀一例的中医调治")).contains("城东社区医院 中医内科"));
        Activity mine = tap(tab(index, "account"), R.id.rl_case_share);
        assertEquals(DoctorCaseShareActivity.class, mine.getClass());
        ListView own = list(mine, R.id.lv_caseshare);
        AppHost.waitFor(() -> rows(own).contains("小儿积食腹胀一例的中医调治"));
        // Mine's case list holds only cases this doctor published, not colleagues' ones.
        assertFalse(rows(own).contains("顽固性失眠一例"));

        // The share button of the seeded case's row, built again from the still-open list.
        row(lv, "顽固性失眠一例").findViewById(R.id.rl_share).performClick();
        AppHost.idle();
        Activity board = AppHost.next(cases);
        board.findViewById(R.id.ib_chat_group).performClick();
        // The share board's choice goes back to the case list, which then opens the group picker.
        giveResult(cases, board);
        Activity groups = AppHost.next(cases);
        ListView groupList = groups.findViewById(R.id.lv_exports);
        AppHost.waitFor(() -> rows(groupList).contains("中医内科交流群"));
        groupList.performItemClick(null, at(groupList, "中医内科交流群"), 0);
        // The chosen group goes back to the case list, which asks for confirmation in a dialog.
        giveResult(cases, groups);
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        // The case screen finishes once the share is sent.
        AppHost.waitFor(cases::isFinishing);
        // The conversation tab's second menu lists group chats.
        tab(index, "conversationList").findViewById(R.id.rl_menu2).performClick();
        ListView chats = index.findViewById(R.id.lv_patient);
        // Group name and last message sit in adjacent TextViews of one row, hence the '|' between
        // them.
        AppHost.waitFor(() -> rows(chats).contains("中医内科交流群|顽固性失眠一例"));
        chats.performItemClick(null, at(chats, "顽固性失眠一例"), 0);
        Activity group = AppHost.next(index);
        // The group's chat opens with the group id as its identify extra.
        assertEquals("D3002", group.getIntent().getStringExtra("identify"));
        ListView messages = group.findViewById(R.id.list);
        AppHost.waitFor(() -> rows(messages).contains("顽固性失眠一例"));
        // The chat title shows the group name with its member count in brackets.
        assertEquals("中医内科交流群(5)", ((TextView) group.findViewById(R.id.title_tv)).getText().toString());
    }

    /** 患者教育 → 新建 → 创建新患教文章: the empty article editor. */
    private static Activity newArticle(Activity writing) throws Exception {
        // The chooser started by the new button.
        Activity how = tap(writing, R.id.rl_new_education);
        ListView ways = how.findViewById(R.id.listview);
        ways.performItemClick(null, at(ways, "创建新患教文章"), 0);
        // Without this hand-back the editor is never started and next() returns null.
        giveResult(writing, how);
        // The editor the education screen starts once it gets the choice.
        return AppHost.next(writing);
    }

    /**
     * An article is written, its text listed as its summary; a clinic notice is pushed to all patients and listed with its date;
     * the seeded notice, deleted, is gone from the reopened list.
     */
    @Test
    public void clinicNoticeIsPublished() throws Exception {
        Activity index = AppHost.signIn();
        // The main screen's grid item with key patientEducation.
        Activity writing = homeGrid(index, "patientEducation");
        Activity write = newArticle(writing);
        ((EditText) write.findViewById(R.id.edit_name)).setText("失眠的饮食调养");
        ((RichEditor) write.findViewById(R.id.rich_Editor)).setHtml("<p>晚餐宜清淡，睡前少饮茶。</p>");
        write.findViewById(R.id.txt_publish).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        // Publishing is taken as done once the editor starts another screen.
        AppHost.waitFor(() -> shadowOf(write).peekNextStartedActivity() != null);
        Activity education = homeGrid(index, "patientEducation");
        assertEquals(PatientEducationActivity.class, education.getClass());
        ListView articles = list(education, R.id.lv_my_education);
        // The article's row shows its title, then the body text without its HTML tags as the
        // summary.
        AppHost.waitFor(() -> rows(articles).contains("失眠的饮食调养|晚餐宜清淡，睡前少饮茶。"));
        // With the second menu chosen, the same new button opens the notice form instead of the
        // article chooser.
        education.findViewById(R.id.rl_menu2).performClick();
        Activity notice = tap(education, R.id.rl_new_education);
        assertEquals(PatientEducationNewActivity.class, notice.getClass());
        notice.findViewById(R.id.tv_startchat).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        // An empty notice is refused after confirming, with a toast asking for content.
        assertEquals("请输入公告内容", ShadowToast.getTextOfLatestToast());

        ((EditText) notice.findViewById(R.id.et_content)).setText("元旦门诊照常开放");
        notice.findViewById(R.id.tv_startchat).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> dialogText().contains("门诊公告发送成功"));
        // Reads the stored notices straight from the backend after the success dialog.
        String stored = backend("getDoctorPatientEducations", "objectType", "notice");
        assertTrue(stored.contains("元旦门诊照常开放"));
        // The notice must be addressed to all patients.
        assertTrue(stored.contains("\"userJson\":{\"userType\":\"all\"}"));
        Activity notices = tap(tab(index, "account"), R.id.rl_notify);
        assertEquals(ClinicNotifyActivity.class, notices.getClass());
        ListView history = list(notices, R.id.lv_history_education);
        // The history row shows the new notice and a success count of three.
        AppHost.waitFor(() -> rows(history).contains("元旦门诊照常开放") && rows(history).contains("成功：3"));
        // Today's date formatted yyyy-MM-dd in the default time zone and locale.
        assertTrue(texts(row(history, "元旦门诊照常开放")).contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        // Deletes the seeded notice through its row's delete control; idle() lets the confirm
        // dialog show.
        row(history, "下周一上午停诊一次").findViewById(R.id.tv_del_pe).performClick();
        AppHost.idle();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> !rows(history).contains("下周一上午停诊一次"));
        // The list opened again from the account tab must load without the deleted notice.
        ListView reopened = list(tap(tab(index, "account"), R.id.rl_notify), R.id.lv_history_education);
        AppHost.waitFor(() -> rows(reopened).contains("元旦门诊照常开放"));
        assertFalse(rows(reopened).contains("下周一上午停诊一次"));
    }

    /** An article written text first and titled last can be published: the publish button is on once both are there. */
    @Test
    public void articleTitledLastIsPublished() throws Exception {
        Activity index = AppHost.signIn();
        Activity writing = homeGrid(index, "patientEducation");
        Activity write = newArticle(writing);
        ((RichEditor) write.findViewById(R.id.rich_Editor)).setHtml("<p>晚餐宜清淡，睡前少饮茶。</p>");
        ((EditText) write.findViewById(R.id.edit_name)).setText("失眠的饮食调养");
        // ShadowView.clickOn throws when the view is not shown or not enabled, so this checks the
        // publish button was turned on.
        org.robolectric.shadows.ShadowView.clickOn(write.findViewById(R.id.txt_publish));
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> shadowOf(write).peekNextStartedActivity() != null);
        ListView articles = list(homeGrid(index, "patientEducation"), R.id.lv_my_education);
        // The article written body first must list with the same title and summary as one titled
        // first.
        AppHost.waitFor(() -> rows(articles).contains("失眠的饮食调养|晚餐宜清淡，睡前少饮茶。"));
    }

    /** In a patient's chat the function bar opens the education articles; two are sent to that patient, show in the chat and are dated in the send log. */
    @Test
    public void educationArticleIsSentFromChat() throws Exception {
        Activity index = AppHost.signIn();
        // A text message from patient 20000001 arrives as if that patient had sent it.
        V2TIMManager.getInstance().deliverIncomingMessage(V2TIMManager.getMessageManager().createTextMessage("有没有关于失眠的资料"), "20000001", null);
        tab(index, "conversationList");
        ListView conversations = index.findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> rows(conversations).contains("有没有关于失眠的资料"));
        int conversation = at(conversations, "有没有关于失眠的资料");
        // The conversation's position is passed as both position and id.
        conversations.performItemClick(null, conversation, conversation);
        Activity chat = AppHost.next(index);
        // The chat opens for that patient, identified by account number.
        assertEquals("20000001", chat.getIntent().getStringExtra("identify"));
        AdapterView<?> functions = chat.findViewById(R.id.h_listview);
        // The function bar's 患教文章 entry opens the education sender.
        functions.performItemClick(null, at(functions, "患教文章"), 0);
        AppHost.idle();
        Activity send = AppHost.next(chat);
        assertEquals(PatientEducationSendActivity.class, send.getClass());
        send.findViewById(R.id.rl_multi_send).performClick();
        // Sending with nothing selected only shows a toast asking for an article.
        assertEquals("请选择文章", ShadowToast.getTextOfLatestToast());
        ListView lv = list(send, R.id.lv_my_education);
        AppHost.waitFor(() -> rows(lv).contains("失眠的中医调理"));
        // Library literature is not among the doctor's own education articles.
        assertFalse(rows(lv).contains("针刺治疗慢性失眠的随机对照试验"));
        row(lv, "失眠的中医调理").findViewById(R.id.rl_multi_select).performClick();
        // Selects two articles through their rows' multi-select controls before sending both.
        row(lv, "高血压患者的冬季注意事项").findViewById(R.id.rl_multi_select).performClick();
        send.findViewById(R.id.rl_multi_send).performClick();
        // The backend's record for that article lists patient 20000001 as a recipient.
        AppHost.waitFor(() -> backend("getDoctorPatientEducations", "objectType", "article", "title", "失眠的中医调理").contains("20000001"));
        ListView messages = chat.findViewById(R.id.list);
        // Each card reads title, label, then summary, as its TextViews are laid out.
        AppHost.waitFor(() -> rows(messages).contains("失眠的中医调理|患教文章|从作息、饮食和方药三方面说起。") && rows(messages).contains("高血压患者的冬季注意事项|患教文章"));
        // a library article of a catalog is sent too; its card shows the article's summary
        functions.performItemClick(null, at(functions, "患教文章"), 0);
        AppHost.idle();
        Activity again = AppHost.next(chat);
        // The second menu lists the library's education catalogs.
        again.findViewById(R.id.rl_menu2).performClick();
        ListView catalogs = again.findViewById(R.id.lv_education_catalog);
        AppHost.waitFor(() -> rows(catalogs).contains("睡眠健康"));
        catalogs.performItemClick(null, at(catalogs, "睡眠健康"), 0);
        Activity articles = AppHost.next(again);
        ListView alv = list(articles, R.id.lv_my_education);
        AppHost.waitFor(() -> rows(alv).contains("睡前一小时的放松方法"));
        alv.performItemClick(null, at(alv, "睡前一小时的放松方法"), 0);
        // The article's detail screen sends it into the chat.
        AppHost.next(articles).findViewById(R.id.tv_send).performClick();
        AppHost.waitFor(() -> rows(messages).contains("睡前一小时的放松方法|患教文章|调暗灯光、放下手机、温水泡脚。"));
        // The send log is reached from the appointment tab's grid, not through the chat.
        Activity log = tap(homeGrid(tab(index, "appointment"), "patientEducation"), R.id.tv_send_history);
        ListView sent = list(log, R.id.lv_history_education);
        AppHost.waitFor(() -> rows(sent).contains("失眠的中医调理"));
        // Format "M月d日" gives month and day without leading zeros, matching the log's date.
        assertTrue(texts(row(sent, "失眠的中医调理")).contains(new SimpleDateFormat("M月d日").format(new Date())));
    }

    /** An article whose picture is broken is sent into a chat: its card asks for the picture, not again and again. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void educationCardBrokenPictureIsNotAskedForAgain() throws Exception {
        Activity index = AppHost.signIn();
        V2TIMManager.getInstance().deliverIncomingMessage(V2TIMManager.getMessageManager().createTextMessage("血压怎么量"), "20000001", null);
        tab(index, "conversationList");
        ListView conversations = index.findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> rows(conversations).contains("血压怎么量"));
        int conversation = at(conversations, "血压怎么量");
        conversations.performItemClick(null, conversation, conversation);
        Activity chat = AppHost.next(index);
        AdapterView<?> functions = chat.findViewById(R.id.h_listview);
        functions.performItemClick(null, at(functions, "患教文章"), 0);
        AppHost.idle();
        Activity send = AppHost.next(chat);
        send.findViewById(R.id.rl_menu2).performClick();
        ListView catalogs = send.findViewById(R.id.lv_education_catalog);
        AppHost.waitFor(() -> rows(catalogs).contains("高血压防治"));
        catalogs.performItemClick(null, at(catalogs, "高血压防治"), 0);
        Activity articles = AppHost.next(send);
        ListView alv = list(articles, R.id.lv_my_education);
        AppHost.waitFor(() -> rows(alv).contains("家庭自测血压的正确方法"));
        alv.performItemClick(null, at(alv, "家庭自测血压的正确方法"), 0);
        AppHost.next(articles).findViewById(R.id.tv_send).performClick();
        ListView messages = chat.findViewById(R.id.list);
        AppHost.waitFor(() -> rows(messages).contains("家庭自测血压的正确方法|患教文章"));
        String picture = "/media/article/p4202.jpg";
        // Waits until the card has asked for its picture at least once.
        AppHost.waitFor(() -> BackendStandIn.answered().contains(picture));
        for (int i = 0; i < 3; i++) {
            // Three rounds of joining the card's threads and idling let any retry they start reach
            // the backend.
            AppHost.joinThreads(com.tencent.qcloud.ui.EducationMsg.class);
            AppHost.idle();
        }
        // The number of requests once the card has settled.
        int asked = java.util.Collections.frequency(BackendStandIn.answered(), picture);
        for (int i = 0; i < 3; i++) {
            AppHost.joinThreads(com.tencent.qcloud.ui.EducationMsg.class);
            AppHost.idle();
        }
        // Three more rounds must add no request, so the broken picture is not asked for again.
        assertEquals(asked, java.util.Collections.frequency(BackendStandIn.answered(), picture));
    }

    /**
     * The doctors' community lists its topics ten at a time and, scrolled to the end, the rest; a topic posted, the list
     * reloads its first ten and, scrolled to the end again, brings the others too. No screen of the app's start opens the
     * community (its discover page is hosted by none), so it starts directly after sign-in.
     */
    @Test
    public void forumTopicsPastTheFirstTenLoadAfterAPost() throws Exception {
        Activity index = AppHost.signIn();
        // Started from an explicit intent, so AppHost.start needs no resolving.
        Activity forum = AppHost.start(new Intent(index, com.cyvonor.doctor.activity.ForumListActivity.class));
        ListView topics = forum.findViewById(R.id.listview);
        // The first page holds ten topics.
        AppHost.waitFor(() -> topics.getAdapter().getCount() == 10);
        // Selecting the tenth row reaches the end of the list, which must load the one remaining
        // seeded topic.
        topics.setSelection(9);
        AppHost.waitFor(() -> topics.getAdapter().getCount() == 11);
        Activity post = tap(forum, R.id.post_tv);
        ((EditText) post.findViewById(R.id.content_et)).setText("冬季儿童咳嗽的中医外治法有哪些经验？");
        post.findViewById(R.id.post_tv).performClick();
        // The post screen finishing is the sign the topic was stored.
        AppHost.waitFor(() -> post.isFinishing());
        giveResult(forum, post);
        // After the post the list reloads its first ten only.
        AppHost.waitFor(() -> topics.getAdapter().getCount() == 10);
        topics.setSelection(9);
        // Scrolled to the end again, the eleven seeded topics and the new one make twelve.
        AppHost.waitFor(() -> topics.getAdapter().getCount() == 12 && rows(topics).contains("冬季儿童咳嗽的中医外治法"));
    }

    /**
     * In a community topic the doctor types the at sign, picks the topic's author from the nicknames and replies: the reply
     * names the author as the one mentioned. The community starts directly, as no screen of the app's start opens it.
     */
    @Test
    public void forumReplyMentionsTheNicknamePicked() throws Exception {
        Activity index = AppHost.signIn();
        Activity forum = AppHost.start(new Intent(index, com.cyvonor.doctor.activity.ForumListActivity.class));
        ListView topics = forum.findViewById(R.id.listview);
        AppHost.waitFor(() -> rows(topics).contains("小儿夜咳，大家常用哪些方子？"));
        topics.performItemClick(null, at(topics, "小儿夜咳，大家常用哪些方子？"), 0);
        Activity topic = AppHost.next(forum);
        EditText reply = topic.findViewById(R.id.send_content);
        // Typing the at sign alone brings up the nickname list.
        reply.setText("@");
        ListView nicknames = topic.findViewById(R.id.listview);
        // Lets the nickname list fill before a name is picked.
        AppHost.idle();
        nicknames.performItemClick(null, at(nicknames, "周明"), 0);
        // Picking replaces the typed at sign with the at sign, the nickname and one trailing
        // space.
        assertEquals("@周明 ", reply.getText().toString());
        reply.append("可以试试止嗽散加减。");
        topic.findViewById(R.id.send_btn).performClick();
        AppHost.waitFor(() -> BackendStandIn.answered().contains("addReplyV2"));
        String replies = backend("getReplyList", "topicId", "7001");
        // The stored reply keeps the typed text and records the mentioned accounts; the replies
        // are the failure message.
        assertTrue(replies, replies.contains("\"content\":\"@周明 可以试试止嗽散加减。\"") && replies.contains("\"importantAccountNos\":\"doctor,10000003\""));
    }

    /** A nickname with a dollar sign is picked as any other: it goes after the at sign as written. */
    @Test
    public void forumNicknameWithDollarSignIsPickedAsWritten() throws Exception {
        Activity index = AppHost.signIn();
        // The topic's author nickname is changed in the backend store before the forum opens.
        backend("updateTopic", "topicId", "7001", "nickName", "周明$");
        Activity forum = AppHost.start(new Intent(index, com.cyvonor.doctor.activity.ForumListActivity.class));
        ListView topics = forum.findViewById(R.id.listview);
        AppHost.waitFor(() -> rows(topics).contains("小儿夜咳，大家常用哪些方子？"));
        topics.performItemClick(null, at(topics, "小儿夜咳，大家常用哪些方子？"), 0);
        Activity topic = AppHost.next(forum);
        EditText reply = topic.findViewById(R.id.send_content);
        reply.setText("@");
        ListView nicknames = topic.findViewById(R.id.listview);
        AppHost.idle();
        nicknames.performItemClick(null, at(nicknames, "周明$"), 0);
        // The dollar sign must appear literally, followed by the same trailing space as any
        // nickname.
        assertEquals("@周明$ ", reply.getText().toString());
    }

    /**
     * A community topic whose author's picture doesn't decode as one is listed and opened as any other: the list's and the
     * topic's downloads of it fail as a failed download does, and no thread of the app crashes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void forumAuthorPictureThatIsNoPictureCrashesNothing() throws Exception {
        // A copy-on-write list, since the handler may run on any thread while the test reads it.
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Kept so the finally block restores the JVM-wide handler for later tests.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            Activity index = AppHost.signIn();
            String pic = "/media/account/forum7001.jpg";
            // The stored file holds plain text, so it cannot decode as an image.
            BackendStandIn.putFile(pic, "not a picture");
            backend("updateTopic", "topicId", "7001", "accountPic", pic);
            Activity forum = AppHost.start(new Intent(index, com.cyvonor.doctor.activity.ForumListActivity.class));
            ListView topics = forum.findViewById(R.id.listview);
            AppHost.waitFor(() -> rows(topics).contains("小儿夜咳，大家常用哪些方子？"));
            for (String host : new String[]{"https://image.clinic.example", "https://image.forum.example"}) {
                // On the first pass asked is 0, so the list's download is awaited; on the second
                // it is the count so far, say 1, and opening the topic must raise it to 2.
                int asked = host.contains("forum") ? java.util.Collections.frequency(BackendStandIn.answered(), pic) : 0;
                if (asked > 0) {
                    topics.performItemClick(null, at(topics, "小儿夜咳，大家常用哪些方子？"), 0);
                    AppHost.next(forum);
                }
                AppHost.waitFor(() -> java.util.Collections.frequency(BackendStandIn.answered(), pic) > asked);
                // Ends on a crash or once the image cache no longer downloads that host's URL,
                // whichever comes first.
                AppHost.waitFor(() -> !crashes.isEmpty() || !com.cyvonor.util.ImageCache.getInstance().isDownloading(host + pic));
                // Fails with the crashes listed if any thread threw.
                assertEquals(crashes.toString(), 0, crashes.size());
            }
        } finally {
            // Restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    /** A search in a catalog's articles that finds none leaves none of them on screen. */
    @Test
    public void catalogArticleSearchFindingNoneShowsNone() throws Exception {
        Activity index = AppHost.signIn();
        // The system education catalogs, reached from the appointment tab's grid.
        Activity catalogs = tap(homeGrid(tab(index, "appointment"), "patientEducation"), R.id.rl_sys_education);
        ListView clv = catalogs.findViewById(R.id.lv_reward);
        AppHost.waitFor(() -> rows(clv).contains("睡眠健康"));
        clv.performItemClick(null, at(clv, "睡眠健康"), 0);
        Activity articles = AppHost.next(catalogs);
        ListView alv = list(articles, R.id.lv_my_education);
        // texts on the list reads only the rows laid out, what the screen shows.
        AppHost.waitFor(() -> texts(alv).contains("睡前一小时的放松方法"));
        // Counts article-list loads so far; the match is exact, so loadArticleListV2 answers are
        // not counted.
        int asked = java.util.Collections.frequency(BackendStandIn.answered(), "loadArticleList");
        ((EditText) articles.findViewById(R.id.search_edittext)).setText("没有这篇");
        // Waits for the search's own load before judging the screen.
        AppHost.waitFor(() -> java.util.Collections.frequency(BackendStandIn.answered(), "loadArticleList") > asked);
        // Passes once the old article is gone from the laid-out rows.
        AppHost.waitFor(() -> !texts(alv).contains("睡前一小时的放松方法"));
    }

    /**
     * The profile shows the doctor and that he has diseases as expertise; a new one is listed and, dragged to the top, keeps
     * that place in the reopened list; the expertise is edited and the reopened profile shows it; cleared, it stays cleared.
     */
    @Test
    public void profileExpertiseIsEdited() throws Exception {
        Activity index = tab(AppHost.signIn(), "account");
        Activity edit = tap(index, R.id.account_rl);
        assertEquals(AccountEditActivity.class, edit.getClass());
        AppHost.waitFor(() -> ((TextView) edit.findViewById(R.id.doctor_detail_tv_fullname)).getText().toString().contains("林志远"));
        // The tip is hidden once the doctor's diseases are loaded.
        AppHost.waitFor(() -> edit.findViewById(R.id.tv_disease_tips).getVisibility() == View.GONE);
        Activity diseases = tap(edit, R.id.rl_doctor_disease);
        Activity add = tap(diseases, R.id.tv_add);
        ((EditText) add.findViewById(R.id.et_search)).setText("高血压");
        ListView found = add.findViewById(R.id.listView2);
        // Two results for the search; the one at position 1 is added.
        AppHost.waitFor(() -> found.getAdapter().getCount() == 2);
        found.performItemClick(null, 1, 1);
        AppHost.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        add.findViewById(R.id.toback).performClick();
        // Hands the add screen's result back by hand, as giveResult does, but without idling; the
        // wait below runs the looper.
        shadowOf(diseases).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppHost.waitFor(() -> rows(diseases.findViewById(R.id.follow_list)).contains("高血压"));
        DragSortListView order = diseases.findViewById(R.id.follow_list);
        // Moving the new disease from its row to the top must send the new order to the backend.
        order.moveItem(at(order, "高血压"), 0);
        AppHost.waitFor(() -> BackendStandIn.answered().contains("updateDoctorDiseaseSeq"));
        AdapterView<?> reordered = tap(edit, R.id.rl_doctor_disease).findViewById(R.id.follow_list);
        AppHost.waitFor(() -> rows(reordered).contains("慢性胃炎"));
        // Reopened, the order must be 高血压, 失眠, 慢性胃炎 at positions 0, 1 and 2.
        assertEquals(java.util.Arrays.asList(0, 1, 2), java.util.Arrays.asList(at(reordered, "高血压"), at(reordered, "失眠"), at(reordered, "慢性胃炎")));
        // The summary section begins with its label TextView.
        assertTrue(texts(edit.findViewById(R.id.rl_summary)).startsWith("擅长|"));
        Activity update = tap(edit, R.id.rl_summary);
        assertEquals(AccountUpdateActivity.class, update.getClass());
        ((EditText) update.findViewById(R.id.et_content)).setText("脾胃病、失眠、更年期综合征");
        update.findViewById(R.id.btn_submit).performClick();
        // The update screen finishing is the sign the save went through.
        AppHost.waitFor(update::isFinishing);
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        Activity again = tap(index, R.id.account_rl);
        AppHost.waitFor(() -> ((TextView) again.findViewById(R.id.doctor_detail_tv_summary)).getText().toString().equals("脾胃病、失眠、更年期综合征"));
        // cleared, it stays cleared in the reopened profile (drawn first from the last one, then loaded)
        Activity clear = tap(again, R.id.rl_summary);
        ((EditText) clear.findViewById(R.id.et_content)).setText("");
        clear.findViewById(R.id.btn_submit).performClick();
        AppHost.waitFor(clear::isFinishing);
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        // Counts profile loads before reopening, so the check below cannot pass on the earlier
        // drawing alone.
        long loads = BackendStandIn.answered().stream().filter("getDoctorInfoV3"::equals).count();
        Activity cleared = tap(index, R.id.account_rl);
        AppHost.waitFor(() -> BackendStandIn.answered().stream().filter("getDoctorInfoV3"::equals).count() > loads
                && ((TextView) cleared.findViewById(R.id.doctor_detail_tv_summary)).getText().toString().isEmpty());
    }

    /** A material whose highlighted words are not in its description is listed and shown with that description. */
    @Test
    public void materialHighlightNotInDescription() throws Exception {
        Activity index = AppHost.signIn();
        // The material's highlighted word is changed to one absent from its description.
        backend("updateMaterial", "lookupId", "63", "hightLight", "免费");
        Activity materials = tap(tab(index, "account"), R.id.material_rl);
        AppHost.waitFor(() -> screen(materials).contains("放在诊室门口的扫码水牌"));
        materials.findViewById(R.id.rl_mingpian).performClick();
        // Switching to the card tab must still work with that material listed.
        assertTrue(screen(materials).contains("医生名片"));
    }

    /**
     * A material is chosen and mailed to the address last used (a street is required), recognised from pasted
     * text; the next form has that address. A promotion card in a chat opens its mailing address, which is confirmed once.
     */
    @Test
    public void materialIsRequested() throws Exception {
        Activity index = AppHost.signIn();
        Activity materials = tap(tab(index, "account"), R.id.material_rl);
        assertEquals(DoctorMaterialActivity.class, materials.getClass());
        AppHost.waitFor(() -> screen(materials).contains("放在诊室门口的扫码水牌"));
        materials.findViewById(R.id.rl_mingpian).performClick();
        assertTrue(screen(materials).contains("医生名片"));
        Activity form = tap(materials, R.id.tv_startchat);
        assertEquals(DoctorMaterialAddActivity.class, form.getClass());
        EditText address = form.findViewById(R.id.et_address);
        // The form opens with the street last used already filled in.
        AppHost.waitFor(() -> address.getText().toString().equals("文三路 90 号"));
        address.setText("");
        form.findViewById(R.id.tv_startchat).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        // Confirming with no street only shows a toast asking for the mailing address.
        assertEquals("请输入邮寄地址", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.rl_copy_address).performClick();
        ((EditText) form.findViewById(R.id.et_copyAddress)).setText("江苏省苏州市姑苏区人民路 100 号");
        form.findViewById(R.id.tv_auto_address).performClick();
        // Recognising the pasted text splits it into the street and the province, city and
        // district.
        AppHost.waitFor(() -> address.getText().toString().equals("人民路 100 号"));
        // The region text ends with a space after the district.
        assertEquals("江苏省 苏州市 姑苏区 ", ((TextView) form.findViewById(R.id.tv_city)).getText().toString());
        AppHost.waitFor(() -> {
            // Each poll taps the region row again and consumes one started intent, until the city
            // picker is the one started.
            form.findViewById(R.id.rl_city).performClick();
            Intent picker = shadowOf(form).getNextStartedActivity();
            return picker != null && picker.getComponent().getClassName().equals(CityCountyPickActivity.class.getName());
        });
        form.findViewById(R.id.tv_startchat).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> dialogText().contains("物料申领成功"));
        // Material 63's stored list must not hold the mailed street.
        assertFalse(backend("getDoctorMaterialList", "lookupId", "63").contains("人民路"));
        // A new form from the same intent must come filled with the address just used.
        Activity nextForm = AppHost.start(form.getIntent());
        AppHost.waitFor(() -> ((TextView) nextForm.findViewById(R.id.tv_city)).getText().toString().equals("江苏省 苏州市 姑苏区 "));
        assertEquals("人民路 100 号", ((EditText) nextForm.findViewById(R.id.et_address)).getText().toString());
        // the promotion's card, delivered into a chat, opens its detail: confirmed, it no longer offers 拒收/确认
        Activity chat = DrugsServicesTest.patientChat(index, "义诊海报收到了吗");
        // The custom data of a promotion card, naming its business type, title and item.
        String card = "{\"businessType\":\"DoctorPromotion\",\"businessTitle\":\"地址确认\",\"itemId\":\"P1\"}";
        V2TIMManager.getInstance().deliverIncomingMessage(V2TIMManager.getMessageManager()
                .createCustomMessage(new byte[0], "请确认义诊宣传物料的收件信息", card.getBytes(StandardCharsets.UTF_8)), "20000001", null);
        ListView msgs = chat.findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains("地址确认"));
        // Clicks the promotion view inside the card's row, found by its class.
        SettingsWalletTest.find(msgs.getAdapter().getView(at(msgs, "地址确认"), null, msgs), DoctorPromoteMsg.class).performClick();
        Activity promotion = AppHost.next(chat);
        // The accept and refuse menu shows while the address is unconfirmed.
        AppHost.waitFor(() -> promotion.findViewById(R.id.ll_bottom_menu).getVisibility() == View.VISIBLE);
        promotion.findViewById(R.id.rl_accept).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> dialogText().contains("收件信息已确认"));
        Activity again = AppHost.start(promotion.getIntent());
        AppHost.waitFor(() -> screen(again).contains("义诊宣传"));
        // Opened again after confirming, the menu stays hidden.
        assertEquals(View.GONE, again.findViewById(R.id.ll_bottom_menu).getVisibility());
    }

    /** The reviews list with their number and satisfaction; the doctor replies and the reply shows under the review. */
    @Test
    public void reviewIsAnswered() throws Exception {
        Activity comments = tap(tab(AppHost.signIn(), "account"), R.id.comments_rl);
        assertEquals(CommentsActivity.class, comments.getClass());
        ListView lv = list(comments, R.id.listview);
        AppHost.waitFor(() -> rows(lv).contains("调理后睡眠好多了"));
        // The header shows one review and full satisfaction.
        assertTrue(screen(comments).contains("评论总数：1") && screen(comments).contains("好评满意度：100%"));
        row(lv, "调理后睡眠好多了").findViewById(R.id.tv_reply_btn).performClick();
        // Runs the start the reply button posts.
        AppHost.idle();
        Activity reply = AppHost.next(comments);
        assertEquals(CommentReplyActivity.class, reply.getClass());
        ((EditText) reply.findViewById(R.id.register_et_validate_code)).setText("谢谢您的信任，注意作息。");
        reply.findViewById(R.id.register_btn_code_submit).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(reply::isFinishing);
        giveResult(comments, reply);
        // Checked at once, since giveResult already idled the looper.
        assertTrue(rows(lv).contains("医生回复：谢谢您的信任，注意作息。"));
        // A new copy of the reviews screen must load the stored reply.
        ListView again = list(AppHost.start(comments.getIntent()), R.id.listview);
        AppHost.waitFor(() -> rows(again).contains("医生回复：谢谢您的信任，注意作息。"));
    }

    /** Literature read a hundred thousand times shows its count in ten-thousands, 10万+. */
    @Test
    public void literatureReadCountInTenThousands() throws Exception {
        Activity index = tab(AppHost.signIn(), "newsList");
        // Sets the article's read count to a hundred thousand before the list loads.
        backend("updateArticle", "articleId", "4101", "readNum", "100000");
        ListView lv = list(tap(index, R.id.rl_literature), R.id.lv_newslist);
        AppHost.waitFor(() -> rows(lv).contains("针刺治疗慢性失眠的随机对照试验"));
        // The pipes on both sides require 10万+ to be a TextView's whole text.
        assertTrue(rows(lv), rows(lv).contains("|10万+|"));
    }

    /** A news item pushed into a chat, dated by its day (12月15日), shows as its card with title and date. */
    @Test
    public void pushedNewsCardShowsShortDate() throws Exception {
        Activity chat = DrugsServicesTest.patientChat(AppHost.signIn(), "医生您好");
        // The pushed card's custom data carries its title, content and a date already written as
        // month and day.
        String card = "{\"businessType\":\"PushNews\",\"title\":\"冬季养生要点\",\"content\":\"早睡晚起，注意保暖。\",\"time\":\"12月15日\"}";
        V2TIMManager.getInstance().deliverIncomingMessage(V2TIMManager.getMessageManager()
                .createCustomMessage(new byte[0], "冬季养生要点", card.getBytes(StandardCharsets.UTF_8)), "20000001", null);
        ListView msgs = chat.findViewById(R.id.list);
        // Title and date sit in adjacent TextViews of the card.
        AppHost.waitFor(() -> rows(msgs).contains("冬季养生要点|12月15日|"));
    }

    /** After a pull up on the news tab, a tap on another catalog shows that catalog's articles alone. */
    @Test
    public void otherCatalogAfterPullUpShowsItsArticles() throws Exception {
        Activity index = tab(AppHost.signIn(), "newsList");
        PullToRefreshListView pull = index.findViewById(R.id.lv_newslist);
        // the list loads at start and again for the first catalog; both answers are in before the pull
        AppHost.waitFor(() -> java.util.Collections.frequency(BackendStandIn.answered(), "loadArticleListV2") == 2
                && rows(pull.getRefreshableView()).contains("失眠的中医调理"));
        // Lets 300 ms of real time pass, then runs what was posted, before the pull starts.
        Thread.sleep(300);
        AppHost.idle();
        assertTrue(pull.performPull(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END));
        // The pull's refresh must end before the other catalog is tapped.
        AppHost.waitFor(() -> !pull.isRefreshing());
        AdapterView<?> catalogs = index.findViewById(R.id.h_listview);
        AppHost.waitFor(() -> rows(catalogs).contains("心血管"));
        catalogs.performItemClick(null, at(catalogs, "心血管"), 0);
        // The other catalog's articles must replace the earlier ones, with none of the 失眠 rows
        // left.
        AppHost.waitFor(() -> rows(pull.getRefreshableView()).contains("高血压患者的冬季注意事项") && !rows(pull.getRefreshableView()).contains("失眠"));
    }
}

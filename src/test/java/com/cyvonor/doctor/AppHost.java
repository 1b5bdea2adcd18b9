package com.cyvonor.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import com.cyvonor.doctor.activity.R;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/** Runs the app in Robolectric as Android would: backend stand-in up, launcher activity, next screens. */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the backend stand-in afresh from its seed and points the app at it (and at its key). */
    public static void startBackend() throws Exception {
        BackendStandIn.stop();
        System.setProperty("cyvonor.backend", BackendStandIn.start());
        System.setProperty("cyvonor.backend.key", BackendStandIn.publicKey());
    }

    /** The launcher activity, started from the launch intent the package manager gives. */
    public static Activity launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        return start(launch);
    }

    /** Starts the activity an intent names (explicit, or resolved like Android does for an action). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Activity start(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            name = found.get(0).activityInfo.name;
        }
        ActivityController controller = Robolectric.buildActivity((Class) Class.forName(name), intent).setup();
        idle();
        Activity activity = (Activity) controller.get();
        controllers.put(activity, controller);
        return activity;
    }

    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /**
     * Closes each screen the test started and the dialogs still showing, so that no window of a finished
     * test is left for a late reply to lay out while the next test sets up.
     */
    public static void closeAll() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing()) shown.dismiss();
        }
        for (ActivityController<?> controller : controllers.values()) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
        idle();
    }

    /** The next activity the given one started, started in turn. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity next = intent == null ? null : start(intent);
        if (from.isFinishing() && controllers.containsKey(from)) {
            controllers.remove(from).pause().stop().destroy();
            idle();
        }
        return next;
    }

    /** The seed doctor (stubs/backend/seed.json) and the code the stand-in accepts for his mobile. */
    public static final String MOBILE = "13800000002";
    public static final String CODE = "123456";

    /**
     * Signs in as a user who agreed to the terms on an earlier start: the launcher leads to the login
     * screen, the mobile and code are typed, the terms ticked and the form sent; the first sync runs
     * and the main screen (IndexActivity) opens. Returns it.
     */
    public static Activity signIn() throws Exception {
        return signIn(MOBILE);
    }

    /** Signs in the seed account of this mobile from the app's start. */
    public static Activity signIn(String mobile) throws Exception {
        startBackend();
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
                .putString("show_privacy_agreement_", "N").putBoolean("newfirstuse", false).commit();
        Activity login = next(launch());
        ((EditText) login.findViewById(R.id.login_accountno)).setText(mobile);
        ((EditText) login.findViewById(R.id.login_password)).setText(CODE);
        login.findViewById(R.id.rl_agree).performClick();
        login.findViewById(R.id.login_btn_submit).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity loading = next(login);
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        return next(loading);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds (replies of the stand-in arrive on other
     * threads); the app's clock moves on as the real one does.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits for the background threads of the screen (its own Thread classes) to end: what they post is then queued. */
    public static void joinThreads(Class<?> screen) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(screen.getName() + "$")) t.join(15000);
        }
    }

    /** Waits for the AsyncTasks started so far (run one after another) to end, and idles: what they posted has then run. */
    public static void joinAsyncTasks() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(15, java.util.concurrent.TimeUnit.SECONDS);
        idle();
    }

    /** The next activity the given one started of the class, passing over what else was started meanwhile. */
    public static Activity nextOf(Activity from, Class<?> cls) throws Exception {
        waitFor(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            while (i != null && (i.getComponent() == null || !cls.getName().equals(i.getComponent().getClassName()))) {
                shadowOf(from).getNextStartedActivity();
                i = shadowOf(from).peekNextStartedActivity();
            }
            return i != null;
        });
        return next(from);
    }

    /** The text of every TextView under the view, joined. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The latest dialog shown, the main screen's red packet left aside (it is offered at each sign-in while untaken, whenever its reply comes). */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(R.id.tv_luckyMoney_number) == null) return shown.get(i);
        }
        return null;
    }

    /** The app's local database, as its screens open it. */
    public static net.tsz.afinal.FinalDb localDb() {
        return net.tsz.afinal.FinalDb.create(com.cyvonor.application.MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
                new com.cyvonor.doctor.listener.FinalDbUpdateListener());
    }

    /** Saves what the window of the view shows as target/screens/NAME.png. */
    public static File screenshot(View root, String name) throws Exception {
        root = root.getRootView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The text a QR code scanner reads off the picture ("" when it finds no code). */
    public static String qrText(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (com.google.zxing.ReaderException e) {
            return "";
        }
    }
}

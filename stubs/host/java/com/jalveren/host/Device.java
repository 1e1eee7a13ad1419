// Stand-in for the Android device and its user (host side; Robolectric plays the system): it launches the app's
// AppActivity through its real lifecycle, runs the main looper, waits for the app's background work, starts the
// activities the app asks for and hands their results back, grants the permissions the app asks for as the user
// would, passes intents for WeChat to the WeChat stand-in, and prints intents and dialogs meant for other apps.
package com.jalveren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.jalveren.fyplatform.AppActivity;
import com.jalveren.sdk.JalverenSDK;
import com.jalveren.sdk.module.R;
import com.jalveren.sdk.util.CodecUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class Device {

    public final Application application = RuntimeEnvironment.getApplication();
    public final AppActivity activity;
    /** The user answers permission requests with yes. */
    public boolean grantPermissions = true;
    /** The user leaves an unpaid pay page with the back key instead of its cancel button. */
    public boolean userPressesBack;
    /** Installed with {@link WeChatStandIn#install}. */
    public WeChatStandIn weChat;
    public final List<Intent> otherAppIntents = new ArrayList<Intent>();

    private final List<ActivityController<? extends Activity>> forResult = new ArrayList<ActivityController<? extends Activity>>();
    private final List<Integer> requestCodes = new ArrayList<Integer>();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<ActivityController<? extends Activity>>();
    private final PageRendererStandIn renderer = new PageRendererStandIn();
    private ShadowActivity.PermissionsRequest answeredRequest;
    private AlertDialog shownDialog;

    public Device() {
        // a device that has been up for a while, with its own id; like a device, no app takes what it cannot resolve
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // A new random ANDROID_ID is set for every Device, whereas a real device keeps the same id
        // from one run to the next.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        shadowOf(application).checkActivities(true);
        ComponentName permissionController = new ComponentName(application.getPackageManager().getPermissionControllerPackageName(), "GrantPermissionsActivity");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(permissionController);
        IntentFilter permissionRequests = new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
        permissionRequests.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(permissionController, permissionRequests);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** What the game does: one SDK call, then waits until the flow settles. */
    public GameCallback call(String module, String method, String params) throws Exception {
        GameCallback callback = new GameCallback(module + "." + method);
        System.out.println("call " + module + " " + method + " " + params);
        JalverenSDK.invokeSDKMethod(activity, CodecUtil.getSdkClass(module), method, params, callback);
        settle();
        return callback;
    }

    /** Starts one of the app's activities for the app's launcher, as an intent from outside would. */
    public void start(Class<? extends Activity> activityClass, Intent intent, int requestCode) throws Exception {
        forResult.add(Robolectric.buildActivity(activityClass, intent).setup());
        requestCodes.add(requestCode);
        settle();
    }

    /** Runs the main looper and every step below until nothing has happened for a while. */
    public void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = answerPermissions() | deliverIntents() | finishActivities() | showDialog() | usePages();
            quiet = acted || appThreadsBusy() ? 0 : quiet + 1;
            Thread.sleep(40);
        }
    }

    /** Starts one of the app's activities for an answer from outside (e.g. WeChat's), as the system does. */
    public void startFromOutside(Class<? extends Activity> activityClass, Intent intent) {
        running.add(Robolectric.buildActivity(activityClass, intent).setup());
    }

    private boolean answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return false;
        }
        answeredRequest = request;
        String[] permissions = request.requestedPermissions;
        int[] grants = new int[permissions.length];
        // Every permission in one request gets the same answer, whereas an Android user can grant
        // some and deny others within a single request.
        Arrays.fill(grants, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        System.out.println("permission request " + request.requestCode + " " + Arrays.toString(permissions)
                + (grantPermissions ? ": granted" : ": denied"));
        if (grantPermissions) {
            shadowOf(application).grantPermissions(permissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, permissions, grants);
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean deliverIntents() throws ClassNotFoundException {
        boolean acted = false;
        ShadowActivity.IntentForResult forResultIntent;
        while ((forResultIntent = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent intent = forResultIntent.intent;
            if (isOwn(intent)) {
                System.out.println("start for result " + forResultIntent.requestCode + ": " + intent);
                Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                forResult.add(Robolectric.buildActivity(target, intent).setup());
                requestCodes.add(forResultIntent.requestCode);
                acted = true;
            }
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            acted = true;
            if (weChat != null && weChat.receive(this, intent)) {
                continue;
            }
            if (!isOwn(intent) && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("intent to another app: " + intent.toUri(0));
                otherAppIntents.add(intent);
            }
        }
        return acted;
    }

    private boolean isOwn(Intent intent) {
        return intent.getComponent() != null && application.getPackageName().equals(intent.getComponent().getPackageName());
    }

    private boolean finishActivities() {
        boolean acted = false;
        for (int i = forResult.size() - 1; i >= 0; i--) {
            Activity page = forResult.get(i).get();
            if (page.isFinishing()) {
                ShadowActivity shadow = shadowOf(page);
                System.out.println("result " + shadow.getResultCode() + " of " + page.getClass().getSimpleName()
                        + ": " + (shadow.getResultIntent() == null ? null : shadow.getResultIntent().getExtras()));
                shadowOf(activity).callOnActivityResult(requestCodes.remove(i), shadow.getResultCode(), shadow.getResultIntent());
                forResult.remove(i).pause().stop().destroy();
                acted = true;
            }
        }
        for (int i = running.size() - 1; i >= 0; i--) {
            if (running.get(i).get().isFinishing()) {
                running.remove(i).pause().stop().destroy();
                acted = true;
            }
        }
        return acted;
    }

    /** The renderer shows each page; the user leaves a page that shows (the order still unpaid) with its cancel button or back. */
    private boolean usePages() throws Exception {
        boolean acted = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(forResult)) {
            Activity page = controller.get();
            if (!page.isFinishing() && renderer.render(page)) {
                System.out.println("user presses " + (userPressesBack ? "back" : "cancel") + " on " + page.getClass().getSimpleName());
                if (userPressesBack) {
                    page.onBackPressed();
                } else {
                    page.findViewById(R.id.btn_cancle).performClick();
                }
                acted = true;
            }
        }
        return acted;
    }

    private boolean showDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog == shownDialog || !dialog.isShowing()) {
            return false;
        }
        shownDialog = dialog;
        TextView message = dialog.findViewById(android.R.id.message);
        System.out.println("dialog: " + (message == null ? "" : message.getText()));
        return true;
    }

    /** The app's own background work: HttpUtil's requests and the threads it starts unnamed (the Alipay pay). */
    private static boolean appThreadsBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && (thread.getName().equals("HttpUtil") || thread.getName().startsWith("Thread-"))) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Gives app tests a shared harness: one local server started on first use, a reset and permission
 * grant before every test, and helpers that drive the real screens through Robolectric. Network
 * replies land on the main looper, so helpers that tap, select or log in follow each action with
 * settle and a fixed idle. This lets callbacks and delayed posts run. Store helpers open the
 * default realm and change orders inside transactions. Dialog, toast and started-activity helpers
 * read what the shadows recorded. Tests call these in the order a user would act: launch, log in,
 * then navigate.
 */
package com.belsatec.holiscope;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import okhttp3.OkHttpClient;
import stubs.server.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app inside Robolectric against the local server in stubs/, which starts once for all
 * tests, is reset to its data file before each, and stands in for the app's outside services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so one server is shared by every test class in the JVM; only its data is reset
     * between tests.
     */
    static LocalServer server;

    /** Starts the local server with the data file named by holiscope.data, and points the app at it. */
    static LocalServer server() throws IOException {
        if (server == null) {
            server = LocalServer.start(new File(System.getProperty("holiscope.data", "stubs/server/data.json")));
            // Set once, before any test body runs, because resetServer calls this first in every
            // test.
            System.setProperty("holiscope.server", server.url());
        }
        return server;
    }

    /** The launcher's intent for the app. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
    }

    /** Builds and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class name in the started intent picks the activity class. The same intent is passed
        // on so its extras reach the new screen, and setup takes it through create, start and
        // resume.
        return Robolectric.buildActivity((Class<A>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    @Before
    public void resetServer() throws IOException {
        // Resetting restores the data file's state, so changes one test makes on the server do not
        // reach the next test.
        server().reset();
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Realm realm() {
        return Realm.getDefaultInstance();
    }

    static String preference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, null);
    }

    /** Runs the main looper, where Retrofit calls back, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline: a condition still false after 10000 ms fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the network threads time to deliver replies between looper
                // runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until it and the app's API clients have had nothing to do for 300 ms. */
    static void settle() {
        // A one-element array, because the lambda cannot reassign a local. Each busy check moves
        // the quiet start forward, so a reply at 200 ms pushes the end past 500 ms.
        long[] quietSince = {System.currentTimeMillis()};
        waitFor(() -> {
            if (!shadowOf(Looper.getMainLooper()).isIdle() || requestsRunning()) {
                quietSince[0] = System.currentTimeMillis();
                return false;
            }
            return System.currentTimeMillis() - quietSince[0] > 300;
        });
    }

    private static boolean requestsRunning() {
        for (String url : new String[]{ApiUtils.BASE_URL, ApiUtils.ASSEMBLER_URL, ApiUtils.RAZORPAY_URL}) {
            // This works because getClient returns the same cached Retrofit the app uses, and its
            // default call factory is an OkHttpClient.
            if (((OkHttpClient) RetrofitClient.getClient(url).callFactory()).dispatcher().runningCallsCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Launches the app as the launcher does and returns the login screen it opens. */
    static LoginActivity launchToLogin() throws ClassNotFoundException {
        return follow(Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get());
    }

    /** Types the code and password into the login screen and taps LOGIN. */
    static void typeLogin(LoginActivity login, String code, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(code);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in from the launcher and returns the main screen, once login's fetches have landed. */
    static MainActivity login(String code, String password) throws ClassNotFoundException {
        LoginActivity login = launchToLogin();
        typeLogin(login, code, password);
        // Login counts as done only when the screen is finishing and the reasonCheck preference
        // has been written. settle then lets the remaining fetches land before the main screen is
        // built.
        waitFor(() -> login.isFinishing() && preference("reasonCheck") != null);
        settle();
        MainActivity main = follow(login);
        settle();
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the main looper's work due in the next milliseconds, such as delayed posts and frames. */
    static void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** Taps a drawer item as a user would and lets what it starts finish. */
    static void select(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(itemId, 0);
        settle();
        // settle only runs work that is already due; advancing the looper clock 600 ms also runs
        // delayed posts such as drawer and transition steps.
        idleFor(600);
    }

    /** Taps a view and lets what it starts finish. */
    static void tap(View view) {
        view.performClick();
        settle();
        idleFor(600);
    }

    /** The screen MainActivity shows in its container. */
    @SuppressWarnings("unchecked")
    static <F extends Fragment> F shown(MainActivity main) {
        return (F) main.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    /** The row at a position of a list, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idleFor(100);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // scroll and short idle come first; a row still off screen makes this throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the latest toast, the app's own toast layouts included. */
    static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // The app's own toast layouts carry their text in error_from_server, so that view is read
        // when present; plain toasts fall back to the shadow's text.
        View custom = toast.getView() == null ? null : toast.getView().findViewById(R.id.error_from_server);
        return custom != null ? ((TextView) custom).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The message of the latest of the app's alert boxes. */
    static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    static OrdersFromServer order(long awb) {
        return realm().where(OrdersFromServer.class).equalTo("awb_no", awb).findFirst();
    }

    /** Changes a stored order as the app's screens do, inside a transaction. */
    static void change(long awb, Consumer<OrdersFromServer> change) {
        realm().beginTransaction();
        change.accept(order(awb));
        realm().commitTransaction();
    }

    /** Drops an order from the store, as sync does when a new run sheet replaces the orders. */
    static void remove(long awb) {
        realm().beginTransaction();
        realm().where(OrdersFromServer.class).equalTo("awb_no", awb).findAll().deleteAllFromRealm();
        realm().commitTransaction();
    }

    /** Opens an order's detail as the lists' update action does. */
    static void openDetail(MainActivity main, long awb) {
        Bundle bundle = new Bundle();
        bundle.putLong("awb", awb);
        FragmentOrderDetail detail = new FragmentOrderDetail();
        detail.setArguments(bundle);
        // commit is asynchronous, so settle runs the transaction before the detail screen can be
        // read.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.containerView, detail).commit();
        settle();
    }

    /** Taps a camera view and answers the camera's request with a small photo. */
    static void takePhoto(MainActivity main, int cameraId) {
        tap(main.findViewById(cameraId));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // A 4 by 4 red bitmap under the "data" extra, the same shape as a camera thumbnail result.
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        settle();
    }

    /** True when the stored text is a base64 PNG, as the app stores photos and signatures. */
    static boolean isPng(String base64) {
        byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
        // In a PNG file's signature, bytes 1 to 3 spell "PNG", so those are checked after
        // decoding; a result of 8 bytes or fewer is rejected.
        return bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    }

    /** Taps OK on the latest of the app's alert boxes. */
    static void tapAlertOk() {
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_ok));
    }

    /** The services started since the last call, by class name, oldest first. */
    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each call drains the shadow's queue of started services, so a second call right after
        // returns an empty list.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }
}

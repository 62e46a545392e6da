/*
 * Drives the app's service managers (purchases, Google sign-in, tracking and video) as the engine
 * would. Each test sends a request by manager name and enum through send, lets Robolectric play
 * the store screen, sign-in screen or media player, then reads the answer back through received,
 * lastCall or the device log. Store products and purchases are seeded in AppStart.store before the
 * request goes out. Video tests keep the VideoActivity's controller in a field so a test can
 * rotate that same activity.
 */
package org.libsdl.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.libsdl.app.Video.VideoActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import solrolix.GoogleSignInManagerEnums;
import solrolix.InAppPurchaseManagerEnums;
import solrolix.TrackingManagerEnums;
import solrolix.VideoManagerEnums;

public class ServicesTest extends AppTestBase {
    private static final String IAP = "InAppPurchaseManager";

    /**
     * Prices are in millionths of the currency unit, so 1990000 micros is 1.99.
     */
    private static JSONObject product(String id, long micros, String currency) throws Exception {
        return new JSONObject().put("productId", id).put("price_amount_micros", micros).put("price_currency_code", currency);
    }

    /**
     * The request JSON is built by concatenation, so the id is not escaped; the ids used here hold
     * no quotes.
     */
    private static void buy(String productId) {
        send(IAP, InAppPurchaseManagerEnums.REQUEST_IAP_PURCHASE, "{\"productIdentifier\":\"" + productId + "\",\"purchaseType\":\"IN_APP\"}");
    }

    @Test
    public void purchaseSucceedsOrFailsWithTheStoreResult() throws Exception {
        AppStart.store.addProduct("inapp", product("gold", 1990000, "USD"));
        buy("gold");
        // The buy screen was started through an IntentSender; answering with its request code
        // delivers the store's result as if that screen had closed.
        int request = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\",\"purchaseToken\":\"token-1\"}");
        // RESPONSE_CODE 0 plus purchase data gives the success event, a JSON object mapping the
        // product id to its purchase token.
        shadowOf(activity).callOnActivityResult(request, Activity.RESULT_OK, paid);
        assertEquals("{\"gold\":\"token-1\"}", received(IAP, InAppPurchaseManagerEnums.EVENT_PURCHASE_SUCCESS));

        buy("gold");
        // A cancelled result with RESPONSE_CODE 1 gives the failure event, whose payload is only
        // the product id.
        shadowOf(activity).callOnActivityResult(request, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("gold", received(IAP, InAppPurchaseManagerEnums.EVENT_PURCHASE_FAILURE));

        // The app's manifest must request the store's billing permission.
        String[] asked = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(asked).contains("com.android.vending.BILLING"));
    }

    @Test
    public void purchaseOfOwnedUnlistedOrWithoutStore() throws Exception {
        AppStart.store.addProduct("inapp", product("gold", 1990000, "USD"));
        AppStart.store.addPurchase("inapp", "gold", "token-1");
        // Buying an owned product answers with the owned-products event, here a JSON array of ids
        // rather than the id-to-token object that purchasedProductsOfBothKinds gets.
        buy("gold");
        assertEquals("[\"gold\"]", received(IAP, InAppPurchaseManagerEnums.EVENT_GET_PURCHASED_PRODUCTS_SUCCESS));

        // silver was never added to the store, so buying it fails with its id.
        buy("silver");
        assertEquals("silver", received(IAP, InAppPurchaseManagerEnums.EVENT_PURCHASE_FAILURE));

        // With no billing service, the answers appear as native calls. lastCall checks the
        // manager, the event's ordinal and the payload, which is null for the purchased-products
        // failure.
        withoutStore();
        buy("gold");
        assertArrayEquals(new String[]{"nativeSendMessageToApp", IAP, "" + InAppPurchaseManagerEnums.EVENT_PURCHASE_FAILURE.ordinal(), "gold"}, lastCall());
        send(IAP, InAppPurchaseManagerEnums.REQUEST_GET_PURCHASED_PRODUCTS, "");
        assertArrayEquals(new String[]{"nativeSendMessageToApp", IAP, "" + InAppPurchaseManagerEnums.EVENT_GET_PURCHASED_PRODUCTS_FAILURE.ordinal(), null}, lastCall());
    }

    /** Starts the app again on a phone whose store has no billing service. */
    private void withoutStore() {
        activity.removeSplashImage();
        // Declaring the billing bind action unbindable makes the service connection fail for the
        // activity built next.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        activity = Robolectric.buildActivity(SlateMathV2Activity.class).setup().get();
        idle();
    }

    /**
     * The newest native call the shadow activity recorded, as the method name followed by its
     * arguments.
     */
    private static String[] lastCall() {
        return ShadowSlateMathV2Activity.calls.get(ShadowSlateMathV2Activity.calls.size() - 1);
    }

    @Test
    public void pricesInEachProductsCurrency() throws Exception {
        // 3000000000 micros is 3,000 yen.
        AppStart.store.addProduct("inapp", product("gold", 3000000000L, "JPY"));
        AppStart.store.addProduct("subs", product("yearly", 47880000, "EUR"));
        // The first productsInfo entry is a JSON string holding an object and the second is a
        // plain object, so the manager must read both forms.
        send(IAP, InAppPurchaseManagerEnums.REQUEST_IAP_UPDATE_PRICES, "{\"productsInfo\":["
                + "\"{\\\"id\\\":\\\"gold\\\",\\\"purchaseType\\\":\\\"IN_APP\\\",\\\"billPeriod\\\":1}\","
                + "{\"id\":\"yearly\",\"purchaseType\":\"SUBSCRIPTION\",\"billPeriod\":12}]}");
        // The prices can arrive after send returns, so the loop polls up to 500 times at 10 ms,
        // about five seconds, before reading them.
        for (int i = 0; i < 500 && received(IAP, InAppPurchaseManagerEnums.RESPONSE_PRODUCT_PRICES) == null; i++)
            Thread.sleep(10);
        JSONObject prices = new JSONObject(received(IAP, InAppPurchaseManagerEnums.RESPONSE_PRODUCT_PRICES));
        assertEquals("{\"fullPrice\":\"¥3,000.00\",\"perBillPeriod\":\"¥3,000.00\"}", prices.getString("gold"));
        // The yearly subscription spans a 12-month bill period, so its per-period price is 47.88 /
        // 12 = 3.99, while the one-month gold price stays whole.
        assertEquals("{\"fullPrice\":\"€47.88\",\"perBillPeriod\":\"€3.99\"}", prices.getString("yearly"));
    }

    @Test
    public void purchasedProductsOfBothKinds() throws Exception {
        // Purchases of both kinds, inapp and subs, merge into one id-to-token object; a length of
        // 2 shows that nothing else is listed.
        AppStart.store.addPurchase("inapp", "gold", "token-1");
        AppStart.store.addPurchase("subs", "yearly", "token-2");
        send(IAP, InAppPurchaseManagerEnums.REQUEST_GET_PURCHASED_PRODUCTS, "");
        JSONObject owned = new JSONObject(received(IAP, InAppPurchaseManagerEnums.EVENT_GET_PURCHASED_PRODUCTS_SUCCESS));
        assertEquals("token-1", owned.getString("gold"));
        assertEquals("token-2", owned.getString("yearly"));
        assertEquals(2, owned.length());
    }

    /**
     * Asks for sign-in and returns the started screen's intent, which the caller answers through
     * receiveResult.
     */
    private Intent signIn() {
        send("GoogleSignInManager", GoogleSignInManagerEnums.REQUEST_GOOGLE_SIGN_IN, "");
        return signInScreen();
    }

    private Intent signInScreen() {
        // Checks that the started activity is the sign-in screen and that its options ask for the
        // email and for a server client id, of which only the ending is compared.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Auth.ACTION_SIGN_IN, screen.getAction());
        assertTrue(screen.getBooleanExtra("requestEmail", false));
        assertTrue(screen.getStringExtra("serverClientId").endsWith("_CLIENT_ID.apps.googleusercontent.com"));
        return screen;
    }

    @Test
    public void googleSignInThenSignOut() {
        // In the Auth stub, sign-out succeeds only while the client is connected, so signing out
        // before any sign-in gives the failure message.
        send("GoogleSignInManager", GoogleSignInManagerEnums.REQUEST_GOOGLE_SIGN_OUT, "");
        assertEquals("Google Sign out failure", received("GoogleSignInManager", GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_OUT_FAILURE));
        // The result's email and idToken extras come back in the success JSON as email and token.
        shadowOf(activity).receiveResult(signIn(), Activity.RESULT_OK, new Intent().putExtra("email", "ada@example.com").putExtra("idToken", "id-1"));
        assertEquals("{\"token\":\"id-1\",\"email\":\"ada@example.com\"}",
                received("GoogleSignInManager", GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_IN_SUCCESS));

        send("GoogleSignInManager", GoogleSignInManagerEnums.REQUEST_GOOGLE_SIGN_OUT, "");
        assertEquals("Google Sign out success", received("GoogleSignInManager", GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_OUT_SUCCESS));
    }

    @Test
    public void googleSignInWithoutAccountFailsAndCanBeAskedAgain() {
        // With no email extra the result holds no account, so sign-in fails. Calling signIn again
        // must still open the sign-in screen.
        shadowOf(activity).receiveResult(signIn(), Activity.RESULT_CANCELED, new Intent());
        assertEquals("Google Sign in failure", received("GoogleSignInManager", GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_IN_FAILURE));
        signIn();
    }

    @Test
    public void googleSignInOnceThePlayServicesFailureIsResolved() {
        // Without the Play services package, the request starts the store page for it as the
        // resolution instead of the sign-in screen.
        shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
        send("GoogleSignInManager", GoogleSignInManagerEnums.REQUEST_GOOGLE_SIGN_IN, "");
        Intent resolution = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=com.google.android.gms", resolution.getDataString());
        shadowOf(activity).receiveResult(resolution, Activity.RESULT_CANCELED, null);
        assertEquals("Google Sign in failure", received("GoogleSignInManager", GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_IN_FAILURE));

        send("GoogleSignInManager", GoogleSignInManagerEnums.REQUEST_GOOGLE_SIGN_IN, "");
        resolution = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Services are installed before the resolution returns OK; idle then lets the retried
        // sign-in open its screen.
        AppStart.installPlayServices();
        shadowOf(activity).receiveResult(resolution, Activity.RESULT_OK, null);
        idle();
        signInScreen();

        ShadowSlateMathV2Activity.calls.clear();
        // The manager is read by reflection from the activity's private mManagers map, keyed by
        // manager name, so that its connection-failure callback can be called directly.
        GoogleSignInManager manager = (GoogleSignInManager) ((Map<?, ?>) ReflectionHelpers.getField(activity, "mManagers")).get("GoogleSignInManager");
        manager.onConnectionFailed(new ConnectionResult(null));
        assertEquals("Google Sign in failure", received("GoogleSignInManager", GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_IN_FAILURE));
    }

    @Test
    public void trackingReachesEachServiceAndDestroyFlushesMixpanel() {
        // The same event reaches Mixpanel as JSON with appPlatform added, AppsFlyer as a Map and
        // Firebase as a Bundle, each of which the stubs write to the log under its own tag.
        String event = "{\"type\":\"lesson_done\",\"data\":{\"score\":3}}";
        send("TrackingManager", TrackingManagerEnums.REQUEST_TRACK_MIXPANEL_EVENT, event);
        send("TrackingManager", TrackingManagerEnums.REQUEST_TRACK_APPS_FLYER_EVENT, event);
        send("TrackingManager", TrackingManagerEnums.REQUEST_TRACK_FIREBASE_ANALYTICS_EVENT, event);
        send("TrackingManager", TrackingManagerEnums.REQUEST_LOG_CRASHLYTICS_EVENT, "crashed here");
        assertEquals("track lesson_done {\"score\":3,\"appPlatform\":\"Android\"}", lastLog("Mixpanel"));
        assertEquals("trackEvent lesson_done {score=3}", lastLog("AppsFlyer"));
        assertEquals("logEvent lesson_done Bundle[{score=3}]", lastLog("FirebaseAnalytics"));
        assertEquals("crashed here", lastLog("Crashlytics"));

        // An event without data still sends an empty map and an empty bundle.
        send("TrackingManager", TrackingManagerEnums.REQUEST_TRACK_APPS_FLYER_EVENT, "{\"type\":\"opened\"}");
        send("TrackingManager", TrackingManagerEnums.REQUEST_TRACK_FIREBASE_ANALYTICS_EVENT, "{\"type\":\"opened\"}");
        assertEquals("trackEvent opened {}", lastLog("AppsFlyer"));
        assertEquals("logEvent opened Bundle[{}]", lastLog("FirebaseAnalytics"));

        // The lifecycle must pass through pause and stop before destroy, and destroying the
        // activity must flush Mixpanel.
        AppStart.controller.pause().stop().destroy();
        assertEquals("flush", lastLog("Mixpanel"));
    }

    /**
     * Null when nothing was logged under the tag; otherwise the newest message.
     */
    private static String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Set by playVideo and used afterwards to change the configuration of the same activity.
     */
    private ActivityController<VideoActivity> videoController;

    /** Plays a video as the engine asks, up to the point where its surface exists and the player is prepared. */
    private VideoActivity playVideo(String options) {
        // Every source reports a 10000 ms duration and no preparation delay, so the ten-second
        // wait in videoFitsTheScreenSkipsAndEnds reaches the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        send("VideoManager", VideoManagerEnums.REQUEST_PLAY_VIDEO,
                "{\"video\":\"intro.mp4\",\"bounds\":{\"width\":1024,\"height\":768}," + options + "}");
        // The video activity is built from the intent the app started, so it receives the
        // request's extras.
        videoController = Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        VideoActivity video = videoController.get();
        SurfaceView surface = video.findViewById(R.id.video_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder makes no callbacks on its own, so surfaceCreated is fired by hand on
        // each registered callback.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        idle();
        return video;
    }

    @Test
    public void videoFitsTheScreenSkipsAndEnds() {
        VideoActivity video = playVideo("\"isSkippable\":true,\"isMute\":true");
        ViewGroup.LayoutParams size = video.findViewById(R.id.video_view).getLayoutParams();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, size.width);
        // The 1024 by 768 bounds take the full screen width and keep their ratio: at 1080 pixels
        // wide the height is 1080 * 768 / 1024 = 810.
        assertEquals(screenWidth * 768 / 1024, size.height);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(org.libsdl.app.Video.VideoManager.mediaPlayer).getState());
        // isMute true sets the player's volume to 0.
        assertEquals(0f, shadowOf(org.libsdl.app.Video.VideoManager.mediaPlayer).getLeftVolume(), 0f);

        View skip = video.findViewById(R.id.skip_button);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals("1000", received("VideoManager", VideoManagerEnums.RESPONSE_VIDEO_SKIP_CLICKED));
        assertTrue(video.isFinishing());

        video = playVideo("\"isSkippable\":false,\"isMute\":false");
        assertNotEquals(View.VISIBLE, video.findViewById(R.id.skip_button).getVisibility());
        // Turning the screen must neither recreate the activity nor stop the player.
        videoController.configurationChange(turned());
        assertSame(video, videoController.get());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(org.libsdl.app.Video.VideoManager.mediaPlayer).getState());
        // Advancing the main looper by 10 s plays the whole 10000 ms video; the end reports time
        // 10.0 and finishes the activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("10.0", received("VideoManager", VideoManagerEnums.RESPONSE_VIDEO_TIME_UPDATE));
        assertTrue(video.isFinishing());
    }

    @Test
    public void videoStopsAfterTheGivenTime() throws Exception {
        // stopAfter 2 ends the 10 s video after two seconds.
        VideoActivity video = playVideo("\"isSkippable\":false,\"isMute\":false,\"stopAfter\":2");
        // The time update may come off the main thread, so each round both advances the main
        // looper 200 ms and sleeps, for up to 100 rounds.
        for (int i = 0; i < 100 && received("VideoManager", VideoManagerEnums.RESPONSE_VIDEO_TIME_UPDATE) == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(Float.parseFloat(received("VideoManager", VideoManagerEnums.RESPONSE_VIDEO_TIME_UPDATE)) >= 2);
        assertTrue(video.isFinishing());
    }
}

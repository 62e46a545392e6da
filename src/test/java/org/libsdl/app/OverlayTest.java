/*
 * Drives the overlay manager's controls through engine messages. Each test adds controls from JSON
 * descriptions with a tag, changes them by tag, and checks both the views on the activity layout
 * and the replies recorded toward the engine. find returns the newest matching child, so a later
 * control of the same kind hides earlier ones from it. Video tests involve a thread that toggles
 * the engine surface, so they poll with sleeps and looper idles. The remaining tests cover intents
 * for store pages, e-mail and sharing, image saving, and the storage permission flow.
 */
package org.libsdl.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solrolix.NativeOverlayManagerEnums.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

import solrolix.NativeOverlayManagerEnums;

public class OverlayTest extends AppTestBase {
    /**
     * Placement shared by most controls; assertAtBounds checks x 10 and y 20 after layout.
     */
    private static final String BOUNDS = "\"bounds\":{\"x\":10,\"y\":20,\"width\":200,\"height\":40}";

    private static void overlay(NativeOverlayManagerEnums message, String data) {
        send("NativeOverlayManager", message, data);
    }

    private static String reply(NativeOverlayManagerEnums message) {
        return received("NativeOverlayManager", message);
    }

    /** The newest view of this type (or a subclass) on the overlay, or null. */
    private <T extends View> T find(Class<T> type) {
        ViewGroup layout = activity.getLayout();
        // Scans from the last child, so the most recently added match wins; Button and EditText
        // also match TextView, because both are subclasses of it.
        for (int i = layout.getChildCount() - 1; i >= 0; i--)
            if (type.isInstance(layout.getChildAt(i)))
                return type.cast(layout.getChildAt(i));
        return null;
    }

    /** The control is laid out at BOUNDS' x and y. */
    private static void assertAtBounds(View control) {
        // Idling first lets a layout pass set left and top from the margins.
        idle();
        assertArrayEquals(new int[]{10, 20}, new int[]{control.getLeft(), control.getTop()});
    }

    @Test
    public void textFieldEditing() {
        overlay(REQUEST_ADD_TEXT_FIELD, "{\"tag\":\"name\"," + BOUNDS + "}");
        EditText field = find(EditText.class);
        // Fields are single-line unless "multiline" is true, which is checked at the end of this
        // test.
        assertTrue(field.isSingleLine());

        overlay(REQUEST_SET_TEXT, "{\"tag\":\"name\",\"text\":\"Ada\"}");
        // Setting text by request still reports TEXT_FIELD_DID_EDIT with the full text.
        assertEquals("{\"tag\":\"name\",\"text\":\"Ada\"}", reply(TEXT_FIELD_DID_EDIT));
        overlay(REQUEST_APPEND_TEXT, "{\"tag\":\"name\",\"text\":\" L\"}");
        assertEquals("Ada L", field.getText().toString());
        // Clear takes the bare tag, not JSON, as do the removal requests.
        overlay(REQUEST_CLEAR_TEXT, "name");
        assertEquals("", field.getText().toString());

        overlay(REQUEST_SET_SECURED, "{\"tag\":\"name\",\"secured\":true}");
        // A secured field uses the text class with the password variation, both bits set.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        overlay(REQUEST_SET_TEXT_FIELD_ENABLED, "{\"tag\":\"name\",\"enabled\":false}");
        assertFalse(field.isEnabled());
        overlay(REQUEST_SET_BOUNDS, "{\"tag\":\"name\",\"bounds\":{\"x\":5,\"y\":6,\"width\":70,\"height\":30}}");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) field.getLayoutParams();
        // x goes to leftMargin, y to topMargin, and width and height to the size.
        assertArrayEquals(new int[]{5, 6, 70, 30}, new int[]{params.leftMargin, params.topMargin, params.width, params.height});
        overlay(REQUEST_SET_PROPERTIES, "{\"tag\":\"name\",\"textColor\":-65536}");
        // -65536 is 0xFFFF0000 as a signed int, so the color passes through unchanged.
        assertEquals(0xffff0000, field.getCurrentTextColor());

        overlay(REQUEST_ADD_TEXT_FIELD, "{\"tag\":\"notes\",\"multiline\":true," + BOUNDS + "}");
        assertFalse(find(EditText.class).isSingleLine());
    }

    @Test
    public void textFieldFocusReturnAndEvents() {
        overlay(REQUEST_ADD_TEXT_FIELD, "{\"tag\":\"name\"," + BOUNDS + "}");
        EditText field = find(EditText.class);

        overlay(REQUEST_SET_FOCUS, "name");
        assertSame(field, activity.getCurrentFocus());
        // A focus request also reports FOCUS_GAINED with just the tag.
        assertEquals("{\"tag\":\"name\"}", reply(FOCUS_GAINED));

        field.setText("42");
        // The IME done action reports the field's current text as a return.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("{\"tag\":\"name\",\"text\":\"42\"}", reply(TEXT_FIELD_DID_RETURN));

        overlay(REQUEST_CLEAR_FOCUS, "");
        assertNotSame(field, activity.getCurrentFocus());
        // Losing focus reports the text the field holds at that moment.
        assertEquals("{\"tag\":\"name\",\"text\":\"42\"}", reply(FOCUS_LOST));
    }

    @Test
    public void textFieldRemoval() {
        overlay(REQUEST_ADD_TEXT_FIELD, "{\"tag\":\"a\"," + BOUNDS + "}");
        overlay(REQUEST_ADD_TEXT_FIELD, "{\"tag\":\"b\"," + BOUNDS + "}");
        overlay(REQUEST_ADD_TEXT_FIELD, "{\"tag\":\"c\"," + BOUNDS + "}");
        // Removing "a" leaves "b" and "c"; "c", the newest, is the one find returns and the one
        // that took the text.
        overlay(REQUEST_REMOVE_TEXT_FIELD, "a");
        overlay(REQUEST_SET_TEXT, "{\"tag\":\"c\",\"text\":\"left\"}");
        assertEquals("left", find(EditText.class).getText().toString());
        overlay(REQUEST_REMOVE_ALL_TEXT_FIELDS, "");
        assertNull(find(EditText.class));
    }

    @Test
    public void labelAndButton() {
        overlay(REQUEST_ADD_LABEL, "{\"tag\":\"title\",\"text\":\"Hello\"," + BOUNDS + "}");
        overlay(REQUEST_SET_TEXT, "{\"tag\":\"title\",\"text\":\"Bye\"}");
        assertEquals("Bye", find(TextView.class).getText().toString());
        assertAtBounds(find(TextView.class));

        overlay(REQUEST_ADD_BUTTON, "{\"tag\":\"ok\",\"text\":\"OK\"," + BOUNDS + "}");
        Button button = find(Button.class);
        overlay(REQUEST_SET_TEXT, "{\"tag\":\"ok\",\"text\":\"Go\"}");
        // A button keeps its initial text: REQUEST_SET_TEXT does not change it.
        assertEquals("OK", button.getText().toString());
        assertAtBounds(button);
        button.performClick();
        // A click reports only the tag.
        assertEquals("{\"tag\":\"ok\"}", reply(BUTTON_CLICKED));
    }

    @Test
    public void switchStepperRadioAndPicker() {
        overlay(REQUEST_ADD_SWITCH, "{\"tag\":\"sound\"," + BOUNDS + "}");
        find(ToggleButton.class).performClick();
        assertAtBounds(find(ToggleButton.class));
        // One click turns the switch on, reported as checked true.
        assertEquals("{\"tag\":\"sound\",\"checked\":true}", reply(SWITCH_CLICKED));

        overlay(REQUEST_ADD_STEPPER, "{\"tag\":\"count\",\"value\":3," + BOUNDS + "}");
        NumberPicker stepper = find(NumberPicker.class);
        assertEquals(3, stepper.getValue());
        assertAtBounds(stepper);
        // The listener is called directly with old value 3 and new value 4; the reply carries only
        // the new value.
        shadowOf(stepper).getOnValueChangeListener().onValueChange(stepper, 3, 4);
        assertEquals("{\"tag\":\"count\",\"value\":4}", reply(STEPPER_BTN_CLICKED));

        overlay(REQUEST_ADD_RADIO_BTN, "{\"tag\":\"size\",\"list\":[\"S\",\"M\",\"L\"],\"checked\":0," + BOUNDS + "}");
        RadioGroup group = find(RadioGroup.class);
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        assertAtBounds(group);
        // Clicking the third button reports index 2.
        group.getChildAt(2).performClick();
        assertEquals("{\"tag\":\"size\",\"index\":2}", reply(RADIO_BTN_CLICKED));

        overlay(REQUEST_ADD_PICKER, "{\"tag\":\"grade\",\"list\":[\"1\",\"2\",\"3\"],\"checked\":1," + BOUNDS + "}");
        Spinner picker = find(Spinner.class);
        // "checked":1 selects the second item, "2".
        assertEquals("2", picker.getSelectedItem());
        assertAtBounds(picker);
        // Adding the picker with a preselected item sent no new RADIO_BTN_CLICKED, so the last
        // reply is still the radio's.
        assertEquals("{\"tag\":\"size\",\"index\":2}", reply(RADIO_BTN_CLICKED));
        picker.setSelection(0);
        // The selection callback runs only after the looper is idled; it reports under the
        // picker's tag with the same id that radio buttons use.
        idle();
        assertEquals("{\"tag\":\"grade\",\"index\":0}", reply(RADIO_BTN_CLICKED));
    }

    @Test
    public void removeOneHideAndRemoveAll() {
        overlay(REQUEST_ADD_BUTTON, "{\"tag\":\"ok\"," + BOUNDS + "}");
        overlay(REQUEST_ADD_TEXT_FIELD, "{\"tag\":\"name\"," + BOUNDS + "}");
        overlay(REQUEST_ADD_LABEL, "{\"tag\":\"title\"," + BOUNDS + "}");
        int children = activity.getLayout().getChildCount();

        // Removal by bare tag works for any kind of control.
        overlay(REQUEST_REMOVE_UI_CTRL, "ok");
        assertNull(find(Button.class));
        assertEquals(children - 1, activity.getLayout().getChildCount());

        overlay(REQUEST_SET_UI_CTRL_VISIBILITY, "{\"tag\":\"title\",\"visible\":false}");
        // Hidden means INVISIBLE, not GONE, so the control keeps its layout space.
        assertEquals(View.INVISIBLE, find(TextView.class).getVisibility());

        overlay(REQUEST_ADD_SWITCH, "{\"tag\":\"sound\"," + BOUNDS + "}");
        ToggleButton sound = find(ToggleButton.class);
        overlay(REQUEST_SET_UI_CTRL_VISIBILITY, "{\"tag\":\"sound\",\"visible\":false}");
        assertEquals(View.INVISIBLE, sound.getVisibility());
        overlay(REQUEST_SET_UI_CTRL_VISIBILITY, "{\"tag\":\"sound\",\"visible\":true}");
        assertEquals(View.VISIBLE, sound.getVisibility());
        overlay(REQUEST_REMOVE_UI_CTRL, "sound");
        assertNull(find(ToggleButton.class));

        overlay(REQUEST_ADD_SWITCH, "{\"tag\":\"sound\"," + BOUNDS + "}");
        overlay(REQUEST_REMOVE_ALL, "");
        // Worked out: the baseline, minus the button, plus the re-added switch, minus the field,
        // the label and the switch, gives baseline − 3.
        assertEquals(children - 3, activity.getLayout().getChildCount());
    }

    @Test
    public void malformedRequestLeavesOverlayAsItWas() {
        int children = activity.getLayout().getChildCount();
        // Truncated JSON and a label without bounds both add nothing and throw nothing into the
        // test.
        overlay(REQUEST_ADD_BUTTON, "{\"tag\":\"ok\",");
        overlay(REQUEST_ADD_LABEL, "{\"tag\":\"no bounds\"}");
        assertEquals(children, activity.getLayout().getChildCount());
    }

    @Test
    public void webView() {
        // Type "string" loads the data as HTML through loadDataWithBaseURL, and type "url" loads
        // it as an address.
        overlay(REQUEST_ADD_WEBVIEW, "{\"tag\":\"page\",\"data\":\"<b>hi</b>\",\"type\":\"string\"," + BOUNDS + "}");
        assertEquals("<b>hi</b>", shadowOf(find(WebView.class)).getLastLoadDataWithBaseURL().data);
        overlay(REQUEST_ADD_WEBVIEW, "{\"tag\":\"web\",\"data\":\"https://example.com/\",\"type\":\"url\",\"showLoadingIndicator\":true," + BOUNDS + "}");
        WebView web = find(WebView.class);
        assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());

        // Loading into an existing webview reads "inData", not "data".
        overlay(REQUEST_LOAD_IN_WEBVIEW, "{\"tag\":\"web\",\"inData\":\"https://example.com/2\",\"type\":\"url\"}");
        assertEquals("https://example.com/2", shadowOf(web).getLastLoadedUrl());
        // originX and originY set the margins, and width and height set the size.
        overlay(REQUEST_SET_WEBVIEW_SIZE, "{\"tag\":\"web\",\"width\":300,\"height\":100,\"originX\":4,\"originY\":8}");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
        assertArrayEquals(new int[]{4, 8, 300, 100}, new int[]{params.leftMargin, params.topMargin, params.width, params.height});

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link in the app's own scheme is consumed: the part after the scheme is reported with
        // JSON-escaped slashes and navigationType 0.
        assertTrue(client.shouldOverrideUrlLoading(web, "matific-android:lesson/3"));
        assertEquals("{\"tag\":\"web\",\"url\":\"lesson\\/3\",\"navigationType\":0}", reply(WEBVIEW_LINK_CLICKED));
        // showLoadingIndicator adds a LinearLayout spinner over the page until a stop request
        // removes it.
        assertNotNull("spinner shown", find(LinearLayout.class));
        overlay(REQUEST_STOP_WEBVIEW_SPINNER, "{\"tag\":\"web\"}");
        assertNull(find(LinearLayout.class));
        client.onPageFinished(web, "https://example.com/3");
        // A finished page reports its URL.
        assertEquals("{\"tag\":\"web\",\"url\":\"https:\\/\\/example.com\\/3\"}", reply(WEBVIEW_PAGE_LOADED));

        overlay(REQUEST_REMOVE_WEBVIEW, "web");
        overlay(REQUEST_REMOVE_WEBVIEW, "page");
        assertNull(find(WebView.class));
    }

    /** Waits for the video's thread to give the engine's surface this visibility. */
    private void awaitSurface(int visibility) throws InterruptedException {
        // Polls for up to 300 × 10 ms, idling each time so main-thread work posted by the video's
        // thread runs.
        for (int i = 0; i < 300 && activity.getSDLSurface().getVisibility() != visibility; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(visibility, activity.getSDLSurface().getVisibility());
    }

    @Test
    public void videoControlEndsAndHidesAsAsked() throws Exception {
        overlay(REQUEST_ADD_VIDEO, "{\"tag\":\"intro\",\"video\":\"intro\",\"hideOnCompletion\":true,\"autoHideVideoTimeMilliSeconds\":0," + BOUNDS + "}");
        VideoView video = find(VideoView.class);
        // The video name resolves to the app's raw resource URI, and playback starts at once.
        assertEquals("android.resource://org.libsdl.app/raw/intro", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // While a video plays the engine surface is hidden; here the completion shows it again.
        awaitSurface(View.INVISIBLE);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Completion reports VIDEO_FINISHED_PLAYING with empty data, and hideOnCompletion true
        // also hides the view.
        assertEquals("", reply(VIDEO_FINISHED_PLAYING));
        assertEquals(View.INVISIBLE, video.getVisibility());
        awaitSurface(View.VISIBLE);

        overlay(REQUEST_ADD_VIDEO, "{\"tag\":\"keep\",\"video\":\"intro\",\"hideOnCompletion\":false,\"autoHideVideoTimeMilliSeconds\":0," + BOUNDS + "}");
        VideoView kept = find(VideoView.class);
        awaitSurface(View.INVISIBLE);
        // Cleared so the check below sees only this video's completion.
        ShadowSlateMathV2Activity.calls.clear();
        shadowOf(kept).getOnCompletionListener().onCompletion(null);
        assertEquals("", reply(VIDEO_FINISHED_PLAYING));
        // With hideOnCompletion false, the view stays visible after the video ends.
        assertEquals(View.VISIBLE, kept.getVisibility());
        overlay(REQUEST_SET_UI_CTRL_VISIBILITY, "{\"tag\":\"keep\",\"visible\":false}");
        // Hiding the video with the generic visibility request also brings the engine surface
        // back.
        assertEquals(View.INVISIBLE, kept.getVisibility());
        awaitSurface(View.VISIBLE);

        // Removing one of two videos leaves the other's auto-hide running.
        overlay(REQUEST_ADD_VIDEO, "{\"tag\":\"a\",\"video\":\"intro\",\"hideOnCompletion\":false,\"autoHideVideoTimeMilliSeconds\":1000," + BOUNDS + "}");
        overlay(REQUEST_ADD_VIDEO, "{\"tag\":\"b\",\"video\":\"intro\",\"hideOnCompletion\":false,\"autoHideVideoTimeMilliSeconds\":1000," + BOUNDS + "}");
        VideoView b = find(VideoView.class);
        Thread.sleep(600);
        awaitSurface(View.INVISIBLE);
        overlay(REQUEST_REMOVE_UI_CTRL, "a");
        // Removing "a" shows the engine surface again even though "b" remains.
        awaitSurface(View.VISIBLE);
        // Seeking "b" to 2000 ms takes it past its 1000 ms auto-hide time; the loop waits up to
        // about 1 s for VIDEO_HIDDEN.
        b.seekTo(2000);
        for (int i = 0; i < 100 && reply(VIDEO_HIDDEN) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("", reply(VIDEO_HIDDEN));
    }

    @Test
    public void backgroundStoragePathAndEmail() {
        overlay(REQUEST_SEND_APP_TO_BACKGROUND, "");
        // Sending the app to the background starts an intent with the home category.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        overlay(REQUEST_EXTERNAL_STORAGE_PATH, "");
        assertEquals("/storage/emulated", reply(EXTERNAL_STORAGE_PATH));

        overlay(REQUEST_SEND_EMAIL, "{\"email\":\"a@b.c\",\"subject\":\"A & B\"}");
        // The mailto intent arrives wrapped in EXTRA_INTENT, as a chooser carries it.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The address and subject are percent-encoded (@ as %40, a space as %20, & as %26), and
        // the body is empty.
        assertEquals("mailto:a%40b.c?subject=A%20%26%20B&body=", email.getDataString());
    }

    @Test
    public void storePagesReportTheirClosing() {
        overlay(REQUEST_OPEN_APP_STORE, "");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=org.libsdl.app", store.getDataString());
        shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals("", reply(RESPONSE_APP_STORE_CLOSED));

        ShadowSlateMathV2Activity.calls.clear();
        overlay(REQUEST_OPEN_DEVELOPER_PAGE, "");
        Intent developer = shadowOf(activity).getNextStartedActivity();
        assertTrue(developer.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
        shadowOf(activity).receiveResult(developer, Activity.RESULT_OK, null);
        assertEquals("", reply(RESPONSE_APP_STORE_CLOSED));

        ShadowSlateMathV2Activity.calls.clear();
        overlay(REQUEST_OPEN_DEVICE_SETTINGS, "");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // The device settings page also returns a result, but it reports nothing.
        assertNull(reply(RESPONSE_APP_STORE_CLOSED));
    }

    @Test
    public void facebookShareAndAppInStore() {
        String link = "https://mathgarden.example/score?kid=ana&level=3";
        overlay(REQUEST_SHARE_LINK_ON_FACEBOOK, link);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.facebook.com/sharer/sharer.php", web.getData().buildUpon().clearQuery().toString());
        // With no app to share with, the link opens the web sharer and is carried in the u query
        // parameter; that page's result also reports RESPONSE_APP_STORE_CLOSED.
        assertEquals(link, web.getData().getQueryParameter("u"));
        shadowOf(activity).receiveResult(web, Activity.RESULT_CANCELED, null);
        assertEquals("", reply(RESPONSE_APP_STORE_CLOSED));

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        // Once a package resolves ACTION_SEND for text/plain, the share targets that package
        // directly and passes the link as EXTRA_TEXT.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        overlay(REQUEST_SHARE_LINK_ON_FACEBOOK, "https://example.com/a");
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", app.getPackage());
        assertEquals("https://example.com/a", app.getStringExtra(Intent.EXTRA_TEXT));

        overlay(REQUEST_IS_APP_IN_STORE, "org.libsdl.app");
        // The app's own id is reported as existing, and an unknown id as not existing.
        assertEquals("{\"appId\":\"org.libsdl.app\",\"exists\":true}", reply(RESPONSE_IS_APP_IN_STORE));
        overlay(REQUEST_IS_APP_IN_STORE, "com.example.absent");
        assertEquals("{\"appId\":\"com.example.absent\",\"exists\":false}", reply(RESPONSE_IS_APP_IN_STORE));
    }

    @Test
    public void saveCachedImage() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        // The bundled splash PNG is copied into the cache to serve as the image to save.
        Files.copy(Paths.get("src/main/res/drawable/splash_image.png"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        overlay(REQUEST_SAVE_CACHED_IMAGE_TO_DEVICE, "{\"resourcePath\":\"" + image + "\",\"albumName\":\"Math\"}");
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Math/shot.png");
        // With an album name, the image is copied to Pictures/Math under the same file name.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy.toPath()));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        overlay(REQUEST_SAVE_CACHED_IMAGE_TO_DEVICE, "{\"resourcePath\":\"" + image + "\",\"albumName\":\"\"}");
        // With an empty album name, the image is inserted through MediaStore instead.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void galleryAccessPermission() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        overlay(REQUEST_CHECK_GALLERY_ACCESS_PERMISSION, "");
        // With the permission granted, the answer "true" comes back at once.
        assertEquals("{\"response\":\"true\"}", reply(RESPONSE_GALLERY_ACCESS));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSlateMathV2Activity.calls.clear();
        overlay(REQUEST_CHECK_GALLERY_ACCESS_PERMISSION, "");
        // With the permission denied, there is no immediate answer; the app requests
        // WRITE_EXTERNAL_STORAGE and replies from onRequestPermissionsResult, true or false
        // according to the grant result.
        assertNull(reply(RESPONSE_GALLERY_ACCESS));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("{\"response\":\"true\"}", reply(RESPONSE_GALLERY_ACCESS));
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("{\"response\":\"false\"}", reply(RESPONSE_GALLERY_ACCESS));
    }
}

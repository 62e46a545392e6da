/*
 * Connects an app that talks in numbered messages with native Android views and system screens
 * placed over the activity's layout. handleMessageFromApp matches each message id against enum
 * ordinals and, using a bare tag or JSON text as payload, creates, updates or removes overlay
 * controls kept in two tag-keyed maps, or starts system screens for home, email, store pages,
 * sharing, settings and gallery saves. Events from the controls, such as focus changes, edits,
 * clicks and web view loads, come back through public callbacks that pack the tag and values into
 * JSON and send them to the app under another enum ordinal. Activity and permission results arrive
 * through onActivityResult and onRequestPermissionsResult, where the request codes defined here
 * tie them to the screens this class started. A flag records that a store or share screen was
 * started and has not yet returned.
 */
package org.libsdl.app;

import android.Manifest.permission;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.Adapters.ButtonAdapter;
import org.libsdl.app.Adapters.RadioBtnAdapter;
import org.libsdl.app.Adapters.SMBaseAdapter;
import org.libsdl.app.Adapters.SpinnerAdapter;
import org.libsdl.app.Adapters.StepperAdapter;
import org.libsdl.app.Adapters.SwitchAdapter;
import org.libsdl.app.Adapters.TextFieldAdapter;
import org.libsdl.app.Adapters.TextViewAdapter;
import org.libsdl.app.Adapters.VideoAdapter;
import org.libsdl.app.Adapters.WebViewAdapter;

import solrolix.NativeOverlayManagerEnums;

/**
 * Inherits sendMessageToApp, mActivity and getActivity from CommunicationResponder; the layout
 * from getActivity().getLayout() is the parent for every overlay adapter and the view that takes
 * focus when focus is cleared.
 */
public class NativeOverlayManager extends CommunicationResponder
{
    /**
     * Request code for the store and developer pages; onActivityResult turns a result carrying it
     * into RESPONSE_APP_STORE_CLOSED.
     */
    protected static final int GOOGLE_PLAY_REQUEST_CODE = 22222;
    /**
     * Request code for the share screen; its result is reported with the same closed response as
     * the store code.
     */
    protected static final int FACEBOOK_REQUEST_CODE = 33333;
    /**
     * Matched in onRequestPermissionsResult to send the storage permission outcome back to the
     * app.
     */
    protected static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 44444;
    /**
     * Text fields by tag, kept apart from other controls so that the text messages (focus,
     * secured, set, append and clear text, enabled, bounds, properties) reach only text fields.
     * Being a TreeMap, bulk removal walks tags in sorted order.
     */
    protected TreeMap<String, TextFieldAdapter> textFieldAdapters = new TreeMap<String, TextFieldAdapter>();
    /**
     * Every other control by tag; values are stored as Object and cast to SMBaseAdapter or a
     * concrete adapter type where they are used, so a tag must hold the adapter type that the
     * message expects.
     */
    protected TreeMap<String, Object> uiCtrlsAdapters = new TreeMap<String, Object>();
    /**
     * Set just before a store page or the share screen is started and cleared by any
     * onActivityResult, whatever its request code.
     */
    protected boolean mWaitingForActivityResult = false;

    @Override // handler for all incoming messages from App
    public boolean handleMessageFromApp(int nMsg, String data)
    {
        try
        {
            // Ids are compared with enum ordinals, so both sides must share the same enum order. A
            // JSONException from a malformed payload or a missing key ends the dispatch silently.
            if (nMsg == NativeOverlayManagerEnums.REQUEST_ADD_TEXT_FIELD.ordinal())
                createTextField(new JSONObject(data));
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_REMOVE_TEXT_FIELD.ordinal())
                removeTextField(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_REMOVE_ALL.ordinal())
                removeAll();
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_REMOVE_ALL_TEXT_FIELDS.ordinal())
                removeAllTextFields();
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SET_FOCUS.ordinal())
            {
                // The payload for this message is the bare tag, not JSON; an unknown tag is
                // ignored.
                TextFieldAdapter f = getAdapter(data);
                if (f != null)
                    f.setFocus();
            }
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_CLEAR_FOCUS.ordinal())
                clearFocus();
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SET_SECURED.ordinal())
            {
                // Expects {"tag": ..., "secured": bool}; a missing key throws and the whole
                // message is dropped.
                JSONObject jsonData = new JSONObject(data);
                String tag = jsonData.getString("tag");
                boolean secured = jsonData.getBoolean("secured");
                TextFieldAdapter adapter = getAdapter(tag);

                if (adapter != null)
                    adapter.setSecured(secured);
            }
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SET_TEXT.ordinal())
            {
                JSONObject jsonData = new JSONObject(data);
                String tag = jsonData.getString("tag");
                TextFieldAdapter f = getAdapter(tag);

                // Read before the null check, so a payload without "text" is dropped even when no
                // control owns the tag.
                String text = jsonData.getString("text");

                if (f != null)
                    f.setText(text);
                else
                {
                    // Only reached when no text field owns this tag. Only a label's text is set; any
                    // other control keeps its own.
                    Object ctrl = uiCtrlsAdapters.get(tag);

                    // instanceof is also false for a missing tag, so a null entry needs no
                    // separate check.
                    if (ctrl instanceof TextViewAdapter)
                        ((TextViewAdapter) ctrl).setText(text);
                }
            }
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_APPEND_TEXT.ordinal())
            {
                JSONObject jsonData = new JSONObject(data);
                String tag = jsonData.getString("tag");
                TextFieldAdapter f = getAdapter(tag);

                if (f != null)
                    f.appendText(jsonData.getString("text"));
            }
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_CLEAR_TEXT.ordinal())
            {
                TextFieldAdapter f = getAdapter(data);
                if (f != null)
                    f.clearText();
            }
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SET_TEXT_FIELD_ENABLED.ordinal())
            {
                JSONObject jsonData = new JSONObject(data);
                String tag = jsonData.getString("tag");
                TextFieldAdapter f = getAdapter(tag);

                if (f != null)
                    f.setTextFieldEnabled(jsonData.getBoolean("enabled"));
            }
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SET_BOUNDS.ordinal())
            {
                JSONObject jsonData = new JSONObject(data);
                String tag = jsonData.getString("tag");
                TextFieldAdapter f = getAdapter(tag);

                if (f != null)
                    f.setBounds(jsonData.getJSONObject("bounds"));
            }
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SET_PROPERTIES.ordinal())
            {
                JSONObject jsonData = new JSONObject(data);
                String tag = jsonData.getString("tag");
                TextFieldAdapter f = getAdapter(tag);

                if (f != null)
                    f.setProperties(jsonData);
            }
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SEND_APP_TO_BACKGROUND.ordinal())
            {
                // Starting the home screen in a new task moves the app to the background without
                // finishing the activity.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(startMain);
            }
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_EXTERNAL_STORAGE_PATH.ordinal())
                sendMessageToApp(NativeOverlayManagerEnums.EXTERNAL_STORAGE_PATH.ordinal(), SlateUtils.getExternalStoragePath());
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_ADD_WEBVIEW.ordinal())
                createWebView(new JSONObject(data));
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_REMOVE_WEBVIEW.ordinal())
                removeWebview(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SET_WEBVIEW_SIZE.ordinal())
                 setWebViewFrame(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SET_UI_CTRL_VISIBILITY.ordinal())
                 setUiControlVisibility(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_LOAD_IN_WEBVIEW.ordinal())
                loadInWebView(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_STOP_WEBVIEW_SPINNER.ordinal())
                stopWebViewSpinner(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_ADD_SWITCH.ordinal())
                createSwitch(new JSONObject(data));
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_ADD_STEPPER.ordinal())
                createStepperBtn(new JSONObject(data));
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_ADD_RADIO_BTN.ordinal())
                createRadioBtn(new JSONObject(data));
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_ADD_PICKER.ordinal())
                createPicker(new JSONObject(data));
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_ADD_BUTTON.ordinal())
                createButton(new JSONObject(data));
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_ADD_LABEL.ordinal())
                createLabel(new JSONObject(data));
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_ADD_VIDEO.ordinal())
                createVideo(new JSONObject(data));
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_REMOVE_UI_CTRL.ordinal())
                removeUICtrl(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SEND_EMAIL.ordinal())
                sendEmail(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_OPEN_APP_STORE.ordinal())
                openPlayStore(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_OPEN_DEVELOPER_PAGE.ordinal())
                openDeveloperPage();
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SHARE_LINK_ON_FACEBOOK.ordinal())
                shareLinkOnFacebook(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_IS_APP_IN_STORE.ordinal())
                isAppInStore(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_SAVE_CACHED_IMAGE_TO_DEVICE.ordinal())
                saveCachedImageToDeviceGallery(data);
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_CHECK_GALLERY_ACCESS_PERMISSION.ordinal())
                requestWriteExternalStoragePermission();
            else if (nMsg == NativeOverlayManagerEnums.REQUEST_OPEN_DEVICE_SETTINGS.ordinal())
                openDeviceSettings();
        }
        catch (JSONException e) {}

        // Every message counts as handled, including unknown ids and payloads that failed to
        // parse.
        return true;
    }

    public void videoEvent(NativeOverlayManagerEnums event)
    {
        // Video events carry an empty payload; the event's own ordinal is the message id.
        sendMessageToApp(event.ordinal(), "");
    }

    /**
     * True from the start of a store or share screen until the next onActivityResult; the settings
     * screen does not set it.
     */
    public boolean isWaitingForActivityResult()
    {
        return this.mWaitingForActivityResult;
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Cleared for every request code, including the 0 used by openDeviceSettings.
        this.mWaitingForActivityResult = false;
        // The store and share codes send the same closed response, so the app cannot tell which
        // screen returned.
        if (requestCode == GOOGLE_PLAY_REQUEST_CODE || requestCode == FACEBOOK_REQUEST_CODE)
            sendMessageToApp(NativeOverlayManagerEnums.RESPONSE_APP_STORE_CLOSED.ordinal(), "");
    }

    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        // Results for other request codes are ignored here.
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE)
            handleExternalStoragePermissionRequestResult(permissions, grantResults);
    }

    /**
     * An existing text field with the same tag is kept and the new data ignored, so adding a tag a
     * second time does not change its bounds or properties.
     */
    protected void createTextField(JSONObject data) throws JSONException
    {
        String tag = data.getString("tag");
        TextFieldAdapter f = getAdapter(tag);

        if (f == null)
        {
            f = new TextFieldAdapter(this, this.getActivity().getLayout(), tag, data);
            textFieldAdapters.put(tag, f);
        }
    }

    protected void removeTextField(String tag)
    {
        TextFieldAdapter f = getAdapter(tag);
        if (f != null)
        {
            // Focus is cleared before removal so the keyboard is hidden and focus moves to the
            // layout instead of staying on a view that is about to go.
            if (f.isFocused())
                clearFocus();
            f.remove();
            textFieldAdapters.remove(tag);
        }
    }

    protected void removeUICtrl(String tag)
    {
        // A missing tag gives null and nothing happens.
        SMBaseAdapter adapter = (SMBaseAdapter) uiCtrlsAdapters.get(tag);

        if (adapter != null)
        {
            if (adapter.isFocused())
                clearFocus();
            adapter.remove();
            uiCtrlsAdapters.remove(tag);
        }
    }

    protected void removeAllTextFields()
    {
        // Entries are dropped only after the loop through clear(), since removing from the TreeMap
        // while walking its entry set would throw ConcurrentModificationException.
        for (Map.Entry<String, TextFieldAdapter> entry : textFieldAdapters.entrySet())
        {
            TextFieldAdapter f = entry.getValue();

            if (f.isFocused())
                clearFocus();
            f.remove();
        }

        textFieldAdapters.clear();
    }

    protected void removeAll()
    {
        removeAllTextFields();

        // An explicit iterator is used because iterator.remove is how entries can be deleted while
        // the map is being walked.
        Iterator<Map.Entry<String, Object>> iterator = uiCtrlsAdapters.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, Object> entry = iterator.next();
            try
            {
                SMBaseAdapter adapter = (SMBaseAdapter) entry.getValue();

                if (adapter.isFocused())
                    clearFocus();
                adapter.remove();
                // Reached only after the cast and remove() succeed, so an entry whose value is not
                // an SMBaseAdapter stays in the map.
                iterator.remove();
            }
            catch (ClassCastException e) {}
        }
    }

    protected void clearFocus()
    {
        // When the layout already holds focus there is nothing to clear, and the keyboard is left
        // as it is.
        if (mActivity.getCurrentFocus() != this.getActivity().getLayout())
        {
            hideKeyboard();
            // Giving focus to the layout takes it away from whichever overlay view held it.
            this.getActivity().getLayout().requestFocus();
        }
    }

    /**
     * Sends FOCUS_GAINED with {"tag": tag}; unlike the lose and return callbacks it leaves the
     * keyboard alone.
     */
    public void textBoxDidGainFocus(String tag)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            sendMessageToApp(NativeOverlayManagerEnums.FOCUS_GAINED.ordinal(), data.toString());
        }
        catch (JSONException e) {}
    }

    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard through the layout's window token; flag 0 adds no extra hide
        // conditions.
        inputManager.hideSoftInputFromWindow(this.getActivity().getLayout().getWindowToken(), 0);
    }

    /**
     * Reports the tag with the given text, then hides the keyboard; a JSONException while building
     * the payload skips the hide as well.
     */
    public void textBoxDidLoseFocus(String tag, String content)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            data.put("text", content);
            sendMessageToApp(NativeOverlayManagerEnums.FOCUS_LOST.ordinal(), data.toString());
            hideKeyboard();
        }
        catch (JSONException e) {}
    }

    /**
     * Same shape as the focus loss callback but sent as TEXT_FIELD_DID_RETURN, and it also
     * dismisses the keyboard.
     */
    public void textBoxDidReturn(String tag, String content)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            data.put("text", content);
            sendMessageToApp(NativeOverlayManagerEnums.TEXT_FIELD_DID_RETURN.ordinal(), data.toString());
            hideKeyboard();
        }
        catch (JSONException e) {}
    }

    /**
     * Sends the tag and the given text as TEXT_FIELD_DID_EDIT; the keyboard stays up.
     */
    public void textBoxDidEdit(String tag, String content)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            data.put("text", content);
            sendMessageToApp(NativeOverlayManagerEnums.TEXT_FIELD_DID_EDIT.ordinal(), data.toString());
        }
        catch (JSONException e) {}
    }

    /**
     * Looks only among text fields; controls in uiCtrlsAdapters are never returned, which is why
     * the text messages cannot reach them.
     */
    protected TextFieldAdapter getAdapter(String tag)
    {
        return textFieldAdapters.get(tag);
    }

    protected void createWebView(JSONObject data) throws JSONException
    {
        String tag = data.getString("tag");
        WebViewAdapter adapter = (WebViewAdapter) uiCtrlsAdapters.get(tag);

        // Like text fields, an existing web view under the tag is kept and the new data ignored.
        if (adapter == null)
        {
            adapter = new WebViewAdapter(this, this.getActivity().getLayout(), tag, data);
            uiCtrlsAdapters.put(tag, adapter);
        }
    }

    protected void removeWebview(String tag)
    {
        WebViewAdapter adapter = (WebViewAdapter) uiCtrlsAdapters.get(tag);
        if (adapter != null)
        {
            adapter.remove();
            uiCtrlsAdapters.remove(tag);
        }
    }

    protected void setUiControlVisibility(String msg)
    {
        try
        {
            JSONObject data = new JSONObject(msg);
            String tag = data.getString("tag");
            boolean setVisible = data.getBoolean("visible");
            SMBaseAdapter adapter = (SMBaseAdapter) uiCtrlsAdapters.get(tag);
            // Example: a control that is already visible gets {"visible": true} and the method
            // returns here without changing anything.
            if (adapter != null && adapter.getVisible() == setVisible)
                return;

            if (adapter != null)
            {
                // Focus is moved off a control only when it is being hidden.
                if (adapter.isFocused() && !setVisible)
                    this.clearFocus();
                adapter.setVisibility(setVisible);
            }
        }
        catch (JSONException e) {}
    }

    protected void setWebViewFrame(String msg)
    {
        try
        {
            JSONObject data = new JSONObject(msg);
            String tag = data.getString("tag");
            // All four ints are required; any missing key drops the whole request.
            int width = data.getInt("width");
            int height = data.getInt("height");
            int originX = data.getInt("originX");
            int originY = data.getInt("originY");
            WebViewAdapter adapter = (WebViewAdapter) uiCtrlsAdapters.get(tag);

            if (adapter != null)
                adapter.setFrame(width, height, originX, originY);
        }
        catch (JSONException e) {}
    }

    protected void loadInWebView(String msg)
    {
        try
        {
            JSONObject data = new JSONObject(msg);
            String tag = data.getString("tag");
            String inData = data.getString("inData");
            String type = data.getString("type");
            WebViewAdapter adapter = (WebViewAdapter) uiCtrlsAdapters.get(tag);

            if (adapter != null)
            {
                // "string" loads inData as page content; any other type value treats inData as a
                // URL.
                if (type.equals("string"))
                    adapter.loadString(inData);
                else
                    adapter.loadUrl(inData);
            }
        }
        catch (JSONException e) {}
    }

    protected void stopWebViewSpinner(String msg)
    {
        try
        {
            JSONObject data = new JSONObject(msg);
            String tag = data.getString("tag");
            WebViewAdapter adapter = (WebViewAdapter) uiCtrlsAdapters.get(tag);
            if (adapter != null)
                adapter.stopLoadingSpinner();
        }
        catch (JSONException e) {}
    }

    public void webviewLinkClicked(String tag, String url, int navigationType)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            data.put("url", url);
            // The navigation type is passed through unchanged as an int.
            data.put("navigationType", navigationType);
            sendMessageToApp(NativeOverlayManagerEnums.WEBVIEW_LINK_CLICKED.ordinal(), data.toString());
        }
        catch (JSONException e) {}
    }

    public void webViewPageLoaded(String tag, String url)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            data.put("url", url);
            sendMessageToApp(NativeOverlayManagerEnums.WEBVIEW_PAGE_LOADED.ordinal(), data.toString());
        }
        catch (JSONException e) {}
    }

    protected void createRadioBtn(JSONObject data) throws JSONException
    {
        String tag = data.getString("tag");
        // No lookup is done first; the new adapter takes over the tag's map entry through put.
        RadioBtnAdapter adapter = new RadioBtnAdapter(this, this.getActivity().getLayout(), tag, data);
        uiCtrlsAdapters.put(tag, adapter);
    }

    protected void createSwitch(JSONObject data) throws JSONException
    {
        String tag = data.getString("tag");
        SwitchAdapter adapter = new SwitchAdapter(this, this.getActivity().getLayout(), tag, data);
        uiCtrlsAdapters.put(tag, adapter);
    }

    protected void createStepperBtn(JSONObject data) throws JSONException
    {
        String tag = data.getString("tag");
        StepperAdapter adapter = new StepperAdapter(this, this.getActivity().getLayout(), tag, data);
        uiCtrlsAdapters.put(tag, adapter);
    }

    protected void createPicker(JSONObject data) throws JSONException
    {
        String tag = data.getString("tag");
        SpinnerAdapter adapter = new SpinnerAdapter(this, this.getActivity().getLayout(), tag, data);
        uiCtrlsAdapters.put(tag, adapter);
    }

    protected void createLabel(JSONObject data) throws JSONException
    {
        String tag = data.getString("tag");
        TextViewAdapter adapter = new TextViewAdapter(this, this.getActivity().getLayout(), tag, data);
        uiCtrlsAdapters.put(tag, adapter);
    }

    protected void createVideo(JSONObject data) throws JSONException
    {
        String tag = data.getString("tag");
        VideoAdapter adapter = new VideoAdapter(this, this.getActivity().getLayout(), tag, data);
        uiCtrlsAdapters.put(tag, adapter);
    }

    protected void createButton(JSONObject data) throws JSONException
    {
        String tag = data.getString("tag");
        ButtonAdapter adapter = new ButtonAdapter(this, this.getActivity().getLayout(), tag, data);
        uiCtrlsAdapters.put(tag, adapter);
    }

    public void switchClicked(String tag, boolean isChecked)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            data.put("checked", isChecked);
            sendMessageToApp(NativeOverlayManagerEnums.SWITCH_CLICKED.ordinal(), data.toString());
        }
        catch (JSONException e) {}
    }

    public void buttonClicked(String tag)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            sendMessageToApp(NativeOverlayManagerEnums.BUTTON_CLICKED.ordinal(), data.toString());
        }
        catch (JSONException e) {}
    }

    public void ctrlItemSelected(String tag, int index)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            data.put("index", index);
            // Whatever control reports the selection, it goes out as RADIO_BTN_CLICKED with the
            // chosen index.
            sendMessageToApp(NativeOverlayManagerEnums.RADIO_BTN_CLICKED.ordinal(), data.toString());
        }
        catch (JSONException e) {}
    }

    public void stepperItemChanged(String tag, int value)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("tag", tag);
            data.put("value", value);
            // The stepper value is sent as given, under STEPPER_BTN_CLICKED.
            sendMessageToApp(NativeOverlayManagerEnums.STEPPER_BTN_CLICKED.ordinal(), data.toString());
        }
        catch (JSONException e) {}
    }

    private boolean sendEmail(String msg)
    {
        try
        {
            JSONObject data = new JSONObject(msg);
            String recipient = data.getString("email");
            String subject = data.getString("subject");
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // Recipient and subject are percent-encoded, so a subject "Hi there" becomes
            // subject=Hi%20there; the body is the encoding of an empty string, so it is always
            // empty.
            emailIntent.setData(Uri.parse("mailto:" + Uri.encode(recipient) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode("")));
            // Started without a request code, so no activity result comes back and the waiting
            // flag is untouched.
            SlateMathV2Activity.getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
        catch (JSONException e) {}

        // The result is always true; the dispatcher does not use it.
        return true;
    }

    private boolean openPlayStore(String packageName)
    {
        // A null or empty payload falls back to this app's own package, so it opens this app's
        // store page.
        if(packageName == null || packageName.isEmpty())
        {
            packageName =  SlateMathV2Activity.getActivity().getPackageName();
        }

        // Set before the launch; only onActivityResult clears it again.
        mWaitingForActivityResult = true;

        try
        {
            // The market scheme is tried first; when no activity can handle it, the https store
            // page is opened instead with the same request code.
            SlateMathV2Activity.getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                                                                Uri.parse("market://details?id=" + packageName)),
                                                                                GOOGLE_PLAY_REQUEST_CODE);
        }
        catch (ActivityNotFoundException anfe)
        {
            SlateMathV2Activity.getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                                                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)),
                                                                                GOOGLE_PLAY_REQUEST_CODE);
        }
        return true;
    }

    private boolean shareLinkOnFacebook(String link)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);

        boolean facebookAppFound = false;
        List<ResolveInfo> matches = SlateMathV2Activity.getActivity().getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo info : matches)
        {
            // Package names are lowercased and compared by prefix; the first match in the resolver
            // list wins and pins the intent to that package.
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
            {
                intent.setPackage(info.activityInfo.packageName);
                facebookAppFound = true;
                break;
            }
        }

        // Without a matching app, a view intent opens the web sharer with the link percent-encoded
        // as its u parameter.
        if (!facebookAppFound)
        {
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl + Uri.encode(link)));
        }
        mWaitingForActivityResult = true;
        SlateMathV2Activity.getActivity().startActivityForResult(intent, FACEBOOK_REQUEST_CODE);
        return true;
    }

    private boolean openDeveloperPage()
    {
        mWaitingForActivityResult = true;

        SlateMathV2Activity.getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                                                            Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")),
                                                                            GOOGLE_PLAY_REQUEST_CODE);
        return true;
    }

    private boolean openDeviceSettings()
    {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // Request code 0 matches neither store code, so this result only clears the waiting flag.
        SlateMathV2Activity.getActivity().startActivityForResult(intent, 0);
        return true;
    }

    private boolean checkAppInstall(String packageName)
    {
        PackageManager pm = SlateMathV2Activity.getActivity().getPackageManager();
        try
        {
            // Finding package info means installed; NameNotFoundException means not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * The payload is the bare package id, and the reply is {"appId": id, "exists": bool}.
     */
    private boolean isAppInStore(String msg)
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("appId", msg);
            // the store is not queried; the app counts as present when it is installed
            data.put("exists", checkAppInstall(msg));
            sendMessageToApp(NativeOverlayManagerEnums.RESPONSE_IS_APP_IN_STORE.ordinal(), data.toString());
        }
        catch (JSONException e) {}

        return true;
    }

    private boolean saveCachedImageToDeviceGallery(String msg)
    {
        try
        {
            JSONObject data = new JSONObject(msg);
            String imagePath = data.getString("resourcePath");
            String albumName = data.getString("albumName");
            File source = new File(imagePath);

            // Only an existing file is saved; otherwise false is returned and no message goes to
            // the app.
            if (source.exists())
            {
                // An empty album name inserts the image through the MediaStore; any other name
                // copies the file into a folder under the public Pictures directory.
                if (albumName.equals(""))
                    return saveImageToGallery(source.getName(), imagePath);
                else
                    return saveImageToGalleryAlbum(source, albumName);
            }
            return false;
        }
        catch (JSONException e) {}
        // The value is not sent anywhere; the dispatcher ignores it.
        return true;
    }

    private boolean saveImageToGallery(String imageName, String imagePath)
    {
        long time=System.currentTimeMillis();

        ContentValues image=new ContentValues();
        image.put(MediaStore.Images.Media.DATE_TAKEN, time);
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        image.put(MediaStore.Images.ImageColumns.DATA, imagePath);

        // The insert runs only when the write permission is already granted;
        // REQUEST_CHECK_GALLERY_ACCESS_PERMISSION asks for it, and without it the insert is
        // skipped.
        if (ActivityCompat.checkSelfPermission(SlateMathV2Activity.getActivity(), permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                // insertImage reads the file at imagePath and adds it with imageName as title and
                // an empty description.
                MediaStore.Images.Media.insertImage(SlateMathV2Activity.getActivity().getContentResolver(), imagePath, imageName, "");
            }
            catch (FileNotFoundException e)
            {
                return false;
            }
        }
        return true;
    }

    private boolean saveImageToGalleryAlbum(File source, String albumName)
    {
        String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        // Example: album "Sketches" gives <Pictures>/Sketches/<source file name>; mkdirs does
        // nothing when the folder exists, and its result is not checked.
        File albumDir = new File(picturesDir + "/" + albumName);
        albumDir.mkdirs();
        File dest = new File(albumDir, source.getName());

        FileChannel src = null;
        FileChannel dst = null;
        try
        {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(dest).getChannel();
            // Copies the whole source starting at position 0; a file already at dest is
            // overwritten, since FileOutputStream truncates it when opened.
            dst.transferFrom(src, 0, src.size());
        }
        catch (FileNotFoundException e)
        {
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            // Each channel is closed on its own; a close failure returns false even after a
            // successful copy, because a return in finally overrides the earlier outcome.
            if (src != null)
            {
                try { src.close(); }
                catch (IOException e1) { return false; }
            }

            if (dst != null)
            {
                try { dst.close(); }
                catch (IOException e1) { return false; }
            }
        }

        String[] paths = {dest.toString()};
        String[] mimeTypes = { "image/png" };
        // Scanning makes the copied file show up in gallery apps; with no callback, the method
        // does not wait for the scan to finish.
        MediaScannerConnection.scanFile(SlateMathV2Activity.getActivity(), paths, mimeTypes, null);
        return true;
    }

    private boolean requestWriteExternalStoragePermission()
    {
        // A permission already granted is answered at once; otherwise the system dialog is shown
        // and the answer arrives later through onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(SlateMathV2Activity.getActivity(), permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            sendWriteExternalStoragePermissionResponse(true);
        else
        {
            String[] permissions = {permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(SlateMathV2Activity.getActivity(), permissions, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
        }
        return true;
    }

    private void handleExternalStoragePermissionRequestResult(String permissions[], int[] grantResults)
    {
        // An empty result array, as when the request is interrupted, sends no response at all;
        // only the first entry is read, since one permission was asked for.
        if (grantResults.length > 0)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                sendWriteExternalStoragePermissionResponse(true);
            else
                sendWriteExternalStoragePermissionResponse(false);
        }
    }

    private void sendWriteExternalStoragePermissionResponse(boolean granted)
    {
        try
        {
            JSONObject data = new JSONObject();
            // The answer is sent as the strings "true" or "false", not as a JSON boolean.
            data.put("response", granted ? "true" : "false");
            // Goes through the activity's static native call with the responder name given
            // explicitly, not through sendMessageToApp.
            SlateMathV2Activity.nativeSendMessageToApp("NativeOverlayManager", NativeOverlayManagerEnums.RESPONSE_GALLERY_ACCESS.ordinal(), data.toString());
        }
        catch (JSONException e) {}
    }
}

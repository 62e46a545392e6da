/*
 * Hosts a WebView overlay with JavaScript and DOM storage enabled, placed by JSON bounds and
 * loaded from a URL or an HTML string. The constructor sets the bounds, installs the client
 * callbacks and then loads the first page, so the callbacks are in place before loading starts.
 * Link clicks and finished pages are reported to the manager under the tag. An optional centred
 * ProgressBar appears on navigation and is removed when a page finishes, on stopLoadingSpinner or
 * on remove. mProgressDialog is the one spinner slot, where null means no spinner is shown.
 */
package org.libsdl.app.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.TouchDelegate;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;
import org.libsdl.app.SlateMathV2Activity;

public class WebViewAdapter {
    ViewGroup mContainer;
    NativeOverlayManager mManager;

    private String mTag;
    private WebView mWebView;
    /**
     * Null when no spinner is shown; the null checks below stop a second spinner from being added.
     */
    private LinearLayout mProgressDialog;

    public WebViewAdapter(NativeOverlayManager manager, ViewGroup container, String tag, JSONObject ctrlDesc) throws JSONException {
        mManager = manager;
        mContainer = container;
        mTag = tag;
        mWebView = new WebView(mManager.getActivity());
        // Passing true also clears cached files on disk, and this runs before the first load.
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        setupWebViewBounds(ctrlDesc);
        setupWebViewClientCallbacks(ctrlDesc);
        loadWebView(ctrlDesc);
    }

    public void remove()
    {
        // The view is detached from the container before destroy, and then the touch delegate is
        // cleared.
        mContainer.removeView(mWebView);
        mWebView.destroy();
        mContainer.setTouchDelegate(null);

        if(mProgressDialog != null)
        {
            mContainer.removeView(mProgressDialog);
            mProgressDialog = null;
        }
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void loadString(String string) {
        mWebView.stopLoading();
        // Stopping first keeps a pending load from replacing the string; the empty base URL gives
        // the content no origin path.
        mWebView.loadDataWithBaseURL("", string, "text/html", "utf-8", null);
    }

    public void stopLoadingSpinner()
    {
        if(mContainer != null && mProgressDialog != null)
        {
            mContainer.removeView(mProgressDialog);
            mProgressDialog = null;
        }
    }

    public void setFocus() {
        mWebView.requestFocus();

        // Show the soft keyboard explicitly.
        InputMethodManager imm = (InputMethodManager)
                mManager.getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mWebView, 0);
    }

    public void setBounds(JSONObject bounds) throws JSONException {
        Rect rect = extractRect(bounds);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(rect.width(), rect.height());
        param.leftMargin = rect.left;
        param.topMargin = rect.top;
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mWebView.setLayoutParams(param);
    }

    /**
     * Passing -1 for x or y keeps the view's current position in the container. The spinner is
     * recentred: with x 0 and w 400, its left margin is 150.
     */
    public void setFrame(int w, int h, int x, int y) {
        // The cast relies on the params being the RelativeLayout kind that this class installs.
        RelativeLayout.LayoutParams current = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        if(x == -1) x = current.leftMargin;
        if(y == -1) y = current.topMargin;

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w, h);
        param.leftMargin = x;
        param.topMargin = y;
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mWebView.setLayoutParams(param);

        if(mProgressDialog != null) {
            RelativeLayout.LayoutParams pparam = new RelativeLayout.LayoutParams(100, 100);
            pparam.leftMargin = x + w/2 - 50;
            pparam.topMargin = y + h/2 - 50;
            pparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mProgressDialog.setLayoutParams(pparam);
        }
    }

    private void setupWebViewBounds(JSONObject ctrlDesc) throws JSONException {
        Rect rect = extractRect(ctrlDesc.getJSONObject("bounds"));
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(rect.width(), rect.height());
        param.leftMargin = rect.left;
        param.topMargin = rect.top;
        // Unlike setBounds and setFrame, no ALIGN_PARENT_LEFT rule is added here, and the touch
        // delegate posted below uses the exact hit rect with no extra margin.
        mContainer.addView(mWebView, param);
        mContainer.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                mWebView.getHitRect(r);
                mContainer.setTouchDelegate(new TouchDelegate(r, mWebView));
            }
        });
    }

    private void setupWebViewClientCallbacks(JSONObject ctrlDesc) throws JSONException {
        // The bounds are captured once, so the spinner is placed from the creation bounds even
        // after setBounds or setFrame; e.g. bounds of 400x300 at (0,0) put it at (150,100).
        final Rect webViewBounds = extractRect(ctrlDesc.getJSONObject("bounds"));
        final boolean useLoadingIndicator = ctrlDesc.optBoolean("showLoadingIndicator", false);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean is_matific_link = false;

                if (url.startsWith( "matific-android:" ) ) {
                    // Strip the app-specific prefix and keep the WebView from loading the link itself.
                    url = url.substring( "matific-android:".length() );
                    is_matific_link = true;
                }

                // Every URL is reported with a 0 argument, whether or not it had the prefix.
                mManager.webviewLinkClicked(mTag, url, 0);

                // A spinner is created only when the indicator is enabled and none is showing; it
                // is added to the container directly.
                if(mProgressDialog == null && useLoadingIndicator) {
                    mProgressDialog = createLoadingIndicator(100, 100,
                            webViewBounds.left + webViewBounds.width()/2 - 50,
                            webViewBounds.top + webViewBounds.height()/2 - 50);
                    mContainer.addView(mProgressDialog);
                }

                // False lets the WebView load ordinary links itself; true keeps it from loading
                // prefixed ones.
                return is_matific_link;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Before API 24 the link is also reported when the page starts loading.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    mManager.webviewLinkClicked(mTag, url, 0);

                    // The same guard as in shouldOverrideUrlLoading keeps a second spinner from
                    // being added on these older versions.
                    if (mProgressDialog == null && useLoadingIndicator) {
                        mProgressDialog = createLoadingIndicator(100, 100,
                                webViewBounds.left + webViewBounds.width()/2 - 50,
                                webViewBounds.top + webViewBounds.height()/2 - 50);
                        mContainer.addView(mProgressDialog);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page is reported, but the spinner is removed here only when the
                // indicator option is on.
                mManager.webViewPageLoaded(mTag, url);

                if (useLoadingIndicator) {
                    if (mProgressDialog != null) {
                        mContainer.removeView(mProgressDialog);
                        mProgressDialog = null;
                    }
                }
            }
        });
    }

    private void loadWebView(JSONObject ctrlDesc) throws JSONException {
        // Both keys are required, and getString throws when either is missing; any type other than
        // url or string loads a fixed placeholder message.
        String data = ctrlDesc.getString("data");
        String type = ctrlDesc.getString("type");

        if (type.equals("url")) {
            mWebView.loadUrl(data);
        } else if (type.equals("string")) {
            mWebView.loadDataWithBaseURL("", data, "text/html", "utf-8", null);
        } else {
            String summary = "for now not implemented!";
            mWebView.loadData(summary, "text/html", "utf-8");
        }
    }

    /**
     * Converts the JSON rect the same way as TextFieldAdapter.extractRect, turning width and
     * height into right and bottom edges.
     */
    private static Rect extractRect(JSONObject json) throws JSONException {
        Rect bounds = new Rect();
        bounds.left = json.getInt("x");
        bounds.top = json.getInt("y");
        bounds.right = bounds.left + json.getInt("width");
        bounds.bottom = bounds.top + json.getInt("height");
        return bounds;
    }

    private LinearLayout createLoadingIndicator(int width, int height, int x, int y) {
        // The spinner is built with the activity from SlateMathV2Activity and given its position
        // through RelativeLayout params; the caller adds it to the container.
        LinearLayout ll = new LinearLayout(SlateMathV2Activity.getActivity());
        ll.addView(new ProgressBar(SlateMathV2Activity.getActivity()));
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        param.leftMargin = x;
        param.topMargin = y;
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ll.setLayoutParams(param);
        return ll;
    }
}

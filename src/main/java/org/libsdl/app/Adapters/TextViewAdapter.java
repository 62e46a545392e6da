/*
 * Creates a plain TextView overlay through SMBaseAdapter, shows the "text" entry (empty when
 * absent) in black at 14 sp, and lets setText replace that text later.
 */
package org.libsdl.app.Adapters;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;

public class TextViewAdapter extends SMBaseAdapter {
    public TextViewAdapter(NativeOverlayManager manager, ViewGroup container, String tag, JSONObject ctrlDesc) throws JSONException {
        super(manager, container, tag, ctrlDesc, new TextView(manager.getActivity()));

        // _ctrl holds the TextView given to the superclass, so this cast is valid.
        TextView txtView = (TextView) _ctrl;
        txtView.setText(ctrlDesc.optString("text"));
        txtView.setTextColor(Color.BLACK);
        txtView.setTextSize(14);
    }

    public void setText(String txt) {
        TextView txtView = (TextView) _ctrl;
        txtView.setText(txt);
    }
}

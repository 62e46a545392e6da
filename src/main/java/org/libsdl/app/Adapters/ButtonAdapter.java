/*
 * Wraps a Button as an overlay control: the base constructor sizes, places and focus-wires it, and
 * each click is reported to the manager by tag.
 */
package org.libsdl.app.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;

public class ButtonAdapter extends SMBaseAdapter
{
	public ButtonAdapter(final NativeOverlayManager mgr, ViewGroup parent, String tag, JSONObject ctrlDesc) throws JSONException
	{
		super(mgr, parent, tag, ctrlDesc, new Button(mgr.getActivity()));
		Button btn = (Button) _ctrl;
		
		// A missing "text" key gives an empty label.
		btn.setText(ctrlDesc.optString("text"));
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mManager.buttonClicked(_tag);
			}
		});
	}
	
}

/*
 * Builds a RadioGroup overlay control from a JSON description. The base constructor places the
 * group and wires focus and the enlarged touch area. Buttons are then created inside it from the
 * "list" strings. A click on any button reports its index to the manager under the group's tag.
 */
package org.libsdl.app.Adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;

public class RadioBtnAdapter extends SMBaseAdapter
{
	public RadioBtnAdapter(NativeOverlayManager mgr, ViewGroup parent, String tag, JSONObject ctrlDesc) throws JSONException
	{
		super(mgr, parent, tag, ctrlDesc, new RadioGroup(mgr.getActivity()));
		CreateRadioButtons(mgr, ctrlDesc);
	}
	
	/**
	 * A missing "list" or an entry that is not a string raises JSONException, which ends the loop;
	 * buttons built before that stay in the group.
	 */
	private void CreateRadioButtons(NativeOverlayManager mgr, JSONObject ctrlDesc)
	{
		try {
			// Zero-based index: the default checks the first button, and an index outside the list
			// leaves none checked.
			final int checkedBtn = ctrlDesc.optInt("checked", 0);
			final String orientation = ctrlDesc.optString("direction", "VERTICAL");
			final int textColor = ctrlDesc.optInt("textColor", Color.BLACK);
			JSONArray list = ctrlDesc.getJSONArray("list");
			
			int cntButtons = list.length();
			
			RadioButton[] btns = new RadioButton[cntButtons];
			
			RadioGroup rg = (RadioGroup) _ctrl;
			// Any value other than exactly "VERTICAL" gives a horizontal row.
			rg.setOrientation("VERTICAL".equals(orientation) ? RadioGroup.VERTICAL : RadioGroup.HORIZONTAL);
			
			for (int i = 0; i < cntButtons; i++)
			{
				btns[i] = new RadioButton(mgr.getActivity());
				rg.addView(btns[i]);
				String txt = list.getString(i);
				btns[i].setText(txt);
				btns[i].setTextColor(textColor);
				btns[i].setChecked(i == checkedBtn);
				// Copied into a final local so each listener reports its own position, e.g. the
				// third button reports 2.
				final int index = i;
				btns[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mManager.ctrlItemSelected(_tag, index);
					}
				});
			}
		} catch (JSONException e) {
			// malformed button list is ignored
		}
	}
	
	//TODO Remove all listeners on this on remove!

	@Override
	public void setProperties(JSONObject properties) throws JSONException
	{
	}

	@Override
	public void remove()
	{
		super.remove();
	}
	
	@Override
	public void setFocus()
	{
		super.setFocus();
	}
	
    @Override
    public void setBounds(JSONObject bounds) throws JSONException
    {
    	super.setBounds(bounds);
    }
    
    @Override
    public boolean isFocused()
    {
    	Activity a = mManager.getActivity();
    	return a.getCurrentFocus() == _ctrl;
    }
    
  public static Rect extractRect(JSONObject bounds) throws JSONException
	{
		Rect rc = new Rect();
		rc.left = bounds.getInt("x");
		rc.top = bounds.getInt("y");
		rc.right = rc.left + bounds.getInt("width");
		rc.bottom = rc.top + bounds.getInt("height");
		return rc;
	}

}

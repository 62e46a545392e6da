/*
 * Builds a ToggleButton overlay from a JSON description and reports each change of its checked
 * state to the manager by tag. It offers the same move, focus and remove operations as the base
 * control. Placement, the enlarged touch area and the callbacks all work through the switch
 * reference kept here.
 */
package org.libsdl.app.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;

/**
 * A ToggleButton overlay control. It places the switch itself rather than through SMBaseAdapter's
 * placing constructor; the placement and hit-area rules match that class.
 */
public class SwitchAdapter extends SMBaseAdapter
{
	/**
	 * These hide the base fields of the same names. The constructor sets both copies to the same
	 * values, so base and subclass methods see one manager, container and tag.
	 */
	ViewGroup container;
	
	public String _tag;
	/**
	 * Same object as the base class's control view, cast once.
	 */
	public ToggleButton _switch;
	
	NativeOverlayManager mManager;
	
	public SwitchAdapter(NativeOverlayManager mgr, ViewGroup parent, String tag, JSONObject ctrlDesc) throws JSONException
	{
		// The non-placing base constructor is used, so no base focus listener is attached to this
		// control.
		super(mgr, parent, tag, new ToggleButton(mgr.getActivity()));
		mManager = mgr;
		container = parent;
		_tag = tag;
		
		Rect rc = extractRect(ctrlDesc.getJSONObject("bounds"));
	    
		_switch = (ToggleButton) _ctrl;
		// A missing "checked" key leaves the switch off.
		boolean selected = ctrlDesc.optBoolean("checked");
		_switch.setChecked(selected);
		
		// extra touch area around the switch, either one value for all sides or per side
		int hl = 0; int ht = 0; int hr = 0; int hb = 0;
		
		// An integer pads all sides alike; an object pads each side separately, with absent ones
		// 0.
		if (ctrlDesc.has("hitExtra"))
		{
			if (ctrlDesc.get("hitExtra") instanceof Integer)
			{
				hl = ctrlDesc.getInt("hitExtra");
				hr = hb = ht =hl;
			}
			else 
			{
				JSONObject hitDesc = ctrlDesc.getJSONObject("hitExtra");
				hl = hitDesc.optInt("left", 0);
				ht = hitDesc.optInt("top", 0);
				hr = hitDesc.optInt("right", 0);
				hb = hitDesc.optInt("bottom", 0);
			}
		}
		
		// Attached after the initial setChecked, so the starting state is not reported to the
		// manager.
		CompoundButton.OnCheckedChangeListener oflSwitch = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				mManager.switchClicked(_tag, isChecked);

			}
		};
		
		_switch.setOnCheckedChangeListener(oflSwitch);
		
  		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rc.width(), rc.height());
  		params.leftMargin = rc.left;
  		params.topMargin = rc.top;
		container.addView(_switch, params);
		
		final int hitExtraLeft = hl;
		final int hitExtraTop = ht;
		final int hitExtraRight = hr;
		final int hitExtraBottom = hb;
		
		// Posted after addView so the hit rect is read once the switch is laid out; it replaces
		// any touch delegate the container already had.
		container.post(new Runnable() {
	        @Override
	        public void run() {
	            Rect r = new Rect();
	            _switch.getHitRect(r);
	            r.left -= hitExtraLeft;
	            r.top -= hitExtraTop;
	            r.right += hitExtraRight;
	            r.bottom += hitExtraBottom;
	            container.setTouchDelegate(new TouchDelegate(r, _switch));
	        }
	    });
		

	};
	
    public void remove()
    {
    	container.removeView(_switch);
    	container.setTouchDelegate(null);
    }
   
    public void setFocus()
    {
    	_switch.requestFocus();
        InputMethodManager imm = (InputMethodManager) mManager.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(_switch, 0);
    }
    
    /**
     * Moves and resizes the switch only; the enlarged touch rect set at construction stays where
     * it was.
     */
    public void setBounds(JSONObject bounds) throws JSONException
    {
    	Rect rc = extractRect(bounds);
    	
  		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rc.width(), rc.height());
  		params.leftMargin = rc.left;
  		params.topMargin = rc.top;

		_switch.setLayoutParams(params);
    }
    
    public boolean isFocused()
    {
    	Activity a = mManager.getActivity();
    	return a.getCurrentFocus() == _switch;
    }
    
    static public Rect extractRect(JSONObject bounds) throws JSONException
	{
		Rect rc = new Rect();
		rc.left = bounds.getInt("x");
		rc.top = bounds.getInt("y");
		rc.right = rc.left + bounds.getInt("width");
		rc.bottom = rc.top + bounds.getInt("height");
		return rc;
	}
    
    public void setProperties(JSONObject props) throws JSONException
    {
    }
}

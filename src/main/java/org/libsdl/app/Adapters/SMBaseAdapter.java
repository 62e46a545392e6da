/*
 * Holds the common state of a native overlay control: the view, the container it sits in, the
 * manager, and the tag its events are reported under. The JSON constructor reads the bounds and
 * adds the view to the container at that position. It then enlarges the view's touch area once
 * layout has run, and reports focus changes. Later calls move, show, hide, focus or remove the
 * same view.
 */
package org.libsdl.app.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;

public class SMBaseAdapter
{
	public View _ctrl;
	
	public NativeOverlayManager mManager;
	
	
	
	ViewGroup container;
	
	public String _tag;
	
	
	
	/**
	 * Places nothing: for a subclass that adds and places its control itself.
	 */
	protected SMBaseAdapter(NativeOverlayManager mgr, ViewGroup parent, String tag, View ctrl)
	{
		mManager = mgr;
		container = parent;
		_tag = tag;
		
		_ctrl = ctrl;
	}
	
	public SMBaseAdapter(NativeOverlayManager mgr, ViewGroup parent, String tag, JSONObject ctrlDesc, View ctrl) throws JSONException
	{
		this(mgr, parent, tag, ctrl);
		Rect rc = extractRect(ctrlDesc.getJSONObject("bounds"));
		
		// extra touch area around the control, either one value for all sides or per side
		int hl = 0; int ht = 0; int hr = 0; int hb = 0;
		
		if (ctrlDesc.has("hitExtra"))
		{
			// An integer applies to all four sides, e.g. 8; an object sets sides separately, with
			// missing ones 0. Any other type, such as 8.5, makes getJSONObject throw.
			if (ctrlDesc.get("hitExtra") instanceof Integer)
			{
				hl = ctrlDesc.getInt("hitExtra");
				hr = hb = ht =hl;
			}
			else 
			{
				JSONObject he = ctrlDesc.getJSONObject("hitExtra");
				hl = he.optInt("left", 0);
				ht = he.optInt("top", 0);
				hr = he.optInt("right", 0);
				hb = he.optInt("bottom", 0);
			}
			
		}
		final int hitExtraLeft = hl;
		final int hitExtraTop = ht;
		final int hitExtraRight = hr;
		final int hitExtraBottom = hb;
		
		
		// Posted so the hit rect is read after the view is laid out. A ViewGroup holds one touch
		// delegate, so in a shared container the control whose task runs last owns it.
		container.post(new Runnable() {
	        @Override
	        public void run() {
	            Rect r = new Rect();
	            _ctrl.getHitRect(r);
	            r.left -= hitExtraLeft;
	            r.top -= hitExtraTop;
	            r.right += hitExtraRight;
	            r.bottom += hitExtraBottom;
	            container.setTouchDelegate(new TouchDelegate(r, _ctrl));
	        }
	    });
		
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean isFocused) {
				if (isFocused)
				{
					mManager.textBoxDidGainFocus(_tag);
				}
				else
				{
					// Every control type reports focus through the text-box callbacks, with an
					// empty string on loss.
					mManager.textBoxDidLoseFocus(_tag, "");
				}
			}
		};
		
		_ctrl.setOnFocusChangeListener(focusListener);
		
  		// The position is given as left and top margins of a fixed-size layout.
  		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rc.width(), rc.height());
  		params.leftMargin = rc.left;
  		params.topMargin = rc.top;
		container.addView(_ctrl, params);
	};
	
	
    public void remove()
    {
    	container.removeView(_ctrl);
    	// Clears the container's single touch delegate, whichever control set it.
    	container.setTouchDelegate(null);
    }
   
    public void setVisibility(boolean visible)
    {
    	// INVISIBLE rather than GONE, so the view keeps its space in the layout.
    	_ctrl.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
   
    public boolean getVisible()
    {
    	return _ctrl.getVisibility() == View.VISIBLE;
    }
    
    public void setFocus()
    {
    	_ctrl.requestFocus();
        InputMethodManager imm = (InputMethodManager) mManager.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(_ctrl, 0);
    }
    
    public void setBounds(JSONObject bounds) throws JSONException
    {
    	// Only the layout changes; the touch rect from construction is kept.
    	Rect rc = extractRect(bounds);
  
  		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rc.width(), rc.height());
  		params.leftMargin = rc.left;
  		params.topMargin = rc.top;
		_ctrl.setLayoutParams(params);
    }
    
    public boolean isFocused()
    {
    	Activity a = mManager.getActivity();
    	return a.getCurrentFocus() == _ctrl;
    }
    
    /**
     * Turns x, y, width and height into edges: 10, 20, 100, 40 gives left 10, top 20, right 110,
     * bottom 60. A missing key throws JSONException.
     */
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

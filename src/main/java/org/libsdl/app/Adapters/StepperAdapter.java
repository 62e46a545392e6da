/*
 * Wraps a NumberPicker as an overlay control whose range, starting value and scale come from the
 * description, and reports each new value to the manager under its tag.
 */
package org.libsdl.app.Adapters;

import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;

public class StepperAdapter extends SMBaseAdapter
{
	public StepperAdapter(final NativeOverlayManager mgr, ViewGroup parent, String tag, JSONObject ctrlDesc) throws JSONException
	{
		super(mgr, parent, tag, ctrlDesc, new NumberPicker(mgr.getActivity()));
		NumberPicker numPicker = (NumberPicker)_ctrl;
		numPicker.setMaxValue(ctrlDesc.optInt("max", 100));
		numPicker.setMinValue(ctrlDesc.optInt("min", 0));
		numPicker.setValue(ctrlDesc.optInt("value", 0));
		// The defaults draw the picker at half size; scaling does not change the laid-out bounds.
		numPicker.setScaleX((float)ctrlDesc.optDouble("scaleX", 0.5f));
		numPicker.setScaleY((float)ctrlDesc.optDouble("scaleY", 0.5f));
		
		// Scrolling past the maximum continues at the minimum, and the other way round.
		numPicker.setWrapSelectorWheel(true);
		
		numPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mManager.stepperItemChanged(_tag, newVal);
			} 
		});
	}
	

	//TODO Remove all listeners on this on remove!

	@Override
	public void setProperties(JSONObject properties) throws JSONException
	{
	}
}

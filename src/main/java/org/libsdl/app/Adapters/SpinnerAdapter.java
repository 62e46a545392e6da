/*
 * Turns a JSON control description into a drop-down Spinner on the native overlay and forwards the
 * user's later choices to the manager under the control's tag. The constructor hands a new Spinner
 * to the base class first. CreateItems then fills the items from "list", applies the "checked"
 * preselection, and only after that attaches the selection listener.
 */
package org.libsdl.app.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;

/**
 * A picker: a Spinner with one item per string in "list". The user's choice is reported as its
 * index, like a radio button's.
 */
public class SpinnerAdapter extends SMBaseAdapter
{
	public SpinnerAdapter(NativeOverlayManager mgr, ViewGroup parent, String tag, JSONObject ctrlDesc) throws JSONException
	{
		// CreateItems casts _ctrl to Spinner, so the control handed to super here must be a
		// Spinner.
		super(mgr, parent, tag, ctrlDesc, new Spinner(mgr.getActivity()));
		CreateItems(mgr, ctrlDesc);
	}

	private void CreateItems(NativeOverlayManager mgr, JSONObject ctrlDesc)
	{
		try {
			// "checked" is a zero-based index. A value outside the list keeps the first item.
			final int checkedItem = ctrlDesc.optInt("checked", 0);
			// If "list" is missing, the exception is caught below and the picker stays empty.
			JSONArray list = ctrlDesc.getJSONArray("list");

			ArrayList<String> items = new ArrayList<String>();
			// If getString fails on any entry, the whole list is abandoned and no adapter is set.
			for (int i = 0; i < list.length(); i++)
				items.add(list.getString(i));

			Spinner spinner = (Spinner) _ctrl;
			spinner.setAdapter(new ArrayAdapter<String>(mgr.getActivity(), android.R.layout.simple_spinner_item, items));
			// For example, with "checked":1 and items 1, 2, 3, the item "2" is selected; the false
			// turns off the selection animation.
			if (checkedItem >= 0 && checkedItem < items.size())
				spinner.setSelection(checkedItem, false);

			// Set after the first selection, so only the user's choices are reported.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// position is the zero-based index into items, with no change made to it.
					mManager.ctrlItemSelected(_tag, position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} catch (JSONException e) {
			// malformed item list is ignored
		}
	}
}

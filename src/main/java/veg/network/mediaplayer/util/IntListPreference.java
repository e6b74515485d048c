package veg.network.mediaplayer.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference that stores its value as an int and shows it as the text of its entry.
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		return value != null && persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		int def = defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue);
		return String.valueOf(getPersistedInt(def));
	}
}

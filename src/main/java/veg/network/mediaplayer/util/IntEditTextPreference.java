package veg.network.mediaplayer.util;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An edit preference that stores its value as an int and shows it as text. Text that is no
 * number is not stored.
 */
public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Text that is no number is refused before the preference takes it, so the stored number stays shown. */
	@Override
	protected boolean callChangeListener(Object newValue) {
		try {
			Integer.parseInt((String) newValue);
		} catch (NumberFormatException e) {
			return false;
		}
		return super.callChangeListener(newValue);
	}

	@Override
	protected boolean persistString(String value) {
		try {
			return persistInt(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		int def = 0;
		try {
			def = Integer.parseInt(defaultReturnValue);
		} catch (NumberFormatException e) {
		}
		return String.valueOf(getPersistedInt(def));
	}
}

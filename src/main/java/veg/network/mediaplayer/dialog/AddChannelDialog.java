/*
 * Builds a form with name and URL fields, filled from the values given to setContentValues before
 * the dialog is created, and reports the choice to the hosting activity. The activity must
 * implement AddChannelDialogListener, because onCreateDialog casts it. OK passes the typed text
 * along with fixed defaults; Cancel makes only the cancel call.
 */
package veg.network.mediaplayer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import veg.network.mediaplayer.library.R;

/**
 * Asks for a channel's name and URL. OK hands them to the activity, which is the listener, with
 * the other values at their defaults; Cancel tells it nothing was saved.
 */
public class AddChannelDialog extends AddChannelDialogBase {
	/**
	 * Empty by default, so a dialog shown without setContentValues opens with blank fields.
	 */
	private String channelName = "";
	private String channelUrl = "";

	@Override
	public void setContentValues(String channelName, String channelUrl) {
		this.channelName = channelName;
		this.channelUrl = channelUrl;
	}

	@Override
	public boolean isShowing() {
		// getDialog() is null until onCreateDialog has run, so this gives false then instead of
		// throwing.
		return getDialog() != null && getDialog().isShowing();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast runs when the dialog is built, so a host that does not implement the listener
		// fails there with ClassCastException.
		final AddChannelDialogListener listener = (AddChannelDialogListener) getActivity();
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_channel, null);
		final EditText name = view.findViewById(R.id.channel_name);
		final EditText url = view.findViewById(R.id.channel_url);
		name.setText(channelName);
		url.setText(channelUrl);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_channel_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read at the moment of the click, so edits in the fields are
						// what gets passed. User and password are empty, both ints are 0, the flag
						// is true and the last string is empty.
						listener.onSaveAddChannelDialog(name.getText().toString(), url.getText().toString(), "", "", 0, 0, true, "");
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancelAddChannelDialog();
					}
				})
				.create();
	}
}

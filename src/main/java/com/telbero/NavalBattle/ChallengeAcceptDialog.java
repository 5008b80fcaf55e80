/*
 * Wraps the shared challenge dialog in a support DialogFragment and makes it non-cancelable, so
 * back and outside taps cannot dismiss it; the host activity must be a BluetoothChat.
 */
package com.telbero.NavalBattle;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Il dialogo di sfida come DialogFragment, per le versioni prima di Honeycomb.
 */
public class ChallengeAcceptDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		return ChallengeDialogLauncher.createDialog((BluetoothChat) getActivity());
	}
}

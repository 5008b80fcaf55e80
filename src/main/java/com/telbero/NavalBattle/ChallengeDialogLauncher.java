/*
 * Builds the accept-or-refuse dialog for an incoming challenge, titled with the challenge string
 * and the opponent's name from GameState, and either shows it at once or hands it to
 * ChallengeAcceptDialog. Both buttons act through the BluetoothChat passed in, and neither lets
 * the dialog be cancelled.
 */
package com.telbero.NavalBattle;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Il dialogo per accettare o rifiutare una sfida in arrivo.
 */
public class ChallengeDialogLauncher {

	/**
	 * Mostra il dialogo (da Honeycomb in poi).
	 */
	public static void showChallengeDialog(BluetoothChat bluetoothChat) {
		createDialog(bluetoothChat).show();
	}

	/**
	 * Costruisce il dialogo, lo stesso anche per ChallengeAcceptDialog.
	 */
	static AlertDialog createDialog(final BluetoothChat bluetoothChat) {
		AlertDialog.Builder builder = new AlertDialog.Builder(bluetoothChat);
		builder.setTitle(bluetoothChat.getString(R.string.sfidainarrivo) + " " + GameState.opponentName);
		builder.setCancelable(false);
		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only a player whose fleet is placed can start the game; the others place it first.
				GameState.challengeReceived = GameState.allShipsPlaced;
				bluetoothChat.acceptChallenge();
				// The flag holds the fleet check only for the length of acceptChallenge(), so no
				// later call sees a stale accept.
				GameState.challengeReceived = false;
			}
		});
		builder.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cleared before refusing, so refuseChallenge() sees no pending challenge.
				GameState.challengeReceived = false;
				bluetoothChat.refuseChallenge();
			}
		});
		return builder.create();
	}
}

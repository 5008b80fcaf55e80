/*
 * Holds the whole game as static fields, so every screen reads and writes the same fleet, shots,
 * turn flags and message list without passing them around. Ship arrays hold 1, 2, 3, 4 and 6
 * cells, 16 in all, and shots has one entry per cell of a 225-cell board whose rows are 15 cells
 * wide.
 */
package com.telbero.NavalBattle;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Toast;

/**
 * Lo stato del gioco, condiviso tra l'activity principale e la pagina del gioco.
 */
public class GameState {

	/**
	 * Le caselle delle proprie navi colpite dall'avversario, nave per nave (0 se non colpita).
	 */
	public static int[][] shipHits = {{0}, {0, 0}, {0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};

	/**
	 * Le caselle delle navi piazzate: sottomarino, pilotina, cacciatorpediniere, fregata, portaerei.
	 */
	public static int[][] placedShips = {{0}, {0, 0}, {0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};

	/**
	 * Le caselle della nave in anteprima, non ancora piazzata.
	 */
	public static int[][] previewShips = {{0}, {0, 0}, {0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};

	/**
	 * I colpi sparati all'avversario, casella per casella: 1 acqua, 4 colpito.
	 */
	public static int[] shots = new int[225];

	/**
	 * La nave selezionata, -1 se nessuna.
	 */
	public static int selectedShip = -1;

	/**
	 * With the default false, the fleet AppDriver places comes out upright, each cell's index 15
	 * more than the one before.
	 */
	public static boolean horizontal = false;
	public static boolean allShipsPlaced = false;
	public static boolean gameStarted = false;
	public static boolean myTurn = false;
	public static boolean resultShown = false;
	/**
	 * Set by the challenge dialog, and only while acceptChallenge() runs, to whether the fleet is
	 * placed.
	 */
	public static boolean challengeReceived = false;

	/**
	 * Il nome del device avversario.
	 */
	public static String opponentName;

	/**
	 * One player for the whole app; SoundPlayer.init must run before its first load or play.
	 */
	public static SoundPlayer sound = new SoundPlayer();

	/**
	 * I messaggi mostrati nella pagina dei messaggi.
	 */
	public static ArrayAdapter<String> messages;

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}

/*
 * Maps game keys to sounds loaded into one SoundPool: init() must come first, then load() for each
 * key, then play() with that key.
 */
package com.telbero.NavalBattle;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Riproduce i suoni del gioco, ognuno sotto una chiave.
 */
public class SoundPlayer {
	SoundPool soundPool;
	private final SparseIntArray soundIds = new SparseIntArray();
	private Context context;

	public void init(Context context) {
		this.context = context;
		// Up to 4 sounds play at once on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	}

	public void load(int key, int rawResource) {
		soundIds.put(key, soundPool.load(context, rawResource, 1));
	}

	public void play(int key) {
		// Full volume on both sides, priority 1, no loop, normal rate; a key never loaded gives id
		// 0 from the SparseIntArray.
		soundPool.play(soundIds.get(key), 1, 1, 1, 0, 1);
	}
}

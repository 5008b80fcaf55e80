/*
 * Shows the game's message list as a plain ListView page. Each time its view is created it puts a
 * new empty adapter into GameState.messages, so earlier messages are dropped and writers must read
 * the field afresh.
 */
package com.telbero.NavalBattle.schermogioco;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telbero.NavalBattle.GameState;

/**
 * La pagina dei messaggi: la lista di GameState.messages.
 */
public class MessagesFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		GameState.messages = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(GameState.messages);
		return list;
	}
}

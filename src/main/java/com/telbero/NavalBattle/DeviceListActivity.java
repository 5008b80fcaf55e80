/*
 * Lists paired devices at once and appends unpaired ones as discovery broadcasts find them, each
 * entry a name line over an address line. A tap stops discovery and returns the tapped entry's
 * address under EXTRA_DEVICE_ADDRESS with RESULT_OK; leaving any other way returns
 * RESULT_CANCELED. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.telbero.NavalBattle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Set;

/**
 * Mostra i device accoppiati e quelli trovati dalla ricerca; quello scelto
 * torna all'activity principale come indirizzo.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter bluetoothAdapter;
	private ArrayAdapter<String> devices;

	/**
	 * Aggiunge alla lista i device trovati dalla ricerca.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Paired devices are skipped here because onCreate has already listed them from
			// getBondedDevices().
			if (device.getBondState() != BluetoothDevice.BOND_BONDED)
				devices.add(device.getName() + "\n" + device.getAddress());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set first, so backing out before any tap reports a cancel.
		setResult(Activity.RESULT_CANCELED);

		devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.devices);
		list.setAdapter(devices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				bluetoothAdapter.cancelDiscovery();
				// The address is the last 17 characters of the line.
				String info = devices.getItem(pos);
				Intent intent = new Intent();
				// For the entry "Peer\n00:11:22:33:44:55" the last 17 characters are exactly
				// "00:11:22:33:44:55".
				intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// Registered before startDiscovery(), so no found device is missed.
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> paired = bluetoothAdapter.getBondedDevices();
		if (paired != null) {
			for (BluetoothDevice device : paired)
				devices.add(device.getName() + "\n" + device.getAddress());
		}
		bluetoothAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelled here too, since leaving without a tap would otherwise leave discovery running.
		bluetoothAdapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}
}

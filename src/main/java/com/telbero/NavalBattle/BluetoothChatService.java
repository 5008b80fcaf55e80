/*
 * Keeps one RFCOMM link to another device and reports everything to the handler given to the
 * constructor. Messages use what 1 for a state change (arg1 the new state), 2 for bytes read (arg1
 * the count, obj a copy), 3 for bytes written, 4 for the peer's name under "device_name" and 5 for
 * a toast text under "toast". start() runs an AcceptThread and connect() a ConnectThread;
 * whichever gets a socket first hands it to connected(), which cancels the rest and runs a
 * ConnectedThread. The thread fields and state are guarded by this object's lock, which the inner
 * threads also take before reading them, and a failed connect or lost link goes back to listening
 * through connectionEnded().
 */
package com.telbero.NavalBattle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Il collegamento Bluetooth (RFCOMM) con l'altro device: resta in ascolto, si connette
 * e scambia i byte, avvisando l'handler dell'activity.
 * Stati: 0 nessuno, 1 in ascolto, 2 in connessione, 3 connesso.
 */
public class BluetoothChatService {
	private static final String NAME = "NavalBattle";
	/**
	 * The same UUID is used both for the record this device listens under and for the socket
	 * ConnectThread opens, so both sides must share it.
	 */
	private static final UUID APP_UUID = UUID.fromString("5d7e0c3a-6f1b-4a8e-9c2d-3b4f5a6e7d81");

	private final BluetoothAdapter bluetoothAdapter;
	private final Handler handler;
	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	/**
	 * At most one thread of each kind is kept; a field goes null when its thread is cancelled or,
	 * for connectThread, once its socket is handed on.
	 */
	private ConnectedThread connectedThread;
	private int state;

	public BluetoothChatService(Context context, Handler handler) {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int state) {
		this.state = state;
		// arg2 is unused; the message is handled later on the handler's thread, so the UI may see
		// a state that has already changed again.
		handler.obtainMessage(1, state, -1).sendToTarget();
	}

	/**
	 * Resta in ascolto di una connessione in arrivo.
	 */
	public synchronized void start() {
		// Any outgoing attempt and any live link are dropped before listening; a running
		// AcceptThread is kept rather than opening a second server socket.
		cancelConnectThreads();
		if (acceptThread == null) {
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
		setState(1);
	}

	/**
	 * Si connette al device dato.
	 */
	public synchronized void connect(BluetoothDevice device) {
		// A running AcceptThread is left alone, so an incoming connection can still win while this
		// attempt is under way, because AcceptThread accepts in state 2 as well as 1.
		cancelConnectThreads();
		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(2);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelConnectThreads();
		cancelAcceptThread();
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		// The name is posted before the state 3 message, so the handler has it when the connected
		// state arrives.
		sendText(4, "device_name", device.getName());
		setState(3);
	}

	public synchronized void stop() {
		// Cancelling closes each socket, which makes a blocked accept(), connect() or read() throw
		// and its thread end; those threads then find their fields cleared and do not restart
		// listening.
		cancelConnectThreads();
		cancelAcceptThread();
		setState(0);
	}

	/**
	 * Scrive i byte sulla connessione e li passa all'handler.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// Only the field is read under the lock and the write runs outside it, so a blocking write
		// does not hold up the synchronized methods. Bytes given while not connected are dropped
		// without notice.
		synchronized (this) {
			if (state != 3)
				return;
			r = connectedThread;
		}
		r.write(out);
	}

	private void cancelConnectThreads() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	private void cancelAcceptThread() {
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
	}

	/**
	 * A failed or lost connection: the toast, then listening again. A thread that stop() or a
	 * newer connection has already replaced ends quietly.
	 */
	private synchronized void connectionEnded(Thread thread, String toast) {
		if (thread != connectThread && thread != connectedThread)
			return;
		// The toast is posted before start(), so the handler sees it ahead of the change to state
		// 1.
		sendText(5, "toast", toast);
		start();
	}

	private void sendText(int what, String key, String text) {
		Message msg = handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			Log.e("BluetoothChatService", "close() failed", e);
		}
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket serverSocket;

		AcceptThread() {
			try {
				// If listening fails, serverSocket stays null and run() returns at once without
				// accepting anything.
				serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, APP_UUID);
			} catch (IOException e) {
				Log.e("BluetoothChatService", "listen() failed", e);
			}
		}

		@Override
		public void run() {
			while (serverSocket != null) {
				BluetoothSocket socket;
				try {
					// Blocks until a peer connects; cancel() closing the server socket makes it
					// throw, which ends the loop.
					socket = serverSocket.accept();
				} catch (IOException e) {
					break;
				}
				synchronized (BluetoothChatService.this) {
					// A socket is kept only while this is still the service's AcceptThread and no
					// link is up; connected() then cancels this thread too, so it must return
					// instead of looping.
					if (acceptThread == this && (state == 1 || state == 2)) {
						connected(socket, socket.getRemoteDevice());
						return;
					}
				}
				close(socket);
			}
		}

		void cancel() {
			close(serverSocket);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;

		ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			bluetoothAdapter.cancelDiscovery();
			try {
				socket = device.createRfcommSocketToServiceRecord(APP_UUID);
				socket.connect();
			} catch (IOException e) {
				close(socket);
				connectionEnded(this, "Unable to connect device");
				return;
			}
			synchronized (BluetoothChatService.this) {
				// If stop() or a newer connect() replaced this thread while it blocked, the
				// canceller has already closed the socket and nothing is handed on.
				if (connectThread != this)
					return;
				// Cleared before connected(), so its cancelConnectThreads() does not close the
				// socket just opened.
				connectThread = null;
				connected(socket, device);
			}
		}

		void cancel() {
			close(socket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			// One buffer is reused for every read, so each message gets its own copy of just the
			// bytes read: a 10-byte read posts a 10-byte array with arg1 10.
			byte[] buffer = new byte[1024];
			try {
				InputStream in = socket.getInputStream();
				int bytes;
				// read() gives -1 at end of stream, which ends the loop as an IOException does;
				// both lead to connectionEnded().
				while ((bytes = in.read(buffer)) >= 0)
					handler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "disconnected", e);
			}
			connectionEnded(this, "Device connection was lost");
		}

		void write(byte[] out) {
			try {
				OutputStream outStream = socket.getOutputStream();
				outStream.write(out);
				// The bytes are echoed to the handler only after the write succeeded; a failed
				// write is just logged and does not end the link.
				handler.obtainMessage(3, -1, -1, out).sendToTarget();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "write() failed", e);
			}
		}

		void cancel() {
			close(socket);
		}
	}
}

/*
 * Stand-in for the Bluetooth receipt printer and its driver library, a device that is not had
 * here. It reports through the screen's handler the states the screen waits for: the paired
 * printers of the phone's Bluetooth adapter (7, null when there are none), ready to print once
 * connected (1 with arg1 2) and the text sent (8); and it keeps the text it was given to print so
 * a run can read it.
 */
package printer.bluetooth.driver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.Set;

public class BluetoothPrinter {

	private final Handler handler;
	private final StringBuilder printed = new StringBuilder();
	private String connectedTo = null;

	public BluetoothPrinter(Context context, Handler handler, String address) {
		this.handler = handler;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> paired = adapter == null ? null : adapter.getBondedDevices();
		handler.obtainMessage(7, paired == null || paired.isEmpty() ? null : paired).sendToTarget();
	}

	public void connect(String address) {
		connectedTo = address;
		handler.obtainMessage(1, 2, 0).sendToTarget();
	}

	public void disconnect() {
		connectedTo = null;
	}

	public void reset() {
	}

	public void feedPaper(int lines, boolean cut) {
		for (int i = 0; i < lines; i++)
			printed.append('\n');
	}

	public void printText(String text, int justification, int attribute, int size, boolean newLine) {
		if (connectedTo == null)
			return;
		printed.append(text).append(newLine ? "\n" : "");
		handler.obtainMessage(8).sendToTarget();
	}

	/** Everything printed so far. */
	public String getPrintedText() {
		return printed.toString();
	}
}

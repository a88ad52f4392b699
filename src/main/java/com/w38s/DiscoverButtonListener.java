/*
 * Starts a Bluetooth scan when the print dialog's discover button is clicked. Before the scan
 * starts, it registers a new BluetoothDiscoveryReceiver for the found, started and finished
 * broadcasts. Any scan that is already running is cancelled before the new one starts.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class DiscoverButtonListener implements View.OnClickListener {
    final PrintDialogShowListener printDialogListener;
    final Button button;

    DiscoverButtonListener(PrintDialogShowListener printDialogListener, Button button) {
        this.printDialogListener = printDialogListener;
        this.button = button;
    }

    @Override
    public void onClick(View view) {

        BluetoothDiscoveryReceiver receiver = new BluetoothDiscoveryReceiver(this);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Registering before startDiscovery lets the receiver catch the started broadcast and the
        // first found devices.
        printDialogListener.activity.registerReceiver(receiver, filter);

        if (printDialogListener.activity.bluetoothHelper.getAdapter().isDiscovering()) {
            // Cancelling first lets startDiscovery begin a fresh scan rather than leave the
            // previous one running.
            printDialogListener.activity.bluetoothHelper.getAdapter().cancelDiscovery();
        }

        // A scan that cannot start (e.g. Bluetooth is off) sends no finished broadcast, so the
        // receiver is unregistered here instead.
        if (!printDialogListener.activity.bluetoothHelper.getAdapter().startDiscovery()) {
            printDialogListener.activity.unregisterReceiver(receiver);
        }
    }
}

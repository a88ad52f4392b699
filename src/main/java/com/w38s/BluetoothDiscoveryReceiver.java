/*
 * Reacts to Bluetooth discovery broadcasts for the print dialog. It reaches all its state through
 * the DiscoverButtonListener that created it, and through that listener's PrintDialogShowListener
 * and activity. When a scan starts, it disables the discover button and shows the progress view.
 * Each found device is added once per address to the shared devices and deviceNames lists, and the
 * spinner adapter is rebuilt. When the scan finishes, it undoes those UI changes and unregisters
 * itself, so each instance lives for one discover click.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    final DiscoverButtonListener discoverListener;

    BluetoothDiscoveryReceiver(DiscoverButtonListener discoverListener) {
        super();
        this.discoverListener = discoverListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // An intent with no action is ignored; any action other than the three registered ones
        // falls through and does nothing.
        if (intent.getAction() != null) {

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {

                // With the button disabled, a second click cannot register another receiver while
                // this scan runs.
                discoverListener.button.setEnabled(false);

                discoverListener.printDialogListener.activity.discoveryProgress.setVisibility(View.VISIBLE);

            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {

                // EXTRA_DEVICE may be missing from the intent, so a null device is dropped without
                // touching the lists.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null) {

                    // Skip devices that are already listed
                    if (!discoverListener.printDialogListener.activity.containsDevice(discoverListener.printDialogListener.devices, device.getAddress())) {

                        // Enables the selector once at least one device is listed.
                        discoverListener.printDialogListener.activity.deviceSelector.setEnabled(true);

                        // devices and deviceNames are appended together, so the spinner entry at
                        // index i matches devices.get(i).
                        discoverListener.printDialogListener.devices.add(device);

                        // A device that reports no name is shown by its hardware address.
                        discoverListener.printDialogListener.deviceNames.add(
                                device.getName() != null ? device.getName() : device.getAddress()
                        );

                        // A new adapter is built over the whole name list on each find, so the
                        // spinner shows every device found so far.
                        discoverListener.printDialogListener.deviceSpinner.setAdapter(
                                new ArrayAdapter<>(
                                        context,
                                        android.R.layout.simple_spinner_dropdown_item,
                                        discoverListener.printDialogListener.deviceNames
                                )
                        );

                        // For example, an anchor view 601 px tall gives 300.5, which is rounded to
                        // 300.50 and cast to 300 px.
                        if (discoverListener.printDialogListener.deviceNames.size() > 0) {

                            // Limit the drop-down to half the height of the dialog view
                            discoverListener.printDialogListener.deviceSpinner.setDropDownHeight(
                                    (int) (new BigDecimal(String.valueOf(discoverListener.printDialogListener.anchorView.getHeight() / 2.0))
                                            .setScale(2, RoundingMode.HALF_UP)
                                            .doubleValue())
                            );
                        }
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {

                discoverListener.printDialogListener.activity.discoveryProgress.setVisibility(View.GONE);

                discoverListener.button.setEnabled(true);

                // This pairs with registerReceiver in DiscoverButtonListener.onClick; a later
                // click registers a fresh receiver.
                discoverListener.printDialogListener.activity.unregisterReceiver(this);
            }
        }
    }
}

/*
 * Reads the results of a background BLE scan out of the broadcast intent and writes each device's
 * MAC address and RSSI to the error log under the tag scan. A scan error is logged with its reason
 * instead.
 */
package com.midador.bsks_abookn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanResult;

/**
 * Receives the results of the background scan that PushAlarmReceiver starts.
 */
public class ScanReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The client comes from Xidsys_App, so the application class must be Xidsys_App.
			// onScanResultReceived throws BleScanException when the intent carries an error, and
			// then no result is logged.
			for (ScanResult scanResult : Xidsys_App.getRxBleClient(context).getBackgroundScanner().onScanResultReceived(intent)) {
				Log.e("scan", scanResult.getBleDevice().getMacAddress() + " " + scanResult.getRssi());
			}
		} catch (BleScanException e) {
			Log.e("scan", "error " + e.getReason());
		}
	}
}

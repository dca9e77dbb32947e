/*
 * Checks the scan branch of PushAlarmReceiver. Setup runs the launcher and stores mode '1' in
 * xid_log2. An alarm must then start one low-latency background BLE scan filtered on manufacturer
 * id 76 and delivered to ScanReceiver, and schedule a one-shot stop 26 minutes later. With
 * Bluetooth off, the alarm switches it on and starts the scan 2 s later. Without permissions,
 * nothing starts. The last test feeds a hand-built result intent to ScanReceiver.
 */
package com.midador.bsks_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void scanMode() {
		// The launcher runs first because it creates xid_log2.
		Robolectric.buildActivity(Xidstory_main.class).setup();
		SQLiteDatabase db = app.openOrCreateDatabase("xid_menu", 0, null);
		// Mode '1' is the value these tests expect to select the scan branch.
		db.execSQL("insert into xid_log2(xid_sgubun) values('1')");
		db.close();
	}

	private void alarm() {
		app.sendBroadcast(new Intent(app, PushAlarmReceiver.class));
		// Broadcasts are delivered on the main looper, so idling it lets the receiver run before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
		return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
	}

	@Test
	public void alarmScansForBeaconsFor26Minutes() {
		shadowOf(adapter).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);

		alarm();
		assertEquals(1, activeScans().size());
		ShadowBluetoothLeScanner.ScanParams scan = activeScans().get(0);
		assertEquals(ScanReceiver.class.getName(), shadowOf(scan.pendingIntent()).getSavedIntent().getComponent().getClassName());
		assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
		assertEquals(76, scan.scanFilters().get(0).getManufacturerId());

		// The stop is an alarm 26 minutes ahead, and it comes without this process's looper.
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The per-minute alarm has interval 60000, so the only one with interval 0 is the one-shot
		// stop.
		ShadowAlarmManager.ScheduledAlarm stop = alarms.getScheduledAlarms().stream().filter(a -> a.interval == 0).findFirst().get();
		// The 5 s tolerance covers the time between scheduling and this check.
		assertEquals(System.currentTimeMillis() + 26 * 60000, stop.triggerAtTime, 5000);
		alarms.fireAlarm(stop);
		// fireAlarm sends the PendingIntent; idling delivers it to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activeScans().size());
	}

	@Test
	public void bluetoothOffIsSwitchedOnAndTheScanStartsLater() {
		shadowOf(adapter).setEnabled(false);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);

		alarm();
		assertTrue(adapter.isEnabled());
		assertEquals(0, activeScans().size());
		// The scan waits 2 s after Bluetooth is switched on, and idleFor moves the paused looper
		// clock that far.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, activeScans().size());
	}

	@Test
	public void withoutTheScanPermissionNoScanStarts() {
		shadowOf(adapter).setEnabled(true);

		// No permissions were granted, so Robolectric reports them as denied.
		alarm();
		assertEquals(0, activeScans().size());
	}

	@Test
	public void scanReceiverReadsTheResults() {
		// A result with no scan record, RSSI -60 and timestamp 0.
		android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -60, 0);
		ArrayList<android.bluetooth.le.ScanResult> results = new ArrayList<>();
		results.add(result);
		// These two extras are what the platform puts on a scan-result broadcast. An error would
		// come under EXTRA_ERROR_CODE instead.
		Intent intent = new Intent(app, ScanReceiver.class)
				.putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
				.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);

		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the last scan line is checked, in the form "MAC RSSI".
		assertEquals("00:11:22:33:44:55 -60", ShadowLog.getLogsForTag("scan").get(ShadowLog.getLogsForTag("scan").size() - 1).msg);
	}
}

/*
 * Launcher activity that runs the same steps on every creation. It makes sure the database
 * xid_menu holds the tables xid_log2 and moptions, and asks in one request for the Bluetooth scan
 * and connect, fine location and notification permissions. It then schedules a repeating wake-up
 * alarm that broadcasts to PushAlarmReceiver once a minute, aligned to whole minutes. The static
 * did is process-wide state that other code fills in.
 */
package com.midador.bsks_abookn;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * The launcher. It keeps the push token, prepares the tables that PushAlarmReceiver reads, asks
 * for the scan and notification permissions and starts the alarm.
 */
public class Xidstory_main extends Activity {
	/**
	 * The push token. It is static so it outlives the activity, and it stays null until the token
	 * service stores it, as PushTokenTest expects.
	 */
	static String did;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "if not exists" keeps existing rows across launches, and closing at once leaves no
		// handle open.
		SQLiteDatabase mydb1 = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
		mydb1.execSQL("create table if not exists xid_log2(xid_sgubun TEXT)");
		mydb1.execSQL("create table if not exists moptions(okey TEXT, ovalue TEXT)");
		mydb1.close();

		// Permissions that a version does not know are refused at once, so one request serves all.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 0);

		// The reminder posts only in the first second of its deadline minute, so the alarm runs
		// every minute from the start of the next one.
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Request code 0 and FLAG_UPDATE_CURRENT give every launch the same PendingIntent, so
		// setRepeating replaces the earlier alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, PushAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// Integer division floors to the current minute. For example, 125,000 ms gives (2 + 1) *
		// 60000 = 180,000, the start of the next minute.
		long nextminute = (System.currentTimeMillis() / 60000 + 1) * 60000;
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextminute, 60000, pi);
	}
}

/*
 * Runs the deadline reminder of PushAlarmReceiver end to end. The launcher makes the tables, a
 * first alarm makes chktime, and two sessions for today are inserted. Broadcasts at chosen
 * wall-clock times must then post one notification in the first second of the deadline minute,
 * mark both rows and stay silent on a repeat. The receiver reads the real clock, so the default
 * time zone is moved instead, and restoreZone puts it back after each test.
 */
package com.midador.bsks_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	/**
	 * Saved so that a zone shifted by clockAt cannot leak into later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The receiver reads the real clock, so the zone is moved until the wall clock shows 11:mm:ss.100 today. */
	private static String clockAt(int minute, int second) {
		long now = System.currentTimeMillis();
		// For example, clockAt(60, 0) gives (660 + 60) * 60000 + 100 = 43,200,100 ms, that is
		// 12:00:00.100, so minute 60 rolls into the next hour.
		long wanted = (11 * 60 + minute) * 60000L + second * 1000L + 100;
		// Within 12 hours either way, and the same day for each call.
		TimeZone.setDefault(new SimpleTimeZone((int) (wanted - Math.floorMod(now, 86400000L)), "test"));
		// The formatter is built after the zone change, so the date is the day the receiver sees.
		return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date(now));
	}

	private void alarm() {
		app.sendBroadcast(new Intent(app, PushAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts the rows that the receiver has marked with chchk '1'.
	 */
	private long reminded(SQLiteDatabase db) {
		return DatabaseUtils.queryNumEntries(db, "chktime", "chchk='1'");
	}

	@Test
	public void reminderPostsOnceInTheFirstSecondOfTheDeadlineMinute() {
		Robolectric.buildActivity(Xidstory_main.class).setup();
		String today = clockAt(59, 30);
		alarm(); // creates chktime
		SQLiteDatabase db = app.openOrCreateDatabase("xid_menu", 0, null);
		db.execSQL("insert into moptions(okey,ovalue) values('autotime','2')");
		String row = "insert into chktime(sugang_name,sugang_dcode,rdate,rstime,retime,week_attend_detail2,chchk) values('자료구조','D1',?,?,?,'3','0')";
		db.execSQL(row, new Object[]{today, "1100", "1210"});
		// A second session of the same course. The notification text spans from this row's start
		// to the first row's end, and both rows must be marked.
		db.execSQL(row, new Object[]{today, "1030", "1130"});
		NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

		// At 11:59:30.100 the deadline minute has not begun, so nothing may be posted or marked.
		clockAt(59, 30);
		alarm();
		assertEquals(0, shadowOf(notificationManager).size());
		assertEquals(0, reminded(db));

		// The session ends at 12:10 and autotime 2 is 10 minutes, so 12:00 is the deadline.
		clockAt(60, 0);
		alarm();
		assertEquals(1, shadowOf(notificationManager).size());
		Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
		assertEquals("xidstory_channel", notification.getChannelId());
		assertEquals("자료구조 미출결 알림", notification.extras.getString(Notification.EXTRA_TITLE));
		String text = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
		assertTrue(text, text.contains("10시30분 ~ 12시10분") && text.contains("마감시간이 10분 남았습니다"));
		assertEquals(Xidstory_main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(2, reminded(db));

		// Clearing the notifications lets a second post show up in the count. The rows are already
		// marked, so the receiver must not post again.
		notificationManager.cancelAll();
		clockAt(60, 0);
		alarm();
		assertEquals(0, shadowOf(notificationManager).size());
		db.close();
	}
}

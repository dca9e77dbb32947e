/*
 * Checks the launcher end to end. Creating Xidstory_main must leave Xidsys_App as the application
 * with one shared RxBleClient, and must ask for the scan and notification permissions. It must
 * also schedule a per-minute alarm for PushAlarmReceiver that starts on a whole minute, and
 * sending that alarm must run the receiver.
 */
package com.midador.bsks_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherPreparesTheAppAndItsAlarmRunsTheReceiver() throws Exception {
		Xidstory_main activity = Robolectric.buildActivity(Xidstory_main.class).setup().get();

		assertTrue(activity.getApplication() instanceof Xidsys_App);
		assertNotNull(Xidsys_App.getRxBleClient(activity));
		// Getting the same client from the activity and from the application shows that the getter
		// reads the application's one field.
		assertSame(Xidsys_App.getRxBleClient(activity), Xidsys_App.getRxBleClient(activity.getApplication()));
		List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(60000, alarm.getIntervalMs());
		// The trigger time is a whole minute in epoch milliseconds, as the launcher rounds it up.
		assertEquals(0, alarm.getTriggerAtMs() % 60000);
		assertEquals(PushAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Sending the PendingIntent directly takes the place of the alarm firing; idling delivers
		// the broadcast.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The fresh install has no mode, so the reminder branch runs to its end.
		assertFalse(ShadowLog.getLogsForTag("bangchk").isEmpty());
	}
}

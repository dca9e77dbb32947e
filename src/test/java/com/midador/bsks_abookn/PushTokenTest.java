/*
 * Starting CustomFirebaseInstanceIdService with the token-refresh action must leave the
 * FirebaseInstanceId token, never null, in the static Xidstory_main.did.
 */
package com.midador.bsks_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

	@Test
	public void tokenEventKeepsTheToken() {
		// startCommand runs onStartCommand, which calls onTokenRefresh only for this action and
		// then stops the service.
		Robolectric.buildService(CustomFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);

		assertNotNull(Xidstory_main.did);
		assertEquals(FirebaseInstanceId.getInstance().getToken(), Xidstory_main.did);
	}
}

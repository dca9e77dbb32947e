/*
 * Drives the ResearchMemberList screen against the SurveyServer on localhost. It checks that the
 * screen lists one answer's respondents and caches them in psresearchuser, and that an unknown
 * survey leaves the list and the cache unchanged. With no server running, the screen must show a
 * toast and close. The kisa round trip is checked as well. Every screen is opened through open,
 * which waits for the request to log FINISH.
 */
package com.midador.bsks_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResearchMemberListTest {

	/** Opens the screen for one answer and waits until its request has finished. */
	private static ResearchMemberList open(String researchnum) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResearchMemberList.class)
				.putExtra("researchnum", researchnum).putExtra("questionnum", "1").putExtra("answernum", "2");
		ResearchMemberList screen = Robolectric.buildActivity(ResearchMemberList.class, intent).setup().get();
		// Polls up to 600 times at 50 ms, about 30 s, for a FINISH message under the tag shin.
		// Each pass idles the main looper so posted UI work runs. If FINISH never appears, the
		// loop just ends.
		for (int i = 0; i < 600 && ShadowLog.getLogsForTag("shin").stream().noneMatch(log -> log.msg.equals("FINISH")); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Clearing the log keeps this FINISH from ending the next call's wait at once.
		ShadowLog.reset();
		return screen;
	}

	private static long cached() {
		// Reads the count straight from the app database, so it sees what the screen stored.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("xid_menu", 0, null);
		long count = DatabaseUtils.queryNumEntries(db, "psresearchuser");
		db.close();
		return count;
	}

	@Test
	public void listsTheRespondentsOfOneAnswerByName() throws Exception {
		// Binds the fixed port. This throws if something else already holds it.
		HttpServer server = SurveyServer.start();
		try {
			ResearchMemberList screen = open("7");
			ListAdapter rows = screen.mylistview.getAdapter();
			assertEquals(2, rows.getCount());
			View first = rows.getView(0, null, screen.mylistview);
			// The row shows the name, two spaces, then the id in parentheses.
			assertEquals("김민수  (s2024001)", ((TextView) first.findViewById(R.id.nametext)).getText().toString());
			assertEquals(View.GONE, first.findViewById(R.id.maincopy_image).getVisibility());
			assertEquals("최유나  (s2024003)", ((TextView) rows.getView(1, null, screen.mylistview).findViewById(R.id.nametext)).getText().toString());
			assertEquals(2, cached());

			// A survey that the server doesn't hold leaves the list and the cache as they were.
			assertNull(open("99").mylistview.getAdapter());
			assertEquals(2, cached());

			screen.findViewById(R.id.backbutton).performClick();
			assertTrue(screen.isFinishing());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedRequestShowsTheMessageAndCloses() throws Exception {
		// No server is started in this test, so the request to the port fails.
		ResearchMemberList screen = open("7");
		assertEquals(screen.getString(R.string.all_message1), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void kisaRoundTripsAndRejectsForeignText() throws Exception {
		kisa shinc = new kisa();
		String request = "{\"xidps\":{\"researchnum\":\"7\",\"user_name\":\"김민수\"}}";
		// Hangul text checks that the UTF-8 encoding survives the round trip.
		assertEquals(request, shinc.sdecryptutf(shinc.sencrypt(request)));
		assertEquals("", shinc.sdecryptutf("not a ciphertext"));
		assertEquals("", shinc.sdecryptutf(""));
	}
}

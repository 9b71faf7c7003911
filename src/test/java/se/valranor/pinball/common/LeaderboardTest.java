/*
 * Runs a ScoreServer on the port of the configured submit URI, seeds it through ScoreSubmitter,
 * then drives the app's leaderboard through the Engine and checks the dialogs that appear. Answers
 * come back through the main looper, so each check waits with waitFor. Whatever server a test
 * starts is stopped after that test.
 */
package se.valranor.pinball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.util.function.BooleanSupplier;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.valranor.config.PinballConfig;
import se.valranor.pinball.PinballCastle;
import se.valranor.pinball.lib.ScoreSubmitter;
import standin.Engine;
import standin.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	/**
	 * Taken from the configured submit URI, so that the server listens where the app connects.
	 */
	private static final int PORT = URI.create(PinballConfig.nena_submit_uri).getPort();
	private final PinballCastle activity = Robolectric.setupActivity(PinballCastle.class);
	private ScoreServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	private void serve(String... entries) throws Exception {
		// Built with the app's own key, so entries the app signs are accepted; 3 matches the Top-3
		// titles and the three-entry lists checked below.
		server = new ScoreServer(PORT, 3, PinballConfig.nenaSigKey);
		ScoreSubmitter submitter = new ScoreSubmitter("crazycastle", "android");
		// The entries alternate name and score, and each seeded submission must come back with an
		// identifier.
		for (int i = 0; i < entries.length; i += 2)
			assertNotNull(submitter.submit(activity, entries[i], entries[i + 1]).identifier);
	}

	/** Runs the main looper until the background fetch or submission has answered. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of at least 10 ms allow the answer about five seconds.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private static Dialog openedToplist() throws InterruptedException {
		// The title stays empty until the fetch answers, with either the list title or the failure
		// text.
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.toplist_title)).length() > 0);
		return ShadowDialog.getLatestDialog();
	}

	private static String row(Dialog toplist, int position, int id) {
		ListView list = toplist.findViewById(R.id.toplist);
		// Asks the adapter directly for the row's view, with no recycled view, and reads the text
		// of one TextView.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void highScoreListShowsTheServersEntriesRanked() throws Exception {
		serve("Ann", "500", "Bob", "300");
		Engine.current.showHighScoreList();
		Dialog toplist = openedToplist();
		assertEquals("Crazy Castle Top-3", ((TextView) toplist.findViewById(R.id.toplist_title)).getText().toString());
		assertEquals(2, ((ListView) toplist.findViewById(R.id.toplist)).getAdapter().getCount());
		// The rank is padded to two characters before its dot and the score to ten characters, so
		// 300 shows behind seven spaces.
		assertEquals(" 1.", row(toplist, 0, R.id.leaderboard_item_rank));
		assertEquals("Ann", row(toplist, 0, R.id.leaderboard_item_name));
		assertEquals("       300", row(toplist, 1, R.id.leaderboard_item_score));
	}

	@Test
	public void highScoreListSaysConnectFailedWithoutAServer() throws Exception {
		Engine.current.showHighScoreList();
		Dialog toplist = openedToplist();
		// No serve call, so nothing listens on the port and the fetch fails.
		assertEquals("<connect failed>", ((TextView) toplist.findViewById(R.id.toplist_title)).getText().toString());
	}

	@Test
	public void aScoreThatMakesTheListIsSubmittedAndHighlighted() throws Exception {
		serve("Ann", "500", "Bob", "300", "Cid", "100");
		activity.getSharedPreferences(Pinball.PREFS_NAME, 0).edit().putString("toplist-user-name", "Dee Lee").commit();
		Engine.current.reportScore(300);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog submit = ShadowDialog.getLatestDialog();
		// 300 against 500, 300 and 100 gets onto the three-entry list, so the submit dialog opens
		// with the stored name filled in.
		assertEquals("You're on the Top-3 list!", ((TextView) submit.findViewById(R.id.finished_subtitle)).getText().toString());
		assertEquals("2", ((TextView) submit.findViewById(R.id.finished_place)).getText().toString());
		assertEquals("300", ((TextView) submit.findViewById(R.id.finished_score)).getText().toString());
		assertEquals("Dee Lee", ((TextView) submit.findViewById(R.id.nameField)).getText().toString());

		submit.findViewById(R.id.finished_ButtonSubmit).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != submit);
		// Submitting closes the submit dialog and opens the toplist, where the new name sits at
		// row index 2.
		Dialog toplist = openedToplist();
		assertEquals("Dee Lee", row(toplist, 2, R.id.leaderboard_item_name));
		ListView list = toplist.findViewById(R.id.toplist);
		int highlighted = ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.leaderboard_item_name))
				.getCurrentTextColor();
		// The submitted entry's name takes the expected highlight colour, and other rows keep a
		// different one.
		assertEquals(0xFFFFD700, highlighted);
		assertNotEquals(highlighted, ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.leaderboard_item_name)).getCurrentTextColor());
	}

	@Test
	public void aScoreBelowAFullListGetsNoDialogAndBackSubmitsNothing() throws Exception {
		serve("Ann", "500", "Bob", "300", "Cid", "100");
		Engine.current.reportScore(50);
		// No dialog opens for 50, so the test waits for the fetched toplist to be stored instead.
		waitFor(() -> activity.pinball.leaderboard.recentToplist != null);
		assertNull(ShadowDialog.getLatestDialog());

		Engine.current.reportScore(400);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog submit = ShadowDialog.getLatestDialog();
		submit.findViewById(R.id.finished_ButtonBack).performClick();
		// Back only closes the dialog; the list fetched here, directly on the test thread, still
		// holds three entries.
		assertFalse(submit.isShowing());
		assertEquals(3, new ScoreSubmitter("crazycastle", "android").toplist(activity).entries.size());
	}

	@Test
	public void aRefusedSubmissionShowsTheServersReason() throws Exception {
		// The server checks signatures with another key than the app signs with. The list is
		// empty, and a score of 10 still opens the submit dialog.
		server = new ScoreServer(PORT, 3, new SecretKeySpec("another key".getBytes(), "HmacSHA1"));
		Engine.current.reportScore(10);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.finished_ButtonSubmit).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The alert carries the reason text that the server answered.
		assertEquals("Failed to submit score: bad signature",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

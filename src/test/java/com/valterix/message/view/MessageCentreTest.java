/*
 * Drives the message centre under Robolectric. Messages are added to MessageServer under an app
 * number, and MessageManager fetches them into its groups and preferences. CreateTabsActivity then
 * shows one tab per group, and the list, poll and reply screens send back to that server. The
 * helpers flatten the stored groups and view texts into strings, run the main looper while the app
 * works on its own threads, and start a tab's activity from the intent that its TabHost spec
 * records. Each test adds its messages under its own app number.
 */
package com.valterix.message.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalnera.sudoku.ui.MobileSudoku;
import com.valterix.message.core.MessageManager;
import com.valterix.message.data.Message;
import com.valterix.message.data.TabElement;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LocalServer;
import stubs.server.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void server() throws Exception {
		// Started before each test because the fetches and sends below go to it.
		LocalServer.start();
	}

	/** Runs the main looper until the condition holds (the app sends on its own threads) */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so that
		// posted work such as toasts and finish() runs. The assert after the loop makes a timeout
		// fail the test.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The stored groups as "type:[bodies]" */
	static String stored() {
		// For example, it yields "system:[Welcome] poll:[Colour?]". The trim removes the space
		// left after the last group.
		StringBuilder s = new StringBuilder();
		for (TabElement t : MessageManager.getMessageGroups()) {
			s.append(t.getType()).append(":");
			for (Message m : t.getMessage()) s.append("[").append(m.getBody()).append("]");
			s.append(" ");
		}
		return s.toString().trim();
	}

	static String texts(View v) {
		// A TextView, buttons included, gives its text plus "|". A ViewGroup concatenates its
		// children in order. Any other view adds nothing, so a row reads like "date|bob|Hello
		// all|".
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	static MessageServer.Msg last(int app) {
		// The newest message the server holds for the app. It throws if the app has none.
		return MessageServer.messages(app).get(MessageServer.messages(app).size() - 1);
	}

	static CreateTabsActivity centre(int app) {
		// Building the MessageManager fetches app's messages with the nick "ann" before the
		// activity is set up, so the tabs reflect those groups.
		new MessageManager(RuntimeEnvironment.getApplication(), app, "ann", 0, 1);
		return Robolectric.setupActivity(CreateTabsActivity.class);
	}

	/** Starts the activity of the centre's tab (Robolectric's TabHost only records the tabs) */
	static <T extends Activity> T tab(CreateTabsActivity centre, Class<T> type, String name) {
		// Asserting the intent's class first means a wrong tab mapping fails here rather than
		// building the wrong screen.
		Intent content = shadowOf(shadowOf(centre.getTabHost()).getSpecByTag(name)).getContentAsIntent();
		assertEquals(type.getName(), content.getComponent().getClassName());
		return Robolectric.buildActivity(type, content).setup().get();
	}

	@Test
	public void theGameFetchesWithTheNickAndItsMenuOpensTheCentre() throws Exception {
		MessageServer.add(20, "system", "admin", "", "Welcome", "", "");
		MessageServer.add(20, "world", "bob", "world", "Hello all", "", "");
		long poll = MessageServer.add(20, "poll", "admin", "", "Colour?", "", "Red,Blue").id;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		prefs.edit().putString("nick", "ann").commit();
		MobileSudoku game = Robolectric.buildActivity(MobileSudoku.class).setup().get();
		// The poll is added last, so reaching its id means the whole fetch finished.
		waitFor(() -> prefs.getLong("lastMessID", 0) >= poll);
		assertEquals("ann", prefs.getString("userName", ""));
		shadowOf(game).clickMenuItem(R.id.menu_messages);
		Intent next = shadowOf(game).getNextStartedActivity();
		CreateTabsActivity centre = Robolectric.buildActivity(CreateTabsActivity.class, next).setup().get();
		for (String tab : new String[] { "system", "world", "poll" }) assertNotNull(tab, shadowOf(centre.getTabHost()).getSpecByTag(tab));
	}

	@Test
	public void fetchStoresNewMessagesDropsExpiredAndRemembersTheLast() {
		MessageServer.add(101, "system", "admin", "", "Welcome", "", "");
		// Only the newer poll is expected to be kept, along with any expired message and any
		// message for another receiver.
		MessageServer.add(101, "poll", "admin", "", "Old poll", "", "A,B");
		long poll = MessageServer.add(101, "poll", "admin", "", "Colour?", "", "Red,Blue").id;
		MessageServer.add(101, "world", "admin", "", "Old news", "", "").expired = "20-01-01";
		MessageServer.add(101, "friends", "bob", "carl", "Not for ann", "", "");
		// With an empty nick, the friends message addressed to carl is not stored either.
		new MessageManager(ctx, 101, "", 0, 1);
		assertEquals("system:[Welcome] poll:[Colour?]", stored());
		// lastMessID ends at the poll's id, not at the later dropped messages.
		assertEquals(poll, PreferenceManager.getDefaultSharedPreferences(ctx).getLong("lastMessID", 0));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("system_newMess", false));

		// the nick set since then is used
		MessageServer.add(101, "friends", "bob", "ann", "Hi ann", "", "");
		// A second fetch keeps the stored groups and appends the friends message addressed to the
		// nick now given.
		new MessageManager(ctx, 101, "ann", 0, 2);
		assertEquals("system:[Welcome] poll:[Colour?] friends:[Hi ann]", stored());
	}

	@Test
	public void messageCentreShowsATabPerGroupWithItsMessages() {
		MessageServer.add(102, "system", "admin", "", "Welcome", "", "");
		MessageServer.add(102, "world", "bob", "world", "Hello all", "<p>news</p>", "");
		MessageServer.add(102, "poll", "admin", "", "Colour?", "", "Red,Blue");
		CreateTabsActivity centre = centre(102);
		// A group with unread messages is labelled with " (new)", and a group with no messages
		// gets no tab.
		assertEquals("system (new)", shadowOf(shadowOf(centre.getTabHost()).getSpecByTag("system")).getIndicatorLabel());
		assertNull(shadowOf(centre.getTabHost()).getSpecByTag("friends"));
		ListTabActivity world = tab(centre, ListTabActivity.class, "world");
		View item = world.getListAdapter().getView(0, null, world.getListView());
		// The first row shows today's date in this format, then the sender, then the body.
		assertEquals(new java.text.SimpleDateFormat("EEE, dd-MMM-yyyy").format(new java.util.Date()) + "|bob|Hello all|", texts(item));
		assertEquals(View.VISIBLE, ((ViewGroup) item).getChildAt(1).getVisibility());
		// tab() asserts that the poll tab opens PollTabActivity.
		tab(centre, PollTabActivity.class, "poll");
	}

	@Test
	public void worldTextIsSentAndReplyGoesToTheSender() throws Exception {
		MessageServer.add(103, "world", "bob", "world", "Hello all", "", "");
		ListTabActivity world = tab(centre(103), ListTabActivity.class, "world");
		// Non-ASCII text checks that the body reaches the server unchanged.
		world.messageInput.setText("Hi all, Grüße ☺");
		world.findViewById(R.id.allList_send).performClick();
		waitFor(() -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()));
		// A world message is sent under the user's nick, ann.
		assertEquals("world ann Hi all, Grüße ☺", last(103).type + " " + last(103).sender + " " + last(103).body);

		((ViewGroup) world.getListAdapter().getView(0, null, world.getListView())).getChildAt(0).performClick();
		// For a world message, the first dialog item opens a reply screen, whose intent is started
		// from the application.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		EnterMessageActivity enter = Robolectric.buildActivity(EnterMessageActivity.class, reply).setup().get();
		enter.findViewById(R.id.enter_send).performClick();
		// An empty body only shows message_empty and does not finish the screen.
		assertEquals(ctx.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
		enter.bodyInput.setText("Hi bob");
		enter.findViewById(R.id.enter_send).performClick();
		waitFor(enter::isFinishing);
		// The reply goes out as a friends message addressed to the original sender.
		assertEquals("friends ann bob Hi bob", last(103).type + " " + last(103).sender + " " + last(103).receiver + " " + last(103).body);
	}

	/** Opens the poll tab, checks the option (none if negative) and sends; returns the last message stored on the server */
	static String answer(String options, int option, String other) throws Exception {
		MessageServer.add(104, "poll", "admin", "", "Colour?", "", options);
		PollTabActivity poll = tab(centre(104), PollTabActivity.class, "poll");
		assertEquals("Colour?", PollTabActivity.bodyView.getText().toString());
		// The free-text input is attached only when the test passes text for it, here for the
		// options ending in "Other".
		assertEquals(other != null, PollTabActivity.responseInput.getParent() != null);
		RadioGroup choices = PollTabActivity.radioGroup;
		// A negative index leaves every radio button unchecked.
		if (option >= 0) choices.check(choices.getChildAt(option).getId());
		if (other != null) PollTabActivity.responseInput.setText(other);
		PollTabActivity.sendButton.performClick();
		waitFor(poll::isFinishing);
		return last(104).type + " " + last(104).sender + " " + last(104).body;
	}

	@Test
	public void pollAnswerReachesTheServerAndThePollGoes() throws Exception {
		MessageServer.add(104, "system", "admin", "", "Welcome", "", "");
		// Index 1 of "Red,Blue" is Blue, and the poll is removed from the stored groups
		// afterwards.
		assertEquals("answer ann Blue", answer("Red,Blue", 1, null));
		assertEquals("system:[Welcome]", stored());
		// Picking Other sends the typed text as "other: Green".
		assertEquals("answer ann other: Green", answer("Red,Blue,Other", 2, "Green"));
		assertEquals("system:[Welcome]", stored());
		// With nothing chosen, nothing is sent, so the newest server message is still the poll
		// just added, and a toast is shown.
		assertEquals("poll admin Colour?", answer("Red,Blue,Other", -1, ""));
		assertEquals("No answer chosen", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesAMessageOrAllOfATab() {
		MessageServer.add(105, "system", "admin", "", "First", "", "");
		MessageServer.add(105, "system", "admin", "", "Second", "", "");
		MessageServer.add(105, "world", "bob", "world", "Hello all", "", "");
		MessageServer.add(105, "poll", "admin", "", "Colour?", "", "Red,Blue");
		CreateTabsActivity centre = centre(105);
		ListTabActivity system = tab(centre, ListTabActivity.class, "system");
		((ViewGroup) system.getListAdapter().getView(0, null, system.getListView())).getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, system.getListAdapter().getCount());
		// Rerunning onStart reloads the list, which must not bring the deleted message back.
		system.onStart(); // the tab is shown again, as after a send
		assertEquals(1, system.getListAdapter().getCount());
		assertEquals("system:[Second] world:[Hello all] poll:[Colour?]", stored());
		ListTabActivity world = tab(centre, ListTabActivity.class, "world");
		// The delete button empties the whole tab and removes its group.
		world.findViewById(R.id.allList_delete).performClick();
		assertEquals(0, world.getListAdapter().getCount());
		assertEquals("system:[Second] poll:[Colour?]", stored());
		PollTabActivity poll = tab(centre, PollTabActivity.class, "poll");
		PollTabActivity.deleteButton.performClick();
		// onStart rebuilds the poll view, which has no poll left to show.
		poll.onStart();
		assertEquals(0, PollTabActivity.topContainer.getChildCount());
		assertEquals("system:[Second]", stored());
	}

	@Test
	public void startScreenFetchesForTheChosenAppAndOpensTheCentre() throws Exception {
		MessageServer.add(10, "system", "admin", "", "Welcome", "", "");
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
		// The test expects item 1 of the app list to fetch app 10's messages.
		shadowOf(apps).clickOnItem(1);
		// The new-message button appears once the fetch has stored something.
		waitFor(() -> start.newMessButton.getVisibility() == View.VISIBLE);
		assertEquals("system:[Welcome]", stored());
		start.messButt.performClick();
		assertEquals(CreateTabsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}

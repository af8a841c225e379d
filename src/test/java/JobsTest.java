/*
 * Each test starts the app through App (startFresh, or loggedIn for a fresh login), drives its
 * screens and checks list texts, alert texts and settings read through MessageStore.getSetting.
 * App's static server, stores and Viewer.instance carry over, so App.start() restarts on the same
 * stores to check that data persists. Some tests stop App.server to force network errors; the next
 * startFresh starts a new one. The exit test clears Viewer.instance by hand so the next start does
 * not call exit on a stopped app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * One test for each job of the running app, worked through its screens
 * against the server stand-in.
 */
public class JobsTest {
	/**
	 * Ordered as the entries of the Lists screen: openList(2) picks entry 2 and waits for the
	 * title "Subscriptions".
	 */
	private static final String[] TYPES = { "Contacts", "Inbox", "Subscriptions", "Blogs", "Communities" };

	private static void openList(int type) throws Exception {
		App.pick(type);
		App.waitTitle(TYPES[type]);
	}

	private static boolean shows(String text) {
		// A substring match, so "Inbox" also matches "Inbox (1)"; tests put "\n" around a name to
		// pin an entry without a count.
		return App.text().indexOf(text) != -1;
	}

	@Test
	public void firstStartCreatesStoresAndShowsLogin() throws Exception {
		App.startFresh();
		App.waitTitle("Log in");
		// These are the same keys the settings test changes: 4 takes the messages-per-fetch number
		// and 3 the first choice.
		assertEquals(new Short((short) 5), MessageStore.getSetting((byte) 4));
		assertEquals(Boolean.TRUE, MessageStore.getSetting((byte) 3));
	}

	@Test
	public void loginFillsTheListsAndStoresTheAccount() throws Exception {
		App.loggedIn();
		// Key 0 holds the user name once login succeeds.
		assertEquals("alice", MessageStore.getSetting((byte) 0));
		assertTrue(App.text(), shows("Subscriptions (6)"));
		openList(2);
		assertEquals("[ Add New Subscription ]\ncitynews (4)\nweather (2)\n", App.text());
	}

	@Test
	public void startAgainReloadsTheListsWithoutLogin() throws Exception {
		App.loggedIn();
		// start() keeps the stores, so the lists show without a login page.
		App.start();
		App.waitTitle("Lists");
		openList(4);
		assertEquals("[ Add New Community ]\nchess\nhikers\n", App.text());
	}

	@Test
	public void listsAreSortedWithHeadsCountsIconsAndFind() throws Exception {
		App.loggedIn();
		openList(1);
		assertEquals("[ Create New Message ]\nInbox (1)\nOutbox\nSent Items\n", App.text());
		// Entry 2 is Outbox; its icon must be set.
		assertNotNull(((List) App.current()).getImage(2));
		App.command("Back");
		openList(2);
		App.command("Find");
		((TextBox) App.current()).setString("w");
		App.command("OK");
		// Finding "w" selects weather, entry 2 after the add entry and citynews.
		assertEquals(2, ((List) App.current()).getSelectedIndex());
	}

	@Test
	public void fetchShowsPendingPageAndReportsFailure() throws Exception {
		App.loggedIn();
		// Set before the list opens so the fetch uses these options.
		MessageStore.setDisplayOptions("true", "2");
		openList(1);
		((List) App.current()).setSelectedIndex(1, true);
		App.command("Fetch");
		App.waitTitle("Photos 1/3"); // the waiting messages are newer than the welcome
		App.command("Next");
		App.waitTitle("Lunch on Friday? 2/3");
		App.command("Back");
		App.start(); // the read count of the entry was kept
		openList(1);
		// After the restart the Inbox entry has no count, so the read state was stored.
		assertTrue(App.text(), shows("\nInbox\n"));
		App.command("Back");
		openList(2);
		App.pick(1);
		App.waitTitle("Concert 1/3");
		App.command("Next");
		App.waitTitle("Pending Messages 2/3");
		// The extra page reports how many messages remain unread.
		assertTrue(App.text(), shows("You have 2 more unread messages"));
		App.command("Back");
		App.server.stop(0);
		App.pick(2);
		// With the server down, picking weather needs the network and ends in the network error
		// alert, which App.alert dismisses.
		assertEquals(Viewer.networkErrorText, App.alert());
	}

	@Test
	public void readMessagesNewestFirstAndDelete() throws Exception {
		App.loggedIn();
		openList(2);
		App.pick(1);
		App.waitTitle("Concert 1/4");
		assertTrue(App.text(), shows("Sent by : citynews") && shows("park & fireworks"));
		App.command("Next");
		App.waitTitle("Bridge works 2/4");
		App.command("Delete");
		// Deleting drops the total from 4 to 3 and the next message takes position 2.
		App.waitTitle("Market opens 2/3");
		App.command("Back");
		App.waitTitle("Subscriptions");
		// citynews lost its count once its messages were read.
		assertTrue(App.text(), shows("citynews\n"));
		App.command("Delete messages");
		App.pick(1);
		// After "Delete messages", picking citynews finds nothing and alerts.
		assertEquals("No messages.", App.alert());
	}

	@Test
	public void writeSendAndReaddress() throws Exception {
		App.loggedIn();
		App.command("Write");
		App.field("To users (a,b)", "nobody");
		// The "&" checks that the body comes back unchanged in the stored copy.
		App.field("Message", "Hello & bye");
		App.command("Send");
		assertEquals("Your message was not sent: Unknown recipient nobody", App.alert());
		openList(1);
		// The failed message is kept in Outbox (entry 2) with the server's reason as its status.
		App.pick(2);
		App.waitTitle("Message 1/1");
		assertTrue(App.text(), shows("Status:Unknown recipient nobody") && shows("Hello & bye"));
		App.command("Forward");
		App.field("To users (a,b)", "bob");
		App.field("To communities (a,b)", "hikers");
		App.command("Send");
		assertEquals("Your message was sent.", App.alert());
		// The alert closes back to the Inbox list, so entry 3 is Sent Items, where the forwarded
		// copy shows both addressees.
		App.pick(3);
		App.waitTitle("Message 1/1");
		assertTrue(App.text(), shows("Sent to : bob , hikers"));
	}

	@Test
	public void serverPagesErrorsCancelAndBusy() throws Exception {
		App.startFresh();
		App.field("User name", "alice");
		App.field("Password", "wrong");
		App.command("Log in");
		assertEquals("Wrong user name or password", App.alert());
		// The socket accepts no request and never answers, so the first link stays loading and the
		// second one meets a busy client.
		ServerSocket silent = new ServerSocket(0);
		try {
			ContentScreen.instance().openLink("http://localhost:" + silent.getLocalPort() + "/x", null);
			App.waitTitle("Loading");
			try {
				ContentScreen.instance().openLink("./ReqResServlet?op=help", null);
				fail("a second request started");
			} catch (Exception busy) {
				assertEquals(Viewer.requestBusyText, busy.getMessage());
			}
			App.command("Cancel");
			App.waitTitle("Log in");
		} finally {
			// Closed in finally so the port is freed even when an assertion fails.
			silent.close();
		}
	}

	@Test
	public void headerChangesAndChunksAreApplied() throws Exception {
		App.loggedIn();
		// Login leaves the help page in the page cache as a string.
		assertTrue(MessageStore.loadCachedPage("./ReqResServlet?op=help") instanceof String);
		assertTrue(App.text(), shows("Inbox (1)"));
		openList(2);
		App.pick(0);
		App.waitTitle("Add channel");
		App.field("Name", "sports");
		App.command("Add");
		App.waitTitle("Added");
		App.command("Back");
		App.waitTitle("Add channel");
		// Back from the result returns to the add form with the typed name still in field 0.
		assertEquals("sports", ((TextField) ((Form) App.current()).get(0)).getString());
		App.command("Back");
		App.waitTitle("Subscriptions");
		// The new channel is placed between citynews and weather.
		assertEquals("[ Add New Subscription ]\ncitynews (4)\nsports\nweather (2)\n", App.text());
		((List) App.current()).setSelectedIndex(3, true);
		// Entry 3 is weather, which Remove drops.
		App.command("Remove");
		App.waitTitle("Removed");
		App.command("Back");
		App.waitTitle("Subscriptions");
		assertEquals("[ Add New Subscription ]\ncitynews (4)\nsports\n", App.text());
		ContentScreen.instance().openLink("./ReqResServlet?op=browse_messages&id=201&type=channel"
				+ "&start_mesg_time=9999999999999&last_mesg_time=0&order=desc&num=10", null);
		App.waitTitle("Messages of City News");
		App.command("Preview newest");
		assertEquals("Free concert in the park & fireworks at nine.", App.alert());
	}

	@Test
	public void imagesAreFetchedScaledCachedOrSentInThePage() throws Exception {
		App.loggedIn();
		openList(2);
		App.pick(2);
		App.command("Next");
		App.waitTitle("Clear evening");
		// The image is fetched on another thread, so the test polls until the item's width is no
		// longer 16.
		App.waitFor("the fetched image", new App.Check() {
			public boolean ok() {
				return App.image().getImage().getWidth() != 16;
			}
		});
		// The fetched image is scaled to fit the screen width.
		assertTrue(App.image().getImage().getWidth() <= App.current().getWidth());
		assertNotNull(MessageStore.getCachedImage("images/sunset.png"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 2, 2), "png", png);
		MirageResponseParser page = new MirageResponseParser();
		// The page carries the PNG in base64 in a block named "logo" and refers to it by SRC, so
		// no fetch is needed; width 3 shows it is used unscaled.
		page.parse(("<waml_page version=\"1.0\"><waml_content name=\"logo\" parsetype=\"image\">"
				+ Base64.getEncoder().encodeToString(png.toByteArray()) + "</waml_content><waml_content name=\"main\" "
				+ "parsetype=\"html\"><waml_title>Logo</waml_title><IMG SRC=\"logo\"/></waml_content></waml_page>").getBytes());
		ContentScreen.instance().showPage((byte) 0, (byte) -1, page, "logo", false);
		App.waitTitle("Logo");
		assertEquals(3, App.image().getImage().getWidth());
	}

	@Test
	public void settingsAreSavedInRange() throws Exception {
		App.loggedIn();
		App.command("Settings");
		App.field("Messages per fetch (1-10)", "11");
		App.command("Save");
		// 11 is outside 1 to 10, so nothing is saved and the range message names the bounds.
		assertEquals(Viewer.rangeMessagePrefix + " between 1 and 10.", App.alert());
		App.field("Messages per fetch (1-10)", "3");
		((ChoiceGroup) ((Form) App.current()).get(0)).setSelectedIndex(0, false);
		App.command("Save");
		assertEquals("Your settings were saved.", App.alert());
		assertEquals(new Short((short) 3), MessageStore.getSetting((byte) 4));
		assertEquals(Boolean.FALSE, MessageStore.getSetting((byte) 3));
	}

	@Test
	public void unreadCountsAreRefreshedWithTheReminder() throws Exception {
		App.loggedIn();
		App.start();
		App.waitTitle("Lists");
		// After the restart the lists show no counts until Refresh fetches them, along with a
		// ticker.
		assertTrue(App.text(), shows("Subscriptions\n"));
		App.command("Refresh");
		App.waitFor("the counts", new App.Check() {
			public boolean ok() {
				return shows("Subscriptions (6)");
			}
		});
		assertTrue(App.current().getTicker().getString().startsWith("You have "));
	}

	@Test
	public void smsIsSentToEachNumber() throws Exception {
		App.loggedIn();
		File log = new File("target/sms.log");
		// Deleted first so the log holds only this test's SMS.
		log.delete();
		App.command("SMS");
		App.field("Phone numbers (a,b)", "+4912345, abc");
		App.field("Text", "hi there");
		App.command("Send");
		assertEquals("The SMS could not be sent to abc", App.alert());
		// Only the valid number is written; the invalid one is named in the alert.
		assertEquals("SMS to +4912345: hi there\n", new String(Files.readAllBytes(log.toPath())));
	}

	@Test
	public void oneMessageIsFetchedByItsId() throws Exception {
		App.loggedIn();
		MessageStore.setDisplayOptions("true", "1");
		openList(2);
		App.pick(1);
		App.waitTitle("Concert 1/2");
		App.command("Next");
		App.command("Browse");
		App.waitTitle("Messages of City News");
		((ChoiceGroup) ((Form) App.current()).get(0)).setSelectedIndex(2, true);
		App.server.stop(0);
		App.command("Get");
		// With the server stopped, Get ends in a network error but the browse page stays.
		assertEquals(Viewer.networkErrorText, App.alert());
		App.waitTitle("Messages of City News");
		// Restarted on the same port because the app built its addresses from Server-URL at start.
		App.server = MirageServer.start(App.server.getAddress().getPort(), "stubs/data");
		App.command("Get");
		App.waitTitle("Concert 1/3");
		App.command("Next");
		App.command("Next");
		App.waitTitle("Market opens 3/3");
	}

	@Test
	public void exitStopsThreadsAndClosesStores() throws Exception {
		App.loggedIn();
		App.command("Exit");
		// Exit must have cleared these static fields, read by reflection since they are private.
		Field thread = ThreadManager.class.getDeclaredField("instance");
		thread.setAccessible(true);
		assertNull(thread.get(null));
		Field store = MessageStore.class.getDeclaredField("messageStore");
		store.setAccessible(true);
		assertNull(store.get(null));
		// exit leaves Viewer.instance set, and App.start would call exit on it again, so it is
		// cleared here.
		Viewer.instance = null;
	}
}

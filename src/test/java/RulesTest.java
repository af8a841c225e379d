import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Rules of the store, the parser and the request builders, each through the
 * public methods of the classes, on alice's freshly synced stores.
 */
public class RulesTest {
	private static final String PAGE = "<waml_page version=\"1.0\"><waml_content name=\"main\" parsetype=\"html\">"
			+ "<waml_title>M</waml_title>x</waml_content></waml_page>";

	@Before
	public void logIn() throws Exception {
		App.loggedIn();
	}

	/** Stores messages of a channel: {time, flags} pairs. */
	private static void store(long channel, long[][] messages) throws Exception {
		Vector v = new Vector();
		Message head = new Message((byte) 0);
		head.type = 2;
		head.id = channel;
		v.addElement(head);
		for (int i = 0; i < messages.length; i++) {
			Message m = new Message((byte) 1);
			m.id = m.time = messages[i][0];
			m.flags = (byte) messages[i][1];
			m.title = PAGE;
			v.addElement(m);
		}
		MessageStore.storeMessages(v, null);
	}

	/** Opens the stored messages of a channel and returns the record ids shown. */
	private static Vector open(long channel) throws Exception {
		MessageStore.activeType = -1;
		MessageStore.setActiveType((byte) 2);
		int pos = 0;
		while (MessageStore.getRecordId((byte) 2, pos) != channel) {
			pos++;
		}
		assertEquals(1, MessageStore.buildMessageCache(pos, (byte) 2));
		Field ids = ContentScreen.class.getDeclaredField("messageIds");
		ids.setAccessible(true);
		return (Vector) ids.get(ContentScreen.instance());
	}

	private static long flags(long id) throws Exception {
		return MessageStore.loadEntry(MessageStore.getRecordNumber((byte) 2, id)).flags;
	}

	private static void assertState(int queueSize, long sequence) {
		assertEquals(queueSize, MessageStore.getQueueSize((byte) 2));
		assertEquals(sequence, MessageStore.getSequenceNumber());
	}

	@Test
	public void transactionsOutOfSequenceAreIgnored() throws Exception {
		assertState(3, 13);
		MessageStore.addEntry((short) 15, 203, "sports", "", (byte) 1, (byte) 2, null);
		MessageStore.deleteEntry((short) 13, 201, (byte) 2);
		MessageStore.updateEntry((short) 12, 202, "false", null, null, null, null, (byte) 2);
		assertState(3, 13);
		assertEquals(1, flags(202));
		MessageStore.addEntry((short) 14, 203, "sports", "", (byte) 1, (byte) 2, null);
		assertState(4, 14);
		MessageStore.deleteEntry((short) 15, 203, (byte) 2);
		assertState(3, 15);
		MessageStore.updateEntry((short) 16, 202, "false", null, null, null, null, (byte) 2);
		assertState(3, 16);
		assertEquals(0, flags(202));
	}

	@Test
	public void messageRecordsAreFoundByEntryAndOrderedByTime() throws Exception {
		store(201, new long[][] { { 100, 1 }, { 300, 1 }, { 200, 2 } });
		store(202, new long[][] { { 250, 1 } });
		Vector ids = open(201);
		long[] times = new long[ids.size()];
		for (int i = 0; i < times.length; i++) {
			times[i] = MessageStore.readStoredRecord(((Integer) ids.elementAt(i)).intValue()).time;
		}
		assertArrayEquals(new long[] { 300, 200, 100 }, times);
		App.start();
		assertEquals(3, MessageStore.getUnreadCount(2));
	}

	@Test
	public void entriesAreSortedByTitleAndFoundByLetter() throws Exception {
		String[] titles = { "Ocean", "alerts", "Mail", "Mountains", "Nature", "zoo", "maps", "Bay" };
		for (int i = 0; i < titles.length; i++) {
			MessageStore.addEntry((short) (14 + i), 203 + i, titles[i], "", (byte) 1, (byte) 2, null);
		}
		MessageStore.activeType = -1;
		MessageStore.setActiveType((byte) 2);
		ArrayList shown = new ArrayList();
		for (int p = 0; p < MessageStore.getQueueSize((byte) 2); p++) {
			shown.add(((Message) MessageStore.getRecordById(new Long(MessageStore.getRecordId((byte) 2, p)))).title);
		}
		assertEquals(Arrays.asList(new String[] { "[ Add New Subscription ]", "alerts", "Bay", "citynews", "Mail", "maps",
				"Mountains", "Nature", "Ocean", "weather", "zoo" }), shown);
		assertEquals(4, MessageStore.searchByLetter((byte) 2, 'M')); // found at maps, then Mail
		assertEquals(7, MessageStore.searchByLetter((byte) 2, 'N'));
		// Contacts are sorted by user name, not by full name; the first entry follows the head.
		MessageStore.addEntry((short) 22, 8, "amy", "Bea Moore", (byte) 1, (byte) 0, null);
		MessageStore.addEntry((short) 23, 9, "dave", "Dan Dole", (byte) 1, (byte) 0, null);
		MessageStore.activeType = -1;
		MessageStore.setActiveType((byte) 0);
		assertEquals(1, MessageStore.searchByLetter((byte) 0, 'A'));
		assertEquals(2, MessageStore.searchByLetter((byte) 0, 'B'));
		MessageStore.searchByLetter((byte) 0, 'X');
	}

	@Test
	public void checkboxShowsItsCheckedStateAndSavesWhatIsShown() throws Exception {
		App.pick(3);
		App.waitTitle("Blogs");
		((List) App.current()).setSelectedIndex(1, true);
		App.command("Entry settings");
		App.waitTitle("Settings of Bob's Kitchen");
		assertFalse(((ChoiceGroup) ((Form) App.current()).get(0)).isSelected(0));
		App.command("Save");
		App.waitTitle("Settings saved");
		assertEquals(0, MessageStore.loadEntry(MessageStore.getRecordNumber((byte) 3, 302)).flags);
	}

	@Test
	public void postRequestIsCutFromTheStoredPage() throws Exception {
		int record = MessageStore.addOutgoingMessage("<waml_page version=\"1.0\"><waml_meta><date>Dec 17,2026 9:30AM</date>"
				+ "<to><u name=\"bob\">bob</u><c name=\"hikers\">401 </c></to></waml_meta>"
				+ "<waml_content name=\"main\" parsetype=\"html\">Hi &amp; bye</waml_content></waml_page>");
		String first = MessageStore.buildPostRequest(record);
		String id = first.substring(first.indexOf('"') + 1, first.indexOf("\">"));
		assertEquals("<mirage_request><post postid=\"" + id + "\"><to><u>bob</u><c>401 </c></to>"
				+ "<content>Hi &amp; bye</content></post></mirage_request>", first);
		String second = MessageStore.buildPostRequest(record);
		assertTrue(second, second.startsWith("<mirage_request><post postid=\"" + (Long.parseLong(id) + 1) + "\">"));
	}

	@Test
	public void unreadCountRequestNamesInboxChannelAndCommunityEntries() throws Exception {
		MessageStore.setDisplayOptions("true", "7");
		store(201, new long[][] { { 500, 1 } });
		long inbox = MessageStore.loadEntry(MessageStore.getRecordNumber((byte) 1, 101)).time;
		assertEquals("<mirage_request><mesg_inbox_unread_count_req item=\"101\" time=\"" + inbox + "\" num=\"7\"/>"
				+ "<mesg_chan_unread_count_req item=\"201,202\" time=\"500,0\" num=\"7\"/>"
				+ "<mesg_community_unread_count_req item=\"401,402\" time=\"0,0\" num=\"7\"/>"
				+ "<reminder_req/></mirage_request>", MessageStore.buildRequestXml(true));
	}

	@Test
	public void messagesPerFetchMustBeOneToTen() throws Exception {
		String range = Viewer.rangeMessagePrefix + " between 1 and 10.";
		assertEquals(range, MessageStore.setDisplayOptions("false", "0"));
		assertEquals(range, MessageStore.setDisplayOptions("false", "11"));
		assertEquals(new Short((short) 5), MessageStore.getSetting((byte) 4));
		assertEquals(Boolean.TRUE, MessageStore.getSetting((byte) 3));
		assertNull(MessageStore.setDisplayOptions("false", "1"));
		assertEquals(new Short((short) 1), MessageStore.getSetting((byte) 4));
		assertEquals(Boolean.FALSE, MessageStore.getSetting((byte) 3));
		assertNull(MessageStore.setDisplayOptions("true", "10"));
		MessageStore.isAccountUnset(); // reloads the settings from the store
		assertEquals(new Short((short) 10), MessageStore.getSetting((byte) 4));
		assertEquals(Boolean.TRUE, MessageStore.getSetting((byte) 3));
	}

	private static MirageResponseParser parse(String response) throws Exception {
		MirageResponseParser parser = new MirageResponseParser();
		parser.parse(response.getBytes("UTF-8"));
		return parser;
	}

	private static void assertThrows(String message, String response) {
		try {
			parse(response);
			fail("no error for " + response);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void failedResponsesAreNotApplied() throws Exception {
		String counts = "<chan_umesgcount item=\"201\" mode=\"succ\" value=\"3\"/>";
		String body = "<mirage_body><message_chunk mesg_id=\"5\" type=\"channel\" mode=\"succ\">Hi</message_chunk></mirage_body>";
		MirageResponseParser ok = parse("<mirage_response mode=\"succ\">" + counts + body + "</mirage_response>");
		assertEquals("3", ok.unreadCounts.get("201:2"));
		assertNotNull(ok.messageResult);
		MirageResponseParser failed = parse("<mirage_response mode=\"fail\" reason=\"Busy\">" + counts + body
				+ "</mirage_response>");
		assertEquals("Busy", failed.failReason);
		assertNull(failed.unreadCounts);
		assertNull(failed.messageResult);
		assertThrows(Viewer.ID_ERROR_MESSAGE, "<mirage_response mode=\"iderr\"/>");
		assertThrows(Viewer.ID_ERROR_HEADER, "<mirage_response mode=\"succ\"><mirage_header mode=\"iderr\"/></mirage_response>");
		failed = parse("<r><mirage_response mode=\"fail\" reason=\"Busy\"/><mirage_response mode=\"succ\">" + counts
				+ "</mirage_response></r>");
		assertEquals("Busy", failed.failReason);
		assertNull(failed.unreadCounts);
	}

	@Test
	public void fetchedMessageIsStoredAsMarkupThatParsesAgain() throws Exception {
		String batch = "<channel_message item=\"201\" pending=\"0\" mode=\"succ\"><mesg item=\"7\" time=\"5\"><waml_page "
				+ "version=\"1.0\"><waml_meta><attachment id=\"3\" name=\"a.txt\">a.txt</attachment><share_chan>201</share_chan>"
				+ "Note</waml_meta><waml_content name=\"main\" parsetype=\"html\"><waml_title>T</waml_title>A &amp; B &lt;x&gt;"
				+ "</waml_content></waml_page></mesg><mesg item=\"8\" time=\"6\">" + PAGE + "</mesg></channel_message>";
		try {
			parse(batch.replaceFirst("201", "999")); // an entry that is not in the list
			fail("stored for an unknown entry");
		} catch (Exception expected) {
		}
		parse("<mirage_response mode=\"succ\">" + batch + "</mirage_response>");
		Vector ids = open(201);
		assertEquals(2, ids.size());
		String stored = MessageStore.readStoredRecord(((Integer) ids.elementAt(1)).intValue()).title;
		MirageResponseParser page = parse(stored);
		FormRequest main = (FormRequest) page.attributes.get("main");
		assertEquals("T", main.title);
		assertEquals("A & B <x>", main.content);
		assertEquals("Note", page.pageText.toString());
		assertEquals("201", page.attributes.get("share_chan"));
	}

	@Test
	public void quotedTextIsCutAndClosed() throws Exception {
		int before = MessageStore.addOutgoingMessage(PAGE);
		StringBuffer quoted = new StringBuffer("<B>");
		for (int i = 0; i < 1100; i++) {
			quoted.append('a');
		}
		Vector fields = new Vector(Arrays.asList(new String[] { "to_user=bob", "content=Hi", "editable_content=" + quoted,
				"from=carol" }));
		ThreadManager.getInstance().buildMessage(new Vector[] { null, fields }, null, 1, -1);
		String page = MessageStore.readStoredRecord(before + 1).title;
		String tail = page.substring(page.indexOf("wrote : </font></B><BR/>") + 24);
		assertTrue(tail, tail.matches("<B>a{1000,1024}</B> </waml_content></waml_page>"));
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(page)));
		assertTrue(((FormRequest) parse(page).attributes.get("main")).content.indexOf("aaa</B>") != -1);
		App.alert(); // the message is sent in the background
	}

	@Test
	public void commonParamsAreAddedOnceWithTheCurrentSequence() throws Exception {
		String url = ThreadManager.getInstance().appendCommonParams(new StringBuffer("op=x&last_sync_trans=5")).toString();
		ArrayList params = new ArrayList(Arrays.asList(url.replaceAll("time=\\d+", "time=T").split("&")));
		params.removeAll(Arrays.asList(new String[] { "" }));
		assertEquals(Arrays.asList(new String[] { "op=x", "last_sync_trans=13", "version=1.3", "userid=alice",
				"passwd=alice123", "deviceid=" + MessageStore.getSetting((byte) 6), "time=T" }), params);
	}

	@Test
	public void imageCacheKeepsTheMostRecentlyUsed() throws Exception {
		Image[] images = new Image[12];
		MessageStore.clearImageCache();
		for (int i = 0; i < 12; i++) {
			images[i] = Image.createImage(1, 1);
			MessageStore.cacheImage("i" + i, images[i]);
		}
		assertNull(MessageStore.getCachedImage("i0"));
		assertSame(images[1], MessageStore.getCachedImage("i1"));
		MessageStore.clearImageCache();
		for (int i = 0; i < 12; i++) {
			MessageStore.cacheImage("i" + i, images[i]);
			if (i == 10) {
				assertSame(images[0], MessageStore.getCachedImage("i0"));
			}
		}
		assertSame(images[0], MessageStore.getCachedImage("i0"));
		assertNull(MessageStore.getCachedImage("i1"));
	}
}

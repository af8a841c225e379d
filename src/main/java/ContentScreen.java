/*
 * Drives the client's whole MIDP interface as one shared CommandListener. It covers the home list
 * of five message types, each type's entry list, the stored-message view and WAML pages built into
 * Forms from a MirageResponseParser. Commands reach commandAction, which dispatches by the screen
 * they came from; pages come from MessageStore's page cache or from requests started through
 * ThreadManager, while public methods such as showPage, open, setImage and setReloading take
 * results in from outside this class. All screen changes go through show and alert, which only
 * record the target while a progress form is up; endProgress then shows it, so startProgress must
 * come before endProgress. A history Vector of levels ties pages together: Back pops it, buildForm
 * takes its input defaults from the last level, and send_post reads the fields of every level.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * The screen of the client: the home view of the five lists, a list's
 * entries, a stored message, any WAML page, progress while a request runs and
 * alerts. A singleton, reached through instance().
 */
public class ContentScreen implements CommandListener {
	/** The name of the page shown. */
	public static String currentPage;

	/** The order in which the server sends messages. */
	public static String sortOrder = "desc";

	/** The key of a page's sender in the parser's attributes. */
	public static final String fromKey = "_from";

	/**
	 * Indexed by type 0 to 4. buildHome appends the rows in this order, so a home row's index is
	 * its type, which homeCommand relies on.
	 */
	private static final String[] TYPE_TITLES = { "Contacts", "Inbox",
			"Subscriptions", "Blogs", "Communities" };

	/**
	 * Parallel to TYPE_TITLES. Sent as the type parameter of server URLs and matched by typeOf, so
	 * the two arrays must keep the same order.
	 */
	private static final String[] TYPE_NAMES = { "contact", "inbox",
			"channel", "blog", "community" };

	/**
	 * Created lazily by instance().
	 */
	private static ContentScreen screen;

	private Display display;

	private List home;

	/**
	 * Replaced by a new List on each buildEntries; commandAction recognises it by identity.
	 */
	private List entries;

	/** The list shown last: home or a type's entries. */
	private Displayable listScreen;

	/**
	 * The form of the page shown. Its fields are read by collectFields when the page is pushed
	 * onto the history.
	 */
	private Form pageForm;

	private Form messageForm;

	/**
	 * Rebuilt on each startProgress. Any command on it counts as cancel, because commandAction
	 * tests for this screen before testing the command.
	 */
	private Form progress;

	private Gauge gauge;

	private TextBox findBox;

	/** What is shown when no progress and no alert is in the way. */
	private Displayable current;

	/**
	 * While true, show only records current, and an alert waits in pendingAlert until endProgress.
	 */
	private boolean progressShown;

	/**
	 * Holds at most one alert: a second alert raised during the same progress replaces the first.
	 */
	private Alert pendingAlert;

	/**
	 * Chooses where tick reads its percentage: MessageStore during a full sync, ThreadManager
	 * otherwise.
	 */
	private boolean fullSync;

	/**
	 * Cleared when a fetch starts and set by handleChoice or processMessages. If it is still false
	 * when setReloading(false) arrives, the fetch is reported as incomplete.
	 */
	private boolean fetchDone;

	/**
	 * Set when the progress form is cancelled, so that the incomplete-fetch warning is not shown
	 * afterwards.
	 */
	private boolean cancelledByUser;

	/**
	 * Position of the entry being fetched; 0 for Fetch all, which suppresses the "No messages."
	 * alert in handleChoice.
	 */
	private int fetchPosition;

	/**
	 * Type name and item id of a fetch_message operation, kept so that processMessages can select
	 * the matching entry.
	 */
	private String fetchType;

	private String fetchItem;

	/** The page shown and the levels before it: {page or screen, name, fields}. */
	private MirageResponseParser page;

	/**
	 * Levels of Object[3]: {parser or Displayable, name, Vector of "name=value" fields}. The last
	 * level supplies defaults to the form being built.
	 */
	private Vector history = new Vector();

	/** Each form's parser and inputs: {parser, Vector of {name, item, options}}. */
	private Hashtable formStates = new Hashtable();

	/** Commands and items to the actions they run. */
	private Hashtable commandActions = new Hashtable();

	/** Image urls to the image items that show them. */
	private Hashtable imageItems = new Hashtable();

	/**
	 * Record number of a message being forwarded, or -1. Passed to buildMessage by send_post and
	 * reset afterwards.
	 */
	private int forwardRecord = -1;

	private MirageResponseParser messagePage;

	/**
	 * Record numbers, as Integers, of the messages that can be browsed from the message form.
	 * messageIndex points into this Vector.
	 */
	private Vector messageIds;

	private int messageIndex;

	/**
	 * Entry position whose messages are open. Used to refresh that entry's counts on Back.
	 */
	private int entryPosition;

	private String loginLink;

	/**
	 * commandAction compares commands by identity, so each instance is shared by every screen that
	 * adds it. The priority of 9 puts Exit after the others of the same type.
	 */
	private Command cmdExit = new Command("Exit", Command.EXIT, 9);

	private Command cmdBack = new Command("Back", Command.BACK, 1);

	private Command cmdCancel = new Command("Cancel", Command.CANCEL, 1);

	private Command cmdOk = new Command("OK", Command.OK, 1);

	private Command cmdRefresh = new Command("Refresh", Command.SCREEN, 2);

	private Command cmdWrite = new Command("Write", Command.SCREEN, 3);

	private Command cmdSettings = new Command("Settings", Command.SCREEN, 4);

	private Command cmdSms = new Command("SMS", Command.SCREEN, 5);

	private Command cmdReminder = new Command("Reminder", Command.SCREEN, 6);

	/**
	 * Commands of an entry list. Fetch all ignores the selection; the others need a real entry to
	 * be selected.
	 */
	private Command cmdFetch = new Command("Fetch", Command.SCREEN, 2);

	private Command cmdFetchAll = new Command("Fetch all", Command.SCREEN, 3);

	private Command cmdDeleteAll = new Command("Delete messages", Command.SCREEN, 4);

	private Command cmdRemove = new Command("Remove", Command.SCREEN, 5);

	private Command cmdEntrySettings = new Command("Entry settings", Command.SCREEN, 6);

	private Command cmdFind = new Command("Find", Command.SCREEN, 7);

	/**
	 * Commands of the message form. Next and Previous are added only when a neighbouring message
	 * exists.
	 */
	private Command cmdNext = new Command("Next", Command.SCREEN, 2);

	private Command cmdPrevious = new Command("Previous", Command.SCREEN, 3);

	private Command cmdDelete = new Command("Delete", Command.SCREEN, 4);

	private Command cmdReply = new Command("Reply", Command.SCREEN, 5);

	private Command cmdForward = new Command("Forward", Command.SCREEN, 6);

	private ContentScreen() {
		// Viewer.instance must already exist. current starts as an empty Form, so getContentHeight
		// and getTextWidth have a screen to measure before anything is shown.
		display = Display.getDisplay(Viewer.instance);
		current = new Form("");
	}

	/**
	 * Synchronized so that callers on different threads all get the same instance.
	 */
	public static synchronized ContentScreen instance() {
		if (screen == null) {
			screen = new ContentScreen();
		}
		return screen;
	}

	// ----------------------------------------------------------------------
	// Showing screens, progress and alerts

	private synchronized void show(Displayable d) {
		// current is always updated, so endProgress can show the latest requested screen once
		// progress ends.
		current = d;
		if (!progressShown) {
			display.setCurrent(d);
		}
	}

	/**
	 * Error alerts stay until dismissed; the other alert types close after 2000 ms.
	 */
	private synchronized void alert(String title, String text, AlertType type) {
		Alert a = new Alert(title, text, null, type);
		a.setTimeout(type == AlertType.ERROR ? Alert.FOREVER : 2000);
		if (progressShown) {
			pendingAlert = a;
		} else {
			showAlert(a);
		}
	}

	/**
	 * Shows the alert after the screen changes asked for before it, which the
	 * display makes in turn.
	 */
	private void showAlert(final Alert a) {
		// Captures the screen to return to now. callSerially then runs setCurrent after the
		// display events already queued, and setCurrent(alert, next) shows next once the alert
		// closes.
		final Displayable next = current;
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(a, next);
			}
		});
	}

	/**
	 * Sets progressShown before the form is displayed, so show calls made from now on are held
	 * back. Calling it again replaces the progress form and its gauge.
	 */
	private synchronized void startProgress(String title) {
		progress = new Form(title);
		gauge = new Gauge(null, false, 100, 0);
		progress.append(gauge);
		progress.addCommand(cmdCancel);
		progress.setCommandListener(this);
		progressShown = true;
		cancelledByUser = false;
		display.setCurrent(progress);
	}

	/**
	 * A no-op when no progress is up. Otherwise it either shows the queued alert, which returns to
	 * current when it closes, or shows current directly.
	 */
	private synchronized void endProgress() {
		if (!progressShown) {
			return;
		}
		progressShown = false;
		if (pendingAlert != null) {
			showAlert(pendingAlert);
			pendingAlert = null;
		} else {
			display.setCurrent(current);
		}
	}

	/**
	 * A foreground request shows progress. When no request is running at all, the lists are
	 * refreshed before the progress form is removed. A background-only request changes nothing on
	 * screen.
	 */
	public void setRequestRunning(boolean foreground, boolean background) {
		if (foreground) {
			startProgress("Loading");
		} else if (!background) {
			refreshLists();
			endProgress();
		}
	}

	public void setReloading(boolean reloading) {
		if (reloading) {
			// Must be cleared before progress starts, so that only a result that arrives during
			// this fetch marks it done.
			fetchDone = false;
			startProgress("Fetching messages");
		} else {
			// The warning appears only when no result marked the fetch done, no other alert is
			// waiting and the user did not cancel.
			if (!fetchDone && pendingAlert == null && !cancelledByUser) {
				alert("Fetch", "Not all messages could be fetched.",
						AlertType.WARNING);
			}
			fetchDone = true;
			refreshLists();
			endProgress();
		}
	}

	public void setPageLoaded(boolean loaded) {
		// showPage has shown the page; setRequestRunning(false, false) follows.
	}

	public void tick() {
		if (progressShown) {
			// A negative percentage means there is nothing to show; values above 100 are clamped.
			// gauge is set whenever progressShown is, since both are assigned in startProgress.
			int percent = fullSync ? MessageStore.getProgressPercent()
					: ThreadManager.getInstance().advancePercent();
			if (percent >= 0) {
				gauge.setValue(Math.min(percent, 100));
			}
		}
	}

	public void setRefreshFlag(boolean refresh) {
		// Also records the sync mode that tick uses.
		fullSync = refresh;
		if (!refresh) {
			// The stores were rebuilt: reload the lists and show them.
			MessageStore.activeType = -1;
			showHome();
		}
	}

	public void showError(String text) {
		alert("Error", text, AlertType.ERROR);
	}

	public void showDialog(Vector messageResult) {
		// Element 1 holds the message text, which is shown with its HTML stripped.
		alert("Message", stripHtml((String) messageResult.elementAt(1)),
				AlertType.INFO);
	}

	public void finishRequest(boolean addToHistory, byte status) {
		// No page came: setRequestRunning(false, false), which follows, shows the
		// screen from before the request with its lists refreshed.
	}

	/**
	 * Selection 1 and a cancel end silently. Selection 0 reports "No messages." only when a single
	 * entry was fetched (fetchPosition above 0); any other selection is reported as a read error.
	 */
	public void handleChoice(int selection, boolean cancelled) {
		fetchDone = true;
		if (cancelled || selection == 1) {
			return;
		}
		if (selection == 0) {
			if (fetchPosition > 0) {
				alert("Fetch", "No messages.", AlertType.INFO);
			}
		} else {
			showError("The messages could not be read.");
		}
	}

	/**
	 * Lists any failures in one error alert. Otherwise it rebuilds the entry list of the type
	 * named by fetch_message and selects the entry whose record id matches fetchItem.
	 */
	public void processMessages(Vector failures) {
		fetchDone = true;
		if (failures != null && failures.size() > 0) {
			StringBuffer text = new StringBuffer("The message could not be fetched:");
			for (int i = 0; i < failures.size(); i++) {
				text.append(" " + failures.elementAt(i));
			}
			showError(text.toString());
			return;
		}
		// Show the messages of the entry the message belongs to.
		byte type = typeOf(fetchType);
		try {
			buildEntries(type);
			// Every position is compared, so if several ids match, the last one stays selected and
			// is the one whose cache was built.
			for (int pos = 0; pos < MessageStore.getQueueSize(type); pos++) {
				if (String.valueOf(MessageStore.getRecordId(type, pos)).equals(
						fetchItem)) {
					entries.setSelectedIndex(pos, true);
					entryPosition = pos;
					MessageStore.buildMessageCache(pos, type);
				}
			}
		} catch (Exception e) {
			Viewer.errorLog.log(e);
		}
	}

	public void showSmsResult(Vector failures, boolean attempted,
			boolean showProgress) {
		// attempted false means there were no numbers to send to. Otherwise an empty failure list
		// is the success case.
		if (!attempted) {
			showError("No phone number was given.");
		} else if (failures.size() == 0) {
			alert("SMS", "The SMS was sent.", AlertType.CONFIRMATION);
		} else {
			StringBuffer text = new StringBuffer("The SMS could not be sent to");
			for (int i = 0; i < failures.size(); i++) {
				text.append(" " + failures.elementAt(i));
			}
			showError(text.toString());
		}
	}

	public void updateStatus(int recordId, String failReason) {
		try {
			// A null failReason marks the record as sent. A failure to store the flag is only
			// logged, and the alert and list refresh still follow.
			MessageStore.setRecordFlag(recordId, failReason);
		} catch (Exception e) {
			Viewer.instance.logException("CS:updateStatus", e);
		}
		if (failReason == null) {
			alert("Sent", "Your message was sent.", AlertType.CONFIRMATION);
		} else {
			showError("Your message was not sent: " + failReason);
		}
		refreshLists();
	}

	public void setLoginInfo(String text, String link) {
		// The Reminder command added here opens this link through openServerPage.
		loginLink = link;
		buildHome();
		home.setTicker(new Ticker(text));
		home.addCommand(cmdReminder);
	}

	public int getContentHeight() {
		// These measure the screen recorded in current, even while the progress form covers it.
		return current.getHeight();
	}

	public int getTextWidth() {
		return current.getWidth();
	}

	/** Sent as the color depth of image requests. */
	public int getColorCount() {
		return display.numColors();
	}

	// ----------------------------------------------------------------------
	// The lists

	public void showHome() {
		// Clearing the history and the page means Back from the next page leads to the lists.
		history.removeAllElements();
		page = null;
		buildHome();
		listScreen = home;
		show(home);
	}

	/**
	 * Creates the List once and later overwrites its rows in place with set, so the list keeps its
	 * identity and selection. A label such as "Inbox (3)" carries the unread count when it is
	 * above 0.
	 */
	private synchronized void buildHome() {
		if (home == null) {
			home = new List("Lists", List.IMPLICIT);
			home.addCommand(cmdRefresh);
			home.addCommand(cmdWrite);
			home.addCommand(cmdSettings);
			home.addCommand(cmdSms);
			home.addCommand(cmdExit);
			home.setCommandListener(this);
		}
		for (int type = 0; type < 5; type++) {
			int unread = MessageStore.getUnreadCount(type);
			String label = unread > 0 ? TYPE_TITLES[type] + " (" + unread
					+ ")" : TYPE_TITLES[type];
			Image icon = MessageStore.getIcon(MessageStore.mapMessageType(type,
					0, false));
			if (type < home.size()) {
				home.set(type, label, icon);
			} else {
				home.append(label, icon);
			}
		}
	}

	/**
	 * Builds a new List for the type and makes it the list screen. The inbox (type 1) gets no
	 * Remove or Entry settings commands.
	 */
	private void buildEntries(byte type) throws Exception {
		// Load the type anew, so that entries added or removed are sorted in.
		MessageStore.activeType = -1;
		MessageStore.setActiveType(type);
		entries = new List(TYPE_TITLES[type], List.IMPLICIT);
		fillEntries(type);
		entries.addCommand(cmdBack);
		entries.addCommand(cmdFetch);
		entries.addCommand(cmdFetchAll);
		entries.addCommand(cmdDeleteAll);
		if (type != 1) {
			entries.addCommand(cmdRemove);
			entries.addCommand(cmdEntrySettings);
		}
		entries.addCommand(cmdFind);
		entries.setCommandListener(this);
		listScreen = entries;
	}

	/**
	 * Row labels add the message's unread count to the entry's unread count, so 1 plus 2 gives a
	 * label like "News (3)". Rows are overwritten in place, appended when the store grew, and
	 * positions without a record are skipped.
	 */
	private synchronized void fillEntries(byte type) {
		int size = MessageStore.getQueueSize(type);
		for (int pos = 0; pos < size; pos++) {
			long id = MessageStore.getRecordId(type, pos);
			Message msg = (Message) MessageStore.getRecordById(new Long(id));
			if (msg == null) {
				continue;
			}
			int unread = msg.unreadCount + MessageStore.getEntryUnread(type, pos);
			String label = unread > 0 ? msg.title + " (" + unread + ")"
					: msg.title;
			Image icon = MessageStore.getIcon(MessageStore.mapMessageType(type,
					id, true));
			if (pos < entries.size()) {
				entries.set(pos, label, icon);
			} else {
				entries.append(label, icon);
			}
		}
		// Drops the rows left over when the store has fewer entries than the list.
		while (entries.size() > size) {
			entries.delete(entries.size() - 1);
		}
	}

	/**
	 * Refreshes only the lists already built, and the entry list only while a type is active
	 * (activeType of 0 or more).
	 */
	private void refreshLists() {
		if (home != null) {
			buildHome();
		}
		if (entries != null && MessageStore.activeType >= 0) {
			fillEntries(MessageStore.activeType);
		}
	}

	/**
	 * Rebuilds the entry list so that added or removed entries appear, and keeps the old selection
	 * if that index still exists.
	 */
	private void backToLists() throws Exception {
		history.removeAllElements();
		page = null;
		if (listScreen == entries && entries != null) {
			int selected = entries.getSelectedIndex();
			buildEntries(MessageStore.activeType);
			if (selected >= 0 && selected < entries.size()) {
				entries.setSelectedIndex(selected, true);
			}
			show(entries);
		} else {
			showHome();
		}
	}

	/**
	 * Position 0 is the "[ Add ... ]" head. Other positions open their cached messages. A result
	 * of 0 means nothing is cached, so the entry is fetched when its id is 0 or more; -1 means a
	 * read error.
	 */
	private void openEntry(int pos) throws Exception {
		byte type = MessageStore.activeType;
		long id = MessageStore.getRecordId(type, pos);
		if (pos == 0) {
			// The "[ Add ... ]" head
			if (type == 1) {
				openLocalPage("_post", new Vector(), entries);
			} else {
				openServerPage("./ReqResServlet?op=add_form&type="
						+ TYPE_NAMES[type]);
			}
			return;
		}
		entryPosition = pos;
		byte result = MessageStore.buildMessageCache(pos, type);
		if (result == 0) {
			if (id < 0) {
				alert("Messages", "No messages.", AlertType.INFO);
			} else {
				fetch(type, MessageStore.getStoreRecordNumber(type, pos), pos);
			}
		} else if (result == -1) {
			showError("The messages could not be read.");
		}
	}

	/**
	 * The request is {type, record number, sort order, position}; Fetch all passes -1 and position
	 * 0. startLocalOp returning false means another operation is running.
	 */
	private void fetch(byte type, int recordNumber, int pos) {
		fetchPosition = pos;
		entryPosition = pos;
		Object[] request = { new Byte(type), new Integer(recordNumber),
				sortOrder, new Integer(pos) };
		if (!ThreadManager.getInstance().startLocalOp(request)) {
			showError(Viewer.requestBusyText);
		}
	}

	/**
	 * Asks the server for unread counts: the XML from buildRequestXml(true) is URL-encoded into
	 * msgfetchreq after the common parameters.
	 */
	private void refreshCounts() throws Exception {
		String xml = MessageStore.buildRequestXml(true);
		StringBuffer body = ThreadManager.getInstance().appendCommonParams(
				new StringBuffer());
		body.append("&msgfetchreq=" + urlEncode(xml));
		Object[] request = { new Integer(1), new Integer(0), Viewer.fetchUrl,
				body.toString(), Boolean.FALSE, "unread" };
		ThreadManager.getInstance().startRequest(request);
	}

	// ----------------------------------------------------------------------
	// Commands

	public void commandAction(Command c, Displayable d) {
		try {
			if (c == cmdExit) {
				Viewer.instance.exit();
			} else if (d == progress) {
				cancelledByUser = true;
				try {
					ThreadManager.getInstance().cancelRequest();
				} finally {
					endProgress();
				}
			} else if (d == home) {
				homeCommand(c);
			} else if (d == entries) {
				entriesCommand(c);
			} else if (d == findBox) {
				// Only the first character counts, and it is upper-cased before the search. An
				// index of -1 or one outside the list leaves the selection unchanged.
				if (c == cmdOk && findBox.getString().length() > 0) {
					char letter = Character.toUpperCase(findBox.getString()
							.charAt(0));
					int index = MessageStore.searchByLetter(
							MessageStore.activeType, letter);
					if (index >= 0 && index < entries.size()) {
						entries.setSelectedIndex(index, true);
					}
				}
				// OK with an empty box and Cancel also return to the entry list.
				show(entries);
			} else if (commandActions.get(c) instanceof Item) {
				// An action of an option or a link of the page
				runItemCommand(c, (Item) commandActions.get(c), d);
			} else if (d == messageForm) {
				messageCommand(c);
			} else if (c == cmdBack) {
				back();
			} else {
				runAction((ChatEntry) commandActions.get(c), null, d);
			}
		} catch (Exception e) {
			Viewer.errorLog.log(e);
		}
	}

	/** Runs a screen command that stands for an option's action or a link. */
	private void runItemCommand(Command c, Item item, Displayable d)
			throws Exception {
		// The option's actions are matched by label against the command. Since appendContent
		// creates one command per distinct label, the label identifies the action within the
		// selected option, and every action with that label runs.
		if (item instanceof ChoiceGroup) {
			// An action of the selected option
			ChoiceGroup group = (ChoiceGroup) item;
			Vector options = (Vector) commandActions.get(group);
			ChatEntry option = (ChatEntry) options.elementAt(group
					.getSelectedIndex());
			for (int i = 0; option.actions != null
					&& i < option.actions.size(); i++) {
				ChatEntry action = (ChatEntry) option.actions.elementAt(i);
				if (c.getLabel().equals(action.label)) {
					runAction(action, option.inputs, d);
				}
			}
		} else {
			// For links and buttons, commandActions maps the item to an attribute key (the link's
			// link or the button's action). The key is looked up in the page parser's attributes
			// to find the ChatEntry to run.
			MirageResponseParser parser = (MirageResponseParser) ((Object[]) formStates
					.get(d))[0];
			runAction((ChatEntry) parser.attributes.get(commandActions
					.get(item)), null, d);
		}
	}

	private void homeCommand(Command c) throws Exception {
		if (c == List.SELECT_COMMAND) {
			// The row index equals the type, as buildHome appends the types in order.
			buildEntries((byte) home.getSelectedIndex());
			show(entries);
		} else if (c == cmdRefresh) {
			refreshCounts();
		} else if (c == cmdWrite) {
			openLocalPage("_post", new Vector(), home);
		} else if (c == cmdSettings) {
			// The current settings become the defaults of the settings page inputs named
			// imageOnOffSwitch and numOfMessage.
			Vector values = new Vector();
			values.addElement("imageOnOffSwitch=" + MessageStore.getSetting((byte) 3));
			values.addElement("numOfMessage=" + MessageStore.getSetting((byte) 4));
			openLocalPage("_changesetting", values, home);
		} else if (c == cmdSms) {
			openLocalPage("_smsPageURL", new Vector(), home);
		} else if (c == cmdReminder) {
			openServerPage(loginLink);
		}
	}

	private void entriesCommand(Command c) throws Exception {
		byte type = MessageStore.activeType;
		int pos = entries.getSelectedIndex();
		// With nothing selected the id is negative, so the Fetch test below fails.
		long id = pos < 0 ? -4 : MessageStore.getRecordId(type, pos);
		if (c == cmdBack) {
			showHome();
		} else if (c == cmdFind) {
			findBox = new TextBox("Find the first letter", "", 1, TextField.ANY);
			findBox.addCommand(cmdOk);
			findBox.addCommand(cmdCancel);
			findBox.setCommandListener(this);
			display.setCurrent(findBox);
		} else if (c == cmdFetchAll) {
			fetch(type, -1, 0);
		} else if (pos <= 0) {
			if (c == List.SELECT_COMMAND) {
				openEntry(0);
			}
		} else if (c == List.SELECT_COMMAND) {
			openEntry(pos);
		} else if (c == cmdFetch && id >= 0) {
			fetch(type, MessageStore.getStoreRecordNumber(type, pos), pos);
		} else if (c == cmdDeleteAll) {
			MessageStore.resetEntryCounts(MessageStore.getStoreRecordNumber(type,
					pos), pos);
			refreshLists();
		} else if (c == cmdRemove) {
			openServerPage("./ReqResServlet?op=remove&type=" + TYPE_NAMES[type]
					+ "&item=" + id);
		} else if (c == cmdEntrySettings) {
			openServerPage("./ReqResServlet?op=settings_form&type="
					+ TYPE_NAMES[type] + "&item=" + id);
		}
	}

	private void messageCommand(Command c) throws Exception {
		byte type = MessageStore.activeType;
		if (c == cmdBack) {
			// Keep the lowered unread count of the entry.
			MessageStore.refreshRecord(entryPosition, type);
			refreshLists();
			show(entries);
		} else if (c == cmdNext || c == cmdPrevious) {
			// Next and Previous are on the form only when that neighbour exists, so the index
			// stays within messageIds.
			MessageStore.setMessageParamsSync(messageIds, messageIndex
					+ (c == cmdNext ? 1 : -1), entryPosition, "_dbmessage",
					currentPage, type);
		} else if (c == cmdDelete) {
			MessageStore.deleteMessageRecord(((Integer) messageIds
					.elementAt(messageIndex)).intValue());
			// After removal the same index holds the following message. With three ids, deleting
			// index 2 leaves two, and min(2, 1) shows index 1.
			messageIds.removeElementAt(messageIndex);
			if (messageIds.size() == 0) {
				messageCommand(cmdBack);
			} else {
				MessageStore.setMessageParamsSync(messageIds, Math.min(
						messageIndex, messageIds.size() - 1), entryPosition,
						"_dbmessage", currentPage, type);
			}
		} else if (c == cmdReply || c == cmdForward) {
			int record = ((Integer) messageIds.elementAt(messageIndex)).intValue();
			Vector values = new Vector();
			String from = (String) messagePage.attributes.get(fromKey);
			FormRequest main = (FormRequest) messagePage.attributes.get("main");
			// A stored message whose title contains "<to>" is forwarded by opening compose without
			// values. forwardRecord is set after openLocalPage, because openLocalPage resets it to
			// -1.
			if (c == cmdForward
					&& MessageStore.readStoredRecord(record).title.indexOf("<to>") != -1) {
				// A message with recipients is sent again to new ones.
				openLocalPage("_post", values, messageForm);
				forwardRecord = record;
				return;
			}
			// A reply fills to_user and from; a forward fills only from. The text of the "main"
			// block becomes the editable content.
			if (from != null) {
				if (c == cmdReply) {
					values.addElement("to_user=" + from);
				}
				values.addElement("from=" + from);
			}
			if (main != null && main.content != null) {
				values.addElement("editable_content=" + main.content);
			}
			openLocalPage("_post", values, messageForm);
		} else {
			runAction((ChatEntry) commandActions.get(c), null, messageForm);
		}
	}

	// ----------------------------------------------------------------------
	// Pages

	/**
	 * Opens a page of the application (compose, settings, SMS) over the given
	 * screen. The values become the level below the page: its inputs start
	 * with them, and the composed message is built with them.
	 */
	private void openLocalPage(String key, Vector values, Displayable back)
			throws Exception {
		// The screen to return to and the given values form the first level. back() returns to
		// that screen, buildForm uses the values as input defaults, and send_post counts them
		// among the message's levels.
		history.removeAllElements();
		page = null;
		forwardRecord = -1;
		history.addElement(new Object[] { back, key, values });
		openLink(key, null);
	}

	private void openServerPage(String link) throws Exception {
		history.removeAllElements();
		page = null;
		openLink(link, null);
	}

	/**
	 * Shows the page cached under the link, or requests it from the server
	 * with the given "name=value" fields.
	 */
	public void openLink(String link, Vector fields) throws Exception {
		// A cached String is encoded with Message.encodeText before parsing; any other cached
		// object is parsed as an InputStream.
		Object cached = MessageStore.loadCachedPage(link);
		if (cached != null) {
			MirageResponseParser parser = new MirageResponseParser();
			if (cached instanceof String) {
				parser.parse(Message.encodeText((String) cached));
			} else {
				parser.parse((InputStream) cached);
			}
			showPage((byte) 0, (byte) -1, parser, link, true);
			return;
		}
		StringBuffer body = new StringBuffer();
		// Names are kept raw and only values are URL-encoded, so "to_user=a b" becomes
		// "to_user=a%20b", and fields are joined with '&'.
		for (int i = 0; fields != null && i < fields.size(); i++) {
			String field = (String) fields.elementAt(i);
			int eq = field.indexOf('=');
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(field.substring(0, eq + 1)
					+ urlEncode(field.substring(eq + 1)));
		}
		ThreadManager.getInstance().appendCommonParams(body);
		// "./x" resolves to serverUrl + "x", a link starting with "http" is kept, and any other
		// link is appended to serverUrl.
		String url = link.startsWith("./") ? Viewer.serverUrl
				+ link.substring(2) : link.startsWith("http") ? link
				: Viewer.serverUrl + link;
		Object[] request = { new Integer(0), new Integer(0), url,
				body.toString(), Boolean.TRUE, link };
		ThreadManager.getInstance().startRequest(request);
	}

	public void showPage(byte source, byte selection,
			MirageResponseParser parser, String name, boolean addToHistory)
			throws Exception {
		// The page being left is pushed together with the values typed into it, so that Back can
		// rebuild it with them.
		if (addToHistory && page != null) {
			history.addElement(new Object[] { page, currentPage,
					collectFields(pageForm) });
		}
		page = parser;
		currentPage = name;
		pageForm = buildForm(parser, name);
		pageForm.addCommand(cmdBack);
		pageForm.addCommand(cmdExit);
		show(pageForm);
	}

	/**
	 * With no history, Back returns to the lists. A Displayable level is shown again, but the list
	 * screens are rebuilt through backToLists. A parser level is rebuilt without being pushed
	 * again.
	 */
	private void back() throws Exception {
		if (history.size() == 0) {
			backToLists();
			return;
		}
		Object[] level = (Object[]) history.lastElement();
		page = null;
		if (level[0] instanceof Displayable) {
			// backToLists clears the history itself, so the removeElement below then finds
			// nothing.
			if (level[0] == entries || level[0] == home) {
				backToLists();
			} else {
				show((Displayable) level[0]);
			}
		} else {
			// Built while its level is the last: its inputs get their values.
			showPage((byte) 0, (byte) -1, (MirageResponseParser) level[0],
					(String) level[1], false);
		}
		// Removed only after showPage, because buildForm reads this level's fields as defaults
		// while it is still last.
		history.removeElement(level);
	}

	private void runAction(ChatEntry action, Vector optionInputs,
			Displayable from) throws Exception {
		if (action == null) {
			return;
		}
		// Fields come from the form only when the action asks for its input; the inputs of the
		// chosen option are added after them.
		Vector fields = action.passInput ? collectFields(from) : new Vector();
		for (int i = 0; optionInputs != null && i < optionInputs.size(); i++) {
			ChatEntry input = (ChatEntry) optionInputs.elementAt(i);
			fields.addElement(input.name + "=" + input.value);
		}
		// An action from the message form starts a new history whose first level is the message
		// form, so Back from the opened page returns to it.
		if (from == messageForm) {
			history.removeAllElements();
			page = null;
			history.addElement(new Object[] { messageForm, "_message",
					new Vector() });
		}
		// actionType 3 (app_link) names an operation of runLocalOp; other types are opened as
		// links.
		if (action.actionType == 3) {
			runLocalOp(action.link, fields);
		} else {
			openLink(action.link, fields);
		}
	}

	/**
	 * The operations that the pages of the application name in app_link.
	 */
	private void runLocalOp(String name, Vector fields) throws Exception {
		Hashtable values = toTable(fields);
		if (name.equals("send_post")) {
			// One fields Vector per level plus the current fields last. A compose level followed
			// by the compose page gives two levels, and index 1 is passed as the last.
			Vector[] levels = new Vector[history.size() + 1];
			for (int i = 0; i < history.size(); i++) {
				levels[i] = (Vector) ((Object[]) history.elementAt(i))[2];
			}
			levels[history.size()] = fields;
			// An unknown community name throws here, so nothing is built or sent.
			Vector recipients = communityIds((String) values.get("to_group"));
			ThreadManager.getInstance().buildMessage(levels, recipients,
					levels.length - 1, forwardRecord);
			forwardRecord = -1;
			backToLists();
			alert("Outbox", "Your message is in the Outbox and is being sent.",
					AlertType.INFO);
		} else if (name.equals("send_sms")) {
			Vector numbers = split((String) values.get("numbers"));
			Object[] request = { new Integer(5), new Integer(0), numbers,
					values.get("text"), Boolean.FALSE, "sms" };
			ThreadManager.getInstance().startRequest(request);
		} else if (name.equals("save_settings")) {
			// setDisplayOptions returns error text, or null when the settings were stored.
			String error = MessageStore.setDisplayOptions((String) values
					.get("imageOnOffSwitch"), (String) values
					.get("numOfMessage"));
			if (error != null) {
				showError(error);
			} else {
				backToLists();
				alert("Settings", "Your settings were saved.", AlertType.INFO);
			}
		} else if (name.equals("fetch_message")) {
			// Stored so that processMessages can find and select the entry once the message
			// arrives.
			fetchType = (String) values.get("type");
			fetchItem = (String) values.get("item");
			Object[] request = { fetchType, fetchItem, values.get("id") };
			if (!ThreadManager.getInstance().startLocalOp(request)) {
				showError(Viewer.requestBusyText);
			}
		}
	}

	/**
	 * Each comma-separated name is matched case-insensitively against the titles of the community
	 * entries (type 4), and the first match adds its id. Entries with a record number below 0 are
	 * skipped.
	 */
	private Vector communityIds(String names) throws Exception {
		Vector ids = new Vector();
		Vector wanted = split(names);
		for (int i = 0; i < wanted.size(); i++) {
			String name = (String) wanted.elementAt(i);
			for (int pos = 0; pos < MessageStore.getQueueSize((byte) 4); pos++) {
				int rec = MessageStore.getStoreRecordNumber((byte) 4, pos);
				if (rec >= 0 && MessageStore.loadEntry(rec).title.equalsIgnoreCase(name)) {
					ids.addElement(new Long(MessageStore.getRecordId((byte) 4, pos)));
					break;
				}
			}
			// No id was added for this name. With "a, b" and only "a" known, ids has size 1 when i
			// is 1, so the exception names "b".
			if (ids.size() <= i) {
				throw new Exception("No community is named " + name);
			}
		}
		return ids;
	}

	/**
	 * The values of "name=value" fields by name.
	 */
	private static Hashtable toTable(Vector fields) {
		// Splits each field at its first '='. A name that appears twice keeps its last value.
		Hashtable values = new Hashtable();
		for (int i = 0; i < fields.size(); i++) {
			String field = (String) fields.elementAt(i);
			int eq = field.indexOf('=');
			values.put(field.substring(0, eq), field.substring(eq + 1));
		}
		return values;
	}

	/**
	 * Splits at commas, trims the parts and drops empty ones, so "a, ,b," gives [a, b] and null
	 * gives an empty Vector.
	 */
	private static Vector split(String list) {
		Vector parts = new Vector();
		int start = 0;
		while (list != null && start <= list.length()) {
			int end = list.indexOf(',', start);
			if (end == -1) {
				end = list.length();
			}
			String part = list.substring(start, end).trim();
			if (part.length() > 0) {
				parts.addElement(part);
			}
			start = end + 1;
		}
		return parts;
	}

	/**
	 * Returns -1 for null or any name not in TYPE_NAMES.
	 */
	private static byte typeOf(String name) {
		for (byte type = 0; type < 5; type++) {
			if (TYPE_NAMES[type].equals(name)) {
				return type;
			}
		}
		return -1;
	}

	/**
	 * The "name=value" strings of the inputs of the given form.
	 */
	private Vector collectFields(Displayable form) {
		// A form without stored state gives no fields. A TextField yields its text, an option
		// group yields the selected option's value, and a group without options is a checkbox that
		// yields "true" or "false". Any other item is a hidden input's stored string.
		Vector fields = new Vector();
		Object[] state = (Object[]) formStates.get(form);
		if (state == null) {
			return fields;
		}
		Vector inputs = (Vector) state[1];
		for (int i = 0; i < inputs.size(); i++) {
			Object[] input = (Object[]) inputs.elementAt(i);
			String value;
			if (input[1] instanceof TextField) {
				value = ((TextField) input[1]).getString();
			} else if (input[1] instanceof ChoiceGroup) {
				ChoiceGroup group = (ChoiceGroup) input[1];
				if (input[2] != null) {
					value = ((ChatEntry) ((Vector) input[2]).elementAt(group
							.getSelectedIndex())).value;
				} else {
					value = group.isSelected(0) ? "true" : "false";
				}
			} else {
				value = (String) input[1];
			}
			fields.addElement(input[0] + "=" + value);
		}
		return fields;
	}

	/**
	 * Builds a form of a page: the header text, each content block and the
	 * actions as commands. Inputs start with the values of the last level of
	 * the history.
	 */
	private Form buildForm(MirageResponseParser parser, String title) {
		Form form = new Form(title == null ? "" : title);
		Vector inputs = new Vector();
		// Defaults come from the last history level, which is the level below the page being
		// built.
		Hashtable defaults = toTable(history.size() > 0 ? (Vector) ((Object[]) history
				.lastElement())[2] : new Vector());
		// A new table for each form, so setImage updates only the images of the latest form.
		imageItems = new Hashtable();
		if (parser.pageText != null) {
			String header = stripHtml(parser.pageText.toString()).trim();
			if (header.length() > 0) {
				form.append(new StringItem(null, header + "\n"));
			}
		}
		Vector keys = new Vector();
		if (parser.attributes != null) {
			// The keys are insertion-sorted in ascending order, so blocks and commands appear by
			// key name rather than in Hashtable order.
			for (Enumeration e = parser.attributes.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				int at = 0;
				while (at < keys.size()
						&& ((String) keys.elementAt(at)).compareTo(key) < 0) {
					at++;
				}
				keys.insertElementAt(key, at);
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			Object value = parser.attributes.get(keys.elementAt(i));
			// FormRequest values become content and ChatEntry values become commands; attributes
			// of any other type are not shown.
			if (value instanceof FormRequest) {
				appendContent(form, parser, (FormRequest) value, inputs,
						defaults);
			} else if (value instanceof ChatEntry) {
				addAction(form, (ChatEntry) value);
			}
		}
		formStates.put(form, new Object[] { parser, inputs });
		form.setCommandListener(this);
		return form;
	}

	/**
	 * Special actions and those without a link get no command. The order becomes the command
	 * priority, and 2 is used when the order is null or not a number.
	 */
	private void addAction(Form form, ChatEntry action) {
		if (action.special || action.link == null) {
			return;
		}
		int priority = 2;
		try {
			priority = Integer.parseInt(action.order);
		} catch (Exception e) {
		}
		Command command = new Command(action.label == null ? action.name
				: action.label, Command.SCREEN, priority);
		commandActions.put(command, action);
		form.addCommand(command);
	}

	private void appendContent(Form form, MirageResponseParser parser,
			FormRequest content, Vector inputs, Hashtable defaults) {
		// Image blocks are skipped, since their images appear where IMG tags in the content name
		// them.
		if (content.parseType.equals("image")) {
			// Shown where the page's IMG tags name it.
			return;
		}
		if (content.title != null) {
			String title = stripHtml(content.title).trim();
			// The "main" block's title becomes the form title; other titles become text.
			if (content.name.equals("main")) {
				form.setTitle(title);
			} else {
				form.append(new StringItem(null, title + "\n"));
			}
		}
		if (content.author != null || content.date != null) {
			form.append(new StringItem(null, (content.author == null ? ""
					: content.author + " ")
					+ (content.date == null ? "" : content.date) + "\n"));
		}
		if (content.content != null) {
			appendHtml(form, parser, content.content);
		}
		for (int i = 0; content.items != null && i < content.items.size(); i++) {
			appendItem(form, parser, (ChatEntry) content.items.elementAt(i),
					inputs, defaults);
		}
		// One exclusive group holds the options. Each distinct action label across the options
		// gets one command that maps to the group, and the group maps to its options for
		// runItemCommand.
		if (content.options != null) {
			ChoiceGroup group = new ChoiceGroup(content.selectLabel,
					Choice.EXCLUSIVE);
			Hashtable labels = new Hashtable();
			for (int i = 0; i < content.options.size(); i++) {
				ChatEntry option = (ChatEntry) content.options.elementAt(i);
				group.append(option.label == null ? option.value
						: option.label, null);
				for (int j = 0; option.actions != null
						&& j < option.actions.size(); j++) {
					String label = ((ChatEntry) option.actions.elementAt(j)).label;
					if (!labels.containsKey(label)) {
						labels.put(label, label);
						Command command = new Command(label, Command.SCREEN, 1);
						commandActions.put(command, group);
						form.addCommand(command);
					}
				}
			}
			commandActions.put(group, content.options);
			form.append(group);
			// Only a named selection is sent back as an input.
			if (content.selectName != null) {
				inputs.addElement(new Object[] { content.selectName, group,
						content.options });
			}
		}
		for (int i = 0; content.actions != null && i < content.actions.size(); i++) {
			addAction(form, (ChatEntry) content.actions.elementAt(i));
		}
	}

	private void appendItem(Form form, MirageResponseParser parser,
			ChatEntry entry, Vector inputs, Hashtable defaults) {
		// Links (kind 4) and buttons each get a command that maps to the item, and the item maps
		// to the attribute key that runItemCommand looks up.
		if (entry.kind == 4 || "button".equals(entry.type)) {
			// A link or a button runs the page action it names.
			StringItem link = new StringItem(null, entry.label,
					entry.kind == 4 ? Item.HYPERLINK : Item.BUTTON);
			Command command = new Command(entry.label, Command.SCREEN, 1);
			commandActions.put(command, link);
			form.addCommand(command);
			commandActions.put(link, entry.kind == 4 ? entry.link : entry.action);
			form.append(link);
		} else if (entry.kind == 6) {
			appendImage(form, parser, entry.link);
		} else if ("BR".equals(entry.type)) {
			form.append("\n");
		} else {
			// A value from the history level wins over the entry's own value.
			String value = (String) defaults.get(entry.name);
			if (value == null) {
				value = entry.value;
			}
			if ("hidden".equals(entry.type)) {
				inputs.addElement(new Object[] { entry.name,
						value == null ? "" : value, null });
			} else if ("checkbox".equals(entry.type)) {
				ChoiceGroup box = new ChoiceGroup(null, Choice.MULTIPLE);
				box.append(entry.label, null);
				// A default from the history counts as checked only when it is "true". Without
				// one, the box is checked when checked is present and not "false".
				box.setSelectedIndex(0, defaults.containsKey(entry.name) ? "true"
						.equals(defaults.get(entry.name)) : entry.checked != null
						&& !entry.checked.equals("false"));
				form.append(box);
				inputs.addElement(new Object[] { entry.name, box, null });
			} else {
				// The maximum size is 1000 characters; the TextField constructor throws
				// IllegalArgumentException for a longer starting value. Password inputs are
				// masked.
				TextField field = new TextField(entry.label, value, 1000,
						"password".equals(entry.type) ? TextField.PASSWORD
								: TextField.ANY);
				form.append(field);
				inputs.addElement(new Object[] { entry.name, field, null });
			}
		}
	}

	/**
	 * Appends HTML as text with its tags stripped, and an image item for each
	 * IMG tag.
	 */
	private void appendHtml(Form form, MirageResponseParser parser, String html) {
		// Searches an upper-case copy so that "<img" and "<IMG" both match. "Hi <img
		// src=\"a.png\"> there" gives the text "Hi ", an image for a.png and the text " there".
		String upper = html.toUpperCase();
		int start = 0;
		int tag;
		while ((tag = upper.indexOf("<IMG", start)) != -1) {
			appendText(form, html.substring(start, tag));
			int end = html.indexOf('>', tag);
			// For a tag without '>', everything after it is dropped.
			if (end == -1) {
				end = html.length() - 1;
			}
			int src = upper.indexOf("SRC=\"", tag);
			// SRC=" counts only inside this tag, before its '>'.
			if (src != -1 && src < end) {
				appendImage(form, parser, stripHtml(html.substring(src + 5, html
						.indexOf('"', src + 5))));
			}
			start = end + 1;
		}
		appendText(form, html.substring(start));
	}

	private void appendText(Form form, String html) {
		String text = stripHtml(html);
		// Whitespace-only text adds no item.
		if (text.trim().length() > 0) {
			form.append(new StringItem(null, text));
		}
	}

	private void appendImage(Form form, MirageResponseParser parser, String url) {
		Image image = null;
		try {
			// Element 0 of the result is the image. When it is null, the item stays empty until
			// setImage supplies data for the URL.
			image = (Image) ThreadManager.getInstance().loadImage(url, parser)[0];
		} catch (Exception e) {
			Viewer.instance.logException("CS:loadImage", e);
		}
		ImageItem item = new ImageItem(null, image, ImageItem.LAYOUT_DEFAULT, url);
		// Every item showing a URL is recorded, so one image result fills all of them.
		Vector items = (Vector) imageItems.get(url);
		if (items == null) {
			items = new Vector();
			imageItems.put(url, items);
		}
		items.addElement(item);
		form.append(item);
	}

	public void setImage(String url, byte[] data, boolean fromServer) {
		Image image = null;
		try {
			// Only images from the server are cached. Data that cannot be decoded is replaced by
			// an icon from MessageStore.
			image = Image.createImage(data, 0, data.length);
			if (fromServer) {
				MessageStore.cacheImage(url, image);
			}
		} catch (Exception e) {
			image = MessageStore.getIcon((byte) 9);
		}
		Vector items = (Vector) imageItems.get(url);
		for (int i = 0; items != null && i < items.size(); i++) {
			((ImageItem) items.elementAt(i)).setImage(image);
		}
	}

	// ----------------------------------------------------------------------
	// Stored messages

	public void open(MirageResponseParser mainPage, Vector v, int seqnum,
			String linkName, String page) {
		// Clearing the history means buildForm uses no defaults and Back is handled by
		// messageCommand. The title gets a counter, so seqnum 1 of 5 ids gives "Message 2/5".
		messagePage = mainPage;
		messageIds = v;
		messageIndex = seqnum;
		history.removeAllElements();
		messageForm = buildForm(mainPage, "Message");
		messageForm.setTitle(messageForm.getTitle() + " " + (seqnum + 1) + "/"
				+ v.size());
		messageForm.addCommand(cmdBack);
		if (seqnum + 1 < v.size()) {
			messageForm.addCommand(cmdNext);
		}
		if (seqnum > 0) {
			messageForm.addCommand(cmdPrevious);
		}
		messageForm.addCommand(cmdDelete);
		messageForm.addCommand(cmdReply);
		messageForm.addCommand(cmdForward);
		show(messageForm);
	}

	public void cancelMessage() {
		refreshLists();
		show(entries);
	}

	// ----------------------------------------------------------------------
	// Text

	/**
	 * Removes the tags of HTML text, turns BR and P into line breaks and
	 * replaces the character entities.
	 */
	public String stripHtml(String html) {
		// Closing tags count like opening ones, so "<p>a</p>" gives "\na\n". A '<' without a later
		// '>' stays as text.
		StringBuffer text = new StringBuffer();
		int i = 0;
		while (i < html.length()) {
			char c = html.charAt(i);
			int end;
			if (c == '<' && (end = html.indexOf('>', i)) != -1) {
				String tag = html.substring(i + 1, end).trim().toUpperCase();
				if (tag.startsWith("/")) {
					tag = tag.substring(1);
				}
				if (tag.startsWith("BR") || tag.equals("P") || tag.startsWith("P ")) {
					text.append('\n');
				}
				i = end + 1;
			} else if (c == '&' && (end = html.indexOf(';', i)) != -1
					&& end - i < 8) {
				String name = html.substring(i + 1, end);
				i = end + 1;
				if (name.equals("amp")) {
					text.append('&');
				} else if (name.equals("lt")) {
					text.append('<');
				} else if (name.equals("gt")) {
					text.append('>');
				} else if (name.equals("quot")) {
					text.append('"');
				} else if (name.equals("apos")) {
					text.append('\'');
				} else if (name.equals("nbsp")) {
					text.append(' ');
				} else if (name.startsWith("#")) {
					text.append((char) Integer.parseInt(name.substring(1)));
				} else {
					text.append("&" + name + ";");
				}
			} else {
				text.append(c);
				i++;
			}
		}
		return text.toString();
	}

	/**
	 * Encodes a form value as UTF-8 with %XX escapes.
	 */
	public String urlEncode(String value) throws Exception {
		StringBuffer result = new StringBuffer();
		// A null value is encoded as an empty string.
		byte[] bytes = Message.encodeText(value == null ? "" : value);
		for (int i = 0; i < bytes.length; i++) {
			// Java bytes are signed, so the mask turns -61 into 195 before the range tests and the
			// hex lookup.
			int b = bytes[i] & 0xff;
			// Letters, digits and "-_.*" pass unchanged; every other byte, including space,
			// becomes %XX, so "a b" gives "a%20b".
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
					|| (b >= '0' && b <= '9') || b == '-' || b == '_'
					|| b == '.' || b == '*') {
				result.append((char) b);
			} else {
				result.append('%');
				// Writes the high hex digit, then the low one.
				result.append("0123456789ABCDEF".charAt(b >> 4));
				result.append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return result.toString();
	}

	/**
	 * Decodes Base64 text, skipping the characters outside its alphabet.
	 */
	public static byte[] decodeData(String data) {
		// Characters outside the alphabet, such as '=' padding and line breaks, are skipped.
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0;
		int count = 0;
		for (int i = 0; i < data.length(); i++) {
			int value = alphabet.indexOf(data.charAt(i));
			if (value == -1) {
				continue;
			}
			// Each character adds 6 bits. After two characters 12 bits are held, one byte is
			// written and 4 bits remain.
			bits = (bits << 6) | value;
			count += 6;
			if (count >= 8) {
				count -= 8;
				// Shifting by the remaining count leaves the oldest 8 bits at the bottom. Bits
				// above them, including any shifted out of the int, are removed by the mask.
				out.write((bits >> count) & 0xff);
			}
		}
		return out.toByteArray();
	}
}

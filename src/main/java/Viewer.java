/*
 * Sets up the client once per instance: it builds the three servlet addresses from the Server-URL
 * property, reads whether an account is set, reloads or rebuilds the stores, builds the icons and
 * starts the worker threads, then opens the login form or the home screen. The stopped flag lets
 * destroyApp shut down once, whether exit or the platform calls it. Only the two log overloads
 * that take a Throwable alone or with a code put a message on screen; the other two only print to
 * the console.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet that starts the client: it opens or creates the stores, builds
 * the icons, starts the worker threads and shows the login page or the lists.
 * It is also the error log, which writes each entry to the console and shows
 * the errors of the user's requests.
 */
public class Viewer extends MIDlet {
	public static Viewer instance;

	public static Viewer errorLog;

	public static String requestBusyText = "Another request is running. Please wait.";

	public static String networkErrorText = "Network error. Please try again.";

	public static String ID_ERROR_MESSAGE = "Your account is in use on another device. Please log in again.";

	public static String ID_ERROR_HEADER = "The changes of your account could not be applied. Please log in again.";

	public static String channelDbOpenMessage = "The list store is already open";

	public static String messageDbOpenMessage = "The message store is already open";

	public static String rangeMessagePrefix = "The number of messages must be";

	public static String profile;

	public static String configuration;

	public static String language;

	/** The server address (application property Server-URL), ending in "/". */
	public static String serverUrl;

	public static String fetchUrl;

	public static String postUrl;

	public static String imageUrl;

	private boolean stopped;

	protected void startApp() {
		// The platform may call startApp again after pauseApp; returning early keeps the stores
		// and threads from being set up twice.
		if (instance != null) {
			return;
		}
		instance = this;
		errorLog = this;
		serverUrl = getAppProperty("Server-URL");
		fetchUrl = serverUrl + "MessageServlet";
		postUrl = serverUrl + "PostServlet";
		imageUrl = serverUrl + "ImageServlet";
		profile = System.getProperty("microedition.profiles");
		configuration = System.getProperty("microedition.configuration");
		language = System.getProperty("microedition.locale");
		try {
			// Read before the stores are touched; the result picks the first screen at the end.
			boolean accountUnset = MessageStore.isAccountUnset();
			// Only the channel store's name is checked: if it exists, every store is reloaded,
			// otherwise all are rebuilt.
			if (hasStores()) {
				MessageStore.reloadAll();
			} else {
				MessageStore.rebuildStores(-1);
			}
			MessageStore.buildIcons(100, 100, 16, 16, 100, 100);
			ThreadManager.getInstance();
			if (accountUnset) {
				ContentScreen.instance().openLink(
						"./ReqResServlet?op=get_login_form", null);
			} else {
				ContentScreen.instance().showHome();
			}
		} catch (Exception e) {
			// Any setup failure is shown on the content screen through log, with its message.
			log(e);
		}
	}

	private static boolean hasStores() {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet has no stores, so the null check makes
		// that case return false.
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(MessageStore.channelStoreName)) {
				return true;
			}
		}
		return false;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// exit calls destroyApp(true) and the platform may call it too; the flag makes the second
		// call do nothing.
		if (!stopped) {
			stopped = true;
			ThreadManager.getInstance().shutdown();
			try {
				MessageStore.closeMessageStore();
			} catch (Exception e) {
				// A failure while closing is only printed, so shutdown still finishes.
				logException("exit", e);
			}
		}
	}

	public void exit() {
		destroyApp(true);
		// notifyDestroyed does not make the platform call destroyApp, which is why exit calls it
		// first.
		notifyDestroyed();
	}

	public void log(Throwable e) {
		log(e, (short) 0);
	}

	public void log(Throwable e, short code) {
		// The code is printed; the screen gets the message, or toString when the message is null.
		System.out.println("error " + code + ": " + e);
		e.printStackTrace();
		String message = e.getMessage();
		ContentScreen.instance().showError(
				message == null ? e.toString() : message);
	}

	public void log(String where, Throwable e) {
		// Prints one line only, with no stack trace and nothing on screen.
		System.out.println(where + ": " + e);
	}

	public void logException(String where, Exception e) {
		System.out.println(where + ": " + e);
	}
}

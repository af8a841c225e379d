import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless emulator against
 * the server stand-in on a free loopback port, and works its screens the way
 * a user does: commands by label, fields by label, list entries by index.
 */
public class App {
	static HttpServer server;

	static RecordStoreManager stores;

	/** A new server and a new app with empty stores. */
	static void startFresh() throws Exception {
		if (server != null) {
			server.stop(0);
		}
		server = MirageServer.start(0, "stubs/data");
		stores = null;
		start();
	}

	/** Starts the app, on the stores of the last start if it had any. */
	static void start() throws Exception {
		if (Viewer.instance != null) {
			Viewer.instance.exit();
			Viewer.instance = null;
		}
		Field screen = ContentScreen.class.getDeclaredField("screen");
		screen.setAccessible(true);
		screen.set(null, null);
		File jad = File.createTempFile("app", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Messages,,Viewer\nMIDlet-Name: Messages\nMIDlet-Vendor: t\nMIDlet-Version: 1.0\n"
				+ "Server-URL: http://localhost:" + server.getAddress().getPort() + "/\n");
		out.close();
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common common = (Common) field.get(new Headless());
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory",
				"--appclassloader", "system", "--propertiesjad", jad.getPath(), "Viewer" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (stores != null) {
			common.setRecordStoreManager(stores);
		}
		stores = common.getRecordStoreManager();
		common.initMIDlet(true);
		waitFor("the first screen", new Check() {
			public boolean ok() {
				return Viewer.instance != null && current() != null && !(current() instanceof Form && ((Form) current()).size() == 0);
			}
		});
	}

	/** A new app and server, logged in as alice, showing the lists. */
	static void loggedIn() throws Exception {
		startFresh();
		field("User name", "alice");
		field("Password", "alice123");
		command("Log in");
		waitTitle("Welcome");
		command("Back");
		waitTitle("Lists");
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; showing " + describe());
			}
			Thread.sleep(50);
		}
	}

	static Displayable current() {
		return Viewer.instance == null ? null : Display.getDisplay(Viewer.instance).getCurrent();
	}

	static String title() {
		Displayable d = current();
		return d == null ? null : d.getTitle();
	}

	static void waitTitle(final String prefix) throws Exception {
		waitFor("title " + prefix, new Check() {
			public boolean ok() {
				return title() != null && title().startsWith(prefix);
			}
		});
	}

	/** Waits for an alert and returns its text; the alert is then dismissed. */
	static String alert() throws Exception {
		waitFor("an alert", new Check() {
			public boolean ok() {
				return current() instanceof Alert;
			}
		});
		String text = ((Alert) current()).getString();
		Field next = ContentScreen.class.getDeclaredField("current");
		next.setAccessible(true);
		Display.getDisplay(Viewer.instance).setCurrent((Displayable) next.get(ContentScreen.instance()));
		waitFor("the alert to close", new Check() {
			public boolean ok() {
				return !(current() instanceof Alert);
			}
		});
		return text;
	}

	/** Runs the screen's command with the label, as the window's soft keys and menu offer it. */
	static void command(String label) throws Exception {
		final Displayable d = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector v = (Vector) commands.invoke(d);
		for (int i = 0; i < v.size(); i++) {
			if (((Command) v.elementAt(i)).getLabel().equals(label)) {
				ContentScreen.instance().commandAction((Command) v.elementAt(i), d);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + describe());
	}

	/** Selects entry i of the list shown. */
	static void pick(int i) throws Exception {
		List list = (List) current();
		list.setSelectedIndex(i, true);
		ContentScreen.instance().commandAction(List.SELECT_COMMAND, list);
		settle();
	}

	/** Gives the screen a moment to change; the display switches on its own thread. */
	private static void settle() throws Exception {
		Thread.sleep(300);
	}

	static void field(String label, String value) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				((TextField) form.get(i)).setString(value);
				return;
			}
		}
		throw new AssertionError("no field " + label + " on " + describe());
	}

	/** The texts of the list entries or of the form's string items. */
	static String text() {
		Displayable d = current();
		StringBuffer text = new StringBuffer();
		if (d instanceof List) {
			for (int i = 0; i < ((List) d).size(); i++) {
				text.append(((List) d).getString(i) + "\n");
			}
		} else if (d instanceof Form) {
			for (int i = 0; i < ((Form) d).size(); i++) {
				Item item = ((Form) d).get(i);
				if (item instanceof StringItem) {
					text.append(((StringItem) item).getText() + "\n");
				} else if (item instanceof ChoiceGroup) {
					for (int j = 0; j < ((ChoiceGroup) item).size(); j++) {
						text.append(((ChoiceGroup) item).getString(j) + "\n");
					}
				}
			}
		} else if (d instanceof Alert) {
			text.append(((Alert) d).getString());
		}
		return text.toString();
	}

	static ImageItem image() {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof ImageItem) {
				return (ImageItem) form.get(i);
			}
		}
		throw new AssertionError("no image on " + describe());
	}

	static String describe() {
		return current() == null ? "nothing" : current().getClass().getName() + " [" + title() + "] " + text();
	}
}

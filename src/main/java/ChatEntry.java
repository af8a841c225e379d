import java.util.Vector;

/**
 * An entry of a page: an input, a list option, an action, a form link
 * (kind 4), an image (kind 6) or a BR.
 */
public class ChatEntry {
	public byte kind;

	/** The action a form link runs, or the url of an image. */
	public String link;

	public String type;

	public String name;

	public String value;

	public String label;

	public String icon;

	public String mandatory;

	public String checked;

	/** The waml_action of an input. */
	public String action;

	public boolean special;

	/** 1 link, 2 internal_link, 3 app_link. */
	public byte actionType;

	public String order;

	public String method;

	public boolean passInput;

	public String align;

	public Vector actions;

	public Vector inputs;

	public boolean hasHidden;

	public ChatEntry(String link, byte kind) {
		this.link = link;
		this.kind = kind;
	}

	public ChatEntry(String type, String name, String value, String label,
			String icon, String mandatory, String checked, String action) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.label = label;
		this.icon = icon;
		this.mandatory = mandatory;
		this.checked = checked;
		this.action = action;
	}

	public ChatEntry(String value, String label, String icon) {
		this.value = value;
		this.label = label;
		this.icon = icon;
	}

	public ChatEntry(String name, boolean special) {
		this.name = name;
		this.special = special;
	}

	public ChatEntry(String name, String label, boolean special,
			byte actionType, String order, String link, String method,
			boolean passInput, String align) {
		this.name = name;
		this.label = label;
		this.special = special;
		this.actionType = actionType;
		this.order = order;
		this.link = link;
		this.method = method;
		this.passInput = passInput;
		this.align = align;
	}
}

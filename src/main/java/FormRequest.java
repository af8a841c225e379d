import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One waml_content block of a page. parseType is html, form, list, image or
 * message; "message" blocks also carry a type, an action and a timeout.
 */
public class FormRequest {
	public String name;

	public String parseType;

	public String title;

	public String date;

	public String author;

	public String content;

	public Image image;

	/** Inputs, form links (kind 4), images (kind 6) and BR entries. */
	public Vector items;

	public Vector options;

	public Vector actions;

	/** Labels of the button inputs and form links. */
	public Vector buttons;

	public String selectName;

	public String selectLabel;

	public String selectIcon;

	public boolean hasHidden;

	public String type;

	public String action;

	public short timeout;

	public FormRequest(String name, String parseType) {
		this.name = name;
		this.parseType = parseType;
	}

	public FormRequest(String name, String parseType, String type,
			String action, short timeout) {
		this(name, parseType);
		this.type = type;
		this.action = action;
		this.timeout = timeout;
	}
}

package com.pelviza.xstudio.app.view;

import com.pelviza.xstudio.app.handler.OpenUrlHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class CustomDialogContentController {

	/** --------------------------------------------------
	 * CONSTANTS
	 * --------------------------------------------------- */
	
	private static final String PATTERN_LINK = "(.*)<a>(.*)<\\/a>(.*)";
	
	/** --------------------------------------------------
	 * ATTRIBUTES
	 * --------------------------------------------------- */
	
	@FXML
	private TextFlow textFlow;
	
	@FXML
	private CheckBox customCheckBox;
	
	/** --------------------------------------------------
	 * METHODS
	 * --------------------------------------------------- */
	
	/**
	 * Sets the content text.
	 * 
	 * @param text The text of the dialog.
	 * @param linkURL The URL to open when clicking the link tag (&lt;a&gt;) in the given text. 
	 */
	public void setText(String text, String linkURL) {
		// DOTALL lets the text around the link span several lines. The groups are greedy, so with
		// several tag pairs only the last becomes the link. Example: "See <a>docs</a> now" gives
		// "See ", a link "docs" and " now".
		Pattern pattern = Pattern.compile(PATTERN_LINK, Pattern.DOTALL);
		Matcher matcher = pattern.matcher(text);
		if (matcher.matches()) {
			// After a match every group is non-null, so this check always passes and empty text
			// nodes may be added.
			if (matcher.group(1) != null)
				textFlow.getChildren().add(new Text(matcher.group(1)));
			Hyperlink link = new Hyperlink(matcher.group(2));
			link.setOnAction(event -> OpenUrlHandler.openUrl(linkURL));
			textFlow.getChildren().add(link);
			if (matcher.group(3) != null)
				textFlow.getChildren().add(new Text(matcher.group(3)));
		} else {
			// Without a tag pair the text is shown as is, and linkURL goes unused.
			textFlow.getChildren().add(new Text(text));
		}
	}
	
	/**
	 * Sets the text of the check box.
	 * 
	 * @param text The text of the check box.
	 */
	public void setCheckBoxText(String text) {
		// Null hides the box and takes it out of layout so it leaves no gap. An empty string still
		// shows an empty check box.
		customCheckBox.setText(text == null ? "" : text);
		customCheckBox.setVisible(text != null);
		customCheckBox.setManaged(text != null);
	}
	
	/**
	 * Returns whether the check box is checked.
	 * 
	 * @return {@code true} if the check box is checked, {@code false} otherwise.
	 */
	public boolean isCheckBoxChecked() {
		return customCheckBox.isSelected();
	}
}

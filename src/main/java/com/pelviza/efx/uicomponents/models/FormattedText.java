package com.pelviza.efx.uicomponents.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 *<p>
 * A wrapping text whose parts written between {@code <b>} and {@code </b>} are bold.
 *</p>
 */
public class FormattedText extends TextFlow {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	private static final Pattern BOLD_PATTERN = Pattern.compile("<b>(.*?)</b>", Pattern.DOTALL);

	/**
	 * Creates a new instance of {@code FormattedText}.
	 * 
	 * @param text The text.
	 */
	public FormattedText(String text) {
		setText(text);
	}

	/**
	 * Sets the text.
	 * 
	 * @param text The text, {@code null} for none.
	 */
	public void setText(String text) {
		getChildren().clear();
		if (text == null)
			return;
		Matcher matcher = BOLD_PATTERN.matcher(text);
		int end = 0;
		while (matcher.find()) {
			if (matcher.start() > end)
				getChildren().add(new Text(text.substring(end, matcher.start())));
			Text bold = new Text(matcher.group(1));
			bold.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize()));
			getChildren().add(bold);
			end = matcher.end();
		}
		if (end < text.length())
			getChildren().add(new Text(text.substring(end)));
	}
}

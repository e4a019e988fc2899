package com.pelviza.efx.uicomponents.models;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 *<p>
 * A text with links: the parts written between {@code <a>} and {@code </a>} are links; a text
 * without such parts is one link.
 *</p>
 */
public class HyperlinkText extends TextFlow {

	//------------------------------------------------------------------------------------------------
	//--------------- constants																--------------
	//------------------------------------------------------------------------------------------------
	private static final Pattern LINK_PATTERN = Pattern.compile("<a>(.*?)</a>", Pattern.DOTALL);

	//------------------------------------------------------------------------------------------------
	//--------------- private attributes														--------------
	//------------------------------------------------------------------------------------------------
	private final List<Hyperlink> links = new ArrayList<>();

	/**
	 * Creates a new instance of {@code HyperlinkText}.
	 * 
	 * @param text The text, with its links between {@code <a>} and {@code </a>}.
	 */
	public HyperlinkText(String text) {
		Matcher matcher = LINK_PATTERN.matcher(text);
		int end = 0;
		while (matcher.find()) {
			if (matcher.start() > end)
				getChildren().add(new Text(text.substring(end, matcher.start())));
			addLink(matcher.group(1));
			end = matcher.end();
		}
		if (links.isEmpty())
			addLink(text);
		else if (end < text.length())
			getChildren().add(new Text(text.substring(end)));
	}

	/**
	 * Sets the handler called when a link is clicked.
	 * 
	 * @param handler The handler.
	 */
	public void setOnLinkClicked(EventHandler<ActionEvent> handler) {
		for (Hyperlink link : links)
			link.setOnAction(handler);
	}

	private void addLink(String text) {
		Hyperlink link = new Hyperlink(text);
		links.add(link);
		getChildren().add(link);
	}
}

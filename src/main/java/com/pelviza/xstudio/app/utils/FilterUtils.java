package com.pelviza.xstudio.app.utils;

import java.util.regex.Pattern;

/**
 * Class for performing general filters commons for some elements in the application.
 */
public class FilterUtils {

	/**
	 * Creates a Pattern object by processing the received search text 
	 * depending on the other options.
	 * 
	 * @param searchText The search text to filter.
	 * @param regex If the search text is a regular expression.
	 * @param matchCase Whether the compared texts are case sensitive or not.
	 * @param wholeWord Whether the compared texts are matched as a whole word or not.
	 * 
	 * @return Pattern to filter with the search text options.
	 */
	public static Pattern createPattern(String searchText, boolean regex, 
			boolean matchCase, boolean wholeWord) {
		String regexString;
		
		// Null or empty search text yields a null pattern, which callers must handle.
		if (searchText == null || searchText.length() == 0)
			return null;
		
		if (regex) {
			regexString = searchText;

			if (wholeWord) {
				StringBuffer newString = new StringBuffer(searchText.length() + 10);
				// The non-capturing group keeps an alternation inside both boundaries: "a|b"
				// becomes \b(?:a|b)\b, not \ba|b\b.
				newString.append("\\b(?:").append(searchText).append(")\\b");
				regexString = newString.toString();
			}			
		} else {
			int stringlength = searchText.length();
			StringBuffer newString = new StringBuffer(stringlength + 10);
			// A \b is added only at an edge that is a letter or digit, since \b beside a non-word
			// character would demand a word character next to it. Example: "foo." gives \bfoo\.
			// with no trailing \b.
			if (wholeWord && stringlength > 0 && Character.isLetterOrDigit(searchText.charAt(0)))
				newString.append("\\b");
			
			appendAsRegEx(searchText, newString);
			
			if (wholeWord && stringlength > 0 && Character.isLetterOrDigit(searchText.charAt(stringlength - 1)))
				newString.append("\\b");
			regexString = newString.toString();			
		}

		// Now create the pattern.
		int flags = Pattern.MULTILINE;
		if (!matchCase)
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		return Pattern.compile(regexString, flags);
	}
	
	/**
	 * Process the inbound text for the regular expression search.
	 * 
	 * @param text The text to append as regular expression.
	 * @param buffer The buffer to append the text to.
	 */
	public static void appendAsRegEx(String text, StringBuffer buffer) {
		int i;
		char ch;
		boolean escMode = false;

		// * becomes .* and ? becomes a single dot. A backslash escapes the next character: before
		// a wildcard it makes the wildcard literal, before anything else it stays a literal
		// backslash. Example: "a*\?" gives a.*\?.
		for (i = 0; i < text.length(); ++i) {
			ch = text.charAt(i);
			switch (ch) {
				case '\\':
					if (!escMode) {
						escMode = true;
						break;
					}
					buffer.append("\\\\");
					escMode = false;
					break;
				case '(':
				case ')':
				case '[':
				case ']':
				case '$':
				case '^':
				case '.':
				case '{':
				case '}':
				case '|':
				case '+':
					if (escMode) {
						buffer.append("\\\\");
						escMode = false;
					}
					buffer.append('\\');
					buffer.append(ch);
					break;
				// Wildcards, unless escaped.
				case '*':
					if (!escMode)
						buffer.append(".*");
					else {
						buffer.append('\\');
						buffer.append(ch);
						escMode = false;
					}
					break;
				case '?':
					if (!escMode)
						buffer.append('.');
					else {
						buffer.append('\\');
						buffer.append(ch);
						escMode = false;
					}
					break;
				default:
					if (escMode) {
						buffer.append("\\\\");
						escMode = false;
					}
					buffer.append(ch);
					break;
			}
		}
		// A trailing lone backslash is kept as a literal backslash.
		if (escMode)
			buffer.append("\\\\");
	}
}

package it.cynotro.mat.dlv.parser;

/**
 * A syntax error; the message names the line and what was found there.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}

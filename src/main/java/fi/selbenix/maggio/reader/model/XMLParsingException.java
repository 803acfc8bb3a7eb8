/*
 * Checked exception with a message and an optional cause, which only this package can construct.
 */
package fi.selbenix.maggio.reader.model;

public class XMLParsingException extends Exception {
	XMLParsingException(String description) {
		super(description);
	}
	XMLParsingException(String description, Throwable throwable) {
		super(description, throwable);
	}
}

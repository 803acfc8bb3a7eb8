/*
 * Checked exception for JSON parsing failures, optionally wrapping the cause.
 */
package fi.selbenix.maggio.reader.model;

public class JSONParsingException extends Exception {
	JSONParsingException(String description) {
		super(description);
	}
	
	JSONParsingException(String description, Exception orgException) {
		super(description, orgException);
	}
}

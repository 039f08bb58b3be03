// Stand-in for the authentication server's module API (the server is not here).
package com.raldenor.das.module

/** The type of an attribute or policy option value. */
enum DataType {
	INTEGER, BOOLEAN, STRING

	/** Converts the text of a value to this type. */
	Object parse(String text) {
		switch (this) {
			case INTEGER: return Integer.valueOf(text.trim())
			case BOOLEAN: return Boolean.valueOf(text.trim())
			default: return text
		}
	}
}

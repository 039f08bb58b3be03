// Stand-in for the authentication server's module API (the server is not here).
package com.raldenor.das.module

/** A named, typed setting with its default value. */
class Attribute {
	String name
	String displayName
	DataType type
	Object defaultValue
}

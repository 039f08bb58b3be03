// Stand-in for the authentication server's module API (the server is not here).
package com.raldenor.das.module

class Util {
	/** A UTF-8 reader over the resource at path, looked up from clazz. */
	static Reader getReaderFromJar(String path, Class clazz) {
		new InputStreamReader(clazz.getResourceAsStream(path), 'UTF-8')
	}
}

// Stand-in for the authentication server's module API (the server is not here).
package com.raldenor.das.module

import groovy.xml.XmlSlurper

/**
 * Reads <policies><policy category=".."><option name=".." type=".." default=".."/>...
 * into policies, each [category: .., options: list of Attribute with typed defaultValue].
 */
class PolicyParser {
	def policies = []

	PolicyParser(Reader reader) {
		new XmlSlurper().parse(reader).policy.each { policy ->
			policies << [category: policy.@category.text(), options: policy.option.collect { option ->
				def type = DataType.valueOf(option.@type.text())
				new Attribute(name: option.@name.text(), displayName: option.@name.text(), type: type,
						defaultValue: type.parse(option.@default.text()))
			}]
		}
	}
}

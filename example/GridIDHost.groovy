// Does the authentication server's part, which is not here: loads the GridID module, creates a
// token and hands it the commands read from standard input, one a line.
import com.raldenor.das.gridid.GridID
import com.raldenor.das.gridid.GridIDAlgorithm
import groovy.xml.XmlSlurper

def gridId = new GridID()
println "${gridId.name} (${gridId.description}), method ${gridId.method}, functions ${gridId.functions}"
gridId.defaultAttributes.each { println "attribute ${it.name} = ${it.defaultValue}" }

// Arguments name=value set a policy option, a token attribute or a field of the token record.
def policy = [options: gridId.defaultPolicies.collectEntries { [it.name, it.defaultValue] }]
// Attributes start from the module defaults; types merges policy and attribute names so each
// name=value text can be parsed to its DataType.
def attributes = gridId.defaultAttributes.collectEntries { [it.name, it.defaultValue] }
def types = (gridId.defaultPolicies + gridId.defaultAttributes).collectEntries { [it.name, it.type] }
def token = [objId: 1, serial: 'GRID-0001', identifier: 'demo', status: 'ACTIVE', description: 'GridID card', path: '']
args.each { arg ->
	def (name, value) = arg.split('=', 2) as List
	// Policy options are searched first, so a name found in both maps is set only in the policy.
	def settings = [policy.options, attributes].find { it.containsKey(name) }
	if (settings) {
		// E.g. wrap=false becomes Boolean false; a non-numeric value for an INTEGER name throws
		// and ends the script.
		settings[name] = types[name].parse(value)
	}
	else if (name in ['path', 'serial', 'identifier']) {
		token[name] = value
	}
	else {
		System.err.println "unknown argument ${arg}"
		System.exit(1)
	}
}

gridId._token = token
// The empty secrets map makes createToken generate both cards.
gridId.createToken(token.identifier, attributes, [:], policy)

def runtime = gridId._runtime
// A throwaway GridIDAlgorithm is built only for getDataAt, with the same card passed as both
// secrets; column letters are padded to cellSize so they sit over their cells.
def printGrid = { String title, String data ->
	def grid = new GridIDAlgorithm(data, data, runtime.cols, runtime.rows, runtime.cellSize, 'F', '', true, false, 4)
	println title
	println '   ' + (0..<runtime.cols).collect { GridIDAlgorithm.COLUM_INDEX[it].padRight(runtime.cellSize) }.join(' ')
	(0..<runtime.rows).each { y ->
		println "${y}".padLeft(2) + ' ' + (0..<runtime.cols).collect { x -> grid.getDataAt(data, x, y) }.join(' ')
	}
}
printGrid('client grid', runtime.secret)
if (runtime.twoWay) {
	printGrid('server grid', runtime.secret2)
}

// Holds the last issued challenge across input lines; respond before any challenge passes null.
def challenge = null
def reader = System.in.newReader()
String line
while ((line = reader.readLine()) != null && line.trim() != 'quit') {
	// Appending null lets a bare command destructure, leaving argument null.
	def (command, argument) = (line.trim().split(/\s+/, 2) as List) + [null]
	try {
		switch (command) {
			case 'logon':
				println gridId.verifyCredential(token.identifier, [otp: argument], policy, null, null)
				break
			case 'challenge':
				challenge = gridId.createChallenge(null, policy)
				println gridId.challengeMessageTip.replace('[[CC]]', challenge)
				break
			case 'respond':
				println gridId.verifyResponse(challenge, argument, policy, null)
				break
			case 'length':
				println gridId.getCredentialLength(policy)
				break
			case 'passwords':
				// Null unless navigate is S.
				def passwords = gridId.getPasswordIterator(policy, null)
				if (passwords) {
					passwords.each { println it }
				}
				else {
					println 'no password iterator: navigate is not S'
				}
				break
			case 'xml':
				// Flushed but not closed, so System.out stays open for later commands.
				gridId.getRuntimeAsXML(new PrintWriter(System.out), policy).flush()
				println()
				break
			case 'import':
				def (file, key) = (argument.split(/\s+/) as List) + [null]
				def data = new File(file).bytes
				// The file's bytes go in both raw and parsed as XML; key is null when only a file
				// is given.
				gridId.importTokens(data, key, policy, new XmlSlurper().parse(new ByteArrayInputStream(data))).each { println it }
				break
			default:
				println 'commands: logon OTP | challenge | respond RESPONSE | length | passwords | xml | import FILE [KEY] | quit'
		}
	}
	catch (Exception e) {
		// A failing command is reported and reading goes on.
		println "error: ${e}"
	}
}

package com.raldenor.das.gridid

import com.raldenor.das.module.Attribute
import com.raldenor.das.module.AuthenticatorBase
import com.raldenor.das.module.ChallengeCodeGenerator
import com.raldenor.das.module.DataType
import com.raldenor.das.module.PolicyParser
import com.raldenor.das.module.Util
import com.raldenor.das.module.algorithm.AlgorithmAttribute

import groovy.xml.MarkupBuilder

import java.security.SecureRandom

/**
 * Grid-card authenticator: every verify or iterator call builds a fresh GridIDAlgorithm from the
 * token's _runtime settings and the policy's navigate, length and wrap options, so createToken
 * must have filled _runtime first.
 */
class GridID extends AuthenticatorBase implements ChallengeCodeGenerator {

	private static final int KEY_LEN = 20

	/**
	 * Static, so every GridID instance shares one list, built lazily by getDefaultAttributes from
	 * the _attrs rows.
	 */
	static private volatile Collection<Attribute> _attributes

	private static def CHALLENGE_TIP = "GridID password at [[CC]]:"

	static final METHOD = "GRID"
	static final ALGORITHM = "DNS/GRID"

	//	<attr-name, display-name, type, default-value>
	static private def _attrs = [
		['cols', 'Columns', DataType.INTEGER, 22],
		['rows', 'Rows', DataType.INTEGER, 10],
		['twoWay', 'Two way', DataType.BOOLEAN, false],
		['cellSize', 'Cell Size', DataType.INTEGER, 1]
	]

	static private def _policyXml = "/etc/gridid.policies.xml"
	/**
	 * Built once when the class loads, from the XML read out of this class's jar;
	 * getDefaultPolicies only reads from it.
	 */
	static private def _policyParser = 
			new PolicyParser(Util.getReaderFromJar(_policyXml, GridID))

	public String getName() {
		ALGORITHM
	}

	public String getDescription() {
		"GridID"
	}

	public String getMethod() {
		METHOD
	}

	public String getFunctions() {
		[FUNC_LOGON, FUNC_CHALLENGRESPONSE].join(',')
	}

	public Collection<Attribute> getDefaultAttributes() {
		// The outer check skips the lock once the list exists; the inner check stops a thread that
		// waited on the lock from appending a second copy of every attribute.
		if (!_attributes) {
			synchronized (GridID.class) {
				if (!_attributes) {
					// Filled before it is published, so no thread sees a part-filled list.
					def attributes = new ArrayList()
					_attrs.each {
						// Each _attrs row is read by position as name, display name, type and
						// default value, and every attribute is marked intrinsic.
						attributes << new AlgorithmAttribute(name: it[0], displayName: it[1], 
								type: it[2], defaultValue: it[3], intrinsic: true)
					}
					_attributes = attributes
				}
			}
		}
		_attributes
	}

	public Collection<Attribute> getDefaultPolicies() {
		// Safe navigation returns null when no parsed policy has category 'gridid'.
		_policyParser.policies.find { it.category == 'gridid' }?.options
	}

	public Object verifyCredential(user, credential, policy, assignment, context) {

		// Fallbacks handed to getOptions together with the policy: forward ('F') navigation,
		// length 4, wrap on.
		def options = getOptions(policy, [navigate: 'F', length: 4, wrap: true])

		def otp = credential.otp 
		// A null or empty otp is rejected before any grid work is done.
		if (!otp) {
			return [code: 'E_CREDENTIAL_ERROR']
		}

		def navigate = options.navigate
		def length = options.length
		def wrap = options.wrap
		// The token's own path wins; the policy's defaultPath is used only when the token path is
		// null or empty.
		def path = _token.path ?: policy.options.defaultPath

		// The path reaches the algorithm only in 'S' navigation; other modes get an empty string.
		def gridId = new GridIDAlgorithm(_runtime.secret, _runtime.secret2, 
				_runtime.cols, _runtime.rows, _runtime.cellSize,
				navigate, (navigate == 'S') ? path : '', wrap, _runtime.twoWay, length)

		def ret = gridId.verifyCredential(otp)
		if (ret != 'OK') {
			return [code: ret]
		} 
		// On success in two-way mode the result also carries getServerData(); failures never do.
		if (_runtime.twoWay) {
			return [code: ret, data: gridId.getServerData()]
		}
		else {
			return [code: ret]
		}
	}

	public Object createToken(user, defaultAttrs, givenAttrs, policy) {
		// Groovy map addition lets the right side win, so defaultAttrs [cols: 30] gives cols 30
		// while rows stays 10.
		_runtime = [cols: 22, rows: 10, twoWay: false, cellSize: 1] + defaultAttrs

		// Secrets given at creation take priority; any secret still empty afterwards is generated
		// to fit cols, rows and cellSize.
		if (givenAttrs.secret) {
			_runtime.secret = givenAttrs.secret
		}
		if (givenAttrs.secret2) {
			_runtime.secret2 = givenAttrs.secret2
		}

		if (!_runtime.secret) {
			_runtime.secret = GridIDAlgorithm.generateData(
				_runtime.cols, _runtime.rows, _runtime.cellSize)
		}
		if (!_runtime.secret2) {
			_runtime.secret2 = GridIDAlgorithm.generateData(
				_runtime.cols, _runtime.rows, _runtime.cellSize)
		}

		return true
	}

	public Object getRuntimeAsXML(Writer writer, productPolicy) {

		def xml = new MarkupBuilder(writer)
		
		// Writes three sections: the grid settings and secrets, the token attributes, and every
		// product policy option as an element named by its key.
		xml.token(id: _token.objId) { 
			credential {
				cols(_runtime.cols)
				rows(_runtime.rows)
				twoWay(_runtime.twoWay)
				cellSize(_runtime.cellSize)

				secret(_runtime.secret)
				secret2(_runtime.secret2)
				path(_token.path)
			}
			attributes {
				method(METHOD)
				algorithm(ALGORITHM)
				serial(_token.serial)
				identifier(_token.identifier)
				status(_token.status.toString())
				description(_token.description)
			}
			policy {
				options {
					//"option name": "option value"
					productPolicy.options.each { k, v -> "${k}"(v) } 
				}
			}
		}

		writer
	}


    // returns a list with one [serial, secret, secret2] map per token
	public Object importTokens(byte[] data, String key, productPolicy, xpath) {
		def ret = []

        // The header's encode and encrypt values are read once and applied to both seeds of every
        // token.
        def encoding = xpath.header.encode.text().trim()
        def encrypt = xpath.header.encrypt.text().trim()

        xpath.tokens.token.each { token ->
            ret << [serial: token.serial.text().trim(), 
                secret: decodeSeedAsString(encoding, encrypt, key, token.seed.text().trim()),
                secret2: decodeSeedAsString(encoding, encrypt, key, token.seed2?.text().trim())]
        }		
		ret
	}

	public Object verifyResponse(def challengeCode, def response, def policy, def assignment) {

		// Same option and path handling as verifyCredential, but the response is checked against
		// an issued challenge.
		def options = getOptions(policy, [navigate: 'F', length: 4, wrap: true])

		def navigate = options.navigate
		def length = options.length
		def wrap = options.wrap
		def path = _token.path ?: policy.options.defaultPath

		def gridId = new GridIDAlgorithm(_runtime.secret, _runtime.secret2, 
				_runtime.cols, _runtime.rows, _runtime.cellSize,
				navigate, (navigate == 'S') ? path : '', wrap, _runtime.twoWay, length)

		def ret = gridId.verifyResponse(challengeCode, response)
		if (ret != 'OK') {
			return [code: ret]
		} 
		if (_runtime.twoWay) {
			return [code: ret, data: gridId.getServerData()]
		}
		else {
			return [code: ret]
		}
	}

	public String createChallenge(ccPolicy, prodPolicy) {
		def length = prodPolicy.options.challengeResponseLength
		def random = new SecureRandom()
		def buffer = new StringBuffer()
		boolean bFirst = true

		// Emits length cells separated by single spaces; each is a column character picked below
		// cols plus a row number below rows, so with rows 10 each row part is one digit 0 to 9.
		for (def i = 0; i < length; i++) {
			if (!bFirst) {
				buffer.append(' ')
			}
			else {
				bFirst = false
			}
			buffer.append(GridIDAlgorithm.COLUM_INDEX.charAt(random.nextInt(_runtime.cols)))
			buffer.append(random.nextInt(_runtime.rows))
		}
		buffer.toString()
	}

	public String getChallengeMessageTip() {
		CHALLENGE_TIP
	}

	public boolean isChallengeResponseSupported() {
		return true
	}

	public Object getPasswordIterator(policy, assignment) {
		// Unlike the other methods, navigation falls back to 'S' here.
		def options = getOptions(policy, [navigate: 'S', length: 4, wrap: true])

		def navigate = options.navigate
		def length = options.length
		def wrap = options.wrap

		// Only 'S' navigation has a path to iterate, so other modes give no iterator.
		if (navigate != 'S') {
			return null
		}

		def gridId = new GridIDAlgorithm(_runtime.secret, _runtime.secret2, 
				_runtime.cols, _runtime.rows, _runtime.cellSize,
				navigate, (navigate == 'S') ? (_token.path ?: policy.options.defaultPath) : '', wrap, _runtime.twoWay, length)

		new GridIDIterator(gridId)
	}

	public int getCredentialLength(policy) {
		def options = getOptions(policy, [navigate: 'F', length: 4, minPathlength: 4, wrap: true])

		if (options.navigate == 'S') {
			// With minPathlength 4 and cellSize 1 this returns 5; in other modes, length 4 with
			// cellSize 2 returns 8.
			return options.minPathlength * _runtime.cellSize + 1
		}
		else {
			return options.length * _runtime.cellSize
		}
	}
}

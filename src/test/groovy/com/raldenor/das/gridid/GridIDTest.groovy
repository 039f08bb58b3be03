/*
 * Drives GridID through the calls the server makes, on the 4 x 3 client card shown above and a
 * server card of the same size. The @Before step creates token alice with both cards given. Each
 * test then logs on, issues challenges, exports XML, imports token files or iterates passwords
 * through policy(), which starts from the bundled default options and overlays the test's own.
 * Some tests recreate the token, for example as two-way, or change the token record's path, which
 * the later calls then read.
 */
package com.raldenor.das.gridid

import groovy.xml.XmlSlurper
import org.junit.Before
import org.junit.Test

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest

import static org.junit.Assert.*

/**
 * Each job through GridID as the server calls it, on a 4 x 3 card whose cells all differ:
 * <pre>
 *     A B C D
 *   0 a b c d
 *   1 e f g h
 *   2 j k m n
 * </pre>
 */
class GridIDTest {

	static final String CARD = 'abcdefghjkmn'
	static final String SERVER_CARD = 'pqrstuvwxyz2'

	GridID gridId = new GridID()

	@Before
	void createToken() {
		gridId._token = [objId: 7, serial: 'G-1', identifier: 'alice', status: 'ACTIVE', description: 'card', path: '']
		assert gridId.createToken('alice', [cols: 4, rows: 3], [secret: CARD, secret2: SERVER_CARD], policy())
	}

	Map policy(Map options = [:]) {
		// Default options come first and the given ones after, so a given option such as navigate:
		// 'S' replaces its default.
		[options: gridId.defaultPolicies.collectEntries { [it.name, it.defaultValue] } + options]
	}

	Map logon(String otp, Map options = [:]) {
		gridId.verifyCredential('alice', [otp: otp], policy(options), null, null)
	}

	@Test
	void describesItselfWithDefaultsFromTheBundledPolicy() {
		assert [gridId.name, gridId.method, gridId.functions] == ['DNS/GRID', 'GRID', 'logon,challengeResponse']
		assert gridId.challengeResponseSupported && gridId.challengeMessageTip.contains('[[CC]]')
		assert gridId.defaultAttributes.collectEntries { [it.name, it.defaultValue] } ==
				[cols: 22, rows: 10, twoWay: false, cellSize: 1]
		assert gridId.defaultAttributes.every { it.intrinsic }
		assert policy().options == [navigate: 'F', length: 4, minPathlength: 4, wrap: true, defaultPath: '',
				challengeResponseLength: 4]
	}

	@Test
	void createTokenGeneratesMissingSecretsAndKeepsGivenOnes() {
		assert gridId._runtime.secret == CARD && gridId._runtime.secret2 == SERVER_CARD

		// No secrets are given, so both cards are generated: 5 columns x 3 rows x 2 characters per
		// cell gives the 30 characters checked below.
		gridId.createToken('bob', [cols: 5, rows: 3, cellSize: 2], [:], policy())
		assert gridId._runtime.subMap('cols', 'rows', 'cellSize', 'twoWay') == [cols: 5, rows: 3, cellSize: 2, twoWay: false]
		[gridId._runtime.secret, gridId._runtime.secret2].each {
			assert it.length() == 30 && it ==~ /[0-9abcdefghjkmnprstuvwxyz]+/
		}
		assert gridId._runtime.secret != gridId._runtime.secret2
	}

	@Test
	void logonWithFreeNavigation() {
		assert logon('A0:abcd') == [code: 'OK']
		// No start point is given: f (B1), then k below it, j left of k, then n reached by
		// wrapping left past column A.
		assert logon('fkjn') == [code: 'OK']
		assert logon('A0:abdc') == [code: 'E_CREDENTIAL_INCORRECT']
		assert logon('A0:abc') == [code: 'E_CREDENTIAL_INCORRECT']
		assert logon('') == [code: 'E_CREDENTIAL_ERROR']
	}

	@Test
	void logonWithTheTokensSecretPath() {
		gridId._token.path = 'rE'
		assert logon('efg', [navigate: 'S']) == [code: 'OK']
		assert logon('B2:kmn', [navigate: 'S']) == [code: 'OK']
		assert logon('efh', [navigate: 'S']) == [code: 'E_CREDENTIAL_INCORRECT']
		gridId._token.path = ''
		// With the token path cleared, the policy's defaultPath 33 leads through the same cells e,
		// f, g as rE did.
		assert logon('efg', [navigate: 'S', defaultPath: '33']) == [code: 'OK']
	}

	@Test
	void twoWayLogonAnswersWithTheServerCardAlongTheSamePath() {
		gridId.createToken('alice', [cols: 4, rows: 3, twoWay: true], [secret: CARD, secret2: SERVER_CARD], policy())
		// The reply walks the same cells on the server card: b, f, k, m at indexes 1, 5, 9, 10
		// give q, u, y, z.
		assert logon('B0:bfkm') == [code: 'OK', data: 'B0:quyz']
		assert logon('B0:bfkd') == [code: 'E_CREDENTIAL_INCORRECT']
	}

	@Test
	void runtimeAsXML() {
		gridId._token.path = '33'
		def token = new XmlSlurper().parseText(gridId.getRuntimeAsXML(new StringWriter(), policy()).toString())
		assert token.@id == '7'
		assert token.credential.secret == CARD && token.credential.secret2 == SERVER_CARD
		assert token.credential.cols == '4' && token.credential.path == '33'
		assert token.attributes.serial == 'G-1' && token.attributes.status == 'ACTIVE'
		assert token.policy.options.navigate == 'F' && token.policy.options.challengeResponseLength == '4'
	}

	List importFile(String encode, String encrypt, String key, List tokens) {
		def xml = "<tokens-file><header><encode>${encode}</encode><encrypt>${encrypt}</encrypt></header><tokens>" +
				tokens.collect { "<token><serial> ${it[0]} </serial><seed>${it[1]}</seed>" + (it[2] ? "<seed2>${it[2]}</seed2>" : '') + '</token>' }.join() +
				'</tokens></tokens-file>'
		gridId.importTokens(xml.bytes, key, policy(), new XmlSlurper().parseText(xml))
	}

	@Test
	void importTokensOfAHexAndAnAesFile() {
		// Serials are written with spaces and come back trimmed; T2 has no seed2, so its secret2
		// is empty.
		assert importFile('hex', 'none', null, [['T1', CARD.bytes.encodeHex(), SERVER_CARD.bytes.encodeHex()], ['T2', 'abcd'.bytes.encodeHex()]]) ==
				[[serial: 'T1', secret: CARD, secret2: SERVER_CARD], [serial: 'T2', secret: 'abcd', secret2: '']]

		def cipher = Cipher.getInstance('AES/ECB/PKCS5Padding')
		// The key is the first 16 bytes of the SHA-256 of the passphrase, as decodeSeedAsString
		// derives it.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance('SHA-256').digest('s3cret'.bytes), 0, 16, 'AES'))
		assert importFile('base64', 'AES', 's3cret', [['T3', cipher.doFinal(CARD.bytes).encodeBase64()]]) ==
				[[serial: 'T3', secret: CARD, secret2: '']]
	}

	@Test
	void challengeThenResponse() {
		def challenge = gridId.createChallenge(null, policy())
		def points = challenge.split(' ')
		assert points.size() == 4 && points.every { it ==~ /[A-D][0-2]/ }
		// A cell's index is column + 4 x row, so C1 reads CARD[2 + 4] = g.
		def response = points.collect { CARD['ABCD'.indexOf(it[0]) + 4 * (it[1] as int)] }.join()
		assert gridId.verifyResponse(challenge, response, policy(), null) == [code: 'OK']
		assert gridId.verifyResponse(challenge, 'zzzz', policy(), null) == [code: 'E_RESPONSE_INCORRECT']
	}

	@Test
	void twoWayResponseAnswersWithTheServerCellOfTheFirstPoint() {
		gridId.createToken('alice', [cols: 4, rows: 3, twoWay: true], [secret: CARD, secret2: SERVER_CARD], policy())
		// C1 and A0 hold g and a; the reply is the server card's cell at the first point, index 6
		// = v.
		assert gridId.verifyResponse('C1 A0', 'ga', policy(), null) == [code: 'OK', data: 'C1:v']
		assert gridId.verifyResponse('C1 A0', 'gb', policy(), null) == [code: 'E_RESPONSE_INCORRECT']
	}

	@Test
	void passwordIteratorGivesAPasswordFromEveryCell() {
		gridId._token.path = '33'
		def passwords = gridId.getPasswordIterator(policy(navigate: 'S'), null).toList()
		// One password per start cell, 4 x 3 = 12; D2:njk wraps from column D back to A.
		assert passwords.size() == 12 && passwords.contains('A1:efg') && passwords.contains('D2:njk')
		assert passwords.every { logon(it, [navigate: 'S']) == [code: 'OK'] }
		// With the default free navigation there is no iterator.
		assert gridId.getPasswordIterator(policy(), null) == null
	}

	@Test
	void passwordIteratorWalksThePolicysDefaultPathWhenTheTokenHasNone() {
		def passwords = gridId.getPasswordIterator(policy(navigate: 'S', defaultPath: '33'), null).toList()
		assert passwords.contains('A1:efg')
		assert passwords.every { logon(it, [navigate: 'S', defaultPath: '33']) == [code: 'OK'] }
	}

	@Test
	void credentialLength() {
		assert gridId.getCredentialLength(policy(navigate: 'S')) == 5
		gridId.createToken('alice', [cellSize: 2], [:], policy())
		// The default length 4 times cellSize 2 gives 8.
		assert gridId.getCredentialLength(policy()) == 8
	}
}

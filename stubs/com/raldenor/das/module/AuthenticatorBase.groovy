// Stand-in for the authentication server's module API (the server is not here).
package com.raldenor.das.module

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest

/** Base of an authenticator module: the server hands in the token record and keeps _runtime. */
abstract class AuthenticatorBase {
	static final String FUNC_LOGON = 'logon'
	static final String FUNC_CHALLENGRESPONSE = 'challengeResponse'

	/** The token record: objId, serial, identifier, status, description, path. */
	def _token
	/** The token settings that createToken fills. */
	def _runtime

	/** The defaults, with every option that the policy sets taken from the policy. */
	Map getOptions(policy, Map defaults) {
		def options = new HashMap(defaults)
		policy.options.each { k, v -> if (v != null) options[k] = v }
		options
	}

	/** Decodes one seed of a token import file: encoding hex, base64 or plain, encrypt none or AES. */
	String decodeSeedAsString(String encoding, String encrypt, String key, String seed) {
		if (!seed) {
			return ''
		}
		byte[] bytes = encoding.equalsIgnoreCase('hex') ? seed.decodeHex() :
				encoding.equalsIgnoreCase('base64') ? seed.decodeBase64() : seed.getBytes('UTF-8')
		if (encrypt.equalsIgnoreCase('AES')) {
			def digest = MessageDigest.getInstance('SHA-256').digest(key.getBytes('UTF-8'))
			def cipher = Cipher.getInstance('AES/ECB/PKCS5Padding')
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest, 0, 16, 'AES'))
			bytes = cipher.doFinal(bytes)
		}
		else if (encrypt && !encrypt.equalsIgnoreCase('none')) {
			throw new IllegalArgumentException("Unknown encrypt: ${encrypt}")
		}
		new String(bytes, 'UTF-8')
	}
}

/*
 * Checks GridIDAlgorithm directly on the 4 x 3 card of GridIDTest: path normalization, how the
 * wrap flag treats steps past the edge, and how malformed credentials differ from wrong ones.
 */
package com.raldenor.das.gridid

import org.junit.Test

/** Rules of the grid algorithm on the card of GridIDTest. */
class GridIDAlgorithmTest {

	static GridIDAlgorithm algorithm(String navigation, String path, boolean wrap) {
		// Both cards of GridIDTest, at 4 columns, 3 rows and one character per cell.
		new GridIDAlgorithm(GridIDTest.CARD, GridIDTest.SERVER_CARD, 4, 3, 1, navigation, path, wrap, false, 4)
	}

	@Test
	void pathsAreNormalizedToTheEightDirections() {
		assert GridIDAlgorithm.NormalizeUDNP('2B5nE x8') == '1A4037'
		assert GridIDAlgorithm.NormalizeUDNP(null) == ''
		assert algorithm('S', 'rD', true).verifyCredential('f') == 'E_CREDENTIAL_INCORRECT'
		assert algorithm('S', 'rD', true).verifyCredential('fgm') == 'OK'
	}

	@Test
	void withoutWrapNoStepLeavesTheGrid() {
		// D0:danm needs wrapping: a (A0) lies right of D0 past the edge, n (D2) diagonally past
		// the top-left corner, and m beside n; without wrap it fails while the in-grid A0:abcd
		// passes.
		assert algorithm('F', '', true).verifyCredential('D0:danm') == 'OK'
		assert algorithm('F', '', false).verifyCredential('D0:danm') == 'E_CREDENTIAL_INCORRECT'
		assert algorithm('F', '', false).verifyCredential('A0:abcd') == 'OK'
		assert algorithm('S', '3', false).generatePasswordByPath(3, 0, true) == ''
		assert algorithm('S', '3', false).verifyCredential('D0:da') == 'E_CREDENTIAL_INCORRECT'
	}

	@Test
	void malformedCredentialsAndResponses() {
		def gridId = algorithm('F', '', true)
		assert gridId.verifyCredential('A00:abcd') == 'E_CREDENTIAL_ERROR'
		assert gridId.verifyCredential('A0:') == 'E_CREDENTIAL_ERROR'
		assert gridId.verifyResponse(null, 'a') == 'E_RESPONSE_INCORRECT'
		assert gridId.verifyResponse('a0 b0', 'a') == 'E_RESPONSE_INCORRECT'
		assert gridId.verifyResponse('a0 b0', 'ab') == 'OK'
	}
}

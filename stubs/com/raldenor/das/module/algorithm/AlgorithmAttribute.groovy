// Stand-in for the authentication server's module API (the server is not here).
package com.raldenor.das.module.algorithm

import com.raldenor.das.module.Attribute

/** A token attribute of an algorithm; intrinsic ones belong to the algorithm itself. */
class AlgorithmAttribute extends Attribute {
	boolean intrinsic
}

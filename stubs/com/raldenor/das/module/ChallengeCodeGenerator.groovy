// Stand-in for the authentication server's module API (the server is not here).
package com.raldenor.das.module

/** A module that issues challenges and checks the responses to them. */
interface ChallengeCodeGenerator {
	String createChallenge(ccPolicy, prodPolicy)

	Object verifyResponse(challengeCode, response, policy, assignment)

	String getChallengeMessageTip()
}

/*
 * Callback that hands back the answer of a finished sign-in or account request.
 */
package com.app.lgtlogin;

/** Receives the server's answer of Connection.TaskLoginConfirm and Connection.TaskAccountInfo. */
public interface CheckLoginTaskComplete {
	void checkLoginProcessFinish(String result);
}

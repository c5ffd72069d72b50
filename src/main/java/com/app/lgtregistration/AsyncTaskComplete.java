/*
 * Callback through which a finished request hands its answer to the screen.
 */
package com.app.lgtregistration;

/** Receives the server's answer of a task started for a screen (e.g. Connection.TaskAddDevice). */
public interface AsyncTaskComplete {
	void processFinish(String result);
}

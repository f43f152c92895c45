/*
 * Receives one asynchronous outcome: a result, or a throwable on failure.
 */
package com.brilanex.app_sdk.data;

public interface ResultCallback<T> {

	void onResult(T result, Throwable throwable);

}

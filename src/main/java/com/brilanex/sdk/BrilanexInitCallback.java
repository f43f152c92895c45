package com.brilanex.sdk;

/**
 * Callback type passed to Brilanex.init, covering success, load failure and errors.
 */
public interface BrilanexInitCallback {
    void onBrilanexAppLoadSuccess();

    void onBrilanexAppLoadFailed(String message);

    void brilanexError(Error e);
}

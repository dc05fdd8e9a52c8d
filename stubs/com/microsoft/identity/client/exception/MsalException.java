// Stand-in for MSAL, the Microsoft Authentication Library for Android (not served by Maven).
// An MSAL failure with its message.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    /**
     * Only a message is kept, while MSAL's MsalException also carries an error code that
     * getErrorCode returns.
     */
    public MsalException(String message) {
        super(message);
    }
}

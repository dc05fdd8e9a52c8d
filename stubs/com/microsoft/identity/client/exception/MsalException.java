// Stand-in for MSAL, the Microsoft Authentication Library for Android (not served by Maven).
// An MSAL failure with its error code.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    private final String errorCode;

    public MsalException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

package com.lorrato.mgbottle.core.network;

/**
 * A failed request: the server's error_code and error_message, and the raw response body.
 * Errors made locally have code 0.
 */
public class RequestError {
    public int errorCode;
    public String errorMessage;
    public String response;

    public RequestError(int errorCode, String errorMessage, String response) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.response = response;
    }

    @Override
    public String toString() {
        return "RequestError{" + errorCode + ", " + errorMessage + ", " + response + "}";
    }
}

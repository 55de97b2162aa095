package com.alreren.kogamaplugin.paymentutil;

/**
 * The outcome of posting a purchase to the game's server: its HTTP status (-1 when no answer came)
 * and message.
 */
public class IabKogamaResult {
    private final int response;
    private final String message;

    public IabKogamaResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response >= 200 && response < 300;
    }

    @Override
    public String toString() {
        return "IabKogamaResult: " + response + " " + message;
    }
}

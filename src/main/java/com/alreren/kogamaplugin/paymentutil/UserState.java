package com.alreren.kogamaplugin.paymentutil;

/**
 * What the game's server reports for a profile.
 */
public class UserState {
    private final String userName;
    final boolean subscriptionActive;

    UserState(String userName, boolean subscriptionActive) {
        this.userName = userName;
        this.subscriptionActive = subscriptionActive;
    }

    public String getUserName() {
        return userName;
    }
}

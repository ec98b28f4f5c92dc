package com.belnonex.cooljitsu.model;

/**
 * Title and message of a rule that refuses a change, as shown to the user.
 */
public class RulesErrorMessage {

    private final String title;
    private final String message;

    public RulesErrorMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}

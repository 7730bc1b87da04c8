package com.braromex.svcapture.model;

/**
 * Gson model of the login response: the user on success, else null and the server's message.
 */
public class UserResponse {
    private User user;
    private String message;

    public User getUser() {
        return user;
    }

    public String getMessage() {
        return message;
    }
}

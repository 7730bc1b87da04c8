package com.braromex.svcapture.model;

/**
 * Gson model of the "user" object of the login response. Gson reads numeric ids into these String
 * fields as their decimal text.
 */
public class User {
    private String id;
    private String username;
    private String organization_id;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getOrganization_id() {
        return organization_id;
    }
}

/*
 * A Gson-bound token response, returned both by fetchToken and by fetchTokenAsync. Each field maps
 * one to one onto the JSON key of the same name, with read-only accessors. An absent key leaves
 * null, or 0 for the expiry.
 */
package com.braromex.svcapture.model;

public class TokenResponse {
    private String fantag_namespace;
    private long fantag_expires_at;
    private String webhook_secret;
    private String fantag_token;
    private String audience;
    private String environment;

    public String getFantag_namespace() {
        return fantag_namespace;
    }

    public String getFantag_token() {
        return fantag_token;
    }

    public String getWebhook_secret() {
        return webhook_secret;
    }

    public long getFantag_expires_at() {
        return fantag_expires_at;
    }

    public String getAudience() {
        return audience;
    }

    public String getEnvironment() {
        return environment;
    }
}

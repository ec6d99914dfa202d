/*
 * Exposes read-only accessors for an email, a photo, a source, first and last names and a raw JSON
 * object; no code here assigns any of these fields.
 */
package com.quavaren.hubbard.data;

import com.google.gson.JsonObject;

public class SocialRegistrationResponse {

    private JsonObject raw;
    private String email;
    private String photo;
    private String source;
    private String firstName;
    private String lastName;

    public String getRaw() {
        // Throws NullPointerException when raw was never set; otherwise returns the whole JSON
        // object serialized as text.
        return raw.toString();
    }

    public String getPhoto() {
        return photo;
    }

    public String getSource() {
        return source;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}

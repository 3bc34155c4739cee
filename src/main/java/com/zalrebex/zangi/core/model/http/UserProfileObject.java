/*
 * Jackson bean for a user's profile reply. The no-argument constructor and setters let the mapper
 * fill the four string properties, and unknown properties are ignored. Any property missing from
 * the reply stays null.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Profile of a user as read from the profile endpoint: names and the storage keys of its pictures. Unknown JSON properties are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileObject {

    private String firstName;
    private String lastName;
    /**
     * Both picture fields hold paths exactly as the backend sent them; nothing here builds a URL
     * from them or checks that they exist.
     */
    private String smallImageAwsRemotePath;
    private String originalImageAwsRemotePath;

    public UserProfileObject() {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSmallImageAwsRemotePath() {
        return smallImageAwsRemotePath;
    }

    public void setSmallImageAwsRemotePath(String smallImageAwsRemotePath) {
        this.smallImageAwsRemotePath = smallImageAwsRemotePath;
    }

    public String getOriginalImageAwsRemotePath() {
        return originalImageAwsRemotePath;
    }

    public void setOriginalImageAwsRemotePath(String originalImageAwsRemotePath) {
        this.originalImageAwsRemotePath = originalImageAwsRemotePath;
    }
}

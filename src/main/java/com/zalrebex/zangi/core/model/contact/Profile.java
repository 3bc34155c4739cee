/*
 * A plain Jackson and Serializable bean for one number's server profile: names, a state code,
 * remote keys of a small and an original avatar, and the local paths of those images. Each bean
 * field has a setter and may be null, except state, which defaults to 0.
 * ContactNameUtils.getDisplayName reads the two name fields; it trims them and falls back to the
 * number when both are empty.
 */
package com.zalrebex.zangi.core.model.contact;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Server profile of a number: names, avatar keys in S3 (small and original image) and where the
 * downloaded images are kept on the device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile implements Serializable {

    /**
     * Fixed, so serialized copies stay readable as long as the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String number;
    private String firstName;
    private String lastName;
    private String img;
    private int state;
    /**
     * The two remote keys and the two local paths below come in small/original pairs, one pair per
     * image size.
     */
    private String smallImageAwsRemotePath;
    private String originalImageAwsRemotePath;
    private String smallFilePathInStorage;
    private String originalFilePathInStorage;

    /**
     * Jackson needs this no-argument constructor to create the bean before it calls the setters.
     */
    public Profile() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * May be null or padded with spaces; ContactNameUtils trims it and treats null as empty.
     */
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

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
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

    public String getSmallFilePathInStorage() {
        return smallFilePathInStorage;
    }

    public void setSmallFilePathInStorage(String smallFilePathInStorage) {
        this.smallFilePathInStorage = smallFilePathInStorage;
    }

    public String getOriginalFilePathInStorage() {
        return originalFilePathInStorage;
    }

    public void setOriginalFilePathInStorage(String originalFilePathInStorage) {
        this.originalFilePathInStorage = originalFilePathInStorage;
    }
}

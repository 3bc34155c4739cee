/*
 * Generic reply envelope that Jackson fills through the no-argument constructor and setters, with
 * a body of the caller's chosen type and a success test derived from the status text.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Envelope of every backend reply: {"status":…,"message":…,"body":…}. A call succeeded when the
 * status is "SUCCESS".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceResult<T> {

    private static final String STATUS_SUCCESS = "SUCCESS";

    private String status;
    private String message;
    private T body;

    public ServiceResult() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    @JsonIgnore
    public boolean isOk() {
        // Calling equals on the constant makes a null status give false instead of throwing; the
        // match is case-sensitive, so "success" fails.
        return STATUS_SUCCESS.equals(status);
    }
}

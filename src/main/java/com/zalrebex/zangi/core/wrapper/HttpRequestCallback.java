package com.zalrebex.zangi.core.wrapper;

/** Receives the reply to a request sent with ZangiWrapper.httpRequest. */
public interface HttpRequestCallback {
    void onHttpResponse(String requestId, String body);
}

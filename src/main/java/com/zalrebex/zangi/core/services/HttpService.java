package com.zalrebex.zangi.core.services;

/**
 * The backend client (HttpServiceClient).
 */
public interface HttpService {

    boolean isConnected();

    boolean stopService();
}

/*
 * Holds controllers in the order they were added, each at most once. initialize calls start and
 * stop calls stop on each of them in that order, under the lock that add also takes.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.http.BaseController;

import java.util.ArrayList;
import java.util.List;

/**
 * The controllers the engine starts together and stops together.
 */
public class ServicesRegistry {

    private final List<BaseController> controllers = new ArrayList<>();

    public synchronized void add(BaseController controller) {
        // contains compares with equals, so adding the same controller again does not start or
        // stop it twice.
        if (!controllers.contains(controller)) {
            controllers.add(controller);
        }
    }

    public synchronized void initialize() {
        for (BaseController controller : controllers) {
            controller.start();
        }
    }

    public synchronized void stop() {
        for (BaseController controller : controllers) {
            controller.stop();
        }
    }
}

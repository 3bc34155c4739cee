package com.zalrebex.zangi.core.d;

import java.util.Timer;

/**
 * A Timer whose thread carries a name, so that its thread can be told apart in logs and dumps.
 */
public class NamedTimer extends Timer {

    public NamedTimer(String name) {
        super(name);
    }
}

// Stand-in for the level type of an obfuscated third-party crash-log SDK (names kept as called).
package com.b.a;

public enum o {
    Info
}

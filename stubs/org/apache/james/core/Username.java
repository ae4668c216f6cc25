// Stand-in for the mail server's user name type, which lives in another module: only what this library calls.
package org.apache.james.core;

public final class Username {

    private final String name;

    private Username(String name) {
        this.name = name;
    }

    public static Username of(String name) {
        return new Username(name);
    }

    public String asString() {
        return name;
    }
}

// Stand-in for the mail server's domain type, which lives in another module: only what this library calls.
package org.apache.james.core;

public final class Domain {

    private final String name;

    private Domain(String name) {
        this.name = name;
    }

    public static Domain of(String name) {
        return new Domain(name);
    }

    public String asString() {
        return name;
    }
}

// Stand-in for the mail server's storage size usage type, which lives in another module: only what this library calls.
package org.apache.james.core.quota;

public final class QuotaSizeUsage {

    private final long size;

    private QuotaSizeUsage(long size) {
        this.size = size;
    }

    public static QuotaSizeUsage size(long size) {
        return new QuotaSizeUsage(size);
    }

    public long asLong() {
        return size;
    }
}

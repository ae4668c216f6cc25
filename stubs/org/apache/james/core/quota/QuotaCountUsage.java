// Stand-in for the mail server's message count usage type, which lives in another module: only what this library calls.
package org.apache.james.core.quota;

public final class QuotaCountUsage {

    private final long count;

    private QuotaCountUsage(long count) {
        this.count = count;
    }

    public static QuotaCountUsage count(long count) {
        return new QuotaCountUsage(count);
    }

    public long asLong() {
        return count;
    }
}

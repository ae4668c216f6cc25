/*
 * Checks that a current quota row, keyed by quota root, keeps its message count and byte size and
 * returns them as usage objects. A second root is stored so that the lookup must select by key.
 */
package org.apache.james.mailbox.jpa.quota.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.james.mailbox.jpa.JPATestBase;
import org.junit.jupiter.api.Test;

class JpaCurrentQuotaTest extends JPATestBase {

    @Test
    void storesAndReadsMessageCountAndSize() {
        inTransaction(em -> {
            em.persist(new JpaCurrentQuota("#private&bob", 12, 3456));
            em.persist(new JpaCurrentQuota("#private&alice", 1, 2));
        });

        JpaCurrentQuota quota = find(JpaCurrentQuota.class, "#private&bob");
        assertEquals(12, quota.getMessageCount().asLong());
        assertEquals(3456, quota.getSize().asLong());
    }
}

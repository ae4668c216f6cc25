/*
 * Runs the four quota limit entities through three committed transactions: insert, change every
 * value, then set every value to null. Each phase is read back through a fresh EntityManager.
 * Domain limits are keyed by the domain name and user storage by the quota root string. The global
 * count is keyed by its DEFAULT_KEY constant.
 */
package org.apache.james.mailbox.jpa.quota.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.james.core.Domain;
import org.apache.james.mailbox.jpa.JPATestBase;
import org.junit.jupiter.api.Test;

class QuotaLimitsTest extends JPATestBase {

    private static final String DOMAIN = "example.org";
    private static final String USER_ROOT = "#private&bob";

    @Test
    void storesChangesAndClearsLimits() {
        inTransaction(em -> {
            // The limit is stored with a Domain object but found below by the plain string, so its
            // id is the domain name.
            em.persist(new MaxDomainMessageCount(Domain.of(DOMAIN), 100L));
            em.persist(new MaxDomainStorage(Domain.of(DOMAIN), 200L));
            em.persist(new MaxGlobalMessageCount(300L));
            em.persist(new MaxUserStorage(USER_ROOT, 400L));
            // This second user row is never changed; reading 500 after the update phase shows that
            // only USER_ROOT was touched.
            em.persist(new MaxUserStorage("#private&alice", 500L));
        });

        assertEquals(100L, find(MaxDomainMessageCount.class, DOMAIN).getValue());
        assertEquals(200L, find(MaxDomainStorage.class, DOMAIN).getValue());
        assertEquals(300L, find(MaxGlobalMessageCount.class, MaxGlobalMessageCount.DEFAULT_KEY).getValue());
        assertEquals(400L, find(MaxUserStorage.class, USER_ROOT).getValue());

        inTransaction(em -> {
            // Entities found inside the transaction are managed, so their setters take effect at
            // commit.
            em.find(MaxDomainMessageCount.class, DOMAIN).setValue(101L);
            em.find(MaxDomainStorage.class, DOMAIN).setValue(201L);
            em.find(MaxGlobalMessageCount.class, MaxGlobalMessageCount.DEFAULT_KEY).setValue(301L);
            em.find(MaxUserStorage.class, USER_ROOT).setValue(401L);
        });

        assertEquals(101L, find(MaxDomainMessageCount.class, DOMAIN).getValue());
        assertEquals(201L, find(MaxDomainStorage.class, DOMAIN).getValue());
        assertEquals(301L, find(MaxGlobalMessageCount.class, MaxGlobalMessageCount.DEFAULT_KEY).getValue());
        assertEquals(401L, find(MaxUserStorage.class, USER_ROOT).getValue());
        assertEquals(500L, find(MaxUserStorage.class, "#private&alice").getValue());

        inTransaction(em -> {
            // A null value is stored as null. The row itself remains, since find below still
            // returns an entity and getValue does not throw.
            em.find(MaxDomainMessageCount.class, DOMAIN).setValue(null);
            em.find(MaxDomainStorage.class, DOMAIN).setValue(null);
            em.find(MaxGlobalMessageCount.class, MaxGlobalMessageCount.DEFAULT_KEY).setValue(null);
            em.find(MaxUserStorage.class, USER_ROOT).setValue(null);
        });

        assertNull(find(MaxDomainMessageCount.class, DOMAIN).getValue());
        assertNull(find(MaxDomainStorage.class, DOMAIN).getValue());
        assertNull(find(MaxGlobalMessageCount.class, MaxGlobalMessageCount.DEFAULT_KEY).getValue());
        assertNull(find(MaxUserStorage.class, USER_ROOT).getValue());
    }
}

/*
 * Tests the subscription entity through three helpers. subscribe commits one row per call in its
 * own transaction, and subscriptionsOf and findOne run the named queries by user, or by user and
 * mailbox. The tests cover listing one user's mailboxes, converting back to Subscription, and
 * refusing a duplicate user and mailbox pair. They also cover the delete query and equality of
 * copies loaded by two EntityManagers.
 */
package org.apache.james.mailbox.jpa.user.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceException;

import org.apache.james.core.Username;
import org.apache.james.mailbox.jpa.JPATestBase;
import org.apache.james.mailbox.store.user.model.Subscription;
import org.junit.jupiter.api.Test;

class JPASubscriptionTest extends JPATestBase {

    private void subscribe(String user, String mailbox) {
        // Each call runs its own transaction, so a failing call such as the duplicate case rolls
        // back only itself.
        inTransaction(em -> em.persist(new JPASubscription(new Subscription(Username.of(user), mailbox))));
    }

    private List<JPASubscription> subscriptionsOf(EntityManager em, String user) {
        return em.createNamedQuery(JPASubscription.FIND_SUBSCRIPTIONS_FOR_USER, JPASubscription.class)
            .setParameter("userParam", user)
            .getResultList();
    }

    private JPASubscription findOne(EntityManager em, String user, String mailbox) {
        // getSingleResult throws when none or several rows match, so callers expect exactly one
        // row per user and mailbox.
        return em.createNamedQuery(JPASubscription.FIND_MAILBOX_SUBSCRIPTION_FOR_USER, JPASubscription.class)
            .setParameter("userParam", user)
            .setParameter("mailboxParam", mailbox)
            .getSingleResult();
    }

    @Test
    void storesAndFindsSubscriptionsOfAUser() {
        subscribe("bob", "INBOX");
        subscribe("bob", "Sent");
        // Alice's INBOX row makes the listing for bob depend on filtering by user.
        subscribe("alice", "INBOX");

        EntityManager em = factory.createEntityManager();
        assertEquals(List.of("INBOX", "Sent"),
            subscriptionsOf(em, "bob").stream().map(JPASubscription::getMailbox).sorted().toList());

        JPASubscription found = findOne(em, "bob", "Sent");
        assertEquals("bob", found.getUser().asString());
        assertEquals("Sent", found.getMailbox());
        // toSubscription rebuilds the model object, and both user and mailbox survive the round
        // trip.
        Subscription subscription = found.toSubscription();
        assertEquals("bob", subscription.getUser().asString());
        assertEquals("Sent", subscription.getMailbox());
        em.close();
    }

    @Test
    void refusesASecondRowForTheSameUserAndMailbox() {
        subscribe("bob", "INBOX");

        // The second insert fails with a PersistenceException, and the count of 1 below shows that
        // no second row was kept.
        assertThrows(PersistenceException.class, () -> subscribe("bob", "INBOX"));

        EntityManager em = factory.createEntityManager();
        assertEquals(1, subscriptionsOf(em, "bob").size());
        em.close();
    }

    @Test
    void deletesOneSubscriptionOfAUser() {
        subscribe("bob", "INBOX");
        subscribe("bob", "Sent");

        // The delete query runs inside a transaction. executeUpdate returns the number of rows
        // removed, and 1 means only bob's INBOX went while Sent remains.
        inTransaction(em -> assertEquals(1, em.createNamedQuery(JPASubscription.DELETE_SUBSCRIPTION)
            .setParameter("userParam", "bob")
            .setParameter("mailboxParam", "INBOX")
            .executeUpdate()));

        EntityManager em = factory.createEntityManager();
        assertEquals(List.of("Sent"), subscriptionsOf(em, "bob").stream().map(JPASubscription::getMailbox).toList());
        em.close();
    }

    @Test
    void equalityFollowsTheStoredId() {
        subscribe("bob", "INBOX");
        subscribe("bob", "Sent");

        EntityManager first = factory.createEntityManager();
        EntityManager second = factory.createEntityManager();
        // Two EntityManagers yield two distinct instances of the same row, so the equality checked
        // below is by value, not by identity.
        JPASubscription inbox = findOne(first, "bob", "INBOX");
        JPASubscription inboxAgain = findOne(second, "bob", "INBOX");

        assertEquals(inbox, inboxAgain);
        assertEquals(inbox.hashCode(), inboxAgain.hashCode());
        assertNotEquals(inbox, findOne(first, "bob", "Sent"));
        first.close();
        second.close();
    }
}

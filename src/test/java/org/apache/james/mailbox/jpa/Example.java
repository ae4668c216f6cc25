/*
 * Runs a standalone demo of the mailbox-jpa persistence unit on an in-memory Derby database. One
 * committed transaction stores a subscription, two annotations for mailbox 1, a current quota and
 * four quota limits. A second EntityManager, opened after the writer is closed, then reads each
 * entity back through a named query or a primary-key lookup and prints it. The reads therefore
 * come from a separate persistence context rather than the writer's managed instances.
 */
package org.apache.james.mailbox.jpa;

import java.util.Map;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import org.apache.james.core.Domain;
import org.apache.james.core.Username;
import org.apache.james.mailbox.jpa.mail.model.JPAMailboxAnnotation;
import org.apache.james.mailbox.jpa.mail.model.JPAMailboxAnnotationId;
import org.apache.james.mailbox.jpa.quota.model.JpaCurrentQuota;
import org.apache.james.mailbox.jpa.quota.model.MaxDomainMessageCount;
import org.apache.james.mailbox.jpa.quota.model.MaxDomainStorage;
import org.apache.james.mailbox.jpa.quota.model.MaxGlobalMessageCount;
import org.apache.james.mailbox.jpa.quota.model.MaxUserStorage;
import org.apache.james.mailbox.jpa.user.model.JPASubscription;
import org.apache.james.mailbox.store.user.model.Subscription;

/**
 * Opens the persistence unit on an in-memory Derby database, stores one of each entity, and
 * prints them as read back through a new EntityManager.
 */
public class Example {

    public static void main(String[] args) {
        // Both entries are OpenJPA properties that override the unit's connection settings.
        // create=true makes Derby create the in-memory database named example on first connect.
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("mailbox-jpa", Map.of(
            "openjpa.ConnectionURL", "jdbc:derby:memory:example;create=true",
            "openjpa.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver"));

        EntityManager writer = factory.createEntityManager();
        writer.getTransaction().begin();
        writer.persist(new JPASubscription(new Subscription(Username.of("bob"), "INBOX")));
        writer.persist(new JPAMailboxAnnotation(1L, "/private/comment", "my inbox"));
        writer.persist(new JPAMailboxAnnotation(1L, "/shared/comment", "our inbox"));
        writer.persist(new JpaCurrentQuota("#private&bob", 12, 3456));
        writer.persist(new MaxDomainMessageCount(Domain.of("example.org"), 1000L));
        writer.persist(new MaxDomainStorage(Domain.of("example.org"), 1_000_000L));
        writer.persist(new MaxGlobalMessageCount(5000L));
        writer.persist(new MaxUserStorage("#private&bob", 50_000L));
        // The reader below only sees committed rows, so the commit must come before the writer is
        // closed.
        writer.getTransaction().commit();
        writer.close();

        EntityManager reader = factory.createEntityManager();
        // The user parameter is bound as the plain string "bob", the same name given to
        // Username.of when the subscription was stored.
        for (JPASubscription subscription : reader.createNamedQuery(JPASubscription.FIND_SUBSCRIPTIONS_FOR_USER, JPASubscription.class)
                .setParameter("userParam", "bob").getResultList()) {
            System.out.println(subscription);
        }
        // Binding mailbox id 1 returns both annotations stored for that mailbox.
        for (JPAMailboxAnnotation annotation : reader.createNamedQuery("retrieveAllAnnotations", JPAMailboxAnnotation.class)
                .setParameter("idParam", 1L).getResultList()) {
            System.out.println("Annotation " + annotation.getMailboxId() + " " + annotation.getKey() + " = " + annotation.getValue());
        }
        // The composite id of mailbox 1 and key "/shared/comment" selects the "our inbox" row.
        // find returns null on a miss, so a wrong key would make getValue throw.
        System.out.println("Annotation found by id: "
            + reader.find(JPAMailboxAnnotation.class, new JPAMailboxAnnotationId(1L, "/shared/comment")).getValue());
        // The current quota is looked up by the quota root string alone and holds 12 messages and
        // 3456 bytes.
        JpaCurrentQuota quota = reader.find(JpaCurrentQuota.class, "#private&bob");
        System.out.println(quota + ": " + quota.getMessageCount().asLong() + " messages, " + quota.getSize().asLong() + " bytes");
        System.out.println("Max messages for example.org: " + reader.find(MaxDomainMessageCount.class, "example.org").getValue());
        System.out.println("Max storage for example.org: " + reader.find(MaxDomainStorage.class, "example.org").getValue());
        // The global limit was built from its value only, yet it is found under DEFAULT_KEY, so
        // that constant is its stored id.
        System.out.println("Max messages globally: " + reader.find(MaxGlobalMessageCount.class, MaxGlobalMessageCount.DEFAULT_KEY).getValue());
        System.out.println("Max storage for #private&bob: " + reader.find(MaxUserStorage.class, "#private&bob").getValue());
        // The reader is closed before the factory that created it.
        reader.close();
        factory.close();
    }
}

/*
 * Gives each test a new persistence unit on its own in-memory Derby database, closed again after
 * the test. Two helpers each use a short-lived EntityManager: one runs work in a transaction and
 * commits it, the other loads one entity by id. Subclasses also reach factory directly when they
 * need queries.
 */
package org.apache.james.mailbox.jpa;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Opens the library's persistence unit on a fresh in-memory Derby database for each test.
 */
public abstract class JPATestBase {

    protected EntityManagerFactory factory;

    @BeforeEach
    void openPersistenceUnit() {
        // A random UUID names the database, so rows stored by one test never appear in another
        // test run in the same JVM.
        factory = Persistence.createEntityManagerFactory("mailbox-jpa", Map.of(
            "openjpa.ConnectionURL", "jdbc:derby:memory:" + UUID.randomUUID() + ";create=true",
            "openjpa.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver"));
    }

    @AfterEach
    void closePersistenceUnit() {
        factory.close();
    }

    /**
     * Runs the work in one transaction of a new EntityManager and commits it.
     */
    protected void inTransaction(Consumer<EntityManager> work) {
        EntityManager entityManager = factory.createEntityManager();
        try {
            entityManager.getTransaction().begin();
            work.accept(entityManager);
            entityManager.getTransaction().commit();
        } finally {
            // If the work throws, the transaction is still active at this point. Rolling it back
            // before close leaves no open transaction behind, and the exception still reaches the
            // test.
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            entityManager.close();
        }
    }

    /**
     * Loads through a fresh EntityManager that is closed before returning, so the result is
     * detached and shows committed data. It is null when no row has that id.
     */
    protected <T> T find(Class<T> type, Object id) {
        EntityManager entityManager = factory.createEntityManager();
        try {
            return entityManager.find(type, id);
        } finally {
            entityManager.close();
        }
    }
}

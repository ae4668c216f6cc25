/*
 * Tests the annotation entity. The test stores rows for two mailboxes and reads them back by
 * composite id and through four mailbox-scoped named queries. It then changes one value in a later
 * transaction. A second test checks equals and hashCode on both the entity and its id class.
 */
package org.apache.james.mailbox.jpa.mail.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import jakarta.persistence.EntityManager;

import org.apache.james.mailbox.jpa.JPATestBase;
import org.junit.jupiter.api.Test;

class JPAMailboxAnnotationTest extends JPATestBase {

    /**
     * Sorting makes the comparison independent of whatever row order the queries return.
     */
    private static List<String> keys(List<JPAMailboxAnnotation> annotations) {
        return annotations.stream().map(JPAMailboxAnnotation::getKey).sorted().toList();
    }

    @Test
    void storesQueriesAndChangesAnnotations() {
        inTransaction(em -> {
            em.persist(new JPAMailboxAnnotation(1L, "/private/comment", "mine"));
            em.persist(new JPAMailboxAnnotation(1L, "/private/color", "red"));
            em.persist(new JPAMailboxAnnotation(1L, "/shared/comment", "ours"));
            // Mailbox 2 reuses the key /private/comment, so the queries for mailbox 1 must filter
            // by id to yield exactly three rows.
            em.persist(new JPAMailboxAnnotation(2L, "/private/comment", "other mailbox"));
        });

        assertEquals("ours", find(JPAMailboxAnnotation.class, new JPAMailboxAnnotationId(1L, "/shared/comment")).getValue());

        EntityManager em = factory.createEntityManager();
        // Expects the three mailbox 1 keys in sorted order. The mailbox 2 row with the same key
        // must not appear.
        assertEquals(List.of("/private/color", "/private/comment", "/shared/comment"),
            keys(em.createNamedQuery("retrieveAllAnnotations", JPAMailboxAnnotation.class)
                .setParameter("idParam", 1L).getResultList()));
        // getSingleResult throws on zero or several matches, so this also checks that id 2 plus
        // the key picks exactly one row.
        JPAMailboxAnnotation byKey = em.createNamedQuery("retrieveByKey", JPAMailboxAnnotation.class)
            .setParameter("idParam", 2L).setParameter("keyParam", "/private/comment").getSingleResult();
        assertEquals(2L, byKey.getMailboxId());
        assertEquals("other mailbox", byKey.getValue());
        // The count query yields a Long, and 3 is the number of mailbox 1 rows.
        assertEquals(3L, em.createNamedQuery("countAnnotationsInMailbox", Long.class)
            .setParameter("idParam", 1L).getSingleResult());
        // "/private/%" acts as a LIKE pattern: it matches /private/color and /private/comment but
        // not /shared/comment.
        assertEquals(List.of("/private/color", "/private/comment"),
            keys(em.createNamedQuery("retrieveByKeyLike", JPAMailboxAnnotation.class)
                .setParameter("idParam", 1L).setParameter("keyParam", "/private/%").getResultList()));
        em.close();

        // The instance returned by find is managed inside the transaction, so setValue alone is
        // written at commit, without persist or merge.
        inTransaction(tx -> tx.find(JPAMailboxAnnotation.class, new JPAMailboxAnnotationId(1L, "/private/color")).setValue("blue"));

        assertEquals("blue", find(JPAMailboxAnnotation.class, new JPAMailboxAnnotationId(1L, "/private/color")).getValue());
    }

    @Test
    void equalityTakesMailboxKeyAndValue() {
        JPAMailboxAnnotation annotation = new JPAMailboxAnnotation(1L, "/private/comment", "mine");

        // Equality and hash code cover mailbox id, key and value; the three assertNotEquals below
        // each change one of them.
        assertEquals(annotation, new JPAMailboxAnnotation(1L, "/private/comment", "mine"));
        assertEquals(annotation.hashCode(), new JPAMailboxAnnotation(1L, "/private/comment", "mine").hashCode());
        assertNotEquals(annotation, new JPAMailboxAnnotation(2L, "/private/comment", "mine"));
        assertNotEquals(annotation, new JPAMailboxAnnotation(1L, "/shared/comment", "mine"));
        assertNotEquals(annotation, new JPAMailboxAnnotation(1L, "/private/comment", "yours"));

        // The id class compares on mailbox id and key only.
        assertEquals(new JPAMailboxAnnotationId(1L, "/private/comment"), new JPAMailboxAnnotationId(1L, "/private/comment"));
        assertNotEquals(new JPAMailboxAnnotationId(1L, "/private/comment"), new JPAMailboxAnnotationId(2L, "/private/comment"));
        assertNotEquals(new JPAMailboxAnnotationId(1L, "/private/comment"), new JPAMailboxAnnotationId(1L, "/shared/comment"));
    }
}

/*
 * Holds the composite primary key of an annotation, a mailbox id plus an annotation key, as an
 * embeddable serializable value. Equality and hashing use both parts. It follows the same OpenJPA
 * field contract as the entity, with index 0 = key and 1 = mailboxId, and reads go through pcGet
 * helpers that notify an attached StateManager. Its own object-id methods do nothing or return
 * null. The entity instead fills and reads this class's fields by name through Reflection. The
 * custom writeObject and readObject adjust the detached state around Java serialization.
 */
package org.apache.james.mailbox.jpa.mail.model;

import com.google.common.base.Objects;

import jakarta.persistence.Embeddable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;

/**
 * The entity's key-copy methods look up the fields mailboxId and key by name, so renaming either
 * field breaks those lookups.
 */
@Embeddable
public final class JPAMailboxAnnotationId implements Serializable, PersistenceCapable {
    
    private long mailboxId;
    private String key;

    /**
     * Builds a key with no state manager, so both fields are assigned directly.
     */
    public JPAMailboxAnnotationId(long mailboxId, String key) {
        this.mailboxId = mailboxId;
        this.key = key;
    }

    /**
     * Used by the static registration, by pcNewInstance, and by the entity's pcNewObjectIdInstance
     * before its fields are set through Reflection.
     */
    public JPAMailboxAnnotationId() {
    }
  
    public long getMailboxId() {
        return pcGetmailboxId(this);
    }

    public String getKey() {
        return pcGetkey(this);
    }

    /**
     * Two ids are equal exactly when mailboxId and key both match. For example, (5, "k") equals
     * another (5, "k") but not (6, "k"). hashCode uses the same two values.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JPAMailboxAnnotationId) {
            final JPAMailboxAnnotationId that = (JPAMailboxAnnotationId) obj;
            return Objects.equal(pcGetmailboxId(this), pcGetmailboxId(that))
                && Objects.equal(pcGetkey(this), pcGetkey(that));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pcGetmailboxId(this), pcGetkey(this));
    }

    //--------------------------------------------------------------------//
    //     PersistenceCapable interface methods should not be overriden   //
    //--------------------------------------------------------------------//

    private static int pcInheritedFieldCount = 0;
    /**
     * The order here sets the indexes, which match the entity's first two: key is 0 and mailboxId
     * is 1.
     */
    private static String[] pcFieldNames = new String[]{
        "key",
        "mailboxId"
    };
    private static Class[] pcFieldTypes = new Class[]{
        java.lang.String.class,
        Long.TYPE
    };
    private static byte[] pcFieldFlags = new byte[]{
        26,
        26
    };
    private static Class pcPCSuperclass = null;

    static {
        // The entity alias is null here, unlike the entity, which registers as MailboxAnnotation.
        PCRegistry.register(
            JPAMailboxAnnotationId.class,
            pcFieldNames,
            pcFieldTypes,
            pcFieldFlags,
            pcPCSuperclass,
            null,
            new JPAMailboxAnnotationId());
    }

    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;

    @Override
    public int pcGetEnhancementContractVersion() {
        return 106714633;
    }

    /**
     * Resets both fields to Java defaults. It is called only when pcNewInstance gets clear set to
     * true.
     */
    protected void pcClearFields() {
        key = null;
        mailboxId = 0;
    }

    /**
     * Attaches sm and then calls pcCopyKeyFieldsFromObjectId, which does nothing in this class.
     * The fields therefore keep their constructor or cleared values.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        JPAMailboxAnnotationId result = new JPAMailboxAnnotationId();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        JPAMailboxAnnotationId result = new JPAMailboxAnnotationId();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    /**
     * The value 2 must equal the length of the pcField arrays.
     */
    protected static int pcGetManagedFieldCount() {
        return 2;
    }

    /**
     * Loads field 0 (key) or 1 (mailboxId) from the state manager. Any other index throws
     * IllegalArgumentException.
     */
    @Override
    public void pcReplaceField(int field) {
        final int index = field - pcInheritedFieldCount;
        if (index < 0) throw new IllegalArgumentException();
        switch (index) {
            case 0:
                this.key = pcStateManager.replaceStringField(
                        this,
                        field);
                return;
            case 1:
                this.mailboxId = pcStateManager.replaceLongField(
                        this,
                        field);
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fields) {
        for (int field = 0; field < fields.length; ++field)
            this.pcReplaceField(fields[field]);
    }

    /**
     * Hands key or mailboxId to the state manager, using the same index rules as pcReplaceField.
     */
    @Override
    public void pcProvideField(int field) {
        final int index = field - pcInheritedFieldCount;
        if (index < 0) throw new IllegalArgumentException();
        switch (index) {
            case 0:
                pcStateManager.providedStringField(this, field, this.key);
                return;
            case 1:
                pcStateManager.providedLongField(this, field, this.mailboxId);
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fields) {
        for (int field = 0; field < fields.length; ++field)
            pcProvideField(fields[field]);
    }

    protected void pcCopyField(JPAMailboxAnnotationId id, int field) {
        final int index = field - pcInheritedFieldCount;
        if (index < 0) throw new IllegalArgumentException();
        switch (index) {
            case 0:
                this.key = id.key;
                return;
            case 1:
                this.mailboxId = id.mailboxId;
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * The other id must share this id's state manager, and that manager must be non-null, before
     * fields are copied directly.
     */
    @Override
    public void pcCopyFields(Object o, int[] fields) {
        JPAMailboxAnnotationId id = (JPAMailboxAnnotationId) o;
        if (id.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int field = 0; field < fields.length; ++field)
            pcCopyField(id,
                    fields[field]);
    }

    @Override
    public Object pcGetGenericContext() {
        return (pcStateManager == null) ? null
                : pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        return (pcStateManager == null) ? null
                : pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        return (pcStateManager == null) ? false
                : pcStateManager.isDeleted();
    }

    /**
     * dirtyCheck runs before isDirty so that the state manager sees current values.
     */
    @Override
    public boolean pcIsDirty() {
        if (pcStateManager == null) return false;
        RedefinitionHelper.dirtyCheck(pcStateManager);
        return pcStateManager.isDirty();
    }

    @Override
    public boolean pcIsNew() {
        return (pcStateManager == null) ? false
                : pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        return (pcStateManager == null) ? false
                : pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional() {
        return (pcStateManager == null) ? false
                : pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return (pcStateManager == null) ? false
                : pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) return;
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        return (pcStateManager == null) ? null
                : pcStateManager.getVersion();
    }

    /**
     * An already attached manager chooses what replaces it.
     */
    @Override
    public void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    /**
     * These key-copy methods have empty bodies.
     */
    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid) {
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
    }

    /**
     * Both overloads return null.
     */
    @Override
    public Object pcNewObjectIdInstance() {
        return null;
    }

    @Override
    public Object pcNewObjectIdInstance(Object o) {
        return null;
    }

    /**
     * On a managed instance, accessingField(0) comes before the read so the manager can load key
     * first.
     */
    private static final String pcGetkey(JPAMailboxAnnotationId id) {
        if (id.pcStateManager == null)
            return id.key;
        id.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return id.key;
    }

    private static final void pcSetkey(JPAMailboxAnnotationId id, String val) {
        if (id.pcStateManager == null) {
            id.key = val;
        } else {
            id.pcStateManager.settingStringField(id, pcInheritedFieldCount + 0,
                    id.key, val, StateManager.SET_USER);
        }
    }

    /**
     * Same pattern as pcGetkey, using index 1.
     */
    private static final long pcGetmailboxId(JPAMailboxAnnotationId id) {
        if (id.pcStateManager == null)
            return id.mailboxId;
        id.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return id.mailboxId;
    }

    private static final void pcSetmailboxId(JPAMailboxAnnotationId id, long val) {
        if (id.pcStateManager == null) {
            id.mailboxId = val;
        } else {
            id.pcStateManager.settingLongField(id, pcInheritedFieldCount + 1,
                    id.mailboxId, val, StateManager.SET_USER);
        }
    }

    /**
     * Checks run in order: an attached manager's answer comes first. Next, a detached state that
     * is set and is not DESERIALIZED means detached. Otherwise, because
     * pcisDetachedStateDefinitive is false, the result is null.
     */
    @Override
    public Boolean pcIsDetached() {
        if (pcStateManager != null)
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if (!pcisDetachedStateDefinitive())
            return null;
        if (pcGetDetachedState() == null)
            return Boolean.FALSE;
        return null;
    }

    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    @Override
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    @Override
    public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    }

    /**
     * pcSerializing is read before the default write. When the state manager was serializing, the
     * detached state is cleared once the write finishes.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        boolean detached = pcSerializing();
        stream.defaultWriteObject();
        if (detached)
            pcSetDetachedState(null);
    }

    /**
     * The DESERIALIZED marker is set before the fields are read. pcIsDetached then returns null
     * for this instance instead of TRUE.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        pcSetDetachedState(PersistenceCapable.DESERIALIZED);
        stream.defaultReadObject();
    }
    
    /**
     * A fixed serialVersionUID keeps serialized ids readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -8951202709131305815L;
}

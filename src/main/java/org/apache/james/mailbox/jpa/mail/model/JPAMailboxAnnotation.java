/*
 * Maps one annotation row, a text value stored under a key for one mailbox, to the
 * JAMES_MAILBOX_ANNOTATION table, with the pair (mailboxId, key) as its composite primary key held
 * in JPAMailboxAnnotationId. The public getters and setter go through static pcGet/pcSet helpers.
 * When a StateManager is attached, these helpers tell it about each read or write so OpenJPA can
 * load fields and track changes. When none is attached, they touch the fields directly. The field
 * indexes 0 = key, 1 = mailboxId, 2 = value are fixed by pcFieldNames and shared by every replace,
 * provide, copy and key-copy switch, so all of them must change together. The static initializer
 * registers this metadata with PCRegistry when the class loads.
 */
package org.apache.james.mailbox.jpa.mail.model;

import com.google.common.base.Objects;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.Reflection;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.ObjectId;

/**
 * The entity name MailboxAnnotation is what the queries select from. All four queries filter on
 * idParam. retrieveByKeyLike matches keyParam as a LIKE pattern, so the caller supplies any
 * wildcards.
 */
@Entity(name = "MailboxAnnotation")
@Table(name = "JAMES_MAILBOX_ANNOTATION")

@NamedQueries(value = {
        @NamedQuery(name = "retrieveAllAnnotations",
                query = "SELECT annotation FROM MailboxAnnotation annotation WHERE annotation.mailboxId = :idParam"),
        @NamedQuery(name = "retrieveByKey",
                query = "SELECT annotation FROM MailboxAnnotation annotation WHERE annotation.mailboxId = :idParam AND annotation.key = :keyParam"),
        @NamedQuery(name = "countAnnotationsInMailbox",
                query = "SELECT COUNT(annotation) FROM MailboxAnnotation annotation WHERE annotation.mailboxId = :idParam"),
        @NamedQuery(name = "retrieveByKeyLike",
                query = "SELECT annotation FROM MailboxAnnotation annotation WHERE annotation.mailboxId = :idParam AND annotation.key LIKE :keyParam") })

@IdClass(JPAMailboxAnnotationId.class)
public class JPAMailboxAnnotation implements PersistenceCapable {

    // Column names are constants so the @Column annotations below and other code can share them.
    public static final String MAILBOX_ID = "MAILBOX_ID";
    public static final String ANNOTATION_KEY = "ANNOTATION_KEY";
    public static final String VALUE = "VALUE";
    
    // mailboxId and key together form the identity. Their names must match the fields of
    // JPAMailboxAnnotationId, because the key-copy methods find those fields by name through
    // Reflection.
    @Id
    @Column(name = MAILBOX_ID)
    private long mailboxId;
    // The key column is limited to 200 characters.
    @Id
    @Column(name = ANNOTATION_KEY, length = 200)
    private String key;
    @Basic
    @Column(name = VALUE)
    private String value;

    // JPA needs this no-argument constructor. The static registration and both pcNewInstance
    // methods also use it.
    public JPAMailboxAnnotation() {
    }

    // Instances built here have no state manager, so the fields are assigned directly.
    public JPAMailboxAnnotation(long mailboxId, String key, String value) {
        this.mailboxId = mailboxId;
        this.key = key;
        this.value = value;
    }

    public long getMailboxId() {
        return pcGetmailboxId(this);
    }

    public String getKey() {
        return pcGetkey(this);
    }

    public String getValue() {
        return pcGetvalue(this);
    }


    // Only value can be changed. key and mailboxId have no public setters because they make up the
    // row's identity.
    public void setValue(String value) {
        pcSetvalue(this, value);
    }

    // Equality covers value as well as the identity. Two annotations with the same mailbox and key
    // but different values are unequal, and hashCode uses the same three fields to stay
    // consistent.
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JPAMailboxAnnotation) {
            final JPAMailboxAnnotation that = (JPAMailboxAnnotation) obj;
            return Objects.equal(pcGetmailboxId(this), pcGetmailboxId(that))
                && Objects.equal(pcGetkey(this), pcGetkey(that))
                && Objects.equal(pcGetvalue(this), pcGetvalue(that));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pcGetmailboxId(this), pcGetkey(this), pcGetvalue(this));
    }

    //--------------------------------------------------------------------//
    //     PersistenceCapable interface methods should not be overriden   //
    //--------------------------------------------------------------------//

    private static int pcInheritedFieldCount = 0;
    // The array order defines the field indexes: key is 0, mailboxId is 1, value is 2.
    private static String[] pcFieldNames = new String[]{
        "key",
        "mailboxId",
        "value"
    };
    // Long.TYPE is primitive long, which matches the replaceLongField, providedLongField and
    // settingLongField calls used for index 1.
    private static Class[] pcFieldTypes = new Class[]{
        java.lang.String.class,
        Long.TYPE,
        java.lang.String.class
    };
    private static byte[] pcFieldFlags = new byte[]{
        26,
        26,
        26
    };
    private static Class pcPCSuperclass = null;

    static {
        // Registration passes the field metadata together with a template instance, whose
        // pcNewInstance methods can then create further instances.
        PCRegistry.register(
            JPAMailboxAnnotation.class,
            pcFieldNames,
            pcFieldTypes,
            pcFieldFlags,
            pcPCSuperclass,
            "MailboxAnnotation",
            new JPAMailboxAnnotation());
    }

    // Null means the instance is unmanaged. Every pc accessor checks this before delegating.
    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;

    @Override
    public int pcGetEnhancementContractVersion() {
        return 106714633;
    }

    // Resets all three fields to Java defaults. pcNewInstance calls it only when clear is true.
    protected void pcClearFields() {
        key = null;
        mailboxId = 0;
        value = null;
    }

    // Creates a new instance and attaches sm, then fills key and mailboxId from oid. A fresh
    // instance therefore knows its identity before any other field is loaded.
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        JPAMailboxAnnotation result = new JPAMailboxAnnotation();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        JPAMailboxAnnotation result = new JPAMailboxAnnotation();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    // The value 3 must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags.
    protected static int pcGetManagedFieldCount() {
        return 3;
    }

    // Pulls a value from the state manager into the matching field, for example when loading.
    // Because pcInheritedFieldCount is 0, field 2 maps to index 2 and sets value. A negative or
    // unknown index throws IllegalArgumentException.
    @Override
    public void pcReplaceField(int field) {
        final int index = field - pcInheritedFieldCount;
        if (index < 0) throw new IllegalArgumentException();
        switch (index) {
            case 0:
                key = pcStateManager.replaceStringField(
                        this,
                        field);
                return;
            case 1:
                mailboxId = pcStateManager.replaceLongField(
                        this,
                        field);
                return;
            case 2:
                value = pcStateManager.replaceStringField(
                        this,
                        field);
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fields) {
        for (int field = 0; field < fields.length; ++field)
            pcReplaceField(fields[field]);
    }

    // The reverse of pcReplaceField: it hands the current field value to the state manager, using
    // the same index mapping and the same IllegalArgumentException for bad indexes.
    @Override
    public void pcProvideField(int field) {
        final int index = field - pcInheritedFieldCount;
        if (index < 0) throw new IllegalArgumentException();
        switch (index) {
            case 0:
                pcStateManager.providedStringField(this, field, key);
                return;
            case 1:
                pcStateManager.providedLongField(this, field, mailboxId);
                return;
            case 2:
                pcStateManager.providedStringField(this, field, value);
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fields) {
        for (int field = 0; field < fields.length; ++field)
            pcProvideField(fields[field]);
    }

    // Copies a field straight from another instance and bypasses both state managers. It is
    // reached only through pcCopyFields, which checks first.
    protected void pcCopyField(JPAMailboxAnnotation annotation, int field) {
        final int index = field - pcInheritedFieldCount;
        if (index < 0) throw new IllegalArgumentException();
        switch (index) {
            case 0:
                this.key = annotation.key;
                return;
            case 1:
                this.mailboxId = annotation.mailboxId;
                return;
            case 2:
                this.value = annotation.value;
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object obj, int[] fields) {
        JPAMailboxAnnotation annotation = (JPAMailboxAnnotation) obj;
        // Both objects must share one state manager, and that manager must not be null. Otherwise
        // the copy is refused before any field changes.
        if (annotation.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int field = 0; field < fields.length; ++field)
            pcCopyField(annotation,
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

    // dirtyCheck runs before isDirty so that the answer reflects the latest field values.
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

    // Once a manager is attached, that manager decides what replaces it. Its replaceStateManager
    // result is stored.
    @Override
    public void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
        // oid is an ObjectId wrapping a JPAMailboxAnnotationId. This method writes the private
        // fields of that id by name, reading the values from supplier at index 0 (key) and index 1
        // (mailboxId).
        JPAMailboxAnnotationId o = (JPAMailboxAnnotationId) ((ObjectId) oid).getId();
        int base = pcInheritedFieldCount;
        Reflection.set(o, Reflection.findField(JPAMailboxAnnotationId.class, "key", true), supplier.fetchStringField(0 + base));
        Reflection.set(o, Reflection.findField(JPAMailboxAnnotationId.class, "mailboxId", true), supplier.fetchLongField(1 + base));
    }

    // Same as above, but it reads this instance's own key and mailboxId instead of a supplier.
    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        JPAMailboxAnnotationId o = (JPAMailboxAnnotationId) ((ObjectId) oid).getId();
        Reflection.set(o, Reflection.findField(JPAMailboxAnnotationId.class, "key", true), this.key);
        Reflection.set(o, Reflection.findField(JPAMailboxAnnotationId.class, "mailboxId", true), this.mailboxId);
    }

    // Reads key and mailboxId out of the id in oid and stores them into consumer at indexes 0 and
    // 1.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        JPAMailboxAnnotationId o = (JPAMailboxAnnotationId) ((ObjectId) oid).getId();
        int base = pcInheritedFieldCount;
        consumer.storeStringField(0 + base,
            (String) Reflection.get(o, Reflection.findField(JPAMailboxAnnotationId.class, "key", true)));
        consumer.storeLongField(1 + base,
            Reflection.getLong(o, Reflection.findField(JPAMailboxAnnotationId.class, "mailboxId", true)));
    }

    // Reads the id's fields by name straight into this instance. pcNewInstance(sm, oid, clear)
    // depends on this step.
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        JPAMailboxAnnotationId o = (JPAMailboxAnnotationId) ((ObjectId) oid).getId();
        this.key = (String) Reflection.get(o, Reflection.findField(JPAMailboxAnnotationId.class, "key", true));
        this.mailboxId = Reflection.getLong(o, Reflection.findField(JPAMailboxAnnotationId.class, "mailboxId", true));
    }

    // Always throws, so an id cannot be built from a single string argument.
    @Override
    public Object pcNewObjectIdInstance(Object o) {
        throw new IllegalArgumentException("The id type \"class org.apache.james.mailbox.jpa.mail.model.JPAMailboxAnnotationId\" specified by persistent type \"class org.apache.james.mailbox.jpa.mail.model.JPAMailboxAnnotation\" does not have a public class org.apache.james.mailbox.jpa.mail.model.JPAMailboxAnnotationId(String) or class org.apache.james.mailbox.jpa.mail.model.JPAMailboxAnnotationId(Class, String) constructor.");
    }

    // Returns an empty id wrapped in ObjectId. The pcCopyKeyFieldsToObjectId methods can fill it
    // afterwards.
    @Override
    public Object pcNewObjectIdInstance() {
        return new ObjectId(JPAMailboxAnnotation.class, new JPAMailboxAnnotationId());
    }

    // On a managed instance, accessingField(0) lets the manager load key before it is returned. On
    // an unmanaged one, the field is returned as is.
    private static final String pcGetkey(JPAMailboxAnnotation annotation) {
        if (annotation.pcStateManager == null)
            return annotation.key;
        annotation.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return annotation.key;
    }

    // When managed, the field is not assigned here. The manager receives the old and new values,
    // with SET_USER marking the change as coming from application code.
    private static final void pcSetkey(JPAMailboxAnnotation annotation, String val) {
        if (annotation.pcStateManager == null) {
            annotation.key = val;
        } else {
            annotation.pcStateManager.settingStringField(annotation, pcInheritedFieldCount + 0,
                    annotation.key, val, StateManager.SET_USER);
        }
    }

    // Same pattern as pcGetkey, using index 1.
    private static final long pcGetmailboxId(JPAMailboxAnnotation annotation) {
        if (annotation.pcStateManager == null)
            return annotation.mailboxId;
        annotation.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return annotation.mailboxId;
    }

    private static final void pcSetmailboxId(JPAMailboxAnnotation annotation, long val) {
        if (annotation.pcStateManager == null) {
            annotation.mailboxId = val;
        } else {
            annotation.pcStateManager.settingLongField(annotation, pcInheritedFieldCount + 1,
                    annotation.mailboxId, val, StateManager.SET_USER);
        }
    }

    // Same pattern, using index 2. getValue, equals and hashCode all read value through this
    // helper.
    private static final String pcGetvalue(JPAMailboxAnnotation annotation) {
        if (annotation.pcStateManager == null)
            return annotation.value;
        annotation.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return annotation.value;
    }

    // setValue routes here. When managed, the manager is notified of the change at index 2 instead
    // of the field being written directly.
    private static final void pcSetvalue(JPAMailboxAnnotation annotation, String val) {
        if (annotation.pcStateManager == null) {
            annotation.value = val;
        } else {
            annotation.pcStateManager.settingStringField(annotation, pcInheritedFieldCount + 2,
                    annotation.value, val, StateManager.SET_USER);
        }
    }

    // The answer is decided in order. An attached manager answers directly. Otherwise, a detached
    // state that is set and is not the DESERIALIZED marker means detached. Since
    // pcisDetachedStateDefinitive returns false, any other case yields null, meaning unknown.
    @Override
    public Boolean pcIsDetached() {
        if (pcStateManager != null)
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if (!pcisDetachedStateDefinitive())
            return null;
        return Boolean.FALSE;
    }

    // Returning false makes pcIsDetached report null instead of FALSE when the detached state
    // gives no answer.
    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    // pcDetachedState is transient and is read and written only through this getter and the setter
    // below.
    @Override
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    @Override
    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }
}

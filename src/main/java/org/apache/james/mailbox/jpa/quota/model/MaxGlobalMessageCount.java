/*
 * Persists the single global maximum message count as a JPA entity whose id is the fixed string
 * DEFAULT_KEY, implementing OpenJPA's PersistenceCapable contract directly. getValue and setValue
 * delegate to static helpers that read or write the field directly when unmanaged. When managed,
 * they report the access to the attached StateManager. That manager is installed through
 * pcNewInstance or pcReplaceStateManager and exchanges field contents by index (0 is quotaRoot, 1
 * is value) through the replace, provide and copy methods. Object ids are StringIds over
 * quotaRoot, and the static block registers the field metadata with PCRegistry on class load.
 */
package org.apache.james.mailbox.jpa.quota.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.StringId;

/**
 * Maps to table JAMES_MAX_GLOBAL_MESSAGE_COUNT; the entity name string is repeated in the
 * PCRegistry call at the end of the class.
 */
@Entity(name = "MaxGlobalMessageCount")
@Table(name = "JAMES_MAX_GLOBAL_MESSAGE_COUNT")
public class MaxGlobalMessageCount implements PersistenceCapable {

    /**
     * Fixed id used by both public constructors, so every instance they create addresses the same
     * row.
     */
    public static final String DEFAULT_KEY = "default_key";

    /**
     * Initialised to DEFAULT_KEY, so even the no-argument constructor yields the global key;
     * pcClearFields can null it, and pcCopyKeyFieldsFromObjectId then restores it from an id.
     */
    @Id
    @Column(name = "QUOTAROOT_ID")
    private String quotaRoot = DEFAULT_KEY;

    /**
     * Nullable in both the field and the column, so the global row may carry no limit.
     */
    @Column(name = "VALUE", nullable = true)
    private Long value;

    /**
     * Reassigns the key the field initialiser already set; value is stored as given, null
     * included, with no state manager involved.
     */
    public MaxGlobalMessageCount(Long value) {
        this.quotaRoot = DEFAULT_KEY;
        this.value = value;
    }

    /**
     * Used by JPA, by both pcNewInstance overloads and by the static registration; quotaRoot still
     * starts at DEFAULT_KEY.
     */
    public MaxGlobalMessageCount() {
    }

    /**
     * Goes through pcGetvalue, which notifies an attached state manager of the read before
     * returning the field.
     */
    public Long getValue() {
        return this.pcGetvalue(this);
    }

    /**
     * When managed, the change is passed to the state manager as a SET_USER write instead of being
     * assigned directly.
     */
    public void setValue(Long value) {
        this.pcSetvalue(this, value);
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 106714633;
    }

    /**
     * Wipes both fields, including the DEFAULT_KEY set by the initialiser.
     */
    protected void pcClearFields() {
        this.quotaRoot = null;
        this.value = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Example with clear true: quotaRoot goes from DEFAULT_KEY to null, then to the id string
        // from oid. With clear false, the oid id overwrites DEFAULT_KEY. A non-StringId oid throws
        // ClassCastException in the key copy.
        MaxGlobalMessageCount result = new MaxGlobalMessageCount();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // No id here, so quotaRoot stays DEFAULT_KEY without clear and is null with clear.
        MaxGlobalMessageCount result = new MaxGlobalMessageCount();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * No persistent superclass, so the offset is zero and index 0 is quotaRoot and 1 is value, in
     * the order of the arrays below.
     */
    private static int pcInheritedFieldCount = 0;
    private static String[] pcFieldNames = {"quotaRoot", "value"};
    private static Class[] pcFieldTypes = {String.class, Long.class};
    private static byte[] pcFieldFlags = {26, 26};
    /**
     * Left unassigned, so null is registered as the superclass.
     */
    private static Class pcPCSuperclass;
    /**
     * Transient: a Java-deserialized copy has none, so accessors use the fields directly.
     */
    protected transient StateManager pcStateManager;

    /**
     * Agrees with the two entries in pcFieldNames.
     */
    protected static int pcGetManagedFieldCount() {
        return 2;
    }

    @Override
    public void pcReplaceField(int index) {
        // Pulls the new value for index 0 or 1 from the state manager; other indexes throw
        // IllegalArgumentException, and a missing state manager causes NullPointerException.
        int i = index - pcInheritedFieldCount;
        if (i >= 0) {
            switch (i) {
                case 0:
                    this.quotaRoot = this.pcStateManager.replaceStringField(this, index);
                    return;
                case 1:
                    this.value = (Long) this.pcStateManager.replaceObjectField(this, index);
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fields) {
        // Stops at the first invalid index, with earlier fields already replaced.
        for (int i = 0; i < fields.length; i++) {
            this.pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        // Counterpart of pcReplaceField that pushes the current value to the state manager, with
        // the same index rules and the same need for an attached manager.
        int i = index - pcInheritedFieldCount;
        if (i >= 0) {
            switch (i) {
                case 0:
                    this.pcStateManager.providedStringField(this, index, this.quotaRoot);
                    return;
                case 1:
                    this.pcStateManager.providedObjectField(this, index, this.value);
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Plain field copy from a sibling instance; no state manager is told.
     */
    protected void pcCopyField(MaxGlobalMessageCount objectToCopy, int index) {
        int i = index - pcInheritedFieldCount;
        if (i >= 0) {
            switch (i) {
                case 0:
                    this.quotaRoot = objectToCopy.quotaRoot;
                    return;
                case 1:
                    this.value = objectToCopy.value;
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object objectToCopy, int[] fields) {
        // Throws ClassCastException for a different type, IllegalArgumentException if the two
        // state managers differ, and IllegalStateException if both are null.
        MaxGlobalMessageCount objectSpecifiqueToCopy = (MaxGlobalMessageCount) objectToCopy;
        if (objectSpecifiqueToCopy.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            this.pcCopyField(objectSpecifiqueToCopy, fields[i]);
        }
    }

    @Override
    public Object pcGetGenericContext() {
        // Unmanaged instances answer the status queries here and below with null or false rather
        // than throwing.
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        StateManager localSM = this.pcStateManager;
        // The helper's dirty check on the state manager runs before the flag is read.
        RedefinitionHelper.dirtyCheck(localSM);
        return localSM.isDirty();
    }

    @Override
    public boolean pcIsNew() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.serializing();
    }

    @Override
    public void pcDirty(String s) {
        // Ignored when unmanaged.
        if (this.pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(s);
    }

    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    @Override
    public Object pcGetVersion() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.getVersion();
    }

    @Override
    public void pcReplaceStateManager(StateManager sm) throws SecurityException {
        // The current manager decides what replaces it and its result is stored; a fresh sm is
        // stored only if none is attached.
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        // Passes the StringId's string to the consumer as field 0, quotaRoot; other id types throw
        // ClassCastException.
        StringId oidCasted = (StringId) oid;
        fc.storeStringField(0 + pcInheritedFieldCount, oidCasted.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        StringId oidCasted = (StringId) oid;
        // Sets quotaRoot from the id without notifying a state manager, which is what
        // pcNewInstance needs.
        this.quotaRoot = oidCasted.getId();
    }

    @Override
    public Object pcNewObjectIdInstance(Object oid) {
        // The argument must be a String; the id is tied to this class.
        return new StringId(MaxGlobalMessageCount.class, (String) oid);
    }

    @Override
    public Object pcNewObjectIdInstance() {
        // Uses the current quotaRoot, normally DEFAULT_KEY unless cleared or replaced.
        return new StringId(MaxGlobalMessageCount.class, this.quotaRoot);
    }

    private static final String pcGetquotaRoot(MaxGlobalMessageCount object) {
        if (object.pcStateManager == null) {
            return object.quotaRoot;
        }
        // Field 0 is reported as accessed so the state manager can load or track it first.
        object.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return object.quotaRoot;
    }

    private static final void pcSetquotaRoot(MaxGlobalMessageCount object, String val) {
        if (object.pcStateManager == null) {
            object.quotaRoot = val;
            return;
        }
        // Old and new values go to the state manager, which performs the store; nothing is
        // assigned here.
        object.pcStateManager.settingStringField(object, pcInheritedFieldCount + 0, object.quotaRoot, val, StateManager.SET_USER);
    }

    private static final Long pcGetvalue(MaxGlobalMessageCount object) {
        if (object.pcStateManager == null) {
            return object.value;
        }
        // Field 1 is reported as accessed before value is returned.
        object.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return object.value;
    }

    private static final void pcSetvalue(MaxGlobalMessageCount object, Long val) {
        if (object.pcStateManager == null) {
            object.value = val;
            return;
        }
        // The state manager does the assignment; this branch only reports the SET_USER change.
        object.pcStateManager.settingObjectField(object, pcInheritedFieldCount + 1, object.value, val, StateManager.SET_USER);
    }

    /**
     * Transient; holds the marker inspected by pcIsDetached.
     */
    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }

    @Override
    public Boolean pcIsDetached() {
        // An attached manager answers directly. Otherwise, any detached state other than null or
        // DESERIALIZED means detached. Because pcisDetachedStateDefinitive returns false, the
        // remaining cases return null, meaning unknown.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        if (this.pcisDetachedStateDefinitive()) {
            return Boolean.FALSE;
        }
        return null;
    }

    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    static {
        // Static initialisers run in source order, so the name, type and flag arrays above are
        // already set here; the sample instance is created with the no-argument constructor.
        PCRegistry.register(MaxGlobalMessageCount.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MaxGlobalMessageCount", new MaxGlobalMessageCount());
    }
}

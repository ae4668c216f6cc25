/*
 * Stores one storage limit per quota root as a JPA entity, implementing OpenJPA's
 * PersistenceCapable contract directly so OpenJPA can manage it. The quota root string is the
 * primary key and the Long value may be null. Public accessors go through static pcGet/pcSet
 * helpers: with no StateManager attached they touch the field directly, and otherwise they notify
 * the StateManager first. OpenJPA reaches fields by absolute index, with local index 0 for
 * quotaRoot and 1 for value after subtracting pcInheritedFieldCount. pcReplaceField,
 * pcProvideField and pcCopyField all follow that mapping, and the static block registers the field
 * metadata with PCRegistry when the class loads.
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
 * The same entity name is passed to PCRegistry in the static block as this type's alias.
 */
@Entity(name = "MaxUserStorage")
@Table(name = "JAMES_MAX_USER_STORAGE")
public class MaxUserStorage implements PersistenceCapable {

    /**
     * Primary key at local index 0; pcCopyKeyFieldsFromObjectId and pcNewObjectIdInstance map it
     * to and from a StringId.
     */
    @Id
    @Column(name = "QUOTAROOT_ID")
    private String quotaRoot;

    /**
     * Nullable, so a row can exist for a quota root with no limit stored; local index 1.
     */
    @Column(name = "VALUE", nullable = true)
    private Long value;

    /**
     * Assigns fields directly rather than through the pcSet helpers; a newly built object has no
     * StateManager to notify.
     */
    public MaxUserStorage(String quotaRoot, Long value) {
        this.quotaRoot = quotaRoot;
        this.value = value;
    }

    /**
     * pcNewInstance and the static registration create instances through this constructor.
     */
    public MaxUserStorage() {}

    /**
     * Going through pcGetvalue lets an attached StateManager see the access before the field is
     * read.
     */
    public Long getValue() {
        return pcGetvalue(this);
    }

    /**
     * Going through pcSetvalue makes a managed instance report the change to its StateManager
     * instead of writing the field silently.
     */
    public void setValue(Long value) {
        pcSetvalue(this, value);
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 106714633;
    }

    protected void pcClearFields() {
        quotaRoot = null;      
        value = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
        MaxUserStorage maxUserStorage = new MaxUserStorage();
         // When clear is set, both fields are cleared before the state manager is attached. The key
         // is then restored from the object id.
         if (clear) maxUserStorage.pcClearFields();
        maxUserStorage.pcStateManager = stateManager;
        maxUserStorage.pcCopyKeyFieldsFromObjectId(oid);
        return maxUserStorage;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
        MaxUserStorage maxUserStorage = new MaxUserStorage();
         if (clear) maxUserStorage.pcClearFields();
        maxUserStorage.pcStateManager = stateManager;
        return maxUserStorage;
    }

    /**
     * Matches the two cases handled by pcReplaceField, pcProvideField and pcCopyField and the two
     * entries in pcFieldNames.
     */
    protected static int pcGetManagedFieldCount() {
        return 2;
    }

    @Override
    public void pcReplaceField(int i) {
        // pcInheritedFieldCount is never assigned here, so it stays 0 and the absolute index
        // equals the local one; for example, i = 1 gives j = 1 and replaces value.
        int j = i - pcInheritedFieldCount;
        if (j < 0)
            throw new IllegalArgumentException();
        
        switch (j) {
            case 0:
                // The StateManager supplies the new value; no pcSet helper is used, so no change
                // notification is raised.
                this.quotaRoot = this.pcStateManager.replaceStringField(this, i);
                break;
            case 1:
                this.value = (Long) this.pcStateManager.replaceObjectField(this, i);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fields) {
        // Indexes are handled in array order; an unknown index throws partway through and leaves
        // earlier fields already replaced.
        for (int i =0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int i) {
        // Reverse of pcReplaceField: the current field value is handed to the StateManager under
        // the same absolute index.
        int j = i - pcInheritedFieldCount;
        if (j < 0)
            throw new IllegalArgumentException();

        switch (j) {
            case 0:
                this.pcStateManager.providedStringField(this, i, quotaRoot);
                break;
            case 1:
                this.pcStateManager.providedObjectField(this, i, value);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fields) {
        for (int i =0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Reads the other instance's fields directly, without calling accessingField on either
     * StateManager.
     */
    protected void pcCopyField(MaxUserStorage maxUserStorage, int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0)
            throw new IllegalArgumentException();

        switch (j) {
            case 0:
                this.quotaRoot = maxUserStorage.quotaRoot;
                break;
            case 1:
                this.value = maxUserStorage.value;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object obj, int[] fields) {
        // The identity check runs first, so two unmanaged instances pass it (both null) and then
        // fail with IllegalStateException.
        MaxUserStorage maxUserStorage = (MaxUserStorage) obj;
        if (maxUserStorage.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        
        if (this.pcStateManager == null)
            throw new IllegalStateException();

        for (int i = 0; i < fields.length; i++) {
            pcCopyField(maxUserStorage, fields[i]);
        }
    }

    @Override
    public Object pcGetGenericContext() {
        if (this.pcStateManager == null)
            return null;

        return this.pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (this.pcStateManager == null)
            return null;

        return this.pcStateManager.fetchObjectId();
    }

    /**
     * These status queries answer false, or null, for an unmanaged instance instead of failing.
     */
    @Override
    public boolean pcIsDeleted() {
        if (this.pcStateManager == null)
            return false;

        return this.pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty() {
        if (this.pcStateManager == null)
            return false;
        else {
            StateManager stateManager  = this.pcStateManager;
            // dirtyCheck is called first so the StateManager's dirty state is brought up to date
            // before isDirty reads it.
            RedefinitionHelper.dirtyCheck (stateManager);
            return stateManager.isDirty();
        }
    }

    @Override
    public boolean pcIsNew() {
        if (this.pcStateManager == null)
            return false;

        return this.pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        if (this.pcStateManager == null)
            return false;

        return this.pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional() {
        if (this.pcStateManager == null)
            return false;

        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (this.pcStateManager == null)
            return false;

        return this.pcStateManager.serializing();
    }

    @Override
    public void pcDirty(String s) {
        if (this.pcStateManager == null)
            return;

        this.pcStateManager.dirty(s);
    }

    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    @Override
    public Object pcGetVersion() {
        if (this.pcStateManager == null)
            return null;

        return this.pcStateManager.getVersion();
    }

    @Override
    public void pcReplaceStateManager(StateManager stateManager)
        throws SecurityException {
        // A StateManager that is already attached chooses its successor through
        // replaceStateManager; only an unmanaged instance takes the argument as is.
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
        else
            this.pcStateManager = stateManager;
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldsupplier, Object oid) {
        // Every call fails with InternalException; this class's object ids come from
        // pcNewObjectIdInstance instead.
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldconsumer, Object oid) {
        // Hands the key to the consumer at absolute index 0 + pcInheritedFieldCount instead of
        // writing quotaRoot.
        StringId o = (StringId) oid; 
        fieldconsumer.storeStringField (0 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        StringId o = (StringId) oid; 
        this.quotaRoot = o.getId();       
    }

    @Override
    public Object pcNewObjectIdInstance(Object oid) {
        // Only a String key is accepted; any other type fails the cast with ClassCastException.
        return new StringId(MaxUserStorage.class, (String) oid);
    }

    @Override
    public Object pcNewObjectIdInstance() {
        return new StringId(MaxUserStorage.class, quotaRoot);
    }


    private static final String pcGetquotaRoot(MaxUserStorage maxUserStorage) {
        if (maxUserStorage.pcStateManager == null)
            return maxUserStorage.quotaRoot;
        // accessingField lets a managed instance load or track the key before it is returned.
        maxUserStorage.pcStateManager.accessingField (0 + pcInheritedFieldCount);
        return maxUserStorage.quotaRoot;
    }

    private static final void pcSetquotaRoot(MaxUserStorage maxUserStorage, String s) {
         if (maxUserStorage.pcStateManager == null) {
            maxUserStorage.quotaRoot = s;
            return;
        }    else {
            // In the managed case this helper does not assign the field; the StateManager gets the
            // old and new values with SET_USER.
            maxUserStorage.pcStateManager.settingStringField (maxUserStorage,
                        0 + pcInheritedFieldCount, maxUserStorage.quotaRoot, s, StateManager.SET_USER);
            return;
        }
    }

    private static final Long pcGetvalue(MaxUserStorage maxUserStorage) {
        if (maxUserStorage.pcStateManager == null)
            return maxUserStorage.value;
        maxUserStorage.pcStateManager.accessingField (1 + pcInheritedFieldCount);
        return maxUserStorage.value;
    }

    private static final void pcSetvalue(MaxUserStorage maxUserStorage, Long obj) {
        if (maxUserStorage.pcStateManager == null) {
            maxUserStorage.value = obj;
            return;
        } else {
            maxUserStorage.pcStateManager.settingObjectField (maxUserStorage, 1 + pcInheritedFieldCount, 
                maxUserStorage.value, obj, StateManager.SET_USER);
            return;
        }
    }

    @Override
    public Boolean pcIsDetached() {
        // With a StateManager attached, the answer is always a definite TRUE or FALSE.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        // Unmanaged, any detached-state object other than DESERIALIZED means detached; otherwise
        // pcisDetachedStateDefinitive returns false, so the result is null.
        if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != DESERIALIZED)
            return Boolean.TRUE;
        if (!pcisDetachedStateDefinitive())
            return null;
        else {
            return Boolean.FALSE;
        }
    }

    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    /**
     * Transient, so neither the StateManager nor the detached state is written by Java
     * serialization.
     */
    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;
    private static int pcInheritedFieldCount;
    /**
     * These three arrays run in parallel, indexed by local field number: quotaRoot at 0, value at
     * 1.
     */
    private static String[] pcFieldNames = { "quotaRoot", "value"};
    private static Class[] pcFieldTypes = { String.class, Long.class};
    private static byte[] pcFieldFlags = { 26, 26};
    private static Class pcPCSuperclass;

    static {
        // Runs once when the class loads and hands PCRegistry a prototype instance built by the
        // no-argument constructor.
        PCRegistry.register(MaxUserStorage.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "MaxUserStorage", new MaxUserStorage());
    }

    @Override
    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    @Override
    public void pcSetDetachedState(Object obj) {
        this.pcDetachedState = obj;
    }
}

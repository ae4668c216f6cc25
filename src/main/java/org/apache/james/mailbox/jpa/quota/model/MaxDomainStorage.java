/*
 * Stores one maximum-storage value per domain as a JPA entity keyed by the domain's string form,
 * implementing OpenJPA's PersistenceCapable contract directly. The public getter and setter for
 * value go through the static pcGetvalue and pcSetvalue helpers. These touch the field directly
 * while no StateManager is attached and otherwise route the access through it. The runtime
 * attaches a StateManager through pcNewInstance or pcReplaceStateManager, then moves field
 * contents in and out by index (0 is domain, 1 is value) with the replace, provide and copy
 * methods. Identity is a StringId built from domain, and the static block registers the field
 * metadata with PCRegistry when the class loads.
 */
package org.apache.james.mailbox.jpa.quota.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.apache.james.core.Domain;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.StringId;

/**
 * Maps to table JAMES_MAX_DOMAIN_STORAGE; the same entity name string is passed to PCRegistry in
 * the static block.
 */
@Entity(name = "MaxDomainStorage")
@Table(name = "JAMES_MAX_DOMAIN_STORAGE")
public class MaxDomainStorage implements PersistenceCapable {

    /**
     * Primary key, holding the domain's string form; it is also the payload of every StringId this
     * class builds or reads.
     */
    @Id
    @Column(name = "DOMAIN")
    private String domain;

    /**
     * Null is allowed both here and in the column, so a row can exist without a limit value.
     */
    @Column(name = "VALUE", nullable = true)
    private Long value;

    /**
     * A null domain throws NullPointerException at asString; value is kept as given, null
     * included, and set directly because no state manager exists yet.
     */
    public MaxDomainStorage(Domain domain, Long value) {
        this.domain = domain.asString();
        this.value = value;
    }

    /**
     * Required by JPA, and used by both pcNewInstance overloads and the static registration, which
     * create instances this way and fill them afterwards.
     */
    public MaxDomainStorage() { }

    /**
     * Routed through pcGetvalue so an attached state manager learns of the read before the field
     * is returned.
     */
    public Long getValue() { return this.pcGetvalue(this); }

    /**
     * With a state manager attached, the new value is handed to it as a SET_USER change rather
     * than written straight into the field.
     */
    public void setValue(Long value) { this.pcSetvalue(this, value);}

    @Override
    public int pcGetEnhancementContractVersion() {
        return 106714633;
    }

    /**
     * Nulls both managed fields; pcNewInstance calls it before copying the key, so a cleared
     * instance still receives its id.
     */
    protected void pcClearFields() {
        this.domain = null;
        this.value = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Order matters: clear first, then attach sm, then copy the key from oid, so the domain
        // taken from the id is not wiped. An oid that is not a StringId makes the later cast throw
        // ClassCastException.
        MaxDomainStorage result = new MaxDomainStorage();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // Unlike the overload above, no id is supplied, so domain stays null when clear is true.
        MaxDomainStorage result = new MaxDomainStorage();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Zero because no persistent superclass exists, so a field index equals its slot: 0 is domain
     * and 1 is value, matching the order of the name and type arrays.
     */
    private static int pcInheritedFieldCount = 0;
    private static String[] pcFieldNames = {"domain", "value"};
    private static Class[] pcFieldTypes = {String.class, Long.class};
    private static byte[] pcFieldFlags = {26, 26};
    /**
     * Never assigned, so the registration passes null as the superclass.
     */
    private static Class pcPCSuperclass;
    /**
     * Transient, so after Java deserialization it is null and every accessor falls back to plain
     * field access.
     */
    protected transient StateManager pcStateManager;

    protected static int pcGetManagedFieldCount() {
        return 2;
    }

    @Override
    public void pcReplaceField(int index) {
        // Index 0 replaces domain and 1 replaces value; negative or larger indexes throw
        // IllegalArgumentException. pcStateManager is used without a null check, so one must be
        // attached.
        int i = index - pcInheritedFieldCount;
        if (i >= 0) {
            switch (i) {
                case 0:
                    this.domain = this.pcStateManager.replaceStringField(this, index);
                    return;
                case 1:
                    this.value = (Long)this.pcStateManager.replaceObjectField(this, index);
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
        // Replaces fields in array order; an invalid index throws midway, leaving the earlier
        // fields already replaced.
        for(int i=0; i < fields.length; i++) {
            this.pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        // Mirror of pcReplaceField: it hands the current value to the state manager instead of
        // taking one from it, under the same index rules.
        int i = index - pcInheritedFieldCount;
        if (i >= 0) {
            switch (i) {
                case 0:
                    this.pcStateManager.providedStringField(this, index, this.domain);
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
        for(int i=0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Copies straight from another instance's fields without involving either state manager; index
     * checks match pcReplaceField.
     */
    protected void pcCopyField(MaxDomainStorage objectToCopy, int index) {
        int i = index - pcInheritedFieldCount;
        if (i >= 0) {
            switch (i) {
                case 0:
                    this.domain = objectToCopy.domain;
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
        // A different type throws ClassCastException. Both instances must share one non-null state
        // manager; two unmanaged instances pass the first check and then fail the second with
        // IllegalStateException.
        MaxDomainStorage objectSpecifiqueToCopy = (MaxDomainStorage)objectToCopy;
        if (objectSpecifiqueToCopy.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for(int i=0; i < fields.length; i++) {
            this.pcCopyField(objectSpecifiqueToCopy,fields[i]);
        }
    }


    @Override
    public Object pcGetGenericContext() {
        // As in the status queries below, an unmanaged instance gets a neutral default, null or
        // false, instead of an exception.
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
        // Runs the helper's dirty check on the state manager before isDirty is read.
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
        // Without a state manager the dirty mark is silently dropped.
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
        // An attached manager chooses the replacement and its return value is kept; sm is stored
        // directly only when none is attached.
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
        // Takes the id string out of the StringId and gives it to the consumer as field 0, domain.
        StringId oidCasted = (StringId)oid;
        fc.storeStringField(0 + pcInheritedFieldCount, oidCasted.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        StringId oidCasted = (StringId)oid;
        // Writes the id straight into domain without notifying any state manager; pcNewInstance
        // relies on this to set the key.
        this.domain = oidCasted.getId();
    }

    @Override
    public Object pcNewObjectIdInstance(Object oid) {
        // oid must be a String or the cast throws; the resulting id is scoped to this class.
        return new StringId(MaxDomainStorage.class, (String)oid);
    }

    @Override
    public Object pcNewObjectIdInstance() {
        // Built from the current domain, which is null on an instance made by the no-argument
        // constructor and never filled.
        return new StringId(MaxDomainStorage.class, this.domain);
    }

    private static final String pcGetdomain(MaxDomainStorage object) {
        if (object.pcStateManager == null) {
            return object.domain;
        }
        // Reports field 0 as accessed so the state manager can load or track it before the read.
        object.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return object.domain;
    }

    private static final void pcSetdomain(MaxDomainStorage object, String val){
        if (object.pcStateManager == null) {
            object.domain = val;
            return;
        }
        // The state manager receives the old and new values and performs the store; the field is
        // not assigned here.
        object.pcStateManager.settingStringField(object, pcInheritedFieldCount + 0, object.domain, val, StateManager.SET_USER);
    }

    private static final Long pcGetvalue(MaxDomainStorage object) {
        if (object.pcStateManager == null) {
            return object.value;
        }
        object.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return object.value;
    }

    private static final void pcSetvalue(MaxDomainStorage object, Long val){
        if (object.pcStateManager == null) {
            object.value = val;
            return;
        }
        object.pcStateManager.settingObjectField(object, pcInheritedFieldCount + 1, object.value, val, StateManager.SET_USER);
    }

    /**
     * Transient like pcStateManager; holds the marker that pcIsDetached inspects.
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
        // Three-way answer: an attached state manager decides. Otherwise, a detached state other
        // than null or DESERIALIZED gives TRUE. Since pcisDetachedStateDefinitive returns false,
        // anything else gives null, meaning unknown.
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

    private boolean pcisDetachedStateDefinitive(){ return false; }

    static {
        // Runs after the static field initialisers because they come before this block in the
        // source, so the name, type and flag arrays are already set; the sample instance comes
        // from the no-argument constructor.
        PCRegistry.register(MaxDomainStorage.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MaxDomainStorage", new MaxDomainStorage());
    }
}

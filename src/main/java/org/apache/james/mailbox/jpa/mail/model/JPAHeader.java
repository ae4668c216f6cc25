/*
 * Maps one mail header line (its position, field name and value) to a row of the JAMES_MAIL_HEADER
 * table and implements OpenJPA's PersistenceCapable contract so an OpenJPA StateManager can track
 * it. Public getters, equality and toString read fields through static pcGet* helpers, which
 * return the raw field when no manager is attached and otherwise call accessingField first. The
 * manager reads and writes fields by absolute index through pcProvideField and pcReplaceField,
 * where the index minus pcInheritedFieldCount selects field, id, lineNumber or value in the order
 * of pcFieldNames. The static block registers this metadata with PCRegistry when the class is
 * loaded.
 */
package org.apache.james.mailbox.jpa.mail.model;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.james.mailbox.store.mail.model.AbstractComparableHeader;
import org.apache.james.mailbox.store.mail.model.Header;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * The entity name "Header" is the same type alias passed to PCRegistry.register in the static
 * block, so the two must stay in step.
 */
@Entity(name = "Header")
@Table(name = "JAMES_MAIL_HEADER")
public class JPAHeader extends AbstractComparableHeader implements PersistenceCapable {

    /** The separator for the toString method. */
    private static final String TOSTRING_SEP = " ";
    

    /**
     * Filled in by the provider on persist, so it is 0 on a header built by the public
     * constructors; pcIsDetached treats any nonzero id as detached when no manager is attached.
     */
    @Id
    @GeneratedValue
    @Column(name = "HEADER_ID")
    private long id;
    
    @Basic(optional = false)
    @Column(name = "HEADER_LINE_NUMBER", nullable = false)
    private int lineNumber;
    
    /**
     * Non-null column holding at most 1024 characters of the header's field name.
     */
    @Basic(optional = false)
    @Column(name = "HEADER_FIELD", nullable = false, length=1024)
    private String field;
    
    /**
     * Non-null column holding at most 4000 characters of the header's value.
     */
    @Basic(optional = false)
    @Column(name = "HEADER_VALUE", nullable = false, length=4000)
    private String value;
    
	/**
	 * Needed by JPA and used by pcNewInstance and the static registration; every field keeps its
	 * Java default.
	 */
	@SuppressWarnings("unused")
	@Deprecated
    public JPAHeader() {
    	super();
    }

    /**
     * Copies line number, field name and value from any Header; the id stays 0 until the row is
     * persisted.
     */
    public JPAHeader(Header header) {
        this(header.getLineNumber(), header.getFieldName(), header.getValue());
    }
    
    public JPAHeader(int lineNumber, String fieldName, String value) {
    	super();
        this.lineNumber = lineNumber;
        this.field = fieldName;
        this.value = value;
    }
    
	/**
	 * Goes through pcGetfield so an attached StateManager is told of the read before the value is
	 * returned.
	 */
	@Override
	public String getFieldName() {
		return pcGetfield(this);
	}

	@Override
	public int getLineNumber() {
		return pcGetlineNumber(this);
	}

	@Override
	public String getValue() {
		return pcGetvalue(this);
	}
	
	/**
	 * Hashes only the id, folding its high 32 bits into the low ones; for id 5 the result is 31 *
	 * 1 + 5 = 36, so headers equal under equals always hash alike.
	 */
	@Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + (int)(pcGetid(this) ^ (pcGetid(this) >>> 32));
        return result;
    }

	/**
	 * Equality rests on the exact runtime class and the id alone, so two headers with the same id
	 * but different text compare equal.
	 */
	@Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final JPAHeader other = (JPAHeader) obj;
        if (pcGetid(this) != pcGetid(other))
            return false;
        return true;
    }
    
    public String toString() {
        return "Header ( " + "id = " + pcGetid(this) + TOSTRING_SEP
                + "lineNumber = " + pcGetlineNumber(this) + TOSTRING_SEP + "field = "
                + pcGetfield(this) + TOSTRING_SEP + "value = " + pcGetvalue(this) + TOSTRING_SEP
                + " )";
    }

    /**
     * Reports the version of the PersistenceCapable contract that the pc* methods here implement.
     */
    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the static field
     * initializers that call this need no try block.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Resets every persistent field to its Java default, as pcNewInstance does when asked to
     * clear.
     */
    protected void pcClearFields() {
        this.field = null;
        this.id = 0L;
        this.lineNumber = 0;
        this.value = null;
    }

    /**
     * Builds a fresh instance owned by sm and copies the id out of oid, which must be a LongId or
     * the cast fails.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, 
                boolean clear) {
        JPAHeader result = new JPAHeader();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        JPAHeader result = new JPAHeader();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Must match the length of pcFieldNames, pcFieldTypes and pcFieldFlags and the number of cases
     * in each switch below.
     */
    protected static int pcGetManagedFieldCount() {
        return 4;
    }

    /**
     * The manager passes absolute indexes; with pcInheritedFieldCount at 0, param 2 gives offset 2
     * and lineNumber is replaced by the int the manager supplies, while an index below the
     * inherited count or above 3 throws IllegalArgumentException.
     */
    @Override
    public void pcReplaceField(int param) {
        int offset = param - pcInheritedFieldCount;
        if (offset < 0)
            throw new IllegalArgumentException();

        switch (offset) {
        case 0:
            this.field = this.pcStateManager.replaceStringField
                    (this, param);
            break;
        case 1:
            this.id = pcStateManager.replaceLongField(this, param);
            break;
        case 2:
            this.lineNumber = pcStateManager.replaceIntField(this, param);
            break;
        case 3:
            this.value = this.pcStateManager.replaceStringField
                    (this, param);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Replaces fields one by one in the array's order; an invalid index throws partway through,
     * leaving earlier fields already replaced.
     */
    public void pcReplaceFields(int[] params) {
        for (int count = 0; count < params.length; count++)
            pcReplaceField (params[count]);
    }

    /**
     * Hands the current raw value of one field to the manager, using the same index-to-field
     * mapping as pcReplaceField.
     */
    public void pcProvideField(int param) {
        int offset = param - pcInheritedFieldCount;
        if (offset < 0)
            throw new IllegalArgumentException();

        switch (offset) {
        case 0:
            pcStateManager.providedStringField(this, param, this.field);
            break;
        case 1:
            pcStateManager.providedLongField (this, param, this.id);
            break;
        case 2:
            pcStateManager.providedIntField (this, param, this.lineNumber);
            break;
        case 3:
            pcStateManager.providedStringField(this, param, this.value);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] params) {
        for (int count = 0; count < params.length; count++)
            pcProvideField (params[count]);
    }

    /**
     * Copies the raw field directly from another instance, bypassing any manager notification.
     */
    protected void pcCopyField(JPAHeader jpaHeader, int param) {
        int offset = param - pcInheritedFieldCount;
        if (offset < 0)
            throw new IllegalArgumentException();

        switch (offset) {
        case 0:
            this.field = jpaHeader.field;
            break;
        case 1:
            this.id = jpaHeader.id;
            break;
        case 2:
            this.lineNumber = jpaHeader.lineNumber;
            break;
        case 3:
            this.value = jpaHeader.value;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Both instances must share one StateManager and it must not be null; the shared-manager check
     * runs first, so two unmanaged instances fail with IllegalStateException.
     */
    public void pcCopyFields(Object from, int[] params) {
        JPAHeader jpaHeader = (JPAHeader) from;
        if (jpaHeader.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int count = 0; count < params.length; count++)
            pcCopyField(jpaHeader, params[count]);
    }

    public Object pcGetGenericContext() {
        return this.pcStateManager == null ? null 
                : this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        return this.pcStateManager == null ? null 
                : this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        return this.pcStateManager == null ? false 
                : this.pcStateManager.isDeleted();
    }

    /**
     * Runs RedefinitionHelper.dirtyCheck on the manager before asking isDirty, so the answer
     * reflects that check.
     */
    public boolean pcIsDirty() {
        if (this.pcStateManager == null)
            return false;
        StateManager pcSM = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(pcSM);
        return pcSM.isDirty();
    }

    public boolean pcIsNew() {
        return this.pcStateManager == null ? false 
                : this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return this.pcStateManager == null ? false 
                : this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return this.pcStateManager == null ? false 
                : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return this.pcStateManager == null ? false 
                : this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    public Object pcGetVersion() {
        return this.pcStateManager == null ? null 
                : this.pcStateManager.getVersion();
    }

    /**
     * An attached manager decides its own replacement through replaceStateManager; only an
     * unmanaged instance takes sm directly, and synchronization keeps concurrent swaps from
     * interleaving.
     */
    public synchronized void pcReplaceStateManager(StateManager sm) 
                throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }
    
    /**
     * Both ToObjectId variants throw InternalException whatever the arguments.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
    }
    
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    /**
     * Index 1 plus the inherited count is the id's slot, matching case 1 in the switches and the
     * position of "id" in pcFieldNames.
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        LongId longId = (LongId) oid;
        fc.storeLongField(1 + pcInheritedFieldCount, longId.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        this.id = ((LongId) oid).getId();
    }

    /**
     * Builds the identity from a String form of the id; any other oid type fails the cast.
     */
    public Object pcNewObjectIdInstance(Object oid) {
        return new LongId(jpaHeaderClass == null ? jpaHeaderClass = classForName("org.apache.james.mailbox.jpa.mail.model.JPAHeader")
                            : jpaHeaderClass, 
                          (String) oid);
    }

    @Override
    public Object pcNewObjectIdInstance() {
        return new LongId(jpaHeaderClass == null ? jpaHeaderClass = classForName("org.apache.james.mailbox.jpa.mail.model.JPAHeader")
                            : jpaHeaderClass, 
                          this.id);
    }

    /**
     * Never assigned in this class, so it stays 0 and absolute field indexes equal the offsets
     * used in the switches.
     */
    private static int pcInheritedFieldCount;

    /**
     * Position in this array is the field's offset; changing the order means changing every
     * switch, every pcGet/pcSet offset and the id slot in pcCopyKeyFieldsFromObjectId together.
     */
    private static String[] pcFieldNames = 
            new String[] { "field", "id", "lineNumber", "value" };
    private static Class[] pcFieldTypes = new Class[] 
            { JPAHeader.stringClass == null ? JPAHeader.stringClass = classForName("java.lang.String")
                : JPAHeader.stringClass, 
                long.class, 
                int.class, 
                JPAHeader.stringClass == null ? JPAHeader.stringClass = classForName("java.lang.String")
                    : JPAHeader.stringClass };
    /**
     * One flag byte per managed field, in the same order as pcFieldNames.
     */
    private static byte[] pcFieldFlags = new byte[] 
            { 26, 26, 26, 26 };
    private static Class pcPCSuperclass;

    /**
     * Runs when the class loads, after the static arrays above are initialized in textual order,
     * so they are non-null when registered along with a sample instance from the no-argument
     * constructor.
     */
    static 
    {
        PCRegistry.register(JPAHeader.jpaHeaderClass == null ? JPAHeader.jpaHeaderClass = classForName("org.apache.james.mailbox.jpa.mail.model.JPAHeader")
                            : JPAHeader.jpaHeaderClass, 
                            pcFieldNames, pcFieldTypes, pcFieldFlags, 
                            pcPCSuperclass, 
                            "Header", 
                            new JPAHeader ());
    }

    /**
     * Each pcGet helper returns the raw field when unmanaged and otherwise reports the field's
     * absolute index to accessingField before reading it.
     */
    private static final String pcGetfield (JPAHeader jpaHeader) 
    {
        if (jpaHeader.pcStateManager == null)
            return jpaHeader.field;
        jpaHeader.pcStateManager.accessingField (pcInheritedFieldCount + 0);
        return jpaHeader.field;
    }

    /**
     * With a manager attached the new value is not assigned here; old and new values go to the
     * manager with SET_USER, and it decides how the field is written.
     */
    private static final void pcSetfield (JPAHeader jpaHeader, String param) 
    {
        if (jpaHeader.pcStateManager == null) {
            jpaHeader.field = param;
            return;
        }
        jpaHeader.pcStateManager.settingStringField
                (jpaHeader, pcInheritedFieldCount + 0, 
                 jpaHeader.field, param, StateManager.SET_USER);
    }

    private static final long pcGetid (JPAHeader jpaHeader) 
    {
        if (jpaHeader.pcStateManager == null)
            return jpaHeader.id;
        jpaHeader.pcStateManager.accessingField (pcInheritedFieldCount + 1);
        return jpaHeader.id;
    }

    private static final void pcSetid (JPAHeader jpaHeader, long param) 
    {
        if (jpaHeader.pcStateManager == null) {
            jpaHeader.id = param;
            return;
        }
        jpaHeader.pcStateManager.settingLongField
                (jpaHeader, pcInheritedFieldCount + 1, 
                 jpaHeader.id, param, StateManager.SET_USER);
    }

    private static final int pcGetlineNumber (JPAHeader jpaHeader) 
    {
        if (jpaHeader.pcStateManager == null)
            return jpaHeader.lineNumber;
        jpaHeader.pcStateManager.accessingField (pcInheritedFieldCount + 2);
        return jpaHeader.lineNumber;
    }

    private static final void pcSetlineNumber (JPAHeader jpaHeader, int param) 
    {
        if (jpaHeader.pcStateManager == null) {
            jpaHeader.lineNumber = param;
            return;
        }
        jpaHeader.pcStateManager.settingIntField
                (jpaHeader, pcInheritedFieldCount + 2, 
                 jpaHeader.lineNumber, param, StateManager.SET_USER);
    }

    private static final String pcGetvalue (JPAHeader jpaHeader) 
    {
        if (jpaHeader.pcStateManager == null)
            return jpaHeader.value;
        jpaHeader.pcStateManager.accessingField (pcInheritedFieldCount + 3);
        return jpaHeader.value;
    }

    private static final void pcSetvalue (JPAHeader jpaHeader, String param) 
    {
        if (jpaHeader.pcStateManager == null) {
            jpaHeader.value = param;
            return;
        }
        jpaHeader.pcStateManager.settingStringField
                (jpaHeader, pcInheritedFieldCount + 3, 
                 jpaHeader.value, param, StateManager.SET_USER);
    }

	/**
	 * Class objects resolved lazily through classForName and cached for the identity and
	 * registration code.
	 */
	static Class stringClass;
	static Class jpaHeaderClass;
	
	/**
	 * Transient, so a serialized header arrives without a manager and behaves as unmanaged.
	 */
	protected transient StateManager pcStateManager;

	/**
	 * An attached manager answers directly; otherwise a detached-state object other than
	 * DESERIALIZED or a nonzero id means detached, and when neither holds the result is null.
	 */
	@Override
	public Boolean pcIsDetached() {
	       if (pcStateManager != null) {
	            if (pcStateManager.isDetached())
	                return Boolean.TRUE;
	            return Boolean.FALSE;
	        }

	        if (pcGetDetachedState() != null &&
	            pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
	            return Boolean.TRUE;

	        if (0L != id) return Boolean.TRUE;
	        
	        if (!pcisDetachedStateDefinitive())
	            return null;

	        return Boolean.FALSE;
	}

	/**
	 * Always false, so pcIsDetached returns null rather than FALSE for an unmanaged header with no
	 * detached state and id 0.
	 */
	private boolean pcisDetachedStateDefinitive() { return false; }

	/**
	 * Transient, so it is dropped on serialization; pcIsDetached compares it with
	 * PersistenceCapable.DESERIALIZED.
	 */
	private transient Object pcDetachedState;

	@Override
	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	@Override
	public void pcSetDetachedState(Object detachedState) {
		pcDetachedState = detachedState;
	}
	
}

/*
 * Keeps the current usage of one quota root as a single row keyed by the root string, holding a
 * message count and a size that callers receive as QuotaCountUsage and QuotaSizeUsage values.
 * Reads inside the class go through static pcGet accessors. When an OpenJPA StateManager is
 * attached, an accessor first tells it which field index is being touched and then returns the raw
 * field. With no StateManager it returns the field directly. The PersistenceCapable methods let
 * OpenJPA create instances, move field values in and out by index, and build StringId identities
 * from the quotaRoot key.
 */
package org.apache.james.mailbox.jpa.quota.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.apache.james.core.quota.QuotaCountUsage;
import org.apache.james.core.quota.QuotaSizeUsage;

/**
 * The entity name CurrentQuota is the same alias passed to PCRegistry.register in the static
 * block, so the JPA name and the registry entry refer to this one type.
 */
@Entity(name = "CurrentQuota")
@Table(name = "JAMES_QUOTA_CURRENTQUOTA")
public class JpaCurrentQuota implements org.apache.openjpa.enhance.PersistenceCapable
{

    /**
     * Primary key and managed field 1 in pcFieldNames, between messageCount (0) and size (2).
     * Every index switch below uses that order, not declaration order. pcNewObjectIdInstance wraps
     * this key in a StringId, and pcCopyKeyFieldsFromObjectId copies it back.
     */
    @Id @Column(name = "CURRENTQUOTA_QUOTAROOT") private String quotaRoot;

    /**
     * Primitive long moved as managed field 0 through replaceLongField and providedLongField;
     * pcClearFields resets it to 0.
     */
    @Column(name = "CURRENTQUOTA_MESSAGECOUNT") private long messageCount;

    /**
     * Managed field 2, handled exactly like messageCount. getSize wraps it in QuotaSizeUsage, and
     * nothing in this class checks its range.
     */
    @Column(name = "CURRENTQUOTA_SIZE") private long size;


    /**
     * Leaves quotaRoot null and both counters at 0. pcNewInstance and the static PCRegistry
     * registration both create instances through this constructor before clearing or filling
     * fields.
     */
    public JpaCurrentQuota()
    {
    }

    /**
     * Assigns the fields directly rather than through the pcSet accessors. Both paths store the
     * raw value while pcStateManager is null, as it is on a freshly built object.
     */
    public JpaCurrentQuota(String quotaRoot, long messageCount, long size)
    {
        // A null root is not rejected here, although it becomes the row's identity once persisted.
        this.quotaRoot = quotaRoot;
        this.messageCount = messageCount;
        this.size = size;
    }

    /**
     * Reads through pcGetmessageCount, which calls accessingField(0) on a managed instance before
     * returning the field. For example, a stored count of 42 comes back as
     * QuotaCountUsage.count(42).
     */
    public QuotaCountUsage getMessageCount()
    {
        return QuotaCountUsage.count(pcGetmessageCount(JpaCurrentQuota.this));
    }

    public QuotaSizeUsage getSize()
    {
        // Same path as getMessageCount, but for field index 2. An unmanaged or detached object
        // skips the StateManager call and returns the raw field.
        return QuotaSizeUsage.size(pcGetsize(JpaCurrentQuota.this));
    }

    @Override
    public String toString()
    {
        // Each value is read through its pcGet accessor, so printing a managed instance reports
        // accesses to fields 1, 0 and 2 in that order, just as the getters would.
        return "JpaCurrentQuota{quotaRoot='" + pcGetquotaRoot(JpaCurrentQuota.this) + "'" + ", messageCount=" + pcGetmessageCount(JpaCurrentQuota.this) + ", size=" + pcGetsize(JpaCurrentQuota.this) + "}";
    }



/**
 * Implements OpenJPA's PersistenceCapable contract by field index. Index minus
 * pcInheritedFieldCount (0, since there is no persistent superclass) selects messageCount 0,
 * quotaRoot 1 or size 2, and any other index throws IllegalArgumentException; for example,
 * pcReplaceField(2) pulls size from replaceLongField. pcCopyFields requires the source to share
 * this instance's StateManager, which must be non-null. Status queries answer false or null when
 * unmanaged. Identities are StringId values over quotaRoot, and copying keys into an existing id
 * throws InternalException.
 */
protected void pcClearFields(){this.messageCount=0;this.quotaRoot=null;this.size=0;} public java.lang.Object pcGetDetachedState(){ return pcDetachedState; } public int pcGetEnhancementContractVersion(){ return 106714633; } protected transient org.apache.openjpa.enhance.StateManager pcStateManager; private transient java.lang.Object pcDetachedState; public Boolean pcIsDetached() { if (pcStateManager != null) if (pcStateManager.isDetached()) return java.lang.Boolean.TRUE; else return java.lang.Boolean.FALSE; else if (pcGetDetachedState()!=null && pcGetDetachedState() != DESERIALIZED) return java.lang.Boolean.TRUE; else if (!pcisDetachedStateDefinitive()) return null; return java.lang.Boolean.FALSE; } private boolean pcisDetachedStateDefinitive(){ return false; } public void pcSetDetachedState (java.lang.Object detachedState) { pcDetachedState = detachedState; } public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance (org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear) { JpaCurrentQuota result = new JpaCurrentQuota(); if (clear) { result.pcClearFields (); } result.pcStateManager = sm; result.pcCopyKeyFieldsFromObjectId (oid); return result; } public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance (org.apache.openjpa.enhance.StateManager sm, boolean clear) { JpaCurrentQuota result = new JpaCurrentQuota(); if (clear) { result.pcClearFields (); } result.pcStateManager = sm; return result; } protected static int pcGetManagedFieldCount (){ return 3; } public void pcReplaceField(int index){ int i = index - pcInheritedFieldCount; if (i < 0) { throw new java.lang.IllegalArgumentException (); } switch (i) { case 0: { this.messageCount=pcStateManager.replaceLongField (this, index); return;} case 1: { this.quotaRoot=pcStateManager.replaceStringField (this, index); return;} case 2: { this.size=pcStateManager.replaceLongField (this, index); return;} } throw new java.lang.IllegalArgumentException (); } public void pcReplaceFields(int[] fields){ int i = 0; while (i < fields.length){ pcReplaceField(fields[i]); i ++ ; } } public void pcProvideField(int index){ int i = index - pcInheritedFieldCount; if (i < 0) { throw new java.lang.IllegalArgumentException (); } switch (i) { case 0: { pcStateManager.providedLongField (this, index, this.messageCount); return;} case 1: { pcStateManager.providedStringField (this, index, this.quotaRoot); return;} case 2: { pcStateManager.providedLongField (this, index, this.size); return;} } throw new java.lang.IllegalArgumentException (); } public void pcProvideFields(int[] fields){ int i = 0; while (i < fields.length){ pcProvideField(fields[i]); i ++ ; } } protected void pcCopyField(JpaCurrentQuota obj, int index){ int i = index - pcInheritedFieldCount; if (i < 0) { throw new java.lang.IllegalArgumentException (); } switch (i) { case 0: { this.messageCount=obj.messageCount; return;} case 1: { this.quotaRoot=obj.quotaRoot; return;} case 2: { this.size=obj.size; return;} } throw new java.lang.IllegalArgumentException (); } public void pcCopyFields(java.lang.Object obj, int[] fields){ if (((JpaCurrentQuota)obj).pcStateManager != pcStateManager) { throw new java.lang.IllegalArgumentException (); } if (pcStateManager == null) { throw new java.lang.IllegalStateException (); } int i = 0; while (i < fields.length){ pcCopyField ( (JpaCurrentQuota)obj, fields[i]); i ++ ; } } public java.lang.Object pcGetGenericContext(){ return (pcStateManager == null) ? null : pcStateManager.getGenericContext(); } public java.lang.Object pcFetchObjectId(){ return (pcStateManager == null) ? null : pcStateManager.fetchObjectId(); } public boolean pcIsDeleted(){ return (pcStateManager == null) ? false : pcStateManager.isDeleted(); } public boolean pcIsDirty(){ if (pcStateManager == null) { return false; } org.apache.openjpa.enhance.StateManager sm = pcStateManager; org.apache.openjpa.enhance.RedefinitionHelper.dirtyCheck (sm); return sm.isDirty(); } public boolean pcIsNew(){ return (pcStateManager == null) ? false : pcStateManager.isNew(); } public boolean pcIsPersistent(){ return (pcStateManager == null) ? false : pcStateManager.isPersistent(); } public boolean pcIsTransactional(){ return (pcStateManager == null) ? false : pcStateManager.isTransactional(); } public boolean pcSerializing(){ return (pcStateManager == null) ? false : pcStateManager.serializing(); } public void pcDirty(java.lang.String str){ if (pcStateManager == null) { return; } pcStateManager.dirty (str); } public org.apache.openjpa.enhance.StateManager pcGetStateManager(){ return pcStateManager; } public java.lang.Object pcGetVersion(){ return (pcStateManager == null) ? null : pcStateManager.getVersion(); } public void pcReplaceStateManager(org.apache.openjpa.enhance.StateManager sm)throws java.lang.SecurityException { if (pcStateManager != null) { pcStateManager = pcStateManager.replaceStateManager (sm); } else { pcStateManager = sm; } } public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier fs, java.lang.Object oid){ throw new org.apache.openjpa.util.InternalException (); } public void pcCopyKeyFieldsToObjectId(java.lang.Object oid){ throw new org.apache.openjpa.util.InternalException (); } public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer fc, java.lang.Object oid){ org.apache.openjpa.util.StringId o = (org.apache.openjpa.util.StringId)oid; fc.storeStringField (pcInheritedFieldCount + 1, o.getId ()); } public void pcCopyKeyFieldsFromObjectId(java.lang.Object oid){ org.apache.openjpa.util.StringId o = (org.apache.openjpa.util.StringId)oid; this.quotaRoot=o.getId (); } public java.lang.Object pcNewObjectIdInstance(java.lang.Object oid){ return new org.apache.openjpa.util.StringId (JpaCurrentQuota.class, (java.lang.String)oid); } public java.lang.Object pcNewObjectIdInstance(){ return new org.apache.openjpa.util.StringId (JpaCurrentQuota.class, this.quotaRoot); } private static final long pcGetmessageCount(JpaCurrentQuota inst){ if (inst.pcStateManager == null) return inst.messageCount; inst.pcStateManager.accessingField (pcInheritedFieldCount + 0); return inst.messageCount; } private static final void pcSetmessageCount(JpaCurrentQuota inst, long val){ if (inst.pcStateManager == null) { inst.messageCount=val; return; } inst.pcStateManager.settingLongField ( inst, pcInheritedFieldCount + 0, inst.messageCount, val, org.apache.openjpa.enhance.StateManager.SET_USER); } private static final java.lang.String pcGetquotaRoot(JpaCurrentQuota inst){ if (inst.pcStateManager == null) return inst.quotaRoot; inst.pcStateManager.accessingField (pcInheritedFieldCount + 1); return inst.quotaRoot; } private static final void pcSetquotaRoot(JpaCurrentQuota inst, java.lang.String val){ if (inst.pcStateManager == null) { inst.quotaRoot=val; return; } inst.pcStateManager.settingStringField ( inst, pcInheritedFieldCount + 1, inst.quotaRoot, val, org.apache.openjpa.enhance.StateManager.SET_USER); } private static final long pcGetsize(JpaCurrentQuota inst){ if (inst.pcStateManager == null) return inst.size; inst.pcStateManager.accessingField (pcInheritedFieldCount + 2); return inst.size; } private static final void pcSetsize(JpaCurrentQuota inst, long val){ if (inst.pcStateManager == null) { inst.size=val; return; } inst.pcStateManager.settingLongField ( inst, pcInheritedFieldCount + 2, inst.size, val, org.apache.openjpa.enhance.StateManager.SET_USER); } private static int pcInheritedFieldCount = 0; private static java.lang.String[] pcFieldNames = { "messageCount", "quotaRoot", "size" }; private static java.lang.Class[] pcFieldTypes = { long.class, java.lang.String.class, long.class }; private static byte[] pcFieldFlags = { 26, 26, 26 }; private static java.lang.Class pcPCSuperclass = null; static { org.apache.openjpa.enhance.PCRegistry.register (JpaCurrentQuota.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CurrentQuota", new JpaCurrentQuota ()); }
}

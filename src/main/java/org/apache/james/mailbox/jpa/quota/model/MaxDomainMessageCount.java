/*
 * Stores an optional per-domain maximum message count as one row keyed by the domain string, with
 * a nullable Long limit that callers read and replace through getValue and setValue. Both
 * accessors go through static pcGet and pcSet helpers. With an OpenJPA StateManager attached, the
 * helpers report the read, or the old and new value, by field index; without one they touch the
 * field directly. The remaining PersistenceCapable methods let OpenJPA instantiate the entity,
 * exchange its two fields by index, and map the domain key to and from a StringId.
 */
package org.apache.james.mailbox.jpa.quota.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.apache.james.core.Domain;

/**
 * The entity name MaxDomainMessageCount is also the alias given to PCRegistry.register in the
 * static block.
 */
@Entity(name = "MaxDomainMessageCount")
@Table(name = "JAMES_MAX_DOMAIN_MESSAGE_COUNT")
public class MaxDomainMessageCount implements org.apache.openjpa.enhance.PersistenceCapable {

    /**
     * The domain string is the primary key and managed field 0, so each distinct domain string
     * maps to one row. pcNewObjectIdInstance wraps it in a StringId, and
     * pcCopyKeyFieldsFromObjectId copies it back.
     */
    @Id
    @Column(name = "DOMAIN") private String domain;

    /**
     * A boxed Long, so the row can hold no limit at all. It travels as an object field at index 1
     * through replaceObjectField and providedObjectField, and pcClearFields resets it to null
     * rather than 0.
     */
    @Column(name = "VALUE", nullable = true) private Long value;

    /**
     * Stores domain.asString() rather than the Domain itself, so a null domain fails here with a
     * NullPointerException. A null value is accepted.
     */
    public MaxDomainMessageCount(Domain domain, Long value) {
       this.domain = domain.asString();
       this.value = value;
    }

    /**
     * Needed by JPA
     */
    public MaxDomainMessageCount() {

    }

    /**
     * Returns null when no limit is set. On a managed instance, pcGetvalue calls accessingField(1)
     * before the field is returned, so the StateManager sees the read.
     */
    public Long getValue() {
       return pcGetvalue(MaxDomainMessageCount.this);
    }

    /**
     * Goes through pcSetvalue instead of assigning the field. When the entity is managed,
     * settingObjectField then receives the old and new Long with SET_USER and can record the
     * change; a plain assignment would skip that call. Setting null is allowed.
     */
    public void setValue(Long l) {
        pcSetvalue(MaxDomainMessageCount.this, l);
    }


/**
 * Implements the PersistenceCapable index contract for two fields. Index minus
 * pcInheritedFieldCount (0) picks domain 0 or value 1, and anything else throws
 * IllegalArgumentException; for example, pcProvideField(1) hands value, possibly null, to
 * providedObjectField. pcNewInstance builds through the no-argument constructor, optionally clears
 * fields and, given an oid, sets domain from the StringId. pcCopyFields requires both instances to
 * share one non-null StateManager. Unmanaged instances answer false to status checks and null for
 * context, object id and version. The static block registers names, types and flags with
 * PCRegistry.
 */
public java.lang.Object pcGetDetachedState(){ return pcDetachedState; } public int pcGetEnhancementContractVersion(){ return 106714633; } protected void pcClearFields(){this.domain=null;this.value=null;} protected transient org.apache.openjpa.enhance.StateManager pcStateManager; private transient java.lang.Object pcDetachedState; public Boolean pcIsDetached() { if (pcStateManager != null) if (pcStateManager.isDetached()) return java.lang.Boolean.TRUE; else return java.lang.Boolean.FALSE; else if (pcGetDetachedState()!=null && pcGetDetachedState() != DESERIALIZED) return java.lang.Boolean.TRUE; else if (!pcisDetachedStateDefinitive()) return null; return java.lang.Boolean.FALSE; } private boolean pcisDetachedStateDefinitive(){ return false; } public void pcSetDetachedState (java.lang.Object detachedState) { pcDetachedState = detachedState; } public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance (org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear) { MaxDomainMessageCount result = new MaxDomainMessageCount(); if (clear) { result.pcClearFields (); } result.pcStateManager = sm; result.pcCopyKeyFieldsFromObjectId (oid); return result; } public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance (org.apache.openjpa.enhance.StateManager sm, boolean clear) { MaxDomainMessageCount result = new MaxDomainMessageCount(); if (clear) { result.pcClearFields (); } result.pcStateManager = sm; return result; } protected static int pcGetManagedFieldCount (){ return 2; } public void pcReplaceField(int index){ int i = index - pcInheritedFieldCount; if (i < 0) { throw new java.lang.IllegalArgumentException (); } switch (i) { case 0: { this.domain=pcStateManager.replaceStringField (this, index); return;} case 1: { this.value=(java.lang.Long)pcStateManager.replaceObjectField (this, index); return;} } throw new java.lang.IllegalArgumentException (); } public void pcReplaceFields(int[] fields){ int i = 0; while (i < fields.length){ pcReplaceField(fields[i]); i ++ ; } } public void pcProvideField(int index){ int i = index - pcInheritedFieldCount; if (i < 0) { throw new java.lang.IllegalArgumentException (); } switch (i) { case 0: { pcStateManager.providedStringField (this, index, this.domain); return;} case 1: { pcStateManager.providedObjectField (this, index, this.value); return;} } throw new java.lang.IllegalArgumentException (); } public void pcProvideFields(int[] fields){ int i = 0; while (i < fields.length){ pcProvideField(fields[i]); i ++ ; } } protected void pcCopyField(MaxDomainMessageCount obj, int index){ int i = index - pcInheritedFieldCount; if (i < 0) { throw new java.lang.IllegalArgumentException (); } switch (i) { case 0: { this.domain=obj.domain; return;} case 1: { this.value=obj.value; return;} } throw new java.lang.IllegalArgumentException (); } public void pcCopyFields(java.lang.Object obj, int[] fields){ if (((MaxDomainMessageCount)obj).pcStateManager != pcStateManager) { throw new java.lang.IllegalArgumentException (); } if (pcStateManager == null) { throw new java.lang.IllegalStateException (); } int i = 0; while (i < fields.length){ pcCopyField ( (MaxDomainMessageCount)obj, fields[i]); i ++ ; } } public java.lang.Object pcGetGenericContext(){ return (pcStateManager == null) ? null : pcStateManager.getGenericContext(); } public java.lang.Object pcFetchObjectId(){ return (pcStateManager == null) ? null : pcStateManager.fetchObjectId(); } public boolean pcIsDeleted(){ return (pcStateManager == null) ? false : pcStateManager.isDeleted(); } public boolean pcIsDirty(){ if (pcStateManager == null) { return false; } org.apache.openjpa.enhance.StateManager sm = pcStateManager; org.apache.openjpa.enhance.RedefinitionHelper.dirtyCheck (sm); return sm.isDirty(); } public boolean pcIsNew(){ return (pcStateManager == null) ? false : pcStateManager.isNew(); } public boolean pcIsPersistent(){ return (pcStateManager == null) ? false : pcStateManager.isPersistent(); } public boolean pcIsTransactional(){ return (pcStateManager == null) ? false : pcStateManager.isTransactional(); } public boolean pcSerializing(){ return (pcStateManager == null) ? false : pcStateManager.serializing(); } public void pcDirty(java.lang.String str){ if (pcStateManager == null) { return; } pcStateManager.dirty (str); } public org.apache.openjpa.enhance.StateManager pcGetStateManager(){ return pcStateManager; } public java.lang.Object pcGetVersion(){ return (pcStateManager == null) ? null : pcStateManager.getVersion(); } public void pcReplaceStateManager(org.apache.openjpa.enhance.StateManager sm)throws java.lang.SecurityException { if (pcStateManager != null) { pcStateManager = pcStateManager.replaceStateManager (sm); } else { pcStateManager = sm; } } public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier fs, java.lang.Object oid){ throw new org.apache.openjpa.util.InternalException (); } public void pcCopyKeyFieldsToObjectId(java.lang.Object oid){ throw new org.apache.openjpa.util.InternalException (); } public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer fc, java.lang.Object oid){ org.apache.openjpa.util.StringId o = (org.apache.openjpa.util.StringId)oid; fc.storeStringField (pcInheritedFieldCount + 0, o.getId ()); } public void pcCopyKeyFieldsFromObjectId(java.lang.Object oid){ org.apache.openjpa.util.StringId o = (org.apache.openjpa.util.StringId)oid; this.domain=o.getId (); } public java.lang.Object pcNewObjectIdInstance(java.lang.Object oid){ return new org.apache.openjpa.util.StringId (MaxDomainMessageCount.class, (java.lang.String)oid); } public java.lang.Object pcNewObjectIdInstance(){ return new org.apache.openjpa.util.StringId (MaxDomainMessageCount.class, this.domain); } private static final java.lang.String pcGetdomain(MaxDomainMessageCount inst){ if (inst.pcStateManager == null) return inst.domain; inst.pcStateManager.accessingField (pcInheritedFieldCount + 0); return inst.domain; } private static final void pcSetdomain(MaxDomainMessageCount inst, java.lang.String val){ if (inst.pcStateManager == null) { inst.domain=val; return; } inst.pcStateManager.settingStringField ( inst, pcInheritedFieldCount + 0, inst.domain, val, org.apache.openjpa.enhance.StateManager.SET_USER); } private static final java.lang.Long pcGetvalue(MaxDomainMessageCount inst){ if (inst.pcStateManager == null) return inst.value; inst.pcStateManager.accessingField (pcInheritedFieldCount + 1); return inst.value; } private static final void pcSetvalue(MaxDomainMessageCount inst, java.lang.Long val){ if (inst.pcStateManager == null) { inst.value=val; return; } inst.pcStateManager.settingObjectField ( inst, pcInheritedFieldCount + 1, inst.value, val, org.apache.openjpa.enhance.StateManager.SET_USER); } private static int pcInheritedFieldCount = 0; private static java.lang.String[] pcFieldNames = { "domain", "value" }; private static java.lang.Class[] pcFieldTypes = { java.lang.String.class, java.lang.Long.class }; private static byte[] pcFieldFlags = { 26, 26 }; private static java.lang.Class pcPCSuperclass = null; static { org.apache.openjpa.enhance.PCRegistry.register (MaxDomainMessageCount.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MaxDomainMessageCount", new MaxDomainMessageCount ()); }
}

/*
 * Stores one mailbox subscription of a user as a JPA entity with a generated long id, a user name
 * and a mailbox name, the user and mailbox pair unique, and converts it to the store-level
 * Subscription. It implements OpenJPA's PersistenceCapable contract directly: public methods read
 * fields through static pcGet helpers, which call accessingField when a StateManager is attached.
 * OpenJPA loads, stores and copies state through index-based methods, where local index 0 is id, 1
 * is mailbox and 2 is username. The named queries find all of a user's subscriptions, find one
 * user and mailbox pair, or delete that pair, and their names are exposed as constants.
 */
package org.apache.james.mailbox.jpa.user.model;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Objects;

import org.apache.james.core.Username;
import org.apache.james.mailbox.store.user.model.Subscription;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * A JPA based subscription entity
 */
@Entity(name = "Subscription")
@Table(name = "JAMES_SUBSCRIPTION", uniqueConstraints = @UniqueConstraint(columnNames = {"USER_NAME", "MAILBOX_NAME"}))
@NamedQueries({
    // Every query binds userParam, and two also bind mailboxParam; both are matched by exact
    // equality against the stored strings.
    @NamedQuery(name="findFindMailboxSubscriptionForUser", query="SELECT subscription FROM Subscription subscription "
            + "WHERE subscription.username = :userParam AND subscription.mailbox = :mailboxParam"),
    @NamedQuery(name="findSubscriptionsForUser", query="SELECT subscription FROM Subscription subscription "
            + "WHERE subscription.username = :userParam"),    
    @NamedQuery(name="deleteSubscription", query="DELETE FROM Subscription subscription "
            + "WHERE subscription.username = :userParam AND subscription.mailbox = :mailboxParam")
})
public class JPASubscription implements PersistenceCapable {

    // Each constant equals one query name declared above, so renaming a query means changing its
    // constant too.
    public static final String DELETE_SUBSCRIPTION = "deleteSubscription";
    public static final String FIND_SUBSCRIPTIONS_FOR_USER = "findSubscriptionsForUser";
    public static final String FIND_MAILBOX_SUBSCRIPTION_FOR_USER = "findFindMailboxSubscriptionForUser";
    
    private static final String TO_STRING_SEPARATOR = "  ";
    
    // Generated by the provider on persist; an instance built from a Subscription keeps id 0 until
    // then, which equals, hashCode and pcIsDetached all read.
    @GeneratedValue
    @Id
    @Column(name = "SUBSCRIPTION_ID")
    private long id;

    // Stored as the Username's string form, not null, at most 100 characters, unique together with
    // MAILBOX_NAME.
    @Basic(optional = false)
    @Column(name = "USER_NAME", nullable = false, length = 100)
    private String username;

    @Basic(optional = false)
    @Column(name = "MAILBOX_NAME", nullable = false, length = 100)
    private String mailbox;
    
    // pcNewInstance and the static registration create instances through this constructor.
    @Deprecated
    public JPASubscription() {
    }
    
    // Copies the user as its string form and leaves id at 0; a null subscription throws
    // NullPointerException.
    public JPASubscription(Subscription subscription) {
        this.username = subscription.getUser().asString();
        this.mailbox = subscription.getMailbox();
    }
            
    public String getMailbox() {
        return pcGetmailbox(this);
    }

    // Rebuilds a Username from the stored string on each call.
    public Username getUser() {
        return Username.of(pcGetusername(this));
    }
    
    // Gives the store layer a plain Subscription that carries no id and no StateManager.
    public Subscription toSubscription() {
        return new Subscription(Username.of(pcGetusername(this)), pcGetmailbox(this));
    }
    
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof JPASubscription) {
            JPASubscription that = (JPASubscription) obj;
            
            // Identity is the id alone, so two entities not yet given an id both hold 0 and
            // compare equal, whatever their user and mailbox.
            return Objects.equals(pcGetid(this), pcGetid(that));
        }
        return false;
    }

    @Override
    public final int hashCode() {    
        // Hashes only the id, consistent with equals.
        return Objects.hash(pcGetid(this));
    }  

    @Override
    public String toString() {
        // With id 5, user "user1" and mailbox "INBOX" this yields "Subscription ( id = 5  user =
        // user1  mailbox = INBOX   )".
        return "Subscription ( " + 
                "id = " + pcGetid(this) + TO_STRING_SEPARATOR
                + "user = " + pcGetusername(this) + TO_STRING_SEPARATOR
                + "mailbox = " + pcGetmailbox(this) + "   )";
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 106714633;
    }

    protected void pcClearFields() {
        // Resetting id to 0 also makes pcIsDetached stop reporting an unmanaged instance as
        // detached.
        id = 0;      
        mailbox = null;
        username = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
        JPASubscription jpaSubscription = new JPASubscription();
        // When clear is set, all fields are cleared before the state manager is attached. The id is
        // then restored from the object id.
        if (clear) jpaSubscription.pcClearFields();
        jpaSubscription.pcStateManager = stateManager;
        jpaSubscription.pcCopyKeyFieldsFromObjectId(oid);
        return jpaSubscription;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
        JPASubscription jpaSubscription = new JPASubscription();
        if (clear) jpaSubscription.pcClearFields();
        jpaSubscription.pcStateManager = stateManager;
        return jpaSubscription;
    }

    // Matches the three cases in pcReplaceField, pcProvideField and pcCopyField and the three
    // entries in pcFieldNames.
    protected static int pcGetManagedFieldCount() {
        return 3;
    }

    @Override
    public void pcReplaceField(int i) {
        // pcInheritedFieldCount is never assigned, so it stays 0; for example, i = 2 gives j = 2
        // and replaces username.
        int j = i - pcInheritedFieldCount;
        if (j < 0)
            throw new IllegalArgumentException();
        
        switch (j) {
            case 0:
                // The id is a primitive long, so the long-specific call is used and no boxing or
                // cast is needed.
                this.id = this.pcStateManager.replaceLongField(this, i);
                break;
            case 1:
                this.mailbox = this.pcStateManager.replaceStringField(this, i);
                break;
            case 2:
                this.username = this.pcStateManager.replaceStringField(this, i);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fields) {
        // Indexes are handled in array order; an unknown index throws after earlier fields have
        // already been replaced.
        for (int i =0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int i) {
        // Hands the current value of each field to the StateManager, the long id through
        // providedLongField.
        int j = i - pcInheritedFieldCount;
        if (j < 0)
            throw new IllegalArgumentException();

        switch (j) {
            case 0:
                this.pcStateManager.providedLongField(this, i, id);
                break;
            case 1:
                this.pcStateManager.providedStringField(this, i, mailbox);
                break;
            case 2:
                this.pcStateManager.providedStringField(this, i, username);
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

    // Reads the other instance's fields directly, without calling accessingField.
    protected void pcCopyField(JPASubscription jpaSubscription, int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0)
            throw new IllegalArgumentException();


        switch (j) {
            case 0:
                this.id = jpaSubscription.id;
                break;
            case 1:
                this.mailbox = jpaSubscription.mailbox;
                break;
            case 2:
                this.username = jpaSubscription.username;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object obj, int[] fields) {
        // The identity check comes first, so two unmanaged instances pass it and then fail with
        // IllegalStateException.
        JPASubscription jpaSubscription = (JPASubscription) obj;
        if (jpaSubscription.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
    
        if (this.pcStateManager == null)
            throw new IllegalStateException();

        for (int i = 0; i < fields.length; i++) {
            pcCopyField(jpaSubscription, fields[i]);
        }
    }

    @Override
    public Object pcGetGenericContext() {
        if (this.pcStateManager == null) 
            return null; 
        else
            return this.pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (this.pcStateManager == null)
            return null;

        return this.pcStateManager.fetchObjectId();
    }

    // These status queries answer false, or null, for an unmanaged instance instead of failing.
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
            // dirtyCheck runs first so the dirty state is brought up to date before isDirty reads
            // it.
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
        // An attached StateManager chooses its successor through replaceStateManager; only an
        // unmanaged instance takes the argument as is.
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
        else
            this.pcStateManager = stateManager;
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldsupplier, Object oid) {
        // Every call fails with InternalException; ids are built by pcNewObjectIdInstance instead.
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldconsumer, Object oid) {
        // The object id must be a LongId, or the cast throws ClassCastException; its long is
        // handed to the consumer at the id's absolute index.
        LongId o = (LongId) oid; 
        fieldconsumer.storeLongField (0 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        // Writes id directly, which pcNewInstance relies on to restore the key after clearing.
        LongId o = (LongId) oid; 
        this.id = o.getId();       
    }

    @Override
    public Object pcNewObjectIdInstance(Object oid) {
        // Only a String key is accepted; any other type fails the cast with ClassCastException.
        return new LongId(JPASubscription.class, (String) oid);
    }

    @Override
    public Object pcNewObjectIdInstance() {
        // Uses the current id, which is 0 for an instance not yet persisted.
        return new LongId(JPASubscription.class, id);
    }

    private static final long pcGetid(JPASubscription subscription) {
        if (subscription.pcStateManager == null)
            return subscription.id;
        // accessingField lets a managed instance load or track the id before it is returned.
        subscription.pcStateManager.accessingField (0 + pcInheritedFieldCount);
        return subscription.id;
    }

    private static final void pcSetid(JPASubscription subscription, long l) {
         if (subscription.pcStateManager == null) {
            subscription.id = l;
            return;
        }    else {
            // In the managed case the field is not assigned here; the StateManager gets the old
            // and new ids with SET_USER.
            subscription.pcStateManager.settingLongField (subscription,
                        0 + pcInheritedFieldCount, subscription.id, l, StateManager.SET_USER);
            return;
        }
    }

    private static final String pcGetmailbox(JPASubscription subscription) {
        if (subscription.pcStateManager == null)
            return subscription.mailbox;
        subscription.pcStateManager.accessingField (1 + pcInheritedFieldCount);
        return subscription.mailbox;
    }

    private static final void pcSetmailbox(JPASubscription subscription, String s) {
         if (subscription.pcStateManager == null) {
            subscription.mailbox = s;
            return;
        }    else {
            // Same pattern as pcSetid: the StateManager gets the old and new mailbox names and
            // does the assignment.
            subscription.pcStateManager.settingStringField (subscription,
                        1 + pcInheritedFieldCount, subscription.mailbox, s, StateManager.SET_USER);
            return;
        }
    }

    private static final String pcGetusername(JPASubscription subscription) {
        if (subscription.pcStateManager == null)
            return subscription.username;
        subscription.pcStateManager.accessingField (2 + pcInheritedFieldCount);
        return subscription.username;
    }

    private static final void pcSetusername(JPASubscription subscription, String s) {
         if (subscription.pcStateManager == null) {
            subscription.username = s;
            return;
        }    else {
            // Same pattern for username, at absolute index 2 + pcInheritedFieldCount.
            subscription.pcStateManager.settingStringField (subscription,
                    2 + pcInheritedFieldCount, subscription.username, s, StateManager.SET_USER);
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
        if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != DESERIALIZED)
            return Boolean.TRUE;

        // An unmanaged instance with a nonzero id, for example 42, is reported as detached; one
        // with id 0 falls through to the null result.
        if (id != 0L)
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

    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;
    private static int pcInheritedFieldCount;
    // Names run id, mailbox, username, which is the index order of the switch cases, not the order
    // the fields are declared in.
    private static String[] pcFieldNames = { "id", "mailbox", "username"};
    // Long.TYPE is the primitive long class, matching the id field.
    private static Class[] pcFieldTypes = { Long.TYPE, String.class, String.class};
    private static byte[] pcFieldFlags = { 26, 26, 26};
    private static Class pcPCSuperclass;

    static {
        // Registers under the entity name Subscription with a prototype built by the deprecated
        // no-argument constructor.
        PCRegistry.register(JPASubscription.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "Subscription", new JPASubscription());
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

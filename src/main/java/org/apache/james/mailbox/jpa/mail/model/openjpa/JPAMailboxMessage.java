/*
 * Stores a mailbox message's raw header and body as two lazily fetched LOB byte arrays in the
 * JAMES_MAIL table, with the remaining message metadata handled by AbstractJPAMailboxMessage. The
 * constructors either split incoming content at the body start octet or copy another message's
 * header and body streams, and the getters wrap the stored arrays in new streams. Every read and
 * write of the two fields goes through the pcGet/pcSet helpers: once OpenJPA has attached a
 * StateManager they report each access and change to it, and before that they touch the fields
 * directly. The other pc methods fulfil the PersistenceCapable contract by mapping absolute field
 * indexes past the inherited count onto body (relative 0) and header (relative 1).
 */
package org.apache.james.mailbox.jpa.mail.model.openjpa;

import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.internet.SharedInputStream;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.apache.commons.io.IOUtils;
import org.apache.james.mailbox.MessageUid;
import org.apache.james.mailbox.ModSeq;
import org.apache.james.mailbox.exception.MailboxException;
import org.apache.james.mailbox.jpa.mail.model.JPAMailbox;
import org.apache.james.mailbox.store.mail.model.MailboxMessage;
import org.apache.james.mailbox.store.mail.model.impl.PropertyBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Public implementation of {@link MailboxMessage} which saves the body and header in 2 seperate byte arrays
 */
@Entity(name = "MailboxMessage")
@Table(name = "JAMES_MAIL")
public class JPAMailboxMessage extends AbstractJPAMailboxMessage implements PersistenceCapable {

    /**
     * Zero-length array that backs the body stream when no body is stored; nothing ever writes to
     * it.
     */
    private static final byte[] EMPTY_BODY = new byte[0];

    /**
     * The column length is 1024 * 1024 * 1000 = 1,048,576,000 bytes. Lazy fetch lets the provider
     * defer loading these bytes until pcGetbody reports the access.
     */
    @Basic(fetch = FetchType.LAZY, optional = false)
    @Column(name = "MAIL_BYTES", nullable = false, length = 1024 * 1024 * 1000)
    @Lob
    private byte[] body;

    /**
     * The header column is capped at 1024 * 1024 * 10 = 10,485,760 bytes, and it is also fetched
     * lazily.
     */
    @Basic(fetch = FetchType.LAZY, optional = false)
    @Column(name = "HEADER_BYTES", nullable = false, length = 1024 * 1024 * 10)
    @Lob
    private byte[] header;

    /**
     * For OpenJPA enhancement.
     */
    public JPAMailboxMessage() {
        // Registration and both pcNewInstance methods build instances through this constructor,
        // and each field starts out null.
        super();
    }

    /**
     * Test helper to set body and header.
     */
    @VisibleForTesting
    protected JPAMailboxMessage(byte[] header, byte[] body) {
        // A new instance has no state manager yet, so both setters assign the given arrays
        // directly.
        pcSetheader(this, header);
        pcSetbody(this, body);
    }

    public JPAMailboxMessage(JPAMailbox mailbox, Date internalDate, int size, Flags flags, final SharedInputStream content,
                             final int bodyStartOctet, final PropertyBuilder propertyBuilder) throws MailboxException {
        super(mailbox, internalDate, flags, size, bodyStartOctet, propertyBuilder);

        try {
            // A negative start is clamped to 0. For example, bodyStartOctet -5 makes the header
            // read newStream(0, 0), which gives an empty header.
            int bs = bodyStartOctet;
            if (bs < 0) {
                bs = 0;
            }
            try (InputStream in = content.newStream(0, bs)) {
                pcSetheader(this, IOUtils.toByteArray(in));
            }
            // The body runs from getBodyStartOctet() to the end of the content, because an end of
            // -1 in SharedInputStream.newStream means no upper bound.
            try (InputStream bodyIn = content.newStream(getBodyStartOctet(), -1)) {
                pcSetbody(this, IOUtils.toByteArray(bodyIn));
            }

        } catch (IOException e) {
            // An I/O failure in either read ends construction, and the exception is wrapped in a
            // MailboxException.
            throw new MailboxException("Unable to parse message", e);
        }
    }

    public JPAMailboxMessage(JPAMailbox mailbox, MessageUid uid, ModSeq modSeq, MailboxMessage message) throws MailboxException {
        // The metadata is copied with the new uid and modSeq, and the header and body bytes are
        // then copied from the source message's streams.
        super(mailbox, uid, modSeq, message);
        try (InputStream bodyIn = message.getBodyContent(); InputStream headerIn = message.getHeaderContent()) {
            // Both streams of the source message are read fully into memory, then closed.
            pcSetbody(this, IOUtils.toByteArray(bodyIn));
            pcSetheader(this, IOUtils.toByteArray(headerIn));
        } catch (IOException e) {
            throw new MailboxException("Unable to parse message", e);
        }
    }
    /**
     * Each call returns a fresh, independent stream, so callers can read and close it freely. A
     * null body yields an empty stream.
     */
    @Override
    public InputStream getBodyContent() throws IOException {
        byte[] value = pcGetbody(this);
        if (value == null) {
            return new ByteArrayInputStream(EMPTY_BODY);
        } else {
            return new ByteArrayInputStream(pcGetbody(this));
        }
    }

    @Override
    public InputStream getHeaderContent() throws IOException {
        // The read goes through pcGetheader so that a lazily fetched header is loaded before it is
        // wrapped.
        return new ByteArrayInputStream(pcGetheader(this));
    }

    /**
     * These three arrays run in parallel by relative field number, with 0 for body and 1 for
     * header. Their order must match the switch statements below. "[B" is the JVM's name for
     * byte[].
     */
    private static String[] pcFieldNames = new String[] { "body", "header" };

    private static Class[] pcFieldTypes = new Class[] { pcClassNameToClass("[B"),
        pcClassNameToClass("[B") };

    private static byte[] pcFieldFlags = new byte[] { 21, 21 };

    private static Class pcPCSuperclass = pcClassNameToClass("org.apache.james.mailbox.jpa.mail.model.openjpa.AbstractJPAMailboxMessage");

    /**
     * This is the number of fields the superclass manages. It is the offset that turns this
     * class's relative field numbers into absolute indexes.
     */
    private static int pcInheritedFieldCount = AbstractJPAMailboxMessage.pcGetManagedFieldCount();

    // Registers the persistent field metadata of this entity with OpenJPA
    static {
        // Static initializers run in textual order, so the arrays above are already filled when
        // this call runs. The prototype instance lets OpenJPA create more instances through
        // pcNewInstance.
        PCRegistry.register(pcClassNameToClass("org.apache.james.mailbox.jpa.mail.model.openjpa.JPAMailboxMessage"),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MailboxMessage", new JPAMailboxMessage());
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * A missing class becomes a NoClassDefFoundError, so a failure inside static initialization
     * surfaces as a class initialization error.
     */
    static Class pcClassNameToClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError( e.getMessage());
        }
    }

    @Override
    protected void pcClearFields() {
        // Inherited fields are cleared first, and then both arrays are nulled.
        super.pcClearFields();
        body = null;
        header = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        // The state manager is attached before the key fields are copied from objectId.
        JPAMailboxMessage message = new JPAMailboxMessage();
        if ( clearFields) {
            message.pcClearFields();  }
        message.pcStateManager = stateManager;
        message.pcCopyKeyFieldsFromObjectId(objectId);
        return message;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        JPAMailboxMessage message = new JPAMailboxMessage();
        if ( clearFields) {
            message.pcClearFields(); }
        message.pcStateManager = stateManager;
        return message;
    }

    protected static int pcGetManagedFieldCount() {
        // The count is this class's two fields plus however many the superclass manages.
        return 2 + AbstractJPAMailboxMessage.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index) {
        // With 10 inherited fields, index 11 gives relativeIndex 1, which is header, while index 3
        // is negative after subtraction and goes to the superclass. Any relative index above 1
        // throws.
        int relativeIndex = index - pcInheritedFieldCount;
        if ( relativeIndex < 0 ) {
            super.pcReplaceField(index); return;
        }
        switch ( relativeIndex)
        {
            case 0:
                // The state manager supplies the value, and it is assigned straight to the field
                // without any tracking.
                body = (byte[]) pcStateManager.replaceObjectField(this, index);
                break;
            case 1:
                header = (byte[]) pcStateManager.replaceObjectField(this, index);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] indexes) {
        // Each index is replaced in the order given.
        for ( int i = 0; i < indexes.length; i++) {
            pcReplaceField( indexes[i]); }
    }

    @Override
    public void pcProvideField(int index) {
        // The current raw values go to the state manager without calling accessingField, so
        // providing a field never triggers a lazy load.
        int relativeIndex = index - pcInheritedFieldCount;
        if ( relativeIndex < 0 ) {
            super.pcProvideField(index); return;
        }
        switch ( relativeIndex)
        {
            case 0:
                pcStateManager.providedObjectField(this, index, body);
                break;
            case 1:
                pcStateManager.providedObjectField(this, index, header);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] indexes) {
        for ( int i = 0; i < indexes.length; i++) {
            pcProvideField( indexes[i]); }
    }

    /**
     * Values are copied directly from the other instance's fields, bypassing both state managers;
     * the arrays are shared, not duplicated.
     */
    protected void pcCopyField(JPAMailboxMessage other, int index) {
        int relativeIndex = index - pcInheritedFieldCount;
        if ( relativeIndex < 0 ) {
            super.pcCopyField(other, index); return;
        }
        switch ( relativeIndex)
        {
            case 0:
                body = other.body;
                break;
            case 1:
                header = other.header;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object source, int[] indexes) {
        JPAMailboxMessage other = (JPAMailboxMessage) source;
        // Both instances must share the same non-null state manager. A different manager throws
        // IllegalArgumentException, and a null one throws IllegalStateException.
        if ( other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if ( pcStateManager == null)
            throw new IllegalStateException();
        for ( int i = 0; i < indexes.length; i++) {
            pcCopyField(other, indexes[i]); }
    }

    @Override
    public Class pcGetIDOwningClass() {
        return pcClassNameToClass("org.apache.james.mailbox.jpa.mail.model.openjpa.JPAMailboxMessage");
    }

    /**
     * The absolute index is pcInheritedFieldCount + 0. Calling accessingField first gives the
     * manager a chance to load the lazy body before the field is returned.
     */
    private static final byte[] pcGetbody(JPAMailboxMessage instance) {
        if (instance.pcStateManager == null) {
            return instance.body;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.body;
    }

    /**
     * When a state manager is attached, this method does not assign the field. The manager
     * receives the old and new values, and the field changes only if the manager writes it back,
     * for example through pcReplaceField.
     */
    private static final void pcSetbody(JPAMailboxMessage instance, byte[] value)
    {
        if (instance.pcStateManager == null)
        {
            instance.body = value;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.body, value, StateManager.SET_USER);
    }

    /**
     * This works like pcGetbody, but at absolute index pcInheritedFieldCount + 1.
     */
    private static final byte[] pcGetheader(JPAMailboxMessage instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.header;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.header;
    }

    /**
     * This works like pcSetbody, but for the header at index pcInheritedFieldCount + 1.
     */
    private static final void pcSetheader(JPAMailboxMessage instance, byte[] value)
    {
        if (instance.pcStateManager == null)
        {
            instance.header = value;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.header, value, StateManager.SET_USER);
    }
}

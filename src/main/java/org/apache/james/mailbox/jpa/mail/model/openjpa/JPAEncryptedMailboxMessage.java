package org.apache.james.mailbox.jpa.mail.model.openjpa;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.mail.Flags;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.james.mailbox.MessageUid;
import org.apache.james.mailbox.ModSeq;
import org.apache.james.mailbox.exception.MailboxException;
import org.apache.james.mailbox.jpa.mail.model.JPAMailbox;
import org.apache.james.mailbox.model.Content;
import org.apache.james.mailbox.model.Mailbox;
import org.apache.james.mailbox.store.mail.model.MailboxMessage;
import org.apache.james.mailbox.store.mail.model.impl.PropertyBuilder;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;

/**
 * JPA {@link MailboxMessage} implementation which keeps header and body in memory
 * and stores them encrypted.
 */
@Entity(name = "MailboxMessage")
@Table(name = "JAMES_MAIL")
public class JPAEncryptedMailboxMessage extends AbstractJPAMailboxMessage {

    /**
     * The body octets of the message.
     */
    @Lob
    @Basic(optional = false, fetch = FetchType.LAZY)
    @Column(name = "MAIL_BYTES", length = (1024 * 1024 * 1000), nullable = false)
    @Externalizer(value = "EncryptDecryptHelper.getEncrypted")
    @Factory(value = "EncryptDecryptHelper.getDecrypted")
    private byte[] body;

    /**
     * The header octets of the message.
     */
    @Lob
    @Basic(optional = false, fetch = FetchType.LAZY)
    @Column(name = "HEADER_BYTES", length = (1024 * 1024 * 10), nullable = false)
    @Externalizer(value = "EncryptDecryptHelper.getEncrypted")
    @Factory(value = "EncryptDecryptHelper.getDecrypted")
    private byte[] header;

    /**
     * Default constructor for OpenJPA bytecode enhancment.
     */
    public JPAEncryptedMailboxMessage() {
        super();
    }

    /**
     * Constructor which copies an input stream into memory. 
     * @param content the full message content
     * @param bodyStartOctet the offset at which the body starts
     * @throws MailboxException if the content cannot be read
     */

    public JPAEncryptedMailboxMessage(JPAMailbox table, 
        Date internalDate, int size, Flags flags, Content content, int bodyStartOctet,
        PropertyBuilder propertyBuilder) throws MailboxException {
        // Any IOException while reading the content is rethrown as a MailboxException, so callers
        // see only one failure type.
        super (table, internalDate, flags, size, bodyStartOctet, propertyBuilder);
        try (InputStream contentIn = content.getInputStream()) {
          // The header and body are read in sequence from one stream. The header must be read
          // first, because it takes exactly getBodyStartOctet() bytes from the front of the
          // stream.
          header = IOUtils.toByteArray(new BoundedInputStream(contentIn,
                  (int) getBodyStartOctet()));
          // The body gets whatever the header read left over. For example, 1000 octets of content
          // with a body start of 200 give a 200-byte header and an 800-byte body.
          body = IOUtils.toByteArray(contentIn);
        } catch (IOException e) {
          throw new MailboxException("Unable to parse message", e);
        }
        
    }

    /**
     * Constructor which wraps an existing mail.
     *
     * @param message mailbox message to be wrapped and persisted
     */
    public JPAEncryptedMailboxMessage(JPAMailbox table,
            MessageUid uid, ModSeq modSeq, MailboxMessage message) throws MailboxException {
        super (table, uid, modSeq, message);
        try (InputStream bodyIn = message.getBodyContent(); InputStream headerIn = message.getHeaderContent()) {
            // Both parts are read fully into memory here. The stored arrays are the values that
            // pass through EncryptDecryptHelper when persisted and loaded.
            body = IOUtils.toByteArray(bodyIn);
            header = IOUtils.toByteArray(headerIn);
        } catch (IOException e) {
            throw new MailboxException("Unable to parse message", e);
        }
    }

    /**
     * Get the body content of the message.
     * @return The body content as a stream.
     */
    @Override
    public InputStream getBodyContent() throws IOException {
        // Each call wraps the same array in a new stream, so callers can read the body again and
        // independently.
        return new ByteArrayInputStream(body);
    }

    /**
     * Get the header content of the message.
     * @return The header content as a stream.
     */
    @Override
    public InputStream getHeaderContent() throws IOException {
        return new ByteArrayInputStream(header);
    }

    /**
     * Return a copy of this message in the specified mailbox.
     * Typically this will be done by transferring to another mailbox.
     * @param mailbox a mailbox implementation for the copy.
     * @return the newly created mail.
     * @throws MailboxException 
     */
    @Override
    public MailboxMessage copy(Mailbox mailbox) throws MailboxException {
        // The copy keeps this message's uid and modSeq. Its body and header are re-read from this
        // message into new arrays.
        return new JPAEncryptedMailboxMessage(JPAMailbox.from(mailbox), this.getUid(), this.getModSeq(), this);
    }

}

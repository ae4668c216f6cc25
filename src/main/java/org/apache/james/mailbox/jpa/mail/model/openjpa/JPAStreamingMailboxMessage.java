package org.apache.james.mailbox.jpa.mail.model.openjpa;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.mail.Flags;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Table;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.james.mailbox.MessageUid;
import org.apache.james.mailbox.ModSeq;
import org.apache.james.mailbox.exception.MailboxException;
import org.apache.james.mailbox.jpa.mail.model.JPAMailbox;
import org.apache.james.mailbox.model.Content;
import org.apache.james.mailbox.model.Mailbox;
import org.apache.james.mailbox.store.mail.model.MailboxMessage;
import org.apache.james.mailbox.store.mail.model.impl.PropertyBuilder;
import org.apache.openjpa.persistence.Persistent;

/**
 * JPA {@link MailboxMessage} implementation which should be used if you want to be able to stream mails 
 * 
 */
@Entity(name = "MailboxMessage")
@Table(name = "JAMES_MAIL")
public class JPAStreamingMailboxMessage extends AbstractJPAMailboxMessage {

    /**
     * The body octets of the message.
     */
    @Persistent(optional = false, fetch = FetchType.LAZY)
    @Column(name = "MAIL_BYTES", length = (1024 * 1024 * 1000), nullable = false)
    private InputStream body;

    /**
     * The header octets of the message.
     */
    @Persistent(optional = false, fetch = FetchType.LAZY)
    @Column(name = "HEADER_BYTES", length = (1024 * 1024 * 10), nullable = false)
    private InputStream header;

    /**
     * Both getters open a fresh stream from this on every call, so header and body never share a
     * read position.
     */
    private Content content;

    /**
     * Default constructor for OpenJPA bytecode enhancement.
     */
    public JPAStreamingMailboxMessage() {
        super();
    }

    public JPAStreamingMailboxMessage(JPAMailbox table, 
            Date internalDate, int size, Flags flags, Content content, int bodyStartOctet,
            PropertyBuilder propertyBuilder) throws MailboxException {
        super (table, internalDate, flags, size, bodyStartOctet, propertyBuilder);
        this.content = content;
        
        try {
            // The header and body use two separate getInputStream() calls. This relies on each
            // call returning a new stream that starts at offset 0.
            header = new BoundedInputStream(content.getInputStream(), (int) getBodyStartOctet());

            // Skip the headers
            InputStream in = content.getInputStream();
            // This moves the body stream to the first octet after the header.
            in.skip(getBodyStartOctet());
            body = in;
        } catch (IOException e) {
            throw new MailboxException("Unable to parse message", e);
        }
    }

    /**
     * Constructor which wraps an existing mail.
     *
     * @param message mailbox message to be wrapped and persisted
     */
    public JPAStreamingMailboxMessage(JPAMailbox table,
            MessageUid uid, ModSeq modSeq, MailboxMessage message) throws MailboxException {
        super (table, uid, modSeq, message);
        
        // This adapter lets the getters below rebuild streams from the wrapped message's full
        // content each time they are called.
        this.content = new Content() {
            
            public long size() {
                return message.getFullContentOctets();
            }
            
            public InputStream getInputStream() throws IOException {
                return message.getFullContent();
            }
        };
        
        try {
            // This must run after content is assigned, because both getters read from it.
            header = getHeaderContent();
            body = getBodyContent();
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
        // Every call returns a new stream, and the caller is responsible for closing it.
        InputStream in = content.getInputStream();
        in.skip(getBodyStartOctet());
        return in;
    }

    /**
     * Get the header content of the message.
     * @return The header content as a stream.
     */
    @Override
    public InputStream getHeaderContent() throws IOException {
        // The header is limited to two octets fewer than the body start, with a floor of 0. For
        // example, a body start of 200 gives 198 octets, and a body start of 1 gives 0.
        int startOctet = (int) getBodyStartOctet() - 2;
        if (startOctet  < 0) {
            startOctet = 0;
        }
        return new BoundedInputStream(content.getInputStream(), startOctet);
       
        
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
        // The copy keeps this message's uid and modSeq. Its content is streamed from this
        // message's full content on demand.
        return new JPAStreamingMailboxMessage(JPAMailbox.from(mailbox), this.getUid(), this.getModSeq(), this);
    }

}

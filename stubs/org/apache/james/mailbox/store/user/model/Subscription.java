// Stand-in for the mail server's subscription model, which lives in another module: only what this library calls.
package org.apache.james.mailbox.store.user.model;

import org.apache.james.core.Username;

public class Subscription {

    private final Username user;
    private final String mailbox;

    public Subscription(Username user, String mailbox) {
        this.user = user;
        this.mailbox = mailbox;
    }

    public Username getUser() {
        return user;
    }

    public String getMailbox() {
        return mailbox;
    }
}

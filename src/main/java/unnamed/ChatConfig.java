/*
 * Immutable record parsed from a Properties set: five string fields plus a numeric topic, a
 * creation time and a ready flag.
 */
package unnamed;

import java.util.Properties;

public final class ChatConfig {
    public final String token;
    public final String account;
    public final String chat;
    public final String origin;
    public final String name;
    public final int topic;
    public final long createdAt;
    public final boolean ready;

    public ChatConfig(Properties props) {
        // A missing string key leaves the matching field null.
        this.token = props.getProperty("token");
        this.account = props.getProperty("account");
        this.chat = props.getProperty("chat");
        this.origin = props.getProperty("origin");
        this.name = props.getProperty("name");
        // topic and created must be present and numeric; parseInt and parseLong throw
        // NumberFormatException on null or malformed text, failing construction.
        this.topic = Integer.parseInt(props.getProperty("topic"));
        this.createdAt = Long.parseLong(props.getProperty("created"));
        // parseBoolean never throws: a missing value or anything other than "true" (any case)
        // yields false.
        this.ready = Boolean.parseBoolean(props.getProperty("ready"));
    }
}

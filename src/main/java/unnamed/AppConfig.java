/*
 * Shared holder: the capture store (records under captureDir, each a Properties file beside its
 * photo), the listener of a web message registration, or the output of a protobuf writer.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Properties;

/**
 * Keeps capture records as Properties files named after each record's token, beside its .jpg photo
 * in captureDir. The public synchronized methods lock on this instance, and the package-private
 * read and write are called from inside them.
 */
public final class AppConfig {
    /**
     * Must be set before create, commitCapture or release is called. listRecords returns an empty
     * list while it is null.
     */
    public File captureDir;
    public MessageListener listener;
    public Object output;

    public AppConfig() {}

    public AppConfig(MessageListener listener) {
        this.listener = listener;
    }

    /** Records in creation order; unreadable ones are skipped. */
    public synchronized ArrayList<ChatConfig> listRecords() {
        ArrayList<ChatConfig> records = new ArrayList<>();
        File[] files = captureDir == null ? null : captureDir.listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null) return records;
        for (File file : files) {
            try (FileInputStream in = new FileInputStream(file)) {
                Properties props = new Properties();
                props.load(in);
                records.add(new ChatConfig(props));
            } catch (IOException | RuntimeException ignored) {
            }
        }
        records.sort(Comparator.comparingLong(record -> record.createdAt));
        return records;
    }

    public File fileFor(ChatConfig record) throws IOException {
        // The token must be photo- followed by letters, digits, underscore or hyphen. For example,
        // photo-a1_b maps to photo-a1_b.jpg, while a token containing a slash or a dot throws.
        if (record.token == null || !record.token.matches("photo-[A-Za-z0-9_-]+")) throw new IOException("bad record");
        return new File(captureDir, record.token + ".jpg");
    }

    /** A record for a new capture file, not yet ready. */
    public synchronized ChatConfig create(File file, String account, String chat, String origin, int topic) throws IOException {
        Properties props = new Properties();
        props.setProperty("token", file.getName().replaceAll("\\.jpg$", ""));
        if (account != null) props.setProperty("account", account);
        if (chat != null) props.setProperty("chat", chat);
        if (origin != null) props.setProperty("origin", origin);
        props.setProperty("name", file.getName());
        props.setProperty("topic", Integer.toString(topic));
        props.setProperty("created", Long.toString(System.currentTimeMillis()));
        props.setProperty("ready", "false");
        return write(props);
    }

    public synchronized ChatConfig commitCapture(ChatConfig record) throws IOException {
        // Re-reads the stored properties so every field on disk is kept, then rewrites them with
        // ready set to true.
        Properties props = read(record);
        props.setProperty("ready", "true");
        return write(props);
    }

    /** Drops the record; with deleteFile the photo goes too. */
    public synchronized void release(ChatConfig record, boolean deleteFile) throws IOException {
        // fileFor checks the token first, so a bad token throws before anything is deleted. The
        // results of both deletes are ignored.
        File file = fileFor(record);
        if (deleteFile) file.delete();
        new File(captureDir, record.token + ".properties").delete();
    }

    Properties read(ChatConfig record) throws IOException {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(captureDir, record.token + ".properties"))) {
            props.load(in);
        }
        return props;
    }

    ChatConfig write(Properties props) throws IOException {
        // Creates the capture directory when it is missing. It throws only when the directory can
        // be neither found nor made.
        if (!captureDir.isDirectory() && !captureDir.mkdirs()) throw new IOException("capture directory");
        try (FileOutputStream out = new FileOutputStream(new File(captureDir, props.getProperty("token") + ".properties"))) {
            props.store(out, null);
        }
        return new ChatConfig(props);
    }
}

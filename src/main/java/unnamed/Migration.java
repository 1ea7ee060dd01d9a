/*
 * Describes a schema migration from startVersion to endVersion. Subclasses override one of the two
 * migrate methods; each default throws a MigrationException unless it can forward the call.
 */
package unnamed;

public abstract class Migration {
    public final int endVersion;
    public final int startVersion;

    public Migration(int startVersion, int endVersion) {
        this.startVersion = startVersion;
        this.endVersion = endVersion;
    }

    public void migrate(SupportSqliteDatabase db) {
        throw new MigrationException("Migration functionality with a SupportSQLiteDatabase (without a provided SQLiteDriver) requires overriding the migrate(SupportSQLiteDatabase) function.");
    }

    public void migrate(SqliteConnection connection) {
        // A bundled connection wraps a support database, so the call is forwarded to the
        // support-database overload.
        if (!(connection instanceof BundledSqliteConnection)) {
            throw new MigrationException("Migration functionality with a provided SQLiteDriver requires overriding the migrate(SQLiteConnection) function.");
        }
        migrate(((BundledSqliteConnection) connection).supportDatabase);
    }
}

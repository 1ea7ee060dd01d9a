/*
 * Holds a WorkManager database reference; both constructor branches store the same database.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

public final class WorkDatabaseHolder {
    public final WorkDatabase database;

    public WorkDatabaseHolder(WorkDatabase workDatabase, int i) {
        switch (i) {
            case 1:
                this.database = workDatabase;
                return;
            default:
                // Calling getClass throws NullPointerException on a null database, so every mode
                // other than 1 rejects null, while mode 1 stores it unchecked.
                workDatabase.getClass();
                this.database = workDatabase;
                return;
        }
    }
}

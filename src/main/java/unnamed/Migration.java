package unnamed;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Migrates the database from one version to another.
 */
public abstract class Migration {
    /**
     * The start version of the database where this Migration should run.
     */
    public final int startVersion;

    /**
     * The end version of the database after this Migration runs.
     */
    public final int endVersion;

    public Migration(int startVersion, int endVersion) {
        this.startVersion = startVersion;
        this.endVersion = endVersion;
    }

    /**
     * Should run the necessary migrations.
     */
    public abstract void migrate(SupportSQLiteDatabase database);
}

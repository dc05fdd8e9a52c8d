/*
 * Supplies a factory that builds each open helper by passing ve1 the configuration's context,
 * name, callback, no-backup flag and data-loss-on-recovery flag.
 */
package unnamed;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class SqliteOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        u02.g(configuration, "configuration");
        return new ve1(configuration.context, configuration.name, configuration.callback, configuration.useNoBackupDirectory, configuration.allowDataLossOnRecovery);
    }
}

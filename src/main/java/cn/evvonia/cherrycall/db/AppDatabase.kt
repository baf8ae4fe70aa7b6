/*
 * Defines the app's Room database at schema version 7 with three entity tables. It hands out one
 * shared instance per process, built on the first call to getDatabase. The builder registers six
 * step migrations from version 1 to 7, and Room chains them in order to bring an older file up to
 * date. Migrations 5→6 and 6→7 share NORMALIZE_AOR_SQL, so call_history gains localDomain once,
 * whichever path it took, and existing rows are split the same way.
 */
package cn.evvonia.cherrycall.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version here must equal the end version of the last registered migration; with no
 * destructive fallback set, Room fails to open an older database whose upgrade path has a gap.
 */
@Database(
    entities = [SipAccount::class, CallHistory::class, Contact::class],
    version = 7,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates the bodies of these DAO accessors; callers reach them through the instance
     * returned by getDatabase.
     */
    abstract fun sipAccountDao(): SipAccountDao
    abstract fun contactsDao(): ContactsDao
    abstract fun callHistoryDao(): CallHistoryDao

    companion object {
        /**
         * Volatile so that the write made inside the lock is seen by threads taking the lock-free
         * read on the fast path.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // Double-checked locking on the companion object: once built, calls return without
            // locking, and only the first callers contend to build.
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // The application context keeps the singleton from holding on to an Activity or
                // other short-lived context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "cherry_call_database"
                )
                    .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7
                    )
                    .build()
                // Stored only after build returns, so no thread sees a half-configured instance.
                INSTANCE = instance
                instance
            }
        }

        /** 创建 call_history 表 */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // IF NOT EXISTS leaves an existing table alone; answerTime is the only nullable
            // column, matching the Long? field in the entity.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS `call_history` (
                        `id`               INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `userId`           INTEGER NOT NULL,
                        `localAccountExtn` TEXT    NOT NULL,
                        `remoteName`       TEXT    NOT NULL,
                        `remoteNumber`     TEXT    NOT NULL,
                        `isVideoCall`      INTEGER NOT NULL,
                        `isOutBound`       INTEGER NOT NULL,
                        `callState`        INTEGER NOT NULL,
                        `startTime`        INTEGER NOT NULL,
                        `answerTime`       INTEGER,
                        `endTime`          INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        /** 去掉 call_history 的 userId 列 */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // 通过重建表来删除列
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS `call_history_new` (
                        `id`               INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `localAccountExtn` TEXT    NOT NULL,
                        `remoteName`       TEXT    NOT NULL,
                        `remoteNumber`     TEXT    NOT NULL,
                        `isVideoCall`      INTEGER NOT NULL,
                        `isOutBound`       INTEGER NOT NULL,
                        `callState`        INTEGER NOT NULL,
                        `startTime`        INTEGER NOT NULL,
                        `answerTime`       INTEGER,
                        `endTime`          INTEGER NOT NULL
                    )
                """.trimIndent())
                // Copies every row with its original id, discarding only the userId values.
                database.execSQL("""
                    INSERT INTO `call_history_new`
                        (id, localAccountExtn, remoteName, remoteNumber,
                         isVideoCall, isOutBound, callState, startTime, answerTime, endTime)
                    SELECT id, localAccountExtn, remoteName, remoteNumber,
                           isVideoCall, isOutBound, callState, startTime, answerTime, endTime
                    FROM `call_history`
                """.trimIndent())
                // The drop must come before the rename, which needs the name call_history to be
                // free.
                database.execSQL("DROP TABLE `call_history`")
                database.execSQL("ALTER TABLE `call_history_new` RENAME TO `call_history`")
            }
        }

        /** account 增加 fromUser 列 */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // A NOT NULL column added by ALTER TABLE needs a default, so every existing
                // account row gets 0.
                database.execSQL("ALTER TABLE `account` ADD COLUMN `fromUser` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** account 增加 transport 列 */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing account rows get transport 'tcp'.
                database.execSQL("ALTER TABLE `account` ADD COLUMN `transport` TEXT NOT NULL DEFAULT 'tcp'")
            }
        }

        /** call_history 增加 localDomain 列并规范化已有记录 */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows start with an empty localDomain, the same as the entity default,
                // before the next statement fills it where the extension holds a SIP URI.
                database.execSQL("ALTER TABLE `call_history` ADD COLUMN `localDomain` TEXT NOT NULL DEFAULT ''")
                database.execSQL(NORMALIZE_AOR_SQL.trimIndent())
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            // Avoids a duplicate-column error: a database that already has localDomain, for
            // example after MIGRATION_5_6, passes through unchanged, while one at version 6
            // without it gets the column and the normalization.
            override fun migrate(database: SupportSQLiteDatabase) {
                // 检查 localDomain 列是否已存在
                val hasColumn = database.query(
                    "SELECT COUNT(*) FROM pragma_table_info('call_history') WHERE name = 'localDomain'"
                ).use { cursor ->
                    cursor.moveToFirst() && cursor.getInt(0) > 0
                }
                if (!hasColumn) {
                    database.execSQL("ALTER TABLE `call_history` ADD COLUMN `localDomain` TEXT NOT NULL DEFAULT ''")
                    database.execSQL(NORMALIZE_AOR_SQL.trimIndent())
                }
            }
        }

        /** 将 "sip:user@domain" 形式的 localAccountExtn 拆分为 user 与 localDomain */
        private const val NORMALIZE_AOR_SQL = """
            UPDATE `call_history`
            SET `localDomain` =
                  CASE
                    WHEN instr(substr(`localAccountExtn`, instr(`localAccountExtn`, '@') + 1), '>') > 0
                      THEN substr(substr(`localAccountExtn`, instr(`localAccountExtn`, '@') + 1), 1,
                                  instr(substr(`localAccountExtn`, instr(`localAccountExtn`, '@') + 1), '>') - 1)
                    WHEN instr(substr(`localAccountExtn`, instr(`localAccountExtn`, '@') + 1), ';') > 0
                      THEN substr(substr(`localAccountExtn`, instr(`localAccountExtn`, '@') + 1), 1,
                                  instr(substr(`localAccountExtn`, instr(`localAccountExtn`, '@') + 1), ';') - 1)
                    ELSE substr(`localAccountExtn`, instr(`localAccountExtn`, '@') + 1)
                  END,
                `localAccountExtn` = substr(
                    substr(`localAccountExtn`, instr(`localAccountExtn`, 'sip:') + 4),
                    1,
                    instr(substr(`localAccountExtn`, instr(`localAccountExtn`, 'sip:') + 4), '@') - 1
                )
            WHERE instr(`localAccountExtn`, 'sip:') > 0 AND instr(`localAccountExtn`, '@') > 0
            """
    }
}

/*
 * Checks DBRepository's call-history and SIP-account operations against a fresh in-memory Room
 * database, and replays three schema migrations on a hand-built version-3 database. Each
 * round-trip test inserts a row, reads it back by the id the insert returned, writes a changed
 * copy and then deletes it, so every later assertion depends on that first id. The migration test
 * opens a raw SQLite helper instead of Room so that it sets the starting schema itself and applies
 * the migrations directly, in version order.
 */
package cn.evvonia.cherrycall.db

import android.app.Application
import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The plain Application replaces the manifest's one, so Robolectric does not run the app's own
 * start-up for these database tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DBRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each call builds a new in-memory database, so no rows carry over between tests;
     * allowMainThreadQueries lets the DAOs run on the test thread inside runBlocking.
     */
    private fun repository() = DBRepository(
        Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    )

    @Test
    fun callHistoryIsWrittenReadAndUpdated() = runBlocking {
        val repo = repository()
        // The insert returns the new row id as a Long, and toInt turns it into the Int id that the
        // getters and the delete take; the row starts unanswered (callState 0, answerTime null).
        val id = repo.insertCallHistory(
            CallHistory(localAccountExtn = "1001", remoteName = "Bob", remoteNumber = "1002", isVideoCall = false,
                isOutBound = true, callState = 0, startTime = 1000L, answerTime = null, endTime = 0L)
        ).toInt()
        val row = repo.getCallHistoryById(id)!!
        // copy keeps the id, so the update rewrites the same row with state 1, answerTime 2000 and
        // endTime 5000.
        repo.updateCallHistory(row.copy(callState = 1, answerTime = 2000L, endTime = 5000L))

        // Exactly one row for extension 1001, carrying the new state, which shows the update
        // replaced the row and did not add one.
        assertEquals(listOf(1), repo.getCallHistoryByExtn("1001").map { it.callState })
        assertEquals(2000L, repo.getCallHistoryById(id)?.answerTime)
        // The delete returns the count of rows removed: 1 here, and the later lookup by the same
        // id gives null.
        assertEquals(1, repo.deleteCallHistoryById(id))
        assertNull(repo.getCallHistoryById(id))
    }

    @Test
    fun sipAccountsAreWrittenReadUpdatedAndDeleted() = runBlocking {
        val repo = repository()
        // Only name, account and domain are given; every other column takes the SipAccount
        // defaults.
        val id = repo.insertSipAccount(SipAccount(registerName = "Alice", account = "1001", domain = "example.com")).toInt()
        val account = repo.searchSipAccount(id)!!
        // The copy keeps the id, so the modify writes the password and transport onto the row that
        // was just inserted.
        repo.modifySipAccount(account.copy(password = "secret", transport = "tcp"))

        // A single pair is expected, which also shows that the modify did not add a second
        // account.
        assertEquals(listOf("secret" to "tcp"), repo.getAllSipAccount().map { it.password to it.transport })
        repo.deleteSipAccount(account)
        assertEquals(emptyList<SipAccount>(), repo.getAllSipAccount())
    }

    @Test
    fun migrationsAddTheAccountColumnsAndSplitTheAorIntoExtensionAndDomain() {
        // name(null) keeps the helper's database in memory, and Callback(3) makes onCreate build
        // the old schema at version 3; onUpgrade stays empty because no other version is ever
        // opened.
        val helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context).name(null).callback(
                object : SupportSQLiteOpenHelper.Callback(3) {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        // The tables have only the columns that the inserted rows fill; the
                        // migrations add the rest.
                        db.execSQL("CREATE TABLE `account` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account` TEXT NOT NULL)")
                        db.execSQL("CREATE TABLE `call_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `localAccountExtn` TEXT NOT NULL)")
                    }
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
                }).build()
        )
        val db = helper.writableDatabase
        db.execSQL("INSERT INTO `account` (`account`) VALUES ('1001')")
        // The old localAccountExtn holds a full address with a quoted display name, a SIP URI and
        // a parameter; the migrations must turn it into the bare extension 1001 and its domain.
        db.execSQL("INSERT INTO `call_history` (`localAccountExtn`) VALUES ('\"A\" <sip:1001@example.com>;x=1')")

        // Each migration runs straight on the raw database, in this order, because each one relies
        // on the columns the previous one left.
        listOf(AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_6_7).forEach { it.migrate(db) }

        // The account row existed before the new columns did, so it reads their defaults: fromUser
        // 0 and transport "tcp".
        db.query("SELECT fromUser, transport FROM account").use {
            it.moveToFirst()
            assertEquals(0 to "tcp", it.getInt(0) to it.getString(1))
        }
        db.query("SELECT localAccountExtn, localDomain FROM call_history").use {
            it.moveToFirst()
            assertEquals("1001" to "example.com", it.getString(0) to it.getString(1))
        }
    }
}

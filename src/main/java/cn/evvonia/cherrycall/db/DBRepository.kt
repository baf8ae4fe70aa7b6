/*
 * Forwards each database operation to the matching data-access object of the injected database, so
 * callers use one object for contacts, SIP accounts and call history. Most methods suspend and
 * pass the DAO's result straight back, such as new row ids or counts of changed rows. Two methods
 * reduce a list to one nullable element, and one returns a Flow. As a singleton, one instance is
 * shared by every caller.
 */
package cn.evvonia.cherrycall.db

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow

@Singleton
class DBRepository @Inject constructor(private val database: AppDatabase) {

    suspend fun searchContacts(accountId: Int): List<Contact> {
        return database.contactsDao().getAllContacts(accountId)
    }

    suspend fun insertContact(contact: Contact): Long {
        return database.contactsDao().insert(contact)
    }

    suspend fun updateContact(contact: Contact): Int {
        return database.contactsDao().update(contact)
    }

    suspend fun getAllSipAccount(): List<SipAccount> {
        return database.sipAccountDao().getAllAccount()
    }

    suspend fun insertSipAccount(account: SipAccount): Long {
        return database.sipAccountDao().insert(account)
    }

    /**
     * The query returns a list even though id is the primary key, so it holds at most one row; an
     * empty list becomes null.
     */
    suspend fun searchSipAccount(accountId: Int): SipAccount? {
        val account = database.sipAccountDao().getAccount(accountId)
        return if (account.isNotEmpty()) {
            account.first()
        } else null
    }

    suspend fun deleteSipAccount(account: SipAccount): Int {
        return database.sipAccountDao().delete(account)
    }

    suspend fun modifySipAccount(account: SipAccount): Int {
        return database.sipAccountDao().update(account)
    }

    suspend fun insertCallHistory(record: CallHistory): Long {
        return database.callHistoryDao().insert(record)
    }

    suspend fun updateCallHistory(record: CallHistory): Int {
        return database.callHistoryDao().update(record)
    }

    suspend fun getCallHistoryById(id: Int): CallHistory? {
        return database.callHistoryDao().getById(id)
    }

    suspend fun getCallHistoryByExtn(localAccountExtn: String): List<CallHistory> {
        return database.callHistoryDao().getByExtn(localAccountExtn)
    }

    suspend fun getAllCallHistory(): List<CallHistory> {
        return database.callHistoryDao().getAll()
    }

    suspend fun deleteCallHistoryById(id: Int): Int {
        return database.callHistoryDao().deleteById(id)
    }

    /**
     * Not suspending, because Room's Flow queries only when collected and emits a fresh list each
     * time the table changes.
     */
    fun observeCallHistoryByExtn(localAccountExtn: String): Flow<List<CallHistory>> {
        return database.callHistoryDao().observeByExtn(localAccountExtn)
    }

    /**
     * Several contacts may share a SIP address, and the query has no ORDER BY, so which one is
     * returned is not fixed; no match gives null.
     */
    suspend fun searchContactBySipAddress(sipAddress: String): Contact? {
        return database.contactsDao().searchBySipAddress(sipAddress).firstOrNull()
    }
}

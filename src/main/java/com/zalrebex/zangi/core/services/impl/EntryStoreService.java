/*
 * Service front for two DAOs over the local database: EntryQueryDao answers the lookups that
 * return CountryInfo rows, and EntryDao stores ChatInfo by key. Both DAOs are built in the
 * constructor from getContext(), and start initializes the database through DatabaseInitializer.
 * Every query method is a direct, synchronous call into one DAO.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.api.ContactStore;
import com.zalrebex.zangi.core.chatinfo.ChatInfo;
import com.zalrebex.zangi.core.calc.country.CountryInfo;
import com.zalrebex.zangi.core.dataaccess.dao.EntryDao;
import com.zalrebex.zangi.core.dataaccess.dao.EntryQueryDao;
import com.zalrebex.zangi.core.database.DatabaseInitializer;

import java.util.List;

public class EntryStoreService extends ZangiBaseService implements ContactStore {

    private EntryQueryDao entryQueryDao;
    private EntryDao entryDao;

    public EntryStoreService() {
        entryQueryDao = new EntryQueryDao(getContext());
        entryDao = new EntryDao(getContext());
    }

    // Inserts the chat info when no entry with its key exists yet, otherwise updates it.
    @Override
    public synchronized void saveChatInfo(ChatInfo chatInfo) {
        // The lookup and the write both happen under this instance's lock, so two saves of the
        // same new key through this service cannot both insert.
        ChatInfo svData = getChatInfo(chatInfo.getKey());
        if (svData == null) {
            entryDao.insert(chatInfo);
        } else {
            entryDao.update(chatInfo);
        }
    }

    @Override
    public boolean start() {
        // Returns true whenever the initializer returns without throwing.
        DatabaseInitializer.initialize(getContext());
        return true;
    }

    @Override
    public List<CountryInfo> getContactsByJid(String jid) {
        return entryQueryDao.getAllByJid(jid);
    }

    @Override
    public List<CountryInfo> getAllContacts() {
        return entryQueryDao.getAll();
    }

    @Override
    public List<CountryInfo> getContactsByType(int type) {
        return entryQueryDao.getByType(type);
    }

    @Override
    public CountryInfo getContact(String jid) {
        return entryQueryDao.getByJid(jid);
    }

    @Override
    public CountryInfo findContact(String jid) {
        return entryQueryDao.findByJid(jid);
    }

    @Override
    public ChatInfo getChatInfo(String key) {
        return entryDao.getByKey(key);
    }
}

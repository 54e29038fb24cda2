/*
 * Stores ChatInfo records and answers contact lookups as CountryInfo, by jid singly or as a list,
 * by an int type, or all at once.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.chatinfo.ChatInfo;
import com.zalrebex.zangi.core.calc.country.CountryInfo;

import java.util.List;

public interface ContactStore extends Startable {

    void saveChatInfo(ChatInfo info);

    ChatInfo getChatInfo(String key);

    List<CountryInfo> getContactsByJid(String jid);

    CountryInfo getContact(String jid);

    CountryInfo findContact(String jid);

    List<CountryInfo> getContactsByType(int type);

    List<CountryInfo> getAllContacts();

}

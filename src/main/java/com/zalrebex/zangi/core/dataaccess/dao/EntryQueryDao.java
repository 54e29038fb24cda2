/*
 * Queries the country table of the common database, which DatabaseInitializer fills. Every lookup
 * goes through query, which sorts the rows by country_name and maps each one to a CountryInfo.
 * Single lookups take the first row through first. A failure is logged and gives an empty list,
 * which the single lookups turn into null.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.Context;
import android.database.Cursor;

import com.zalrebex.zangi.core.calc.country.CountryInfo;
import com.zalrebex.zangi.core.database.DatabaseInitializer;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the countries of the common database: by name, by ISO code or by dialing code.
 */
public class EntryQueryDao {
    private static final String tag = "EntryQueryDao";
    /**
     * The order here fixes the cursor indexes read in query: id, ISO code, name, dialing code.
     */
    private final String[] columns = new String[] {"country_id", "country_iso", "country_name", "country_code"};
    private Context context;

    public EntryQueryDao(Context ctx) {
        this.context = ctx;
    }

    private List<CountryInfo> query(String selection, String[] args) {
        List<CountryInfo> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseInitializer.getDatabase(context).query("country", columns, selection, args, null, null, "country_name");
            while (cursor.moveToNext()) {
                CountryInfo info = new CountryInfo();
                info.setId(cursor.getInt(0));
                info.setIso(cursor.getString(1));
                info.setName(cursor.getString(2));
                info.setCode(cursor.getInt(3));
                result.add(info);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private CountryInfo first(List<CountryInfo> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public List<CountryInfo> getAll() {
        return query(null, null);
    }

    /**
     * Countries whose name starts with the typed text.
     */
    public List<CountryInfo> getAllByJid(String text) {
        // A % or _ in the text acts as a LIKE wildcard, and SQLite's LIKE ignores ASCII case by
        // default, so "uni" also matches names starting with "Uni".
        return query("country_name LIKE ?", new String[] {text + "%"});
    }

    /**
     * Countries with this dialing code; several share one, e.g. 1.
     */
    public List<CountryInfo> getByType(int code) {
        // The code is bound as text, and SQLite applies the INTEGER affinity of country_code to it
        // before comparing, so 1 matches rows stored as 1.
        return query("country_code = ?", new String[] {String.valueOf(code)});
    }

    public CountryInfo getByJid(String name) {
        // An exact, case-sensitive match against the English names stored by DatabaseInitializer;
        // an empty list gives null.
        return first(query("country_name = ?", new String[] {name}));
    }

    public CountryInfo findByJid(String iso) {
        // COLLATE NOCASE lets "gb" match a row stored as "GB".
        return first(query("country_iso = ? COLLATE NOCASE", new String[] {iso}));
    }
}

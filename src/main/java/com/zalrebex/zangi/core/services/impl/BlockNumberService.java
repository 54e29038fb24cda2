/*
 * Keeps a local database of blocked numbers in step with the server. blockNumbers and
 * unblockNumbers send the whole list in one request on the application executor, and only when the
 * result is non-null and ok does onPostExecute, on the main thread, insert or delete each number
 * through the DAO. Both then post the block-list notification whether or not the request
 * succeeded. The get, add, clear and delete methods call the DAO directly and synchronously.
 * getInstance hands out one shared instance, though the public constructor also allows separate
 * instances, each with its own DAO.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.dataaccess.dao.BlockNumberDao;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.managers.ContactsManagerHelper;

import java.io.IOException;
import java.util.List;

public class BlockNumberService extends ZangiBaseService implements com.zalrebex.zangi.core.api.BlockNumberService {

    /**
     * Built in the constructor from the context field below; field initializers run before the
     * constructor body, so context is already set when the DAO is created.
     */
    BlockNumberDao blockNumberDao = null;
    Context context = MainApplication.Companion.getAppContext();


    public BlockNumberService() {
        this.blockNumberDao = new BlockNumberDao(context);
    }

    /**
     * Posts one block-and-unblock notification through NotificationCenter; the extra names no
     * particular number, so receivers learn only that the list may have changed and must re-read
     * it.
     */
    private void notifyBlockListChanged(){
        Intent intent = new Intent();
        intent.putExtra("com.zalrebex.elloapp.BLOCK_CONTACT_NUMBER", "");
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.BLOCK_AND_UNBLOCK_CONTACT,intent);
    }

    /**
     * Returns the instance that InstanceHolder creates when this method first runs; the JVM
     * initializes the holder class once.
     */
    public static BlockNumberService getInstance() {
        return InstanceHolder.INSTANCE;
    }


    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
    @Override
    public void unblockNumbers(final List<String> numbers, final String code) {

        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                // An IOException is printed and leaves this null, which onPostExecute treats as a
                // failed request.
                ServiceResult<Boolean> result = null;
                try {
                    HttpServiceImpl httpSingleton = HttpServiceImpl.getInstance();
                    // One request with "remove" for the whole list; the local store changes only
                    // after the server confirms.
                    result = httpSingleton.blockContacts(numbers, "remove", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if (result != null && result.isOk()) {
                    for (int i = 0; i < numbers.size(); i++) {
                        ZangiBlockNumber zangiBlockNumber = new ZangiBlockNumber();
                        zangiBlockNumber.setBlockedNumber(numbers.get(i));
                        zangiBlockNumber.setBlockedExField("");
                        // Deletes by the number as given: blockNumbers stores each number in that form.
                        deleteBlockedNumber(numbers.get(i));
                        getBlockedNumbers();
                    }
                }
                // Runs after failed requests too, so the notification does not prove that the list
                // changed.
                notifyBlockListChanged();
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    @Override
    public ZangiBlockNumber getBlockedNumber(String number) {
        return blockNumberDao.getByNumber(number);
    }

    @Override
    public List<ZangiBlockNumber> getBlockedNumbers() {
        return blockNumberDao.getAll();
    }

    @Override
    public void clearBlockedNumbers() {
            blockNumberDao.deleteAll();
    }

    /**
     * Changes only the local list; unblockNumbers calls it per number after the server confirms
     * the removal.
     */
    public void deleteBlockedNumber(String number) {
        blockNumberDao.deleteByNumber(number);
    }

    /**
     * Writes only locally; blockNumbers calls it once per number after the server accepts the add.
     */
    @Override
    public void addBlockedNumber(ZangiBlockNumber blockNumber) {
        blockNumberDao.insert(blockNumber);
    }

    @Override
    public void blockNumbers(final List<String> blockContactNumber, final String code) {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                for (String s : blockContactNumber) {
                    Logger.info("blockContactNumber", "blockContactNumber -> " + s);
                }

                ServiceResult<Boolean> result = null;
                try {
                    HttpServiceImpl httpSingleton = HttpServiceImpl.getInstance();
                    // Same request as in unblockNumbers but with "add"; on an IOException the
                    // result stays null and nothing is stored.
                    result = httpSingleton.blockContacts(blockContactNumber, "add", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                // Each number gets its own row, in list order, holding the number exactly as it
                // was passed in.
                if (result != null && result.isOk()) {
                    for (int i = 0; i < blockContactNumber.size(); i++) {
                        ZangiBlockNumber zangiBlockNumber = new ZangiBlockNumber();
                        zangiBlockNumber.setBlockedNumber(blockContactNumber.get(i));
                        // The contact's identifier, as the downloaded list stores it: the block
                        // picker checks the contacts by it.
                        Contact contact = ContactsManagerHelper.INSTANCE.findContactByAnyNumber(blockContactNumber.get(i));
                        // Falls back to an empty field when no contact matches the number or the
                        // matching contact has no identifier.
                        zangiBlockNumber.setBlockedExField(contact != null && contact.getIdentifire() != null ? contact.getIdentifire() : "");
                        addBlockedNumber(zangiBlockNumber);
                    }
                }
                notifyBlockListChanged();
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * The class is loaded, and the service constructed, only on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final BlockNumberService INSTANCE = new BlockNumberService();
    }
}

/*
 * Keeps the blocked numbers: they are blocked and unblocked in batches of jids together with a
 * file path, and read back singly or as a list.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

import java.util.List;

public interface BlockNumberService extends Startable {

    void blockNumbers(List<String> jids, final String filePath);

     ZangiBlockNumber getBlockedNumber(String number);

    /**
     * Only delegates to getBlockedNumber, so overriding that one method changes both.
     */
    default ZangiBlockNumber findBlockedContact(String number) {
        return getBlockedNumber(number);
    }

     List<ZangiBlockNumber> getBlockedNumbers();

     void unblockNumbers(List<String> jids, final String filePath);

     void addBlockedNumber(ZangiBlockNumber blockNumber);

     void clearBlockedNumbers();
}

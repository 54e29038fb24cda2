package com.zalrebex.zangi.items;

import java.util.List;

/**
 * Prefill data for a contact that is still to be created: as ContactInfoItem, plus the numbers to
 * start the form with.
 */
public class AddContactItem extends ContactInfoItem {
    private List<String> numbers;

    public List<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }
}

package com.zalrebex.zangi.interfaces;

/**
 * A tab of the shared media screen whose items can be picked.
 */
public interface MediaSelectionHost {
}

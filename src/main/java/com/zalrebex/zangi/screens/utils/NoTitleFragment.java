package com.zalrebex.zangi.screens.utils;

import com.zalrebex.zangi.screens.BaseZangiFragment;

/**
 * Base of the screens that BaseFragmentActivity shows without an action bar title.
 */
public class NoTitleFragment extends BaseZangiFragment {
}

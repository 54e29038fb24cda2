package com.zalrebex.zangi.screens;

import android.os.Bundle;

import com.zalrebex.zangi.core.utils.Logger;

public class BaseFragmentActivitySingle extends BaseFragmentActivity {

	private final String TAG  = BaseFragmentActivitySingle.class.getCanonicalName();
	/**
	 * Hides the parent's sInstance; each field is set and cleared by its own class's lifecycle
	 * methods.
	 */
	public static BaseFragmentActivitySingle sInstance;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		sInstance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sInstance = null;
		Logger.debug(TAG, "onDestroy");
	}
}

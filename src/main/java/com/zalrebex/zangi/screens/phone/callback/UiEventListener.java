/*
 * Callback delivering call UI events; CallUnavailableScreen implements it to update views.
 */
package com.zalrebex.zangi.screens.phone.callback;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

public interface UiEventListener {

    void onUiEvent(ZangiUIEventArgs args);

}

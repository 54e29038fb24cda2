/*
 * Base AsyncTask whose background step yields a ServiceResult of a string map; doInBackground
 * always throws AbstractMethodError, so only subclasses that override it can run.
 */
package com.zalrebex.zangi.core.services.impl;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.Map;

class MapResultAsyncTask extends AsyncTask<Void, Void, ServiceResult<Map<String, String>>> {
    @Override
    protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
        throw new AbstractMethodError();
    }
}

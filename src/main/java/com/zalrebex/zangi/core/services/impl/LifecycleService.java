/*
 * Singleton service with a private constructor, reached only through getInstance and a lazily
 * loaded holder; start and stop do no work and always report success.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.api.ServiceHandle;

public class LifecycleService extends ZangiBaseService implements ServiceHandle {

    public static LifecycleService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private LifecycleService() {
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    private static class InstanceHolder {
        private static final LifecycleService INSTANCE = new LifecycleService();
    }
}

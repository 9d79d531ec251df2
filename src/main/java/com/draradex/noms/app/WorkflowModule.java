package com.draradex.noms.app;

import com.google.inject.AbstractModule;

/**
 * The program's Guice module (enabled in application.conf): starts the engine eagerly with the server.
 * The routes are named by play.http.router (AppRouter).
 */
public class WorkflowModule extends AbstractModule {

    @Override
    protected void configure() {
        // Eager, so WorkflowStart's constructor runs at server start rather than on first
        // injection.
        bind(WorkflowStart.class).asEagerSingleton();
    }
}

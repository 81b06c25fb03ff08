package app.delegate;

import app.component.ComponentHost;
import app.component.DelegateProvider;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class ComponentDelegate {
    @Deprecated
    public abstract void dumpState(String prefix, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args);

    public abstract void start();

    /**
     * The host must be both a ComponentHost and a DelegateProvider, and its store is handed to the
     * delegate when it is created.
     */
    public static <T extends ComponentHost & DelegateProvider> ComponentDelegate create(T host) {
        return new ComponentDelegateImpl(host, host.getStore());
    }
}

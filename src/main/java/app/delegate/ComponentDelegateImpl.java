/*
 * A minimal delegate that records its host, marks itself started in start(), and prints both
 * values in dumpState.
 */
package app.delegate;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * The delegate ComponentDelegate.create makes: it keeps its host.
 */
class ComponentDelegateImpl extends ComponentDelegate {
    final LifecycleOwner host;
    /**
     * False until start() runs; nothing in this class sets it back to false.
     */
    boolean started;

    ComponentDelegateImpl(LifecycleOwner host, ViewModelStore store) {
        this.host = host;
    }

    @Override
    public void dumpState(String prefix, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        printWriter.println(prefix + "host=" + host + " started=" + started);
    }

    @Override
    public void start() {
        started = true;
    }
}

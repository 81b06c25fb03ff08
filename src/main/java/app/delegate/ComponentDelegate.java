package app.delegate;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class ComponentDelegate {
    @Deprecated
    public abstract void dumpState(String prefix, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args);

    public abstract void start();

    /**
     * The host must be both a LifecycleOwner and a ViewModelStoreOwner, and its store is handed to the
     * delegate when it is created.
     */
    public static <T extends LifecycleOwner & ViewModelStoreOwner> ComponentDelegate create(T host) {
        return new ComponentDelegateImpl(host, host.getViewModelStore());
    }
}

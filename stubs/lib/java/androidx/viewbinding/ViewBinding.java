// Stand-in for androidx.viewbinding (not served by the registries here): the interface that
// every class in databinding/ implements.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}

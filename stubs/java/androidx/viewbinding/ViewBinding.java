// Stand-in for androidx.viewbinding (not served by the registry): the one member the app's
// generated binding implements.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class that binds the views of one inflated layout. */
public interface ViewBinding {
  /** The top view of the bound layout. */
  @NonNull
  View getRoot();
}

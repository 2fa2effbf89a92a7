/*
 * Binds the enroll layout, a ScrollView holding three MaterialButtons and a TextInputEditText, to
 * typed public fields. Both inflate overloads build the tree from R.layout.activity_enroll and
 * pass it to bind. bind looks up each required child by id and either builds the binding or throws
 * naming the first missing id.
 */
package it.mitevia.phonecheck.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import it.mitevia.phonecheck.R;

public final class ActivityEnrollBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnEnroll;

  @NonNull
  public final MaterialButton btnPaste;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final TextInputEditText inputToken;

  private ActivityEnrollBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnEnroll,
      @NonNull MaterialButton btnPaste, @NonNull MaterialButton btnScan,
      @NonNull TextInputEditText inputToken) {
    this.rootView = rootView;
    this.btnEnroll = btnEnroll;
    this.btnPaste = btnPaste;
    this.btnScan = btnScan;
    this.inputToken = inputToken;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnrollBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout attributes from the XML are not turned into layout
    // params, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnrollBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding afterward keeps root as the layout's own top view rather
    // than parent, which bind casts to ScrollView; attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_enroll, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnrollBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup leaves the labeled block with id still holding the failing id; lookups run
    // in a fixed order, so only the first missing view is reported.
    missingId: {
      id = R.id.btnEnroll;
      MaterialButton btnEnroll = ViewBindings.findChildViewById(rootView, id);
      if (btnEnroll == null) {
        break missingId;
      }

      id = R.id.btnPaste;
      MaterialButton btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      id = R.id.btnScan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.inputToken;
      TextInputEditText inputToken = ViewBindings.findChildViewById(rootView, id);
      if (inputToken == null) {
        break missingId;
      }

      // The cast requires the root itself to be a ScrollView; any other root throws
      // ClassCastException, but only after all four children were found.
      return new ActivityEnrollBinding((ScrollView) rootView, btnEnroll, btnPaste, btnScan,
          inputToken);
    }
    // For a missing btnPaste this yields the package-qualified name ending in id/btnPaste; an id
    // unknown to the resources makes getResourceName throw NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

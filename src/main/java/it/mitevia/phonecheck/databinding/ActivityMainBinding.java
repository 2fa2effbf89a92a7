/*
 * Binds the main layout, a ScrollView holding four MaterialButtons, a ProgressBar and four
 * TextViews, to typed public fields. Both inflate overloads build the tree from
 * R.layout.activity_main and pass it to bind. bind looks up each required child by id and either
 * builds the binding or throws naming the first missing id. The binding keeps references only and
 * has no behavior of its own beyond getRoot.
 */
package it.mitevia.phonecheck.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import it.mitevia.phonecheck.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAnalyze;

  @NonNull
  public final MaterialButton btnReport;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final MaterialButton btnShizuku;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView txtDevice;

  @NonNull
  public final TextView txtShizuku;

  @NonNull
  public final TextView txtStatus;

  @NonNull
  public final TextView verdict;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAnalyze,
      @NonNull MaterialButton btnReport, @NonNull MaterialButton btnReset,
      @NonNull MaterialButton btnShizuku, @NonNull ProgressBar progress,
      @NonNull TextView txtDevice, @NonNull TextView txtShizuku, @NonNull TextView txtStatus,
      @NonNull TextView verdict) {
    this.rootView = rootView;
    this.btnAnalyze = btnAnalyze;
    this.btnReport = btnReport;
    this.btnReset = btnReset;
    this.btnShizuku = btnShizuku;
    this.progress = progress;
    this.txtDevice = txtDevice;
    this.txtShizuku = txtShizuku;
    this.txtStatus = txtStatus;
    this.verdict = verdict;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout attributes from the XML are not turned into layout
    // params, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding afterward keeps root as the layout's own top view rather
    // than parent, so the ScrollView cast in bind holds; attachToParent true with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup leaves the labeled block with id still holding the failing id; the nine
    // lookups run in a fixed order, so only the first missing view is reported. For example, when
    // both txtDevice and verdict are absent, only txtDevice is named.
    missingId: {
      id = R.id.btnAnalyze;
      MaterialButton btnAnalyze = ViewBindings.findChildViewById(rootView, id);
      if (btnAnalyze == null) {
        break missingId;
      }

      id = R.id.btnReport;
      MaterialButton btnReport = ViewBindings.findChildViewById(rootView, id);
      if (btnReport == null) {
        break missingId;
      }

      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnShizuku;
      MaterialButton btnShizuku = ViewBindings.findChildViewById(rootView, id);
      if (btnShizuku == null) {
        break missingId;
      }

      id = R.id.progress;
      // The declared local type fixes what findChildViewById returns; a view with this id but an
      // unrelated class fails with ClassCastException here rather than with the missing-view
      // message.
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.txtDevice;
      TextView txtDevice = ViewBindings.findChildViewById(rootView, id);
      if (txtDevice == null) {
        break missingId;
      }

      id = R.id.txtShizuku;
      TextView txtShizuku = ViewBindings.findChildViewById(rootView, id);
      if (txtShizuku == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      id = R.id.verdict;
      TextView verdict = ViewBindings.findChildViewById(rootView, id);
      if (verdict == null) {
        break missingId;
      }

      // The cast requires the root itself to be a ScrollView; any other root throws
      // ClassCastException, but only after all nine children were found.
      return new ActivityMainBinding((ScrollView) rootView, btnAnalyze, btnReport, btnReset,
          btnShizuku, progress, txtDevice, txtShizuku, txtStatus, verdict);
    }
    // The thrown message carries the package-qualified resource name, ending in id/verdict when
    // verdict is the first view missing; an id unknown to the resources makes getResourceName
    // throw NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the R.layout.activity_wellcome tree and exposes only its root, with no named child views.
 * inflate builds the tree and passes it to bind, which performs just a null check and a cast.
 */
package com.dalnonia.ianygo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dalnonia.ianygo.R;

public final class ActivityWellcomeBinding implements ViewBinding {
    /**
     * This is the single field: the layout root, typed as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    private ActivityWellcomeBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWellcomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWellcomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // addView runs only when attachToParent is true, and it needs a non-null parent in that
        // case.
        View root = inflater.inflate(R.layout.activity_wellcome, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWellcomeBinding bind(@NonNull View rootView) {
        // No ID lookups are made here. A null root is the only case checked, and it throws
        // NullPointerException.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // This throws ClassCastException if the layout's root is anything other than a
        // LinearLayout.
        return new ActivityWellcomeBinding((LinearLayout) rootView);
    }
}

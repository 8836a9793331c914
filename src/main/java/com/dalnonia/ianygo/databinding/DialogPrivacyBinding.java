/*
 * Binds the R.layout.dialog_privacy tree, which has a ConstraintLayout root, two buttons and two
 * text views. inflate creates the tree and passes it to bind. bind looks up each child in a fixed
 * order and either constructs the binding or throws a NullPointerException naming the first
 * missing ID.
 */
package com.dalnonia.ianygo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnonia.ianygo.R;

public final class DialogPrivacyBinding implements ViewBinding {
    /**
     * The root is private and returned through getRoot as a ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button agree;

    @NonNull
    public final TextView content;

    @NonNull
    public final Button noAgree;

    @NonNull
    public final TextView title;

    private DialogPrivacyBinding(@NonNull ConstraintLayout rootView, @NonNull Button agree,
            @NonNull TextView content, @NonNull Button noAgree, @NonNull TextView title) {
        this.rootView = rootView;
        this.agree = agree;
        this.content = content;
        this.noAgree = noAgree;
        this.title = title;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPrivacyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent true needs a non-null parent. Otherwise addView throws
        // NullPointerException after the tree has already been inflated.
        View root = inflater.inflate(R.layout.dialog_privacy, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPrivacyBinding bind(@NonNull View rootView) {
        int id;
        // The lookup order is agree, content, no_agree, then title. id is updated before each
        // lookup, so a break reports the first view in that order that is absent.
        missingId: {
            id = R.id.agree;
            Button agree = ViewBindings.findChildViewById(rootView, id);
            if (agree == null) {
                break missingId;
            }

            id = R.id.content;
            TextView content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.no_agree;
            Button noAgree = ViewBindings.findChildViewById(rootView, id);
            if (noAgree == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // This cast throws ClassCastException if the layout's root is not a ConstraintLayout.
            return new DialogPrivacyBinding((ConstraintLayout) rootView, agree, content, noAgree,
                    title);
        }
        // Only a break leads here. For example, a missing no_agree leaves id equal to
        // R.id.no_agree, and its resource name ends the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

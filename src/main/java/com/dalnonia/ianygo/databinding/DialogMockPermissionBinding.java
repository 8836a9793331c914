/*
 * Binds the R.layout.dialog_mock_permission tree, with a FrameLayout root, two buttons, a text
 * view and a PermissionView. inflate builds the tree and hands it to bind. bind looks up the four
 * children in order and either builds the binding or throws with the resource name of the first
 * one it could not find.
 */
package com.dalnonia.ianygo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnonia.ianygo.common.view.PermissionView;

import com.dalnonia.ianygo.R;

public final class DialogMockPermissionBinding implements ViewBinding {
    /**
     * The root is private and returned by getRoot as a FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button buttonClose;

    @NonNull
    public final Button buttonOpen;

    @NonNull
    public final TextView content;

    /**
     * image is typed as PermissionView. A different class under the image ID fails with
     * ClassCastException when bind assigns it.
     */
    @NonNull
    public final PermissionView image;

    private DialogMockPermissionBinding(@NonNull FrameLayout rootView, @NonNull Button buttonClose,
            @NonNull Button buttonOpen, @NonNull TextView content, @NonNull PermissionView image) {
        this.rootView = rootView;
        this.buttonClose = buttonClose;
        this.buttonOpen = buttonOpen;
        this.content = content;
        this.image = image;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogMockPermissionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogMockPermissionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout parameters without attaching. Attaching happens only through
        // addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_mock_permission, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogMockPermissionBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the ID of the lookup in progress, so a break carries the failing ID out
        // of the block.
        missingId: {
            id = R.id.button_close;
            Button buttonClose = ViewBindings.findChildViewById(rootView, id);
            if (buttonClose == null) {
                break missingId;
            }

            id = R.id.button_open;
            Button buttonOpen = ViewBindings.findChildViewById(rootView, id);
            if (buttonOpen == null) {
                break missingId;
            }

            id = R.id.content;
            TextView content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.image;
            PermissionView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            // The root must be a FrameLayout, or this cast throws ClassCastException.
            return new DialogMockPermissionBinding((FrameLayout) rootView, buttonClose, buttonOpen,
                    content, image);
        }
        // If button_open were absent, id would still hold R.id.button_open and the message would
        // end with that ID's resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

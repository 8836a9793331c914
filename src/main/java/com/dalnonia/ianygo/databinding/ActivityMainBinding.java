/*
 * Binds the R.layout.activity_main tree: it inflates the tree, then looks up seven required
 * children below the root and keeps them in final fields. A missing child stops bind with a
 * NullPointerException naming that child's ID. The layout field and getRoot refer to the same root
 * object, so changing one changes what the other shows.
 */
package com.dalnonia.ianygo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnonia.ianygo.common.view.PermissionView;

import com.dalnonia.ianygo.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * The root is private and exposed through getRoot as a ConstraintLayout, the same object that
     * the public layout field holds.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView about;

    @NonNull
    public final RelativeLayout bar;

    @NonNull
    public final Button buttonBg;

    @NonNull
    public final TextView content;

    @NonNull
    public final ConstraintLayout layout;

    @NonNull
    public final PermissionView mainIcon;

    /**
     * The field keeps its name from the pikmin_step_entrance ID, since each field name is the
     * camel-case form of its view's ID.
     */
    @NonNull
    public final TextView pikminStepEntrance;

    @NonNull
    public final TextView title;

    private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView about,
            @NonNull RelativeLayout bar, @NonNull Button buttonBg, @NonNull TextView content,
            @NonNull ConstraintLayout layout, @NonNull PermissionView mainIcon,
            @NonNull TextView pikminStepEntrance, @NonNull TextView title) {
        this.rootView = rootView;
        this.about = about;
        this.bar = bar;
        this.buttonBg = buttonBg;
        this.content = content;
        this.layout = layout;
        this.mainIcon = mainIcon;
        this.pikminStepEntrance = pikminStepEntrance;
        this.title = title;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only shapes the root's layout parameters here. Attaching happens solely
        // through addView, and that call needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // The lookups run in field order, and id is updated before each one, so the exception
        // reports the first absent view in that order.
        missingId: {
            id = R.id.about;
            ImageView about = ViewBindings.findChildViewById(rootView, id);
            if (about == null) {
                break missingId;
            }

            id = R.id.bar;
            RelativeLayout bar = ViewBindings.findChildViewById(rootView, id);
            if (bar == null) {
                break missingId;
            }

            id = R.id.button_bg;
            Button buttonBg = ViewBindings.findChildViewById(rootView, id);
            if (buttonBg == null) {
                break missingId;
            }

            id = R.id.content;
            TextView content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            // layout is the root itself rather than a child, and findChildViewById searches only
            // below the root, so this is a plain cast with no null check. It throws
            // ClassCastException if the root is not a ConstraintLayout.
            ConstraintLayout layout = (ConstraintLayout) rootView;

            id = R.id.main_icon;
            // The found view is cast to PermissionView when it is assigned. A view of another
            // class under main_icon throws ClassCastException instead of being reported as
            // missing.
            PermissionView mainIcon = ViewBindings.findChildViewById(rootView, id);
            if (mainIcon == null) {
                break missingId;
            }

            id = R.id.pikmin_step_entrance;
            TextView pikminStepEntrance = ViewBindings.findChildViewById(rootView, id);
            if (pikminStepEntrance == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The root is cast a second time here, so the first argument and layout are the same
            // instance.
            return new ActivityMainBinding((ConstraintLayout) rootView, about, bar, buttonBg, content,
                    layout, mainIcon, pikminStepEntrance, title);
        }
        // getResourceName turns the saved id into a readable name, for example one ending in
        // id/button_bg when that button is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

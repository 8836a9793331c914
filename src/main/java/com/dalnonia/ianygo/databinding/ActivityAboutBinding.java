/*
 * Holds direct references to the views of the R.layout.activity_about tree, so callers do not have
 * to search by ID again. Both inflate overloads build the tree and pass its root to bind. bind can
 * also wrap a tree that was inflated elsewhere. It looks up each required child in a fixed order,
 * and it either constructs the binding or throws on the first view it cannot find.
 */
package com.dalnonia.ianygo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnonia.ianygo.R;

public final class ActivityAboutBinding implements ViewBinding {
    /**
     * The root is kept private and reached through getRoot, whose return type narrows
     * ViewBinding's View to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each public view field is final. Only bind calls the private constructor, and bind stops at
     * the first null lookup, so no field is ever null once an instance exists.
     */
    @NonNull
    public final ImageView backBtn;

    @NonNull
    public final RelativeLayout bar;

    @NonNull
    public final TextView copyright;

    @NonNull
    public final TextView date;

    @NonNull
    public final ImageView logo;

    @NonNull
    public final TextView name;

    @NonNull
    public final TextView site;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView version;

    private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull ImageView backBtn,
            @NonNull RelativeLayout bar, @NonNull TextView copyright, @NonNull TextView date,
            @NonNull ImageView logo, @NonNull TextView name, @NonNull TextView site,
            @NonNull TextView title, @NonNull TextView version) {
        this.rootView = rootView;
        this.backBtn = backBtn;
        this.bar = bar;
        this.copyright = copyright;
        this.date = date;
        this.logo = logo;
        this.name = name;
        this.site = site;
        this.title = title;
        this.version = version;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout parameters from a container and is never
        // attached to one.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attach set to false, so the root's layout parameters are built
        // for that parent while attaching is left to addView below. attachToParent set to true
        // with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.activity_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAboutBinding bind(@NonNull View rootView) {
        // id is set before every lookup, so after a break out of the labelled block it still holds
        // the ID that was not found.
        int id;
        missingId: {
            id = R.id.back_btn;
            // findChildViewById searches beneath rootView. If both date and logo were absent, only
            // date would be reported, because the lookups run in this order.
            ImageView backBtn = ViewBindings.findChildViewById(rootView, id);
            if (backBtn == null) {
                break missingId;
            }

            id = R.id.bar;
            RelativeLayout bar = ViewBindings.findChildViewById(rootView, id);
            if (bar == null) {
                break missingId;
            }

            id = R.id.copyright;
            TextView copyright = ViewBindings.findChildViewById(rootView, id);
            if (copyright == null) {
                break missingId;
            }

            id = R.id.date;
            TextView date = ViewBindings.findChildViewById(rootView, id);
            if (date == null) {
                break missingId;
            }

            id = R.id.logo;
            ImageView logo = ViewBindings.findChildViewById(rootView, id);
            if (logo == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.site;
            TextView site = ViewBindings.findChildViewById(rootView, id);
            if (site == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.version;
            TextView version = ViewBindings.findChildViewById(rootView, id);
            if (version == null) {
                break missingId;
            }

            // This cast throws ClassCastException if the layout's top view is not a LinearLayout.
            return new ActivityAboutBinding((LinearLayout) rootView, backBtn, bar, copyright, date,
                    logo, name, site, title, version);
        }
        // Only a break reaches this line. getResourceName turns the saved int into its
        // package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

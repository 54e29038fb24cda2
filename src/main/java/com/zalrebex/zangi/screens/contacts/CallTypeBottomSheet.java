/*
 * Shows a bottom-sheet dialog that lists call types from a caller-supplied adapter, under an
 * optional contact-name header with a divider. Callers set the title, adapter, listeners and name
 * visibility before showing it. onCreateView applies those stored values to the newly inflated
 * views, and onStart applies a dim amount to the dialog window. Arguments can pick a dim of 0 or
 * 0.6. Tapping a row dismisses the sheet and reports the row position, and any dismissal notifies
 * the dismiss listener.
 */
package com.zalrebex.zangi.screens.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.callui.CallTypeSelectListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CallTypeBottomSheet extends BottomSheetDialogFragment {

    private String title;
    private DismissListener dismissListener;
    private BaseAdapter adapter;
    private TextView contactNameView;
    private View dividerLine;
    private boolean nameVisible;
    private float dimAmount = 0.6f;
    private CallTypeSelectListener callTypeListener;

    /**
     * Does nothing before inflation because the views are still null; onCreateView reapplies the
     * stored nameVisible flag, so a call made earlier still takes effect.
     */
    private void updateNameVisibility(boolean visible) {
        if (contactNameView != null) {
            if (visible) {
                contactNameView.setVisibility(View.VISIBLE);
                dividerLine.setVisibility(View.VISIBLE);
            } else {
                contactNameView.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dismisses first, then reports the list position rather than the row id, so positions must
     * match the adapter's row order.
     */
    private void onCallTypeClicked(AdapterView parent, View view, int position, long id) {
        dismiss();
        if (callTypeListener != null) {
            callTypeListener.onCallTypeSelected(position);
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setContactNameVisible(boolean visible) {
        nameVisible = visible;
        updateNameVisibility(visible);
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setCallTypeListener(CallTypeSelectListener callTypeListener) {
        this.callTypeListener = callTypeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_layout, container, false);
        contactNameView = view.findViewById(R.id.contact_name);
        dividerLine = view.findViewById(R.id.divider_line);

        // The title is copied only at inflation, so setTitle has to be called before the sheet is
        // shown.
        contactNameView.setText(title);
        updateNameVisibility(nameVisible);

        // getBoolean defaults to false, so a missing key gives 0.6, while true gives 0.0; without
        // arguments the field keeps its initial 0.6.
        if (getArguments() != null) {
            dimAmount = getArguments().getBoolean("DimAmountMinValue") ? 0.0f : 0.6f;
        }
        ListView callTypeList = view.findViewById(R.id.call_type_list);
        callTypeList.setAdapter(adapter);
        callTypeList.setOnItemClickListener((parent, view1, position, id) -> onCallTypeClicked(parent, view1, position, id));
        return view;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        // The listener is notified before the base class finishes dismissing.
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // dimAmount is read here, after onCreateView has resolved it from the arguments.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        // The window ignores dimAmount unless FLAG_DIM_BEHIND is set.
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Adds this sheet through its own transaction, skipping a missing manager
    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            if (transaction != null) {
                transaction.add(this, tag);
                transaction.commit();
            }
        }
    }

    /**
     * Called from onDismiss, whether the sheet closes by a row tap or otherwise.
     */
    public interface DismissListener {
        void onDismissed();
    }
}

package net.brineza.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Wraps AlertDialog.Builder. */
public class AlertDialogBuilderAdapter {
    private final AlertDialog.Builder m_builder;

    public AlertDialogBuilderAdapter(Context context) {
        m_builder = new AlertDialog.Builder(context);
    }

    public AlertDialogBuilderAdapter setTitle(CharSequence title) {
        m_builder.setTitle(title);
        return this;
    }

    public AlertDialogBuilderAdapter setMessage(CharSequence message) {
        m_builder.setMessage(message);
        return this;
    }

    public AlertDialogBuilderAdapter setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        m_builder.setPositiveButton(text, listener);
        return this;
    }

    public AlertDialogBuilderAdapter setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        m_builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialogBuilderAdapter setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        m_builder.setItems(items, listener);
        return this;
    }

    public AlertDialogBuilderAdapter setView(View view) {
        m_builder.setView(view);
        return this;
    }

    public AlertDialogBuilderAdapter setCancelable(boolean cancelable) {
        m_builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialogBuilderAdapter setOnCancelListener(DialogInterface.OnCancelListener listener) {
        m_builder.setOnCancelListener(listener);
        return this;
    }

    public AlertDialog create() {
        return m_builder.create();
    }
}

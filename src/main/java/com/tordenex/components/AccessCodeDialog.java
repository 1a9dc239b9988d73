/*
 * Shows a title-less dialog where the user types an access code and hands it, together with the
 * redeem flag and book id, to the BookshelfMediator's setBookAttribute. Constructing the object
 * inflates the layout, wires the listeners and shows the dialog at once, so setRedeemMode has to
 * be called before the user submits. The done button stays disabled until the field holds
 * non-blank text, and submitting by button or by the Enter key dismisses the dialog first. A
 * separate link opens a web page for generating a code, built from the current session id.
 */
package com.tordenex.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.SessionState;

import com.taldatra.openpage.R;
import com.taldatra.util.AppConstants2;
import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.main.ReaderState;
import com.tordenex.webview.WebviewActivity;

public class AccessCodeDialog {

    private Dialog dialog;
    private EditText codeInput;
    private Button doneButton;
    private TextView generateAccessCodeLink;

    private BookshelfMediator _callback;
    /**
     * Defaults to false and is read only when a code is submitted.
     */
    private boolean redeemMode;
    /**
     * Stays null when the constructor without a book id is used.
     */
    private String bookId;

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every click closes the dialog before the switch, so the cancel button needs no case
            // of its own and falls through to default.
            dialog.dismiss();
            switch (v.getId()) {
                case R.id.btn_done: {
                    String code = codeInput.getText().toString();
                    // An empty field is not submitted, but the dialog has already been dismissed.
                    if (!code.equals(""))
                        _callback.setBookAttribute(code, redeemMode, bookId);
                }
                break;
                case R.id.txtGenerateAccessCode:
                    openGenerateAccessCode();
                    break;
                default:
                    break;
            }
        }
    };

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Whitespace-only text counts as empty, so the done button stays disabled for it.
            if(!TextUtils.isEmpty(s.toString().trim()))
                enableView(doneButton);
            else
                disableView(doneButton);


        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // If the event is a key-up event on the "enter" button
            if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
                // Perform action on key press
                String code = codeInput.getText().toString();
                // With an empty field the method returns false, leaving the Enter key event
                // unconsumed and the dialog open.
                if (!code.equals("")) {
                    dialog.dismiss();
                    _callback.setBookAttribute(code, redeemMode, bookId);
                    return true;
                }
            }
            return false;
        }
    };

    public AccessCodeDialog(Activity activity, int dialogLayout,
            c.a.a.a.b.e callback, String bookId) {
        // The cast throws ClassCastException if the callback is not a BookshelfMediator; bookId is
        // set after the delegated constructor has already shown the dialog, which works because
        // bookId is only read on submit.
        this(activity, dialogLayout, (BookshelfMediator) callback);
        this.bookId = bookId;
    }

    public AccessCodeDialog(Activity activity, int dialogLayout,
            BookshelfMediator callback){

        _callback = callback;
        dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogLayout);

        initViews();
    }

    private void initViews() {

        generateAccessCodeLink = (TextView) dialog
                .findViewById(R.id.txtGenerateAccessCode);
        codeInput = (EditText) dialog.findViewById(R.id.edt_code);
        doneButton = (Button) dialog.findViewById(R.id.btn_done);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

        // Starts disabled because the field begins empty and the text watcher only reacts to later
        // changes.
        disableView(doneButton);

        doneButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        codeInput.setOnKeyListener(keyListener);
        codeInput.addTextChangedListener(textWatcher);
        generateAccessCodeLink.setOnClickListener(clickListener);

        // When version equals 2 the link keeps the text and visibility its layout gives it.
        if(AppConstants2.version != 2) {
            // Both resource flags must be true for the underlined link to show; otherwise it is
            // removed from the layout with GONE.
            if (dialog.getContext().getResources()
                    .getBoolean(R.bool.op2_showRedeemAccessCode) &&
                    dialog.getContext().getResources()
                            .getBoolean(R.bool.op2_showGenerateAccessCodeLink)) {

                String styledText = dialog.getContext().getString(R.string.op2_GENERATE_ACCESS_CODE);
                generateAccessCodeLink.setText(Html.fromHtml(styledText));
                generateAccessCodeLink
                        .setPaintFlags(generateAccessCodeLink.getPaintFlags()
                                | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                generateAccessCodeLink.setVisibility(View.GONE);
            }
        }

        // Showing happens here, so building an AccessCodeDialog is enough to display it.
        dialog.show();
    }

    public void openGenerateAccessCode() {

        SessionState app = SessionState.getInstance();
        // Without an active session nothing opens.
        if (!app.isActive()) {
            return;
        }

        Intent i = new Intent(dialog.getContext(), WebviewActivity.class);
        // The URL is the service base path, then acg/home/, the selected path, a slash and the
        // session id.
        i.putExtra("url", AppConstants2.serviceBasePathKey
                + "acg/home/"
                + ReaderState.selectedPath
                + "/"
                + app.getSessionId());
        i.putExtra("title",
                dialog.getContext().getString(R.string.op2_GENERATE_ACCESS_CODE));
        dialog.getContext().startActivity(i);
    }

    public void disableView(View button){
        // Half alpha greys the view out alongside disabling it.
        button.setAlpha(0.5f);
        button.setEnabled(false);
    }

    public void setRedeemMode(boolean mode){
        this.redeemMode = mode;
    }

    public void enableView(View button) {
        button.setAlpha(1.0f);
        button.setEnabled(true);
    }
}

/*
 * Shows a title-less dialog with a page-number field and Done and Cancel buttons; the constructor
 * opens it at once with the soft keyboard visible. Confirming with Done, or by releasing Enter,
 * closes the dialog. The typed text then goes to the GotoPageListener with the flag false. The
 * dialog is already showing before setListener can be called, so the listener must be set before
 * the user confirms.
 */
package com.tordenex.reader.navigation;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.taldatra.openpage.R;

public class GotoPageDialog
{

    private Dialog dialog;
    private EditText pageField;
    private Button doneButton;
    private GotoPageListener listener;
    private Resources resources;


    public GotoPageDialog(Activity p_cxt, int p_layoutId, Resources p_resources)
    {
        dialog = new Dialog(p_cxt);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(p_layoutId);
        resources = p_resources;
        // initViews ends by showing the dialog, so the layout passed in must contain the page
        // field and both buttons.
        initViews();
    }

    private void initViews()
    {
        pageField = (EditText) dialog.findViewById(R.id.edt_page_number);
        doneButton = (Button) dialog.findViewById(R.id.btn_done);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        // Done starts disabled, and only the text watcher enables it, once the field holds a
        // non-blank character.
        doneButton.setEnabled(false);

        doneButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        pageField.setOnKeyListener(keyListener);
        pageField.addTextChangedListener(textWatcher);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View p_v)
        {
            // The dialog is dismissed before the button id is checked, so Cancel simply closes it.
            dialog.dismiss();
            switch (p_v.getId())
            {
                case R.id.btn_done:
                    String pageNumber = pageField.getText().toString();
                    // The text is sent untrimmed. Done can only be pressed once the text has a
                    // non-blank character, so " 12 " is sent as it is.
                    if (!pageNumber.equals(""))
                    {
                        listener.sendPageRequest(pageNumber, false);
                    }
                    break;
                default:
                    break;
            }

        }
    };

    TextWatcher textWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Because the text is trimmed, whitespace-only input keeps Done disabled. The
            // background drawable is swapped together with the enabled state, so the button also
            // looks disabled.
            if (!TextUtils.isEmpty(s.toString().trim()))
            {
                doneButton.setEnabled(true);
                doneButton.setBackgroundDrawable(resources.getDrawable(R.drawable.op2_goto_btn_enable));
            }
            else
            {
                doneButton.setEnabled(false);
                doneButton.setBackgroundDrawable(resources.getDrawable(R.drawable.op2_goto_btn_disable));
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener()
    {

        @Override
        public boolean onKey(View p_v, int p_keyCode, KeyEvent p_evt)
        {
            // If the keydown is enter key and key is up
            if ((KeyEvent.KEYCODE_ENTER == p_keyCode) && (KeyEvent.ACTION_UP == p_evt.getAction()))
            {
                String pageNumber = pageField.getText().toString();
                // This path does not depend on Done's enabled state and checks only for an empty
                // string. An empty field leaves the dialog open and passes the key event on.
                if (!pageNumber.equals(""))
                {
                    dialog.dismiss();
                    listener.sendPageRequest(pageNumber, false);
                    // If it is enter key then return true.
                    return true;
                }
                else
                {
                    return false;
                }
            }
            // Other keys, and Enter's key-down, are not consumed, so the field handles them as
            // usual.
            return false;
        }
    };

    public void setListener(GotoPageListener p_listener)
    {
        listener = p_listener;
    }

}

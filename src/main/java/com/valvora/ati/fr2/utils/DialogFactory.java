/*
 * Builds themed AlertDialog.Builder objects for two kinds of dialog: message dialogs with either
 * one neutral button or a positive and a negative button, and dialogs whose body is an inflated
 * layout. It can also create and show the finished dialog. The short overloads fill the omitted
 * icons and listeners with null and delegate to the longest overload of the same name, so all
 * defaulting happens in one place. Callers build first, adjust the builder if needed, and then
 * hand it to one of the two show methods. The show methods turn a null builder into a null dialog,
 * so a null returned by a builder method reaches the caller as a null dialog.
 */
package com.valvora.ati.fr2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.valvora.ati.fr2.R;

/**
 * Holds only static methods. Every builder method uses R.style.CustomDialogTheme, so restyling all
 * dialogs means changing that one style.
 */
public final class DialogFactory
{
    /**
     * Leaves the listener null, so the neutral button only dismisses the dialog; a null buttonText
     * falls back to the platform OK label.
     */
    public static AlertDialog.Builder createSingleButtonDialog(Context context,
                                                                     Drawable icon,
                                                                     CharSequence title,
                                                                     CharSequence message,
                                                                     String buttonText)
    {
        return createSingleButtonDialog(context, icon , title, message, buttonText, null);
    }

    /**
     * Adds an optional icon on the neutral button and passes a null listener on to the full
     * overload.
     */
    public static AlertDialog.Builder createSingleButtonDialog(Context context,
                                                               Drawable icon,
                                                               CharSequence title,
                                                               CharSequence message,
                                                               String buttonText,
                                                               Drawable buttonIcon)
    {
        return createSingleButtonDialog(context, icon , title, message, buttonText, buttonIcon, null);
    }

    public static AlertDialog.Builder createSingleButtonDialog(Context context,
                                                               Drawable icon,
                                                               CharSequence title,
                                                               CharSequence message,
                                                               String buttonText,
                                                               Drawable buttonIcon,
                                                               DialogInterface.OnClickListener buttonListener)
    {
        AlertDialog.Builder builder = null;

        // A null context yields a null builder before anything is built; the show methods accept
        // that null.
        if (context == null)
            return null;

        builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);

        if (null != title)
        {
            builder.setTitle(title);
        }

        if (null != icon)
        {
            builder.setIcon(icon);
        }

        builder.setMessage(message);

        // The four branches reduce to one rule: the label is buttonText, or the localized
        // android.R.string.ok when it is null, and the listener is passed through as given. For
        // example, a null buttonText with a listener set gives an OK button that runs the
        // listener.
        if (null == buttonText && null == buttonListener)
            builder.setNeutralButton(context.getString(android.R.string.ok), null);
        else if (null != buttonText && null == buttonListener)
            builder.setNeutralButton(buttonText, null);
        else if (null == buttonText)
            builder.setNeutralButton(context.getString(android.R.string.ok), buttonListener);
        else
            builder.setNeutralButton(buttonText, buttonListener);

        // The icon is applied after the button is set; a null buttonIcon leaves the button without
        // an icon.
        if (null != buttonIcon)
            builder.setNeutralButtonIcon(buttonIcon);

        return builder;
    }

    /**
     * Wraps message in a SpannableString and supplies null button icons and listeners, so both
     * buttons just dismiss; null texts fall back to OK and Cancel.
     */
    public static AlertDialog.Builder createTwoButtonDialog(Context context,
                                                            Drawable icon,
                                                            CharSequence title,
                                                            CharSequence message,
                                                            String posBtnText,
                                                            String negBtnText)
    {
        return createTwoButtonDialog(context, icon, title, new SpannableString(message), posBtnText, negBtnText, null, null, null, null);
    }

    /**
     * Same as the shorter overload but with icons on the positive and negative buttons; both
     * listeners stay null.
     */
    public static AlertDialog.Builder createTwoButtonDialog(Context context,
                                                            Drawable icon,
                                                            CharSequence title,
                                                            CharSequence message,
                                                            String posBtnText,
                                                            String negBtnText,
                                                            Drawable posBtnIcon,
                                                            Drawable negBtnIcon)
    {
        return createTwoButtonDialog(context, icon, title, new SpannableString(message), posBtnText, negBtnText, posBtnIcon, negBtnIcon, null, null);
    }

    /**
     * Full two-button message builder. Title and icon are skipped when null, while the message is
     * always set. The positive and negative buttons are configured independently, each with its
     * own text, icon and listener.
     */
    public static AlertDialog.Builder createTwoButtonDialog(final Context context,
                                                            final Drawable icon,
                                                            final CharSequence title,
                                                            final CharSequence message,
                                                            final String posBtnText,
                                                            final String negBtnText,
                                                            final Drawable posBtnIcon,
                                                            final Drawable negBtnIcon,
                                                            final DialogInterface.OnClickListener posBtnListener,
                                                            final DialogInterface.OnClickListener negBtnListener)
    {
        AlertDialog.Builder builder = null;

        if (context == null)
            return null;

        builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);

        if (null != title)
        {
            builder.setTitle(title);
        }

        if (null != icon)
        {
            builder.setIcon(icon);
        }

        builder.setMessage(message);

        // The label is posBtnText, or android.R.string.ok when it is null; posBtnListener is
        // passed through even if null. Example: posBtnText "Save" with no listener gives a Save
        // button that only dismisses.
        if (null == posBtnText && null == posBtnListener)
            builder.setPositiveButton(context.getString(android.R.string.ok), null);
        else if (null != posBtnText && null == posBtnListener)
            builder.setPositiveButton(posBtnText, null);
        else if (null == posBtnText)
            builder.setPositiveButton(context.getString(android.R.string.ok), posBtnListener);
        else
            builder.setPositiveButton(posBtnText, posBtnListener);

        if (null != posBtnIcon)
            builder.setPositiveButtonIcon(posBtnIcon);

        // The same rule applies to the negative button, but its fallback label is
        // android.R.string.cancel, so a call with all nulls yields OK and Cancel buttons.
        if (null == negBtnText && null == negBtnListener)
            builder.setNegativeButton(context.getString(android.R.string.cancel), null);
        else if (null != negBtnText && null == negBtnListener)
            builder.setNegativeButton(negBtnText, null);
        else if (null == negBtnText)
            builder.setNegativeButton(context.getString(android.R.string.cancel), negBtnListener);
        else
            builder.setNegativeButton(negBtnText, negBtnListener);

        if (null != negBtnIcon)
            builder.setNegativeButtonIcon(negBtnIcon);

        return builder;
    }

    /**
     * The body is the inflated diagLayoutID rather than a title and message, and its single button
     * is a positive button, unlike the neutral button of the message overloads. The context must
     * be an Activity because it is cast to reach the layout inflater.
     */
    public static AlertDialog.Builder createSingleButtonDialog(final Context context,
                                                                      final int diagLayoutID,
                                                                      final String posBtnText,
                                                                      final DialogInterface.OnClickListener posBtnListener)
    {
        AlertDialog.Builder builder = null;

        if (context == null)
            return null;

        builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);

        // Inflated with a null parent, so layout_ attributes on the layout's root element are not
        // resolved against any container.
        builder.setView(((Activity)context).getLayoutInflater().inflate(diagLayoutID, null));

        if (null == posBtnText && null == posBtnListener)
            builder.setPositiveButton(context.getString(android.R.string.ok), null);
        else if (null != posBtnText && null == posBtnListener)
            builder.setPositiveButton(posBtnText, null);
        else if (null == posBtnText)
            builder.setPositiveButton(context.getString(android.R.string.ok), posBtnListener);
        else
            builder.setPositiveButton(posBtnText, posBtnListener);

        return builder;
    }

    /**
     * Same as the layout single-button builder, plus a negative button that falls back to
     * android.R.string.cancel when negBtnText is null.
     */
    public static AlertDialog.Builder createTwoButtonDialog(final Context context,
                                                            final int diagLayoutID,
                                                            final String posBtnText,
                                                            final String negBtnText,
                                                            final DialogInterface.OnClickListener posBtnListener,
                                                            final DialogInterface.OnClickListener negBtnListener)
    {
        AlertDialog.Builder builder = null;

        if (context == null)
            return null;

        builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);

        builder.setView(((Activity)context).getLayoutInflater().inflate(diagLayoutID, null));

        if (null == posBtnText && null == posBtnListener)
            builder.setPositiveButton(context.getString(android.R.string.ok), null);
        else if (null != posBtnText && null == posBtnListener)
            builder.setPositiveButton(posBtnText, null);
        else if (null == posBtnText)
            builder.setPositiveButton(context.getString(android.R.string.ok), posBtnListener);
        else
            builder.setPositiveButton(posBtnText, posBtnListener);

        if (null == negBtnText && null == negBtnListener)
            builder.setNegativeButton(context.getString(android.R.string.cancel), null);
        else if (null != negBtnText && null == negBtnListener)
            builder.setNegativeButton(negBtnText, null);
        else if (null == negBtnText)
            builder.setNegativeButton(context.getString(android.R.string.cancel), negBtnListener);
        else
            builder.setNegativeButton(negBtnText, negBtnListener);

        return builder;
    }

    /**
     * Adds no builder buttons; the layout supplies its own dismiss button, found by dismissBtnID.
     * Its listener is a View.OnClickListener, so, unlike builder buttons, a click does not close
     * the dialog by itself. The caller's listener has to dismiss the dialog returned by a show
     * method. The context must be an Activity.
     */
    public static AlertDialog.Builder createCustomDialog(final Context context,
                                                   final int diagLayoutID,
                                                   final int dismissBtnID,
                                                   final View.OnClickListener dismissBtnListener)
    {
        AlertDialog.Builder builder = null;

        if (context == null)
            return null;

        builder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);

        View diagRootView = ((Activity)context).getLayoutInflater().inflate(diagLayoutID, null);

        Button btn = diagRootView.findViewById(dismissBtnID);
        // If the layout has no view with dismissBtnID, or no listener is given, the button is left
        // unwired and the dialog still builds.
        if (null != btn && null != dismissBtnListener)
            btn.setOnClickListener(dismissBtnListener);

        builder.setView(diagRootView);

        return builder;
    }

    /**
     * Creates and shows the dialog without touching the builder's cancelable setting, which stays
     * cancelable unless the caller changed it. Returns null for a null builder.
     */
    public static AlertDialog showCancelableDialog(AlertDialog.Builder builder)
    {
        if (null == builder)
            return null;

        AlertDialog diag = builder.create();
        diag.show();

        return diag;
    }

    public static AlertDialog showNonCancelableDialog(AlertDialog.Builder builder)
    {
        if (null == builder)
            return null;

        // Set on the builder before create, so back presses and outside touches do not close this
        // dialog. The flag stays on the builder, so any later dialog created from it is also
        // non-cancelable.
        builder.setCancelable(false);
        AlertDialog diag = builder.create();
        diag.show();

        return diag;
    }
}

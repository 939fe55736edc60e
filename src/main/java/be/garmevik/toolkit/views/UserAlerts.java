/*
 * Shows user-facing messages: long snackbars with white text, modal dialogs titled with the app
 * name, an OK/Cancel dialog whose OK opens a URL, and a dialog listing validation errors. Two
 * static fields hold the current general dialog and validation dialog. Each show method builds a
 * new dialog only when its field is null or not showing, so a message that arrives while one is
 * visible is dropped, not stacked. The clear methods dismiss the dialog and drop the reference, so
 * the next show builds from the caller's context.
 */
package be.garmevik.toolkit.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.ValidationDetails;
import be.garmevik.xtra.android.integration.toolkit.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * User alerts.
 */
public class UserAlerts {

    public static String TAG = "UserAlerts";
    /**
     * Shared by showAlertDialog and showDualAlertDialog, so a visible dialog from either one
     * blocks both.
     */
    private static AlertDialog alertDialog;
    /**
     * Kept apart from alertDialog, so a validation alert can appear while a general alert is
     * showing.
     */
    private static AlertDialog validationAlertDialog;

    /**
     * Show snack bar message.
     *
     * @param currentContext the activity context
     * @param cordinatorView the cordinator view
     * @param message        the message to show
     */
    public static void showSnackBar(Context currentContext, CoordinatorLayout cordinatorView, String message) {
        Snackbar snackBar;
        snackBar = Snackbar.make(cordinatorView, message, Snackbar.LENGTH_LONG);

        // Changing message text color
        TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
        // When the snackbar text view is not found, no snackbar is shown; a toast with the
        // alert_offline string appears instead of the given message.
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
            snackBar.show();
        } else {
            Toast toastError = Toast.makeText(currentContext, currentContext.getResources().getString(R.string.alert_offline), Toast.LENGTH_LONG);
            toastError.show();
        }
    }

    /**
     * Show alert dialog with the given message.
     *
     * @param context the app context
     * @param errMsg  the error message
     */
    public static void showAlertDialog(final Context context, String errMsg) {
        if (errMsg != null) {
            // Example: two calls in a row with "A" then "B" show only "A"; "B" is discarded while
            // "A" is on screen.
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(context,
                        R.style.XtraAlertDialogCustom).create();
                alertDialog.setTitle(context.getString(R.string.toolkit_app_name));
                // Back presses and outside taps do not close it; only the button does.
                alertDialog.setCancelable(false);
                alertDialog.setMessage(errMsg);
                alertDialog.setIcon(R.drawable.xtra_loading_icon);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                            }
                        });

                alertDialog.show();
            }
        } else {
            // A null message is only logged; nothing appears on screen.
            IntegrationUtility.Logc("Error message was NULL:\n");
        }
    }

    public static void showDualAlertDialog(final Context context, String errMsg, String url) {
        if (errMsg != null) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(context,
                        R.style.XtraAlertDialogCustom).create();
                alertDialog.setTitle(context.getString(R.string.toolkit_app_name));
                alertDialog.setCancelable(false);
                alertDialog.setMessage(errMsg);
                alertDialog.setIcon(R.drawable.xtra_loading_icon);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK first opens the URL, then closes the dialog; Cancel only
                                // closes it.
                                UserAlerts.openWebPage(context, url);
                                alertDialog.cancel();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                            }
                        });

                alertDialog.show();
            }
        } else {
            IntegrationUtility.Logc("Error message was NULL:\n");
        }
    }

    public static void openWebPage(Context context, String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // resolveActivity returns null when no installed app can view the URI, and then the call
        // does nothing.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);

        }
    }

    public static void showValidatioAlert(final Context context, ArrayList<ValidationDetails> errMsg) {
        StringBuilder validationfieldDetails = new StringBuilder();

        // Each error message is followed by a newline, so errors "A" and "B" give "A\nB\n". An
        // empty list still shows the dialog with an empty message, and a null list throws at
        // size().
        for (int i = 0; i < errMsg.size(); i++) {
            validationfieldDetails.append(errMsg.get(i).getErrorMsg());
            validationfieldDetails.append("\n");
        }

        if (validationAlertDialog == null || !validationAlertDialog.isShowing()) {
            validationAlertDialog = new AlertDialog.Builder(context,
                    R.style.XtraAlertDialogCustom).create();
            validationAlertDialog.setTitle(context.getString(R.string.toolkit_app_name));
            validationAlertDialog.setCancelable(false);
            validationAlertDialog.setMessage(validationfieldDetails);
            validationAlertDialog.setIcon(R.drawable.xtra_loading_icon);
            validationAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            validationAlertDialog.cancel();
                        }
                    });

            validationAlertDialog.show();
        }
    }

    /**
     * Clear alert dialog.
     */
    public static void clearAlertDialouge() {
        // Setting the field to null makes the next showAlertDialog or showDualAlertDialog build a
        // fresh dialog.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Clears only the validation dialog; alertDialog is left as it is.
     */
    public static void clearValidationAlertDialouge() {
        if (validationAlertDialog != null) {
            if (validationAlertDialog.isShowing()) validationAlertDialog.dismiss();
            validationAlertDialog = null;
        }
    }
}

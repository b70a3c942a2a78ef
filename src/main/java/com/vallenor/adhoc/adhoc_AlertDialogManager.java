package com.vallenor.adhoc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class adhoc_AlertDialogManager {

    /**

      * Function to display simple Alert Dialog

      * @param context - application context

      * @param title - alert dialog title

      * @param message - alert message

      *

     */

        public void showAlertDialog(Context context, String title, String message, Boolean status) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);

        alertDialog.setMessage(message);



        // Setting OK Button

        if (status != null){

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {

            System.exit(0);

        }

        });

        }
        // Showing Alert Message

        alertDialog.show();
    }
}

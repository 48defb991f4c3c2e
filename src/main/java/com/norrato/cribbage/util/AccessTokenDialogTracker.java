/*
 * Dismisses the dialog last handed to setCurrentDialog whenever the access token changes, in
 * either direction, then drops the reference so a later change does nothing until another dialog
 * is registered.
 */
package com.norrato.cribbage.util;

import android.content.DialogInterface;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

public class AccessTokenDialogTracker extends AccessTokenTracker {

    /**
     * Holds at most one dialog; registering a new one replaces the old one without dismissing it.
     */
    DialogInterface currentDialog = null;

    @Override
    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        Log.d("CribbagePro_ATT","onCurrentAccessTokenChanged currentAccessToken:"+currentAccessToken);

        if(currentDialog != null)
        {
            try{
                currentDialog.dismiss();
            }catch(Exception e)
            {
                // may have already exited
                e.printStackTrace();
            }

            currentDialog = null;
        }
    }

    public void setCurrentDialog(DialogInterface dialogInterface)
    {
        currentDialog = dialogInterface;
    }
}

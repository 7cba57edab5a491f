/*
 * Collects the bodies of incoming SMS parts sent from one fixed number and, when any arrived,
 * inserts their joined text as a single row under the notification path of the app's content URI.
 * Messages from other senders are read and logged but not stored.
 */
package com.meldadex.meldadex.broadcast;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.meldadex.meldadex.MeldaDexPreferences;

public class SMSReceiver extends BroadcastReceiver {

    // Only messages from this sender are stored as notifications
    private static String phn_number = "+15555550100";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            // Each PDU is one message part; the bundle must hold a "pdus" array, since its length
            // is read without a check.
            Object[] pdus = (Object[]) bundle.get("pdus");
            final SmsMessage[] messages = new SmsMessage[pdus.length];
            String text = "" ;

            for (int i = 0; i < messages.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                System.out.println("number is : " + messages[i].getOriginatingAddress());

                if(messages[i].getOriginatingAddress().equals(phn_number)){
                    // The parts of one text arrive together; their bodies join in order.
                    text += messages[i].getMessageBody();
                }
            }
            // Nothing is inserted when no part came from the chosen sender.
            if (text.length() > 0) {
                // One row per text, ending in a newline.
                ContentValues values = new ContentValues();
                values.put("text", text + "\n");
                context.getContentResolver().insert(Uri.withAppendedPath(MeldaDexPreferences.CONTENT_URI, "notification"), values);
            }
        }
    }
}

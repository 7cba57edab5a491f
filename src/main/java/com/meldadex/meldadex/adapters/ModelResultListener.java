/*
 * Callback that receives each model result as an Android Message.
 */
package com.meldadex.meldadex.adapters;

import android.os.Message;

public interface ModelResultListener {

    public void modelResult(Message message);
}

/*
 * Handles geofence broadcasts by turning each enter, exit or dwell event into a log line and an
 * automatic ticket redemption for the first triggering geofence, whose request id carries the
 * event id. onReceive stores the context in mContext before anything else, because
 * getTransitionString reads it back through getContext. redeemRsvp builds a Handler on the
 * receiving thread's looper. startRedeemRequest then posts a Runnable to that handler, which
 * builds the redeem URL from the triggering location and event id and starts a RedeemRequest. That
 * request is given the handler, whose handleMessage logs and tracks the outcome and, on success,
 * stores the event id in preferences as the event to open.
 */
package com.meldadex.meldadex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.R;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.service.GeofenceErrorMessages;
import com.meldadex.meldadex.service.RedeemRequest;
import com.meldadex.meldadex.service.ThreadedRequest;

import java.util.ArrayList;
import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    protected static final String TAG = "GeofenceTransitionsIS";
    Context mContext;
    public GeofenceBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This must be set first, because getTransitionString, called further down, reads the
        // context back through getContext.
        mContext = context;
        MeldaDexApplication.sharedInstance.trackEvent("GeofenceBroadcastReceiver", "onReceive");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Test that there's no error.
        if (geofencingEvent.hasError()) {
            // An event with an error is logged and dropped, so no redemption is tried for it.
            String errorMessage = GeofenceErrorMessages.getErrorString(context,
                    geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only these three transition types lead to a redemption; any other value is logged as
        // invalid.
        if ((geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) || (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) || (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL)) {

            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            String geofenceTransitionDetails = getGeofenceTransitionDetails(
                    context,
                    geofenceTransition,
                    triggeringGeofences);

            Log.i(TAG, geofenceTransitionDetails);
            // Only the first triggering geofence is redeemed; the others appear only in the log
            // line. Its request id must be "EventId_" followed by a decimal number, so
            // "EventId_42" becomes 42, and any other form makes parseInt throw
            // NumberFormatException.
            redeemRsvp(Integer.parseInt(triggeringGeofences.get(0).getRequestId().replace("EventId_", "")), geofencingEvent);
        } else {
            Log.e(TAG, "geofence_transition_invalid_type " + geofenceTransition);
        }
    }

    private Context getContext(){
        return mContext;
    }

    /**
     * Builds a line such as "<entered text>: EventId_42, EventId_7", joining every triggering
     * request id with a comma and a space after the transition text.
     */
    private String getGeofenceTransitionDetails(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {

        String geofenceTransitionString = getTransitionString(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ",  triggeringGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeringGeofencesIdsString;
    }

    /**
     * Maps a transition to a string resource; dwell has no case of its own and gets the
     * unknown-transition text.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return getContext().getString(R.string.geofence_transition_entered);
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return getContext().getString(R.string.geofence_transition_exited);
            default:
                return getContext().getString(R.string.unknown_geofence_transition);
        }
    }

    private void redeemRsvp(final Integer eventId, GeofencingEvent geofencingEvent) {
        // The handler is bound to the looper of the thread that calls onReceive, so handleMessage
        // runs there. ThreadedRequest.SUCCESS counts as success and any other code as failure.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != ThreadedRequest.SUCCESS){
                    Log.e(TAG, "Automatic redemption failed");
                    MeldaDexApplication.sharedInstance.trackEvent("GeofenceBroadcastReceiver", "Automatic redemption failed");
                }
                else {
                    // Only the success branch records the event id; a failure is logged and
                    // tracked but stores nothing.
                    MeldaDexPreferences.setEventIdToOpen(eventId.toString());
                    Log.e(TAG, "Automatic redemption success");
                    MeldaDexApplication.sharedInstance.trackEvent("GeofenceBroadcastReceiver", "Automatic redemption success");
                }
            }
        };
        startRedeemRequest(mContext, handler, eventId, geofencingEvent);
    }

    private void startRedeemRequest(final Context context, final Handler handler, final Integer eventId, final GeofencingEvent geofencingEvent){

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // This runs on the handler's thread. SystemUtils.replaceTokens fills the template
                // first, then {latitude}, {longitude} and {event_id} are replaced with the
                // triggering location's coordinates and the event id.
                RedeemRequest request = new RedeemRequest(context, handler,
                        SystemUtils.replaceTokens(MeldaDexPreferences.URL_REDEEM_TICKET, mContext)
                                .replace("{latitude}", geofencingEvent.getTriggeringLocation().getLatitude() + "")
                                .replace("{longitude}", geofencingEvent.getTriggeringLocation().getLongitude() + "")
                                .replace("{event_id}", eventId.toString()));
                request.start();
            }
        };
        try {
            handler.post(runnable);
        }
        catch (SecurityException e) {
            Log.e("Error", e.toString());
        }
    }

}

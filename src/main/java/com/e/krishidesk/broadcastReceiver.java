/*
 * On any received broadcast, checks whether a network is connected or connecting and, if so,
 * starts a user data sync through UserSyncManager. Unlike alarmReceiver, it makes no backup and
 * ignores foreground state, and any exception is only printed.
 */
package com.e.krishidesk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import api.UserSyncManager;

public class broadcastReceiver  extends BroadcastReceiver {
    public broadcastReceiver(){

        Log.d("g","BR called\n");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            Boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();



            if (isConnected){


                new UserSyncManager().syncUserData(context);
            }



        }catch (Exception e){




            e.printStackTrace();
        }
    }
}

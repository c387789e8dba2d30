/*
 * When Firebase refreshes the instance token, fetches the current token without using the returned
 * value.
 */
package com.belsatec.holiscope;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class HoliscopeInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
    }
}

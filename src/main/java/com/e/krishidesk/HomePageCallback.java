/*
 * Keeps the home page activity it receives, as a ClearableEditText.ClearListener.
 */
package com.e.krishidesk;

public class HomePageCallback implements ClearableEditText.ClearListener {

    public final homePageActivity activity;

    public HomePageCallback(homePageActivity activity) {
        this.activity = activity;
    }


}

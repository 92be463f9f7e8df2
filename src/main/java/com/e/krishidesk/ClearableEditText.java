/*
 * Edit text that treats a finger-down on its right-hand compound drawable as a clear tap and
 * passes it to the listener set through setClearButtonListener. A ClearButtonClickListener
 * receives the current text. Any other listener is cast to HomePageCallback, whose activity's
 * pincode array loses the entry equal to the text before loadMerchants runs. Taps elsewhere, or
 * taps with no listener set, go to normal editing.
 */
package com.e.krishidesk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONException;

public class ClearableEditText extends androidx.appcompat.widget.AppCompatEditText {

    /**
     * Empty marker type, so one field can hold either kind of listener; onTouchEvent tells them
     * apart with instanceof and a cast.
     */
    public interface ClearListener {

    }

    /** homePageActivity's chip listener: it is handed the chip's text when the close icon is tapped. */
    public abstract static class ClearButtonClickListener implements ClearListener {
        protected abstract void onClearButtonClicked(CharSequence text);
    }

    public ClearListener clearListener;

    public void setClearButtonListener(ClearListener clearListener) {
        this.clearListener = clearListener;
    }

    public ClearableEditText(Context context) {
        // Passes a null attribute set and style 0, so this constructor only fits views built in
        // code, not inflated from layout XML.
        super(context, null, 0);
    }

    //detect a touch event

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN &&
                this.clearListener != null) {
            //detect touch on the clear icon,
            Drawable clearIcon = getCompoundDrawables()[2];
            // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right icon.
            // A hit is a raw X at or past getRight() minus the icon width: with getRight() 500 and
            // a 48 px icon, any X from 452 counts.
            if (clearIcon != null && event.getRawX() >= (getRight() - clearIcon.getBounds().width())) {
                if (this.clearListener instanceof ClearButtonClickListener) {
                    ((ClearButtonClickListener) this.clearListener).onClearButtonClicked(getText());
                    // Returning true consumes the down event, so the base EditText never handles
                    // this tap.
                    return true;
                }
                // Otherwise the listener must be a HomePageCallback.
                HomePageCallback hpc = (HomePageCallback) this.clearListener;
                String pincode = getText().toString();
                int j = -1;
                int i = 0;

                JSONArray pincodes = hpc.activity.pincodes;
                // j ends as the index of the last match, so with duplicate pincodes only the last
                // one is removed; i advances only when getString succeeds.
                for (int k = 0; k < pincodes.length(); k++) {
                    try {
                        if (pincodes.length() >= 0 && hpc.activity.pincodes.getString(k).equals(pincode)) {
                            j = i;
                        }
                        i += 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // a text that matches no saved pincode removes nothing
                if (j < 0) {
                    return true;
                }
                //remove the matching pincode and reload
                hpc.activity.pincodes.remove(j);
                // Runs after the array has already lost the matched entry, so the reload sees the
                // shortened list.
                hpc.activity.loadMerchants();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}

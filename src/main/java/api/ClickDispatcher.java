/*
 * Routes a view click to the onClick method of one of nine screen classes through a single
 * listener type. Each constructor stores its argument in target and fixes a kind number from 0 to
 * 8. onClick switches on kind and casts target back to the matching class before forwarding the
 * view.
 */
package api;

import android.view.View;

import com.e.krishidesk.addItemActivity;
import com.e.krishidesk.editMerchantProfileActivity;
import com.e.krishidesk.editUserProfileActivity;
import com.e.krishidesk.itemPriceActivity;
import com.e.krishidesk.merchantRegistrationDetailsActivity;
import com.e.krishidesk.tokenActivity;
import com.e.krishidesk.tokenRequestDetailsActivity;
import com.e.krishidesk.userRegisterDetailsActivity;
import com.e.krishidesk.userRegisterValidation;

public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Chosen by the constructor overload and final, so it cannot change; it must match the runtime
     * class of target, or the cast in onClick throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    /**
     * Example: passing an addItemActivity gives kind 0, so onClick takes the first case.
     */
    public ClickDispatcher(addItemActivity addItemActivity) { kind = 0; target = addItemActivity; }
    public ClickDispatcher(editMerchantProfileActivity editMerchantProfileActivity) { kind = 1; target = editMerchantProfileActivity; }
    public ClickDispatcher(editUserProfileActivity editUserProfileActivity) { kind = 2; target = editUserProfileActivity; }
    public ClickDispatcher(itemPriceActivity itemPriceActivity) { kind = 3; target = itemPriceActivity; }
    public ClickDispatcher(merchantRegistrationDetailsActivity merchantRegistrationDetailsActivity) { kind = 4; target = merchantRegistrationDetailsActivity; }
    public ClickDispatcher(tokenActivity tokenActivity) { kind = 5; target = tokenActivity; }
    public ClickDispatcher(tokenRequestDetailsActivity tokenRequestDetailsActivity) { kind = 6; target = tokenRequestDetailsActivity; }
    public ClickDispatcher(userRegisterDetailsActivity userRegisterDetailsActivity) { kind = 7; target = userRegisterDetailsActivity; }
    public ClickDispatcher(userRegisterValidation userRegisterValidation) { kind = 8; target = userRegisterValidation; }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case  0: ((addItemActivity)target).onClick(view); break;
            case  1: ((editMerchantProfileActivity)target).onClick(view); break;
            case  2: ((editUserProfileActivity)target).onClick(view); break;
            case  3: ((itemPriceActivity)target).onClick(view); break;
            case  4: ((merchantRegistrationDetailsActivity)target).onClick(view); break;
            case  5: ((tokenActivity)target).onClick(view); break;
            case  6: ((tokenRequestDetailsActivity)target).onClick(view); break;
            case  7: ((userRegisterDetailsActivity)target).onClick(view); break;
            // Kind 8 and any other value land here, so only a userRegisterValidation target works
            // on this branch.
            default: ((userRegisterValidation)target).onClick(view);
        }
    }
}

package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.e.krishidesk.ActivityStack;

/** The app's base screen: an AppCompat activity; it starts the tracking of open screens in ActivityStack. */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate on every screen's creation, so track is called once per
        // screen created and must cope with repeats.
        ActivityStack.track(getApplication());
        super.onCreate(savedInstanceState);
    }

    /** Whether the screen lets Back leave it; screens that block Back override it. */
    public boolean isBackPressEnabled() {
        // The default lets Back leave the screen.
        return true;
    }
}

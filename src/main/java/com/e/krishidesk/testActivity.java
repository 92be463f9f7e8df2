package com.e.krishidesk;

import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import ss.krishidesk.R;

import base.BaseActivity;

/**
 * Expands and collapses a hidden section inside a card when the arrow button is pressed, animating
 * the layout change.
 */
public class testActivity extends BaseActivity {
    public CardView baseCardView;
    public ImageButton arrowButton;
    public LinearLayout hiddenView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        baseCardView = (CardView)findViewById(R.id.base_cardview);
        arrowButton = (ImageButton)findViewById(R.id.arrow_button);
        hiddenView = (LinearLayout)findViewById(R.id.hidden_view);
        // activity_main keeps this card hidden for MainActivity, which does not use it.
        baseCardView.setVisibility(View.VISIBLE);
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whichever state it is in, the view switches to the other one, and the button
                // icon changes to show the next action.
                if (hiddenView.getVisibility() == View.VISIBLE){
                    // The transition of the hiddenView is carried out by the TransitionManager class.
                    // Here we use an object of the AutoTransition Class to create a default transition.
                    TransitionManager.beginDelayedTransition(baseCardView, new AutoTransition());
                    hiddenView.setVisibility(View.GONE);
                    arrowButton.setImageResource( R.drawable.ic_baseline_circle_24);
                } else {
                    TransitionManager.beginDelayedTransition(baseCardView, new AutoTransition());
                    hiddenView.setVisibility(View.VISIBLE);
                    arrowButton.setImageResource( R.drawable.ic_baseline_add_24);
                }

            }
        });

    }
}

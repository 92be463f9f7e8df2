/*
 * Checks the settings screen and the terms, FAQ and contact screens it opens: moving between them
 * and back, the content each loads from the server, and how each copes with a failed or malformed
 * reply. The next helper asserts the class of each started activity, so a test fails at the step
 * where navigation goes wrong.
 */
package com.e.krishidesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ss.krishidesk.R;

public class SettingsTest extends StandInTest {

    /**
     * Takes the next started intent and checks its target; if nothing was started, getComponent is
     * called on null and throws.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Settings as the board's settings button opens it, after the start-up sync. */
    private static SettingsActivity settings() throws Exception {
        // Runs start-up first, then opens settings directly rather than through the board.
        startUp();
        return open(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
    }

    @Test
    public void settingsOpensTermsFaqAndContactAndBackFromEachReturnsToIt() throws Exception {
        signIn(2);
        // After signIn(2) the start-up intent is opened as MainActivity, while without it the same
        // intent is opened as the home page.
        MainActivity board = open(MainActivity.class, startUp());
        board.settingsButton.performClick();
        SettingsActivity settings = open(SettingsActivity.class, next(board, SettingsActivity.class));

        settings.termsButton.performClick();
        // The terms button records settings in the tac preferences before starting the terms
        // screen.
        assertEquals("settings", RuntimeEnvironment.getApplication().getSharedPreferences("tac", Context.MODE_PRIVATE).getString("terms_and_condition", ""));
        termsAndConditionsActivity terms = open(termsAndConditionsActivity.class, next(settings, termsAndConditionsActivity.class));
        waitFor(() -> terms.termsView.getText().toString().startsWith("Terms and conditions"));
        // Back from each child finishes it and starts a new settings screen, so settings is
        // reopened from that intent every time.
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
        settings = open(SettingsActivity.class, next(terms, SettingsActivity.class));

        settings.faqButton.performClick();
        faqActivity faq = open(faqActivity.class, next(settings, faqActivity.class));
        faq.onBackPressed();
        assertTrue(faq.isFinishing());
        settings = open(SettingsActivity.class, next(faq, SettingsActivity.class));

        settings.contactButton.performClick();
        contactusActivity contact = open(contactusActivity.class, next(settings, contactusActivity.class));
        contact.onBackPressed();
        assertTrue(contact.isFinishing());
        // By now the first settings screen is finishing while the one started from contact is
        // live.
        assertTrue(settings.isFinishing());
        SettingsActivity live = open(SettingsActivity.class, next(contact, SettingsActivity.class));
        assertFalse(live.isFinishing());

        // Back from settings starts MainActivity and finishes the board it came from.
        live.onBackPressed();
        next(live, MainActivity.class);
        assertTrue(board.isFinishing());
    }

    @Test
    public void settingsOpenedFromTheHomePageGoesBackToIt() throws Exception {
        homePageActivity home = open(homePageActivity.class, startUp());
        home.settingsImageButton.performClick();
        SettingsActivity settings = open(SettingsActivity.class, next(home, SettingsActivity.class));

        settings.onBackPressed();
        // Opened from the home page, back leads to homePageActivity instead.
        next(settings, homePageActivity.class);
    }

    @Test
    public void contactUsShowsTheContactDetailsAndHidesEmptySocialLinks() throws Exception {
        SettingsActivity settings = settings();
        settings.contactButton.performClick();
        contactusActivity contact = open(contactusActivity.class, next(settings, contactusActivity.class));
        // Contact details load after the screen opens; a filled mobile marks them loaded.
        waitFor(() -> contact.mobileText.getText().length() > 0);

        assertEquals("9000000999", contact.mobileText.getText().toString());
        assertEquals("support@example.org", contact.emailText.getText().toString());
        assertEquals("https://example.org", contact.webText.getText().toString());
        assertEquals("KrishiDesk support, Bengaluru 560001", contact.addressText.getText().toString());
        // Only the Facebook link has a value, so the other social links are hidden.
        assertEquals(View.VISIBLE, contact.facebookText.getVisibility());
        assertEquals("https://facebook.com/example", contact.facebookText.getText().toString());
        assertEquals(View.GONE, contact.instaText.getVisibility());
        assertEquals(View.GONE, contact.youtubeText.getVisibility());
        assertEquals(View.GONE, contact.twitterText.getVisibility());
    }

    @Test
    public void faqListsTheQuestionsWithTheirAnswers() throws Exception {
        SettingsActivity settings = settings();
        settings.faqButton.performClick();
        faqActivity faq = open(faqActivity.class, next(settings, faqActivity.class));
        ListView list = faq.findViewById(R.id.faqitem);
        // The adapter is set only once the FAQ reply arrives.
        waitFor(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getCount());
        // getView builds the second row so its question and answer can be read.
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Who publishes the prices?", ((TextView) second.findViewById(R.id.faq_question)).getText().toString());
        assertEquals("Each merchant publishes the day's minimum and maximum price of its items.", ((TextView) second.findViewById(R.id.faq_answer)).getText().toString());
    }

    @Test
    public void aFailedOrMalformedReplyClosesTheLoadingDialogOfTermsFaqAndContact() throws Exception {
        startUp();
        Context app = RuntimeEnvironment.getApplication();
        // A bare 0 under this key fails the terms, FAQ and contact requests alike.
        server.fixedReplies.put("qdOTOAAZNZwcNwuZV5VpvTb8iB", "0");
        termsAndConditionsActivity terms = open(termsAndConditionsActivity.class, new Intent(app, termsAndConditionsActivity.class));
        faqActivity faq = open(faqActivity.class, new Intent(app, faqActivity.class));
        contactusActivity contact = open(contactusActivity.class, new Intent(app, contactusActivity.class));
        // Each failure shows one toast, so three toasts mean all three replies were handled.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertFalse(terms.progressDialog.isShowing());
        assertFalse(faq.progressDialog.isShowing());
        assertFalse(contact.progressDialog.isShowing());

        server.fixedReplies.put("qdOTOAAZNZwcNwuZV5VpvTb8iB", "not json");
        faqActivity badFaq = open(faqActivity.class, new Intent(app, faqActivity.class));
        contactusActivity badContact = open(contactusActivity.class, new Intent(app, contactusActivity.class));
        // Only FAQ and contact are opened with non-JSON, so the count rises by two, to five.
        waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertFalse(badFaq.progressDialog.isShowing());
        assertFalse(badContact.progressDialog.isShowing());
    }
}

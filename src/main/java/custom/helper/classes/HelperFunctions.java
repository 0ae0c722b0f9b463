/*
 * Drives a VoIP app's UI from Espresso tests through static helpers that locate views by resource
 * id, text, content description or adapter data, then click, long-click or type into them.
 * Higher-level steps compose lower ones: closeApp and selectCallerID first open a slide-menu entry
 * through openHamburgerItem, and dialVSNtestNumber types a number, waits through dialpadStartCall
 * and optionally ends the call. Most helpers finish with a fixed sleep through pauseTestFor so the
 * next lookup sees the settled screen. The helpers hold no state, so each one relies on the screen
 * left by the previous step.
 */
package custom.helper.classes;

import androidx.test.espresso.ViewInteraction;

import solredor.MobileVoip.R;

import static androidx.test.espresso.Espresso.onData;
import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.action.ViewActions.longClick;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.action.ViewActions.scrollTo;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withContentDescription;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static custom.helper.classes.CustomMatchers.childAtPosition;
import static org.hamcrest.Matchers.allOf;

public final class HelperFunctions {

    /**
     * Blocks the test thread for the given milliseconds; if interrupted, it prints the trace and
     * returns early without rethrowing.
     */
    public static void pauseTestFor(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void openHamburgerItem(String sItem){
        // The home button is matched by its exact content description inside action_bar within
        // action_bar_container, so a different description or hierarchy makes the lookup fail.
        ViewInteraction homeButton = onView(
                allOf(withContentDescription("MobileVOIP (Dbg)"),
                        withParent(allOf(withId(solredor.MobileVoip.R.id.action_bar),
                                withParent(withId(solredor.MobileVoip.R.id.action_bar_container)))),
                        isDisplayed()));
        homeButton.perform(click());

        // onData searches the adapter behind list_slidermenu for an item the custom matcher
        // accepts for sItem, which also reaches entries that are scrolled out of view.
        onData(CustomMatchers.withHamburgerItemValue(sItem))
                .inAdapterView(withId(solredor.MobileVoip.R.id.list_slidermenu))
                .perform(click());
        HelperFunctions.pauseTestFor(2*1000);
    }
    public static void closeApp(){
        // The confirmation dialog opened by the "Close" menu entry must show a "Yes" button at
        // child 3 of the first child of buttonPanel.
        HelperFunctions.openHamburgerItem("Close");
        ViewInteraction appCompatButton = onView(
                allOf(withId(android.R.id.button1), withText("Yes"),
                        childAtPosition(
                                childAtPosition(
                                        withId(solredor.MobileVoip.R.id.buttonPanel),
                                        0),
                                3)));
        // scrollTo brings the button into view before the click, since the click needs the button
        // to be displayed.
        appCompatButton.perform(scrollTo(), click());
        HelperFunctions.pauseTestFor(2*1000);
    }

    public static void switchToTab(String sTab){
        // Matches any displayed view whose text equals sTab, so the tab label must be unique on
        // screen.
        ViewInteraction textView = onView(
                allOf(withText(sTab),
                        isDisplayed()));
        textView.perform(click());
        HelperFunctions.pauseTestFor(2*1000);
    }
    public static void addCallerId(){
        // No menu is opened and no pause follows, so the caller must already be on the screen with
        // pnListViewPhoneList.
        onData(CustomMatchers.withCallarIDValue("Add CallerId"))
                .inAdapterView(withId(solredor.MobileVoip.R.id.pnListViewPhoneList))
                .perform(click());

    }
    public static void dialpadPressButton(int iNumber){
        // Each digit 0 to 9 clicks its own displayed imagebutton; any other value matches no case
        // and does nothing.
        switch(iNumber){
            case 0:{
                ViewInteraction imagebutton0 = onView(
                        allOf(withId(solredor.MobileVoip.R.id.imagebutton0), isDisplayed()));
                imagebutton0.perform(click());
                break;
            }
            case 1:{
                ViewInteraction imagebutton1 = onView(
                        allOf(withId(solredor.MobileVoip.R.id.imagebutton1), isDisplayed()));
                imagebutton1.perform(click());
                break;
            }
            case 2:{
                ViewInteraction imagebutton2 = onView(
                        allOf(withId(solredor.MobileVoip.R.id.imagebutton2), isDisplayed()));
                imagebutton2.perform(click());
                break;
            }
            case 3:{
                ViewInteraction imagebutton3 = onView(
                        allOf(withId(solredor.MobileVoip.R.id.imagebutton3), isDisplayed()));
                imagebutton3.perform(click());
                break;
            }
            case 4:{
                ViewInteraction imagebutton4 = onView(
                        allOf(withId(solredor.MobileVoip.R.id.imagebutton4), isDisplayed()));
                imagebutton4.perform(click());
                break;
            }
            case 5:{
                ViewInteraction imagebutton5 = onView(
                        allOf(withId(solredor.MobileVoip.R.id.imagebutton5), isDisplayed()));
                imagebutton5.perform(click());
                break;
            }
            case 6:{
                ViewInteraction imagebutton6 = onView(
                        allOf(withId(solredor.MobileVoip.R.id.imagebutton6), isDisplayed()));
                imagebutton6.perform(click());
                break;
            }
            case 7:{
                ViewInteraction imagebutton7 = onView(
                        allOf(withId(solredor.MobileVoip.R.id.imagebutton7), isDisplayed()));
                imagebutton7.perform(click());
            break;
            }
            case 8:{
                ViewInteraction imagebutton8 = onView(
                        allOf(withId(solredor.MobileVoip.R.id.imagebutton8), isDisplayed()));
                imagebutton8.perform(click());
                break;
            }
            case 9:{
                ViewInteraction imagebutton9 = onView(
                        allOf(withId(solredor.MobileVoip.R.id.imagebutton9), isDisplayed()));
                imagebutton9.perform(click());
                break;
            }
        }

    }
    public static void dialpadSelectCallType(String sSelection){
        // The half-second wait lets the call-type rows appear before the lookup; the one-second
        // wait afterwards lets the selection apply.
        HelperFunctions.pauseTestFor(500);
        ViewInteraction callTypeName = onView(
                allOf(withId(solredor.MobileVoip.R.id.calltype_action_name),
                        withParent(allOf(withId(solredor.MobileVoip.R.id.spinner_row_calltype_layout))),
                        withText(sSelection),
                        isDisplayed()));
        callTypeName.perform(click());
        HelperFunctions.pauseTestFor(1000);
    }
    public static void dialpadStartCall( int iDuration){

        // Only sleeps for iDuration milliseconds, so in dialVSNtestNumber this wait is how long
        // the call runs before any stop.
        HelperFunctions.pauseTestFor(iDuration);

    }
    public static void dialpadStartCallNoCallerID(int iDuration){
        // Waits two seconds for a dialog, then clicks its "Later" button (android button2 inside
        // buttonPanel under parentPanel) before waiting iDuration.
        HelperFunctions.pauseTestFor(1*2000);
        ViewInteraction laterButton = onView(
                allOf(withId(android.R.id.button2), withText("Later"),
                        withParent(allOf(withId(solredor.MobileVoip.R.id.buttonPanel),
                                withParent(withId(solredor.MobileVoip.R.id.parentPanel)))),
                        isDisplayed()));
        laterButton.perform(click());
        HelperFunctions.pauseTestFor(iDuration);
    }
    public static void dialpadStopCall(){

        // Ends the call through the displayed fab_end_call button, then waits two seconds for the
        // screen to settle.
        ViewInteraction stopCallButton = onView(
                allOf(withId(solredor.MobileVoip.R.id.fab_end_call), isDisplayed()));
        stopCallButton.perform(click());

        HelperFunctions.pauseTestFor(2*1000);

        }

    /**
     * position is the row's child position in pnListViewPhoneList, starting at 0, not an id value.
     */
    public static void selectCallerID( int position){
        // Opens the "Caller ID" screen first, so position is counted in the list that screen
        // shows, for example 0 for the first row.
        HelperFunctions.openHamburgerItem("Caller ID");
        ViewInteraction listItem = onView(
                allOf(withId(R.id.phonerowlayout),
                        childAtPosition(allOf(withId(R.id.pnListViewPhoneList),
                                withParent(withId(R.id.main_pane))), position),
                        isDisplayed()));
        listItem.perform(click());
    }
    public static void removeCallerID(int position){
        // Assumes the caller ID list is already showing, since no menu is opened here.
        ViewInteraction listItem = onView(
                allOf(withId(R.id.phonerowlayout),
                        childAtPosition(allOf(withId(R.id.pnListViewPhoneList),
                                withParent(withId(R.id.main_pane))), position),
                        isDisplayed()));
        // A long click opens a menu whose entry titled "Remove" is clicked next.
        listItem.perform(longClick());

        ViewInteraction removeTextView = onView(
                allOf(withId(android.R.id.title), withText("Remove"), isDisplayed()));
        removeTextView.perform(click());
        HelperFunctions.pauseTestFor(1*1000);

    }
    public static void dialVSNtestNumber(int iDuration, boolean bAutoStop){
        // replaceText sets the field's whole content at once rather than pressing the dialpad keys
        // digit by digit.
        final String sOurNumber = "0400000000";

        onView(withId(R.id.dialpad_edittext)).perform(replaceText(sOurNumber));
        HelperFunctions.dialpadStartCall(iDuration);
        // When bAutoStop is false the call stays active after the wait, and the caller must end it
        // later with dialpadStopCall.
        if(bAutoStop==true){
        HelperFunctions.dialpadStopCall();
        }

        }
    public static void callTabView(String sView){
        // The branch is chosen ignoring case, but withContentDescription compares sView exactly,
        // so sView must match the button's description text as written; a null sView throws before
        // any branch.
        if(sView.equalsIgnoreCase("Dialpad")){
            ViewInteraction tabDialpadButton = onView(
                    allOf(withId(R.id.imagebuttondialer),  withContentDescription(sView),
                            withParent(allOf(withId(R.id.footer_pane))),
                            isDisplayed()));
            tabDialpadButton.perform(click());
        }
        else if(sView.equalsIgnoreCase("Contacts")){
            ViewInteraction tabContactsButton = onView(
                    allOf(withId(R.id.imagebuttoncontacts),  withContentDescription(sView),
                            withParent(allOf(withId(R.id.footer_pane))),
                            isDisplayed()));
            tabContactsButton.perform(click());
        }
        else if(sView.equalsIgnoreCase("History")){
            ViewInteraction tabHistoryButton = onView(
                    allOf(withId(R.id.imagebuttonhistory),  withContentDescription(sView),
                            withParent(allOf(withId(R.id.footer_pane))),
                            isDisplayed()));
            tabHistoryButton.perform(click());
        }

        // The three-second wait also runs when sView names none of the three tabs and nothing was
        // clicked.
        HelperFunctions.pauseTestFor(3*1000);
    }

}

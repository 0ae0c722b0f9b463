/*
 * Hamcrest matchers for Espresso tests: one finds a view by its parent and its child index, and
 * three, used with onData, pick adapter items of the app's own data types by a string value.
 */
package custom.helper.classes;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.test.espresso.matcher.BoundedMatcher;

import GarleLin.UserAccount.UserAccount;

import shared.Data.ContactData;

import solredor.MobileVoip.ui.widgets.slidingmenu.model.NavDrawerItem;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public final class CustomMatchers {

    /**
     * Matches the view that sits at the given child index of a parent matched by parentMatcher.
     */
    public static Matcher<View> childAtPosition(final Matcher<View> parentMatcher, final int position) {
        return new TypeSafeMatcher<View>() {
            @Override
            public void describeTo(Description description) {
                description.appendText("Child at position " + position + " in parent ");
                parentMatcher.describeTo(description);
            }

            @Override
            public boolean matchesSafely(View view) {
                ViewParent parent = view.getParent();
                // The instanceof test comes before the cast; getChildAt gives null for an index
                // out of range, so such a position simply does not match instead of throwing.
                return parent instanceof ViewGroup && parentMatcher.matches(parent)
                        && view.equals(((ViewGroup) parent).getChildAt(position));
            }
        };
    }

    /**
     * For onData on list_slidermenu: matches the NavDrawerItem whose drawer title equals value.
     */
    public static Matcher<Object> withHamburgerItemValue(final String value) {
        // BoundedMatcher first checks that the adapter item is a NavDrawerItem, so items of other
        // types never reach matchesSafely and just fail.
        return new BoundedMatcher<Object, NavDrawerItem>(NavDrawerItem.class) {
            @Override
            public void describeTo(Description description) {
                description.appendText("has hamburger item value: " + value);
            }

            @Override
            public boolean matchesSafely(NavDrawerItem item) {
                // value.equals rather than the reverse, so a null drawer title is no match instead
                // of an exception; value itself must not be null.
                return value.equals(item.getDrawerTitle());
            }
        };
    }

    /**
     * For onData on pnListViewPhoneList: matches the PhoneVerifyInfo whose number equals value.
     */
    public static Matcher<Object> withCallarIDValue(final String value) {
        return new BoundedMatcher<Object, UserAccount.PhoneVerifyInfo>(UserAccount.PhoneVerifyInfo.class) {
            @Override
            public void describeTo(Description description) {
                description.appendText("has caller ID value: " + value);
            }

            @Override
            public boolean matchesSafely(UserAccount.PhoneVerifyInfo item) {
                // An entry whose phoneInfo is null fails instead of throwing; the number must be
                // written exactly the same, so a space or a leading plus makes it a mismatch.
                return item.phoneInfo != null && value.equals(item.phoneInfo.phoneNr);
            }
        };
    }

    /**
     * For onData on predictive_contacts: matches the ContactData that holds value among its numbers.
     */
    public static Matcher<Object> predictiveCallItemValue(final String value) {
        return new BoundedMatcher<Object, ContactData>(ContactData.class) {
            @Override
            public void describeTo(Description description) {
                description.appendText("has predictive call item value: " + value);
            }

            @Override
            public boolean matchesSafely(ContactData item) {
                // getPhoneNumbers must not return null here, or the matcher throws instead of
                // failing.
                return item.getPhoneNumbers().contains(value);
            }
        };
    }
}

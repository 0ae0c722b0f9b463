package solredor.MobileVoip.ui.widgets.tokenautocomplete;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

/**
 * This class accept a character to be used to determine the split locations
 * between values
 */
public class CharacterTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    /**
     * Must hold at least one character, since terminateToken always reads the first entry.
     */
    ArrayList<Character> splitChar;

    CharacterTokenizer(){
        splitChar = new ArrayList<Character>(1);
        splitChar.add(',');
    }

    CharacterTokenizer(char[] array){
        splitChar = new ArrayList<Character>(array.length);
        for (char c : array){
            splitChar.add(c);
        }
    }

    CharacterTokenizer(char splitChar){
        this.splitChar = new ArrayList<Character>(1);
        this.splitChar.add(splitChar);
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {

        // Example with split ',': for text "a, bc" and cursor 5, this walks back to 2, then skips
        // the space to 3.
        int i = cursor;

        // Rule: keep track of characters we encounter and stop when we encounter a split character.
        // Rule: if we encounter space character, we skip over it and continue until we find a non-space.

        while (i > 0 && splitChar.contains(text.charAt(i - 1)) == false) {
            i--;
        }
        // Stops at cursor, so a token of only spaces yields an empty range.
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        // Returns the index of the first split character at or after cursor, or the text length
        // when none follows.
        while (i < len) {
            if (splitChar.contains(text.charAt(i)) == true) {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        // Rule: if we are already at a split character, leave it. Otherwise terminate the text with one.
        while (i > 0 && text.charAt(i - 1) == ' ') {i--;}

        // Trailing spaces are ignored for this check but kept in the returned text.
        if (i > 0 && splitChar.contains(text.charAt(i-1)) == true) {
            return text;
        } else {
            // A leading space split character is passed over for the next one. With splits ' ' and
            // ',' this appends ", ".
            String sc = splitChar.size() > 1 && splitChar.get(0) == ' ' ? splitChar.get(1) + " " : splitChar.get(0) + " ";
            if (text instanceof Spanned) {
                // Spans of the original text are carried over to the extended copy.
                SpannableString sp = new SpannableString(text + sc);
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            } else {
                return text + sc;
            }
        }
    }
}

/*
 * An edit text that writes and parses hash tags. appendTag puts one tag at the end of the text,
 * and getValues splits the text back into tag names.
 */
package co.torveza.nineloop.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags typed as "#tag", separated by spaces or commas.
 */
public class HashTagEditText extends NormalEditText {
    public HashTagEditText(Context context) {
        super(context);
    }

    public HashTagEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HashTagEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void appendTag(String tag) {
        String text = getText().toString().trim();
        // Trimming first leaves exactly one space before the new tag. For example, "#a " then
        // appendTag("b") gives "#a #b", and empty text gives just "#b".
        setText((text.isEmpty() ? "" : text + " ") + "#" + tag);
    }

    /**
     * The tags without their '#', in typed order; empty words are skipped.
     */
    public List<String> getValues() {
        List<String> values = new ArrayList<>();
        // Splitting on runs of spaces and commas, "#a, b  #c" gives [a, b, c]. A leading separator
        // yields an empty first word, and a lone "#" strips to empty; the check below drops both.
        for (String word : getText().toString().split("[\\s,]+")) {
            String tag = word.startsWith("#") ? word.substring(1) : word;
            if (!tag.isEmpty()) {
                values.add(tag);
            }
        }
        return values;
    }
}

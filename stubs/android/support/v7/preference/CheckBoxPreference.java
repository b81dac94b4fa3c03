/*
 * Stand-in for the support library's CheckBoxPreference, which is not served anywhere we can
 * reach: hands on to the framework's android.preference.CheckBoxPreference and calls
 * onBindViewHolder when the framework binds the preference's view.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Empty, as onBindView has already bound the checkbox. The support class binds it here.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}

/*
 * Ringtone preference that keeps the request code of the last result passed to onActivityResult,
 * readable through getRequestCode. getValue returns the stored ringtone string, or null when none
 * is stored.
 */
package es.velrabex.verbo;

import android.content.Context;
import android.content.Intent;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

/**
 * A custom RingtonePreference subclass that gets onActivityResult
 */
public class CustomRingtonePreference extends RingtonePreference
{
    private int miRequestCode;

    public CustomRingtonePreference(Context context)
    {
        this(context, null);
        // Only the one-argument constructor sets 90. The two-argument one leaves the code at 0
        // until a result arrives.
        miRequestCode = 90;
    }

    public CustomRingtonePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	public int getRequestCode()
    {
        return miRequestCode;
    }

    public String getValue()
    {
        return getPersistedString(null);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // need to remember the requestCode for onActivityResult()
        miRequestCode = requestCode;

        return super.onActivityResult(requestCode, resultCode, data);
    }
}

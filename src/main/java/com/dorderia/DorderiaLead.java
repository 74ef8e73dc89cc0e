/*
 * Builds a JSON object that describes a lead, with one setter per profile field, each storing a
 * string under a fixed camel-case key. Each named setter writes through putTruncatedField, which
 * cuts the value to at most 200 characters and then stores it with putOpt. setCustomField applies
 * the same cut to any key the caller supplies. Only setEmail checks its input and can throw. JSON
 * errors are logged instead of thrown, so the other setters never fail for the caller.
 */
package com.dorderia;

import internal.util.LogUtils;

import com.dorderia.errors.MktoException;

import org.json.JSONException;
import org.json.JSONObject;

public class DorderiaLead extends JSONObject
{
    public final static String KEY_FIRST_NAME = "firstName";

    public final static String KEY_LAST_NAME = "lastName";

    public final static String KEY_ADDRESS = "address";

    public final static String KEY_CITY = "city";

    public final static String KEY_STATE = "state";

    public final static String KEY_COUNTRY = "country";

    public final static String KEY_POSTAL_CODE = "postalCode";

    public final static String KEY_GENDER = "gender";

    public final static String KEY_EMAIL = "email";

    public final static String KEY_TWITTER = "twitterId";

    public final static String KEY_FACEBOOK = "facebookId";

    public final static String KEY_LINKEDIN = "linkedinId";

    public final static String KEY_LEAD_SOURCE = "leadSource";

    public final static String KEY_BIRTHDAY = "dateOfBirth";

    public final static String KEY_FACEBOOK_PROFILE_URL = "facebookProfileURL";

    public final static String KEY_FACEBOOK_PROFILE_PIC = "facebookPhotoURL";

	/*
	 Convenience Methods
	 */

    private void putTruncatedField(String key, String value)
    {
        // A value over 200 characters keeps only its first 200. For example, a 250-character
        // address is stored as characters 0 to 199 and the last 50 are dropped. A null value skips
        // this step.
        if(value != null && value.length() > 200)
        {
            value = value.substring(0, 200);
            LogUtils.log("Truncating field " + key + " to " + 100 + " characters");
        }

        try
        {
            // putOpt ignores a null key or value, so setting null leaves any earlier value for
            // this key in place instead of removing it.
            putOpt(key, value);
        }

        catch (JSONException e)
        {
            LogUtils.log("Value for Field " + key + " is a non-finite number.");
        }
    }

    /**
     * Stores a field that has no named setter. The key is used exactly as given, so a key equal to
     * one of the KEY_ constants overwrites that named field.
     */
    public void setCustomField(String key, String value)
    {
        if(value != null && value.length() > 200)
        {
            value = value.substring(0, 200);
            LogUtils.log("Truncating field " + key + " to " + 100 + " characters");
        }

        try
        {
            putOpt(key, value);
        }

        catch (JSONException e)
        {
            LogUtils.log("Value for Field " + key + " is a non-finite number.");
        }
    }

    public void setFirstName(String value)
    {
        putTruncatedField(KEY_FIRST_NAME, value);
    }

    public void setLastName(String value)
    {
        putTruncatedField(KEY_LAST_NAME, value);
    }

    public void setAddress(String value)
    {
        putTruncatedField(KEY_ADDRESS, value);
    }

    public void setCity(String value)
    {
        putTruncatedField(KEY_CITY, value);
    }

    public void setState(String value)
    {
        putTruncatedField(KEY_STATE, value);
    }

    public void setCountry(String value)
    {
        putTruncatedField(KEY_COUNTRY, value);
    }

    public void setPostalCode(String value)
    {
        putTruncatedField(KEY_POSTAL_CODE, value);
    }

    public void setGender(String value)
    {
        putTruncatedField(KEY_GENDER, value);
    }

    public void setEmail(String value) throws MktoException
    {
        // The value is stored only when LogUtils.isValid accepts it. Otherwise the lead is left
        // unchanged and MktoException is thrown, so callers must handle it.
        if (LogUtils.isValid((CharSequence) value)) {
            putTruncatedField(KEY_EMAIL, value);
        } else {
            throw new MktoException("Invalid email address");
        }
    }

    public void setTwitterId(String value)
    {
        putTruncatedField(KEY_TWITTER, value);
    }

    public void setFacebookId(String value)
    {
        putTruncatedField(KEY_FACEBOOK, value);
    }

    public void setLinkedinId(String value)
    {
        putTruncatedField(KEY_LINKEDIN, value);
    }

    public void setLeadSource(String value)
    {
        putTruncatedField(KEY_LEAD_SOURCE, value);
    }

    public void setBirthDay(String value)
    {
        putTruncatedField(KEY_BIRTHDAY, value);
    }

    public void setFacebookProfileURL(String value)
    {
        putTruncatedField(KEY_FACEBOOK_PROFILE_URL, value);
    }

    public void setFacebookProfilePicURL(String value)
    {
        putTruncatedField(KEY_FACEBOOK_PROFILE_PIC, value);
    }
}

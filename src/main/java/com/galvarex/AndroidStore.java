package com.galvarex;

import android.util.Log;

public class AndroidStore
{
    private static final String TAG = "AndroidStore";

    private boolean m_logEnabled;

    public void Log(String message)
    {
        if (m_logEnabled)
        {
            Log.d(TAG, message);
        }
    }
}

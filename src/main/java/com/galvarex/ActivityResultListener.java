/*
 * Callback that AndroidStore implements to see the results of the purchase flow.
 */
package com.galvarex;

import android.content.Intent;

/**
 * Receives every activity result that GalvaRexUnityActivity gets.
 */
public interface ActivityResultListener
{
    void OnActivityResult(int requestCode, int resultCode, Intent data);
}

// Stand-in for Facebook's CallbackManager (the sign-in service is not served here): it has no
// sign-in callbacks registered, so it logs each activity result it is handed and handles none.
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager
{
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory
    {
        public static CallbackManager create()
        {
            return (requestCode, resultCode, data) -> {
                Log.i("CallbackManager", "onActivityResult: " + requestCode + " " + resultCode);
                // Always false here, unlike Facebook's CallbackManager, which passes results to
                // its registered callbacks.
                return false;
            };
        }
    }
}

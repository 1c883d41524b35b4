// Stand-in for the Facebook SDK's CallbackManager, written for this app: the stand-in login answers its callback directly, so no activity result is Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when the result belonged to a Facebook login. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Unlike the SDK's manager, this never claims a result.
            return (requestCode, resultCode, data) -> false;
        }
    }
}

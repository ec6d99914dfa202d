// Stand-in for the Facebook SDK (Facebook cannot be reached here): the stand-in sign-in shows no
// activity, so no result comes back to hand on.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

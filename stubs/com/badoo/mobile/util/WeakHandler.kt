// Stand-in for com.badoo.mobile:android-weak-handler, which is not served: the project only
// creates it, so it is a plain Handler on the main looper.
package com.badoo.mobile.util

import android.os.Handler
import android.os.Looper

class WeakHandler : Handler(Looper.getMainLooper())

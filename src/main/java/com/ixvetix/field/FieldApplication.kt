/*
 * Declares an Application subclass that adds no state or behavior of its own.
 */
package com.ixvetix.field

import android.app.Application

class FieldApplication : Application()

package com.ixvetix.field.ui

/**
 * Private to this file, so only code here uses these pages.
 */
private enum class FieldPage {
    ROUTE,
    MAP,
    HISTORY,
}

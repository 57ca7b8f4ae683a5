/*
 * Coded NO_ACTIVITY error, raised when no current activity can open a system screen.
 */
package com.welbetro.core

import expo.modules.kotlin.exception.CodedException

internal class NoActivityException :
    CodedException("NO_ACTIVITY", "Нет активного окна приложения для запроса разрешения", null)

/*
 * Coded VPN_PERMISSION_DENIED error, thrown by connect while VpnService.prepare still returns a
 * consent intent.
 */
package com.welbetro.core

import expo.modules.kotlin.exception.CodedException

internal class VpnPermissionDeniedException :
    CodedException("VPN_PERMISSION_DENIED", "Пользователь не дал разрешение на VPN-подключение", null)

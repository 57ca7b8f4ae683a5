package com.welbetro.core

/**
 * Request code that pairs the VPN permission reply with its request.
 */
private const val VPN_PERMISSION_REQUEST = 26467

package com.welbetro.core

import expo.modules.kotlin.exception.CodedException

/** Error with code CORE_FAILED and the given detail. */
internal class CoreFailedException(detail: String) :
    CodedException("CORE_FAILED", detail, null)

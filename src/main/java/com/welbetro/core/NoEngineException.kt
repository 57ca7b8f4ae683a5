package com.welbetro.core

import expo.modules.kotlin.exception.CodedException

/** Error with code NO_ENGINE and the given detail. */
internal class NoEngineException(detail: String) :
    CodedException("NO_ENGINE", detail, null)

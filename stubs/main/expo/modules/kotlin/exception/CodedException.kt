// Stand-in for the Expo modules runtime (expo-modules-core): an error with a code that the
// app's JavaScript receives when a module function rejects.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) :
  Exception(message, cause)

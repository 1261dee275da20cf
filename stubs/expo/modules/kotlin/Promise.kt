// Stand-in for Expo's module runtime (expo.modules.kotlin): only what the app's modules call.
package expo.modules.kotlin

/** How an asynchronous function answers JavaScript: once, with a value or a rejection. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

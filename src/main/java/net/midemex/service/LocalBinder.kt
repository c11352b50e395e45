package net.midemex.service

import android.os.Binder

/**
 * Hands a bound client the service object itself; binding only happens inside this process.
 */
class LocalBinder<T>(val service: T) : Binder()

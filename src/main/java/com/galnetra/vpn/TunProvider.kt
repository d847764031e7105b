package com.galnetra.vpn

import android.os.ParcelFileDescriptor

/** Узкий контракт ядра к Android-сервису: открыть TUN и защитить сокет. */
interface TunProvider {
    /**
     * A null result means the core gets no TUN descriptor.
     */
    fun openTun(request: TunRequest): ParcelFileDescriptor?
    fun protectSocket(fd: Int): Boolean
}

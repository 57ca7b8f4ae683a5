package com.welbetro.core

import android.content.pm.PackageManager

/**
 * Фабрика TUN для движка с управляемым адресом (адрес выдаёт узел, не клиент).
 * Подложена GardCoreVpnService; движок зовёт [create], чтобы поднять TUN на
 * выданном адресе.
 *
 * @param address выданный CIDR узла ("10.66.0.7/32")
 * @param gateway шлюз узла (здесь не используется)
 * @param mtu     желаемый МТУ
 * @param dns     DNS-серверы через запятую
 * @return tun-дескриптор; кидает, если ОС не дала поднять туннель.
 */
interface TunFactory {
    /**
     * Implementations return the raw TUN fd and keep the descriptor object, so they can close it
     * on stop.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun create(address: String, gateway: String, mtu: Int, dns: String): Int
}

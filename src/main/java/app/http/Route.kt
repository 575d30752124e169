/*
 * Describes one connection path as an okhttp Address, a Proxy and a resolved socket address, with
 * value equality over all three fields.
 */
package app.http

import okhttp3.Address
import java.net.InetSocketAddress
import java.net.Proxy

class Route(val address: Address, val proxy: Proxy, val socketAddress: InetSocketAddress) {

  /**
   * True only when the address has a proxy set and this route's proxy is of HTTP type.
   */
  fun usesHttpProxy(): Boolean = address.proxy != null && proxy.type() == Proxy.Type.HTTP

  override fun equals(other: Any?) =
      other is Route && other.address == address && other.proxy == proxy && other.socketAddress == socketAddress

  override fun hashCode(): Int {
    var result = 17
    result = 31 * result + address.hashCode()
    result = 31 * result + proxy.hashCode()
    result = 31 * result + socketAddress.hashCode()
    return result
  }

  override fun toString() = "Route{$socketAddress}"
}

/*
 * Initialises the exchange, then proceeds with the unchanged request on a copy of the chain that
 * carries that exchange.
 */
package http.transport

import app.http.HttpResponse
import app.http.Interceptor
import http.chain.RealInterceptorChain

object RequestPassInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): HttpResponse {
        // Any other chain type throws a ClassCastException here.
        chain as RealInterceptorChain

        val postInterceptorExchange =  chain.interceptorExchange().initExchange(chain)

        return chain.copy(exchange = postInterceptorExchange).proceed(chain.request())
    }
}

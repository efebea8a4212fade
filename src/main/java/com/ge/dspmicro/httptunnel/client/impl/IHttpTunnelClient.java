package com.ge.dspmicro.httptunnel.client.impl;

/* Marker interface provided by the HTTP tunnel client component. */
interface IHttpTunnelClient {
}

/*
 * An IOException, so OkHttp reports it as an ordinary call failure.
 */
package com.dordario.clickdishes.network

import java.io.IOException

class NetworkUnavailableException : IOException("No network connection")

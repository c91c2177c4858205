// Stand-in for the upload backend, a server that can't be had: the JDK's HttpServer on 127.0.0.1,
// port chosen at start. A POST with the accepted bearer key stores its body under the query's uuid
// and answers 200; any other key answers 401.
package com.meldelix.ibremote.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class UploadServer(private val apiKey: String, private val folder: File) : AutoCloseable {
  class Upload(val query: String, val headers: Headers, val file: File)

  val uploads = ConcurrentHashMap<String, Upload>()

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      var code = 401
      if (exchange.requestHeaders.getFirst("Authorization") == "Bearer $apiKey") {
        val query = exchange.requestURI.rawQuery
        val uuid = query.split('&').first { it.startsWith("uuid=") }.substringAfter('=')
        val file = File(folder, uuid).apply { writeBytes(exchange.requestBody.readBytes()) }
        uploads[uuid] = Upload(query, exchange.requestHeaders, file)
        code = 200
      }
      exchange.sendResponseHeaders(code, -1)
      exchange.close()
    }
    start()
  }

  val url: String get() = "http://127.0.0.1:${server.address.port}/images"

  override fun close() = server.stop(0)
}

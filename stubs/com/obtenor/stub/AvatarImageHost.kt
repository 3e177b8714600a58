/*
 * The image host of the official avatar catalogue, as the runtime server's CDN would be: a JDK
 * com.sun.net.httpserver HTTPS server on 127.0.0.1 at a free port, serving GET /avatars/<id>.png
 * as image/png. Its key pair and self-signed certificate for IP 127.0.0.1 are the stub's data,
 * stubs/stub-tls.p12 (PKCS12, password "stub-tls"), made once with
 *   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 36500
 *     -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore stubs/stub-tls.p12 -storepass stub-tls
 * The host setup trusts that certificate through [clientSocketFactory]. The PNGs are generated
 * placeholders: one solid shape each, in its own colour.
 */
package com.obtenor.stub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/** One served PNG: its bytes, size in pixels and lowercase hex SHA-256. */
class AvatarImage(val bytes: ByteArray, val size: Int) {
    val sha256: String = sha256Hex(bytes)
}

class AvatarImageHost {
    private val images = HashMap<String, AvatarImage>()
    private lateinit var server: HttpsServer

    /** "https://127.0.0.1:<port>", set once started. */
    lateinit var baseUrl: String
        private set

    /** Draws [shape] ("circle", "square" or "diamond") in [rgb] on white, [size] pixels a side, and serves it as /avatars/[id].png. */
    fun add(id: String, shape: String, rgb: Int, size: Int = 256): AvatarImage {
        val picture = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val half = size / 2.0
        for (y in 0 until size) for (x in 0 until size) {
            val dx = x + 0.5 - half
            val dy = y + 0.5 - half
            val inside = when (shape) {
                "circle" -> dx * dx + dy * dy <= half * half * 0.64
                "square" -> Math.abs(dx) <= half * 0.7 && Math.abs(dy) <= half * 0.7
                else -> Math.abs(dx) + Math.abs(dy) <= half * 0.85
            }
            picture.setRGB(x, y, if (inside) rgb else 0xFFFFFF)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        return AvatarImage(png, size).also { images["$id.png"] = it }
    }

    fun url(id: String): String = "$baseUrl/avatars/$id.png"

    fun start() {
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/avatars/") { exchange ->
            val image = images[exchange.requestURI.path.substringAfterLast('/')]
            if (exchange.requestMethod != "GET" || image == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.set("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, image.bytes.size.toLong())
                exchange.responseBody.use { it.write(image.bytes) }
            }
            exchange.close()
        }
        server.start()
        baseUrl = "https://127.0.0.1:${server.address.port}"
    }

    fun stop() = server.stop(0)

    companion object {
        private val PASSWORD = "stub-tls".toCharArray()

        private val keyStore: KeyStore by lazy {
            KeyStore.getInstance("PKCS12").apply { File("stubs/stub-tls.p12").inputStream().use { load(it, PASSWORD) } }
        }

        /** Sockets that trust the image host's certificate alone, for the host setup to make the default. */
        @JvmStatic
        fun clientSocketFactory(): SSLSocketFactory {
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", keyStore.getCertificate("stub")) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
            return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
        }
    }
}

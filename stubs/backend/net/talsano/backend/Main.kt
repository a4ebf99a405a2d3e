// Stand-in for the app's server: starts BackendStandIn alone (run from the project directory so it finds
// stubs/backend/seed.json) and prints its base URL; it serves until the process is stopped.
package net.talsano.backend

fun main() {
    val backend = BackendStandIn.start()
    println(backend.baseUrl)
    Thread.currentThread().join()
}

package LanveZa;

/** Receiver of SSL handshake events of an SslSocketHandler. */
interface SslEventListener {
}

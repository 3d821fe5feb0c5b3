package LanveZa;

/** Receiver of the events of a MIME content stream (see MimeListener). */
interface ContentListener {
}

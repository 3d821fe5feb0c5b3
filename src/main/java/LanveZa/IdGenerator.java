package LanveZa;

import java.util.UUID;

/** Unique ids for connection instances and query items. */
class IdGenerator {
	static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}

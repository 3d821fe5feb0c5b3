package LanveZa;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/** JSON value texts for the OData writers. */
class JsonEncoder {
  /** The text as the inside of a JSON string. */
  public static String escape(String value) {
    String quoted = StringUtils.toJsonString(value);
    return quoted.length() < 2 ? "" : quoted.substring(1, quoted.length() - 1);
  }

  public static String formatBoolean(String value) {
    return "true".equalsIgnoreCase(value) || "1".equals(value) ? "true" : "false";
  }

  /** An ISO date/time as the OData v2 JSON date \/Date(ms)\/; other text is kept. */
  public static String formatDateTime(String value) {
    long ms;
    try {
      ms = OffsetDateTime.parse(value).toInstant().toEpochMilli();
    } catch (Exception e) {
      try {
        ms = LocalDateTime.parse(value.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
      } catch (Exception e2) {
        try {
          ms = Instant.parse(value).toEpochMilli();
        } catch (Exception e3) {
          return escape(value);
        }
      }
    }
    return "\\/Date(" + ms + ")\\/";
  }
}

package LanveZa;

import belvomex.dynamicscrm.RSBException;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A .NET-DateTime-like date and time: wall-clock fields in a zone (local, or UTC after toUniversalTime). */
public class DateTimeBuilder {
	private static final long FILETIME_EPOCH_MILLIS = 11644473600000L;
	/** Forms tried in turn by parse(String): ISO, sortable, the .NET en-US standard forms, time only. */
	private static final String[] PARSE_FORMS = {
		"yyyy-MM-dd[['T'][ ]H:mm[:ss][.FFFFFFFFF][ ][K]]", "yyyy/M/d[ H:mm[:ss][.FFFFFFFFF]]",
		"M/d/yyyy[ h:mm[:ss] tt]", "M/d/yyyy[ H:mm[:ss][.FFFFFFFFF]]", "[dddd, ]MMMM d, yyyy[ h:mm[:ss] tt]",
		"MMM d, yyyy[, h:mm[:ss] tt]", "h:mm[:ss] tt", "H:mm[:ss][.FFFFFFFFF]", "MMMM d", "MMMM yyyy" };
	private static final DateTimeFormatter[] PARSERS = new DateTimeFormatter[PARSE_FORMS.length + 2];
	static {
		for (int i = 0; i < PARSE_FORMS.length; i++) {
			PARSERS[i] = formatter(PARSE_FORMS[i]);
		}
		PARSERS[PARSE_FORMS.length] = DateTimeFormatter.RFC_1123_DATE_TIME;
		PARSERS[PARSE_FORMS.length + 1] = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
	}

	private LocalDateTime value;
	private ZoneId zone;

	public DateTimeBuilder() {
		this(LocalDateTime.now(), ZoneId.systemDefault());
	}

	public DateTimeBuilder(Date date) {
		this(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()), ZoneId.systemDefault());
	}

	public DateTimeBuilder(int year, int month, int day) throws RSBException {
		this(year, month, day, 0, 0, 0, 0);
	}

	public DateTimeBuilder(int year, int month, int day, int hour, int minute, int second) throws RSBException {
		this(year, month, day, hour, minute, second, 0);
	}

	public DateTimeBuilder(int year, int month, int day, int hour, int minute, int second, int millisecond) throws RSBException {
		try {
			this.value = LocalDateTime.of(year, month, day, hour, minute, second, millisecond * 1000000);
			this.zone = ZoneId.systemDefault();
		} catch (DateTimeException e) {
			throw new RSBException("DateTimeBuilder", "The parameters describe an unrepresentable DateTime: " + e.getMessage());
		}
	}

	private DateTimeBuilder(LocalDateTime value, ZoneId zone) {
		this.value = value;
		this.zone = zone;
	}

	public static DateTimeBuilder now() {
		return new DateTimeBuilder();
	}

	public static DateTimeBuilder getInstance() {
		return now();
	}

	public static DateTimeBuilder getDefault() {
		return now();
	}

	public static DateTimeBuilder createDefault() {
		return now();
	}

	/** The current time in UTC. */
	public static DateTimeBuilder create() {
		return new DateTimeBuilder(LocalDateTime.now(ZoneOffset.UTC), ZoneOffset.UTC);
	}

	public static boolean isLeapYear(int year) {
		return java.time.Year.isLeap(year);
	}

	public static DateTimeBuilder parse(String text) throws RSBException {
		return parse(text, null, false);
	}

	public static DateTimeBuilder parse(String text, String format) throws RSBException {
		return parse(text, format, false);
	}

	/** Parses text in the given .NET or Java format (autodetected if empty); text without an offset is read as UTC if useGmt. */
	public static DateTimeBuilder parse(String text, String format, boolean useGmt) throws RSBException {
		String s = text == null ? "" : text.trim();
		ZoneId from = useGmt || isUtcFormat(format) ? ZoneOffset.UTC : ZoneId.systemDefault();
		try {
			if ("file".equalsIgnoreCase(format) || (format == null || format.isEmpty()) && s.matches("\\d+")) {
				return new DateTimeBuilder(new Date(Long.parseLong(s) / 10000 - FILETIME_EPOCH_MILLIS));
			}
			if (format != null && !format.isEmpty()) {
				return of(formatter(expand(format)).parse(s), from);
			}
		} catch (RuntimeException e) {
			throw new RSBException("DateTimeBuilder", "String [" + text + "] was not recognized as a valid DateTime in the format [" + format + "].");
		}
		String raw = s;
		s = s.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
		for (DateTimeFormatter parser : PARSERS) {
			try {
				return of(parser.parse(parser == DateTimeFormatter.RFC_1123_DATE_TIME ? raw : s), from);
			} catch (RuntimeException e) {
			}
		}
		throw new RSBException("DateTimeBuilder", "String [" + text + "] was not recognized as a valid DateTime.");
	}

	private static DateTimeBuilder of(TemporalAccessor t, ZoneId from) {
		LocalDate date = t.query(TemporalQueries.localDate());
		if (date == null) {
			LocalDate today = LocalDate.now(from);
			date = !t.isSupported(ChronoField.MONTH_OF_YEAR) ? today
				: LocalDate.of(field(t, ChronoField.YEAR, today.getYear()), t.get(ChronoField.MONTH_OF_YEAR), field(t, ChronoField.DAY_OF_MONTH, 1));
		}
		LocalTime time = t.query(TemporalQueries.localTime());
		if (time == null) {
			time = LocalTime.of(field(t, ChronoField.HOUR_OF_DAY, field(t, ChronoField.HOUR_OF_AMPM, 0)), field(t, ChronoField.MINUTE_OF_HOUR, 0), field(t, ChronoField.SECOND_OF_MINUTE, 0), field(t, ChronoField.NANO_OF_SECOND, 0));
		}
		ZoneId zone = t.query(TemporalQueries.zone());
		Instant instant = LocalDateTime.of(date, time).atZone(zone == null ? from : zone).toInstant();
		return new DateTimeBuilder(LocalDateTime.ofInstant(instant, ZoneId.systemDefault()), ZoneId.systemDefault());
	}

	private static int field(TemporalAccessor t, ChronoField f, int dflt) {
		return t.isSupported(f) ? t.get(f) : dflt;
	}

	/** Formats with a .NET standard format (d, D, f, F, g, G, m, o, r, s, t, T, u, U, y, file) or a .NET/Java custom pattern; empty means G. */
	public String format(String format) throws RSBException {
		return format(format, false);
	}

	/** As format(String), after converting to UTC if utc is set. */
	public String format(String format, boolean utc) throws RSBException {
		try {
			return text(format, utc);
		} catch (RuntimeException e) {
			throw new RSBException("DateTimeBuilder", "Invalid date format [" + format + "]: " + e.getMessage());
		}
	}

	public String formatUtc(String format, boolean utc) throws RSBException {
		return format(format, utc);
	}

	private String text(String format, boolean utc) {
		DateTimeBuilder dt = utc || isUtcFormat(format) ? toUniversalTime() : this;
		if ("file".equalsIgnoreCase(format)) {
			Instant i = dt.toInstant();
			return String.valueOf((i.getEpochSecond() * 1000 + FILETIME_EPOCH_MILLIS) * 10000 + i.getNano() / 100);
		}
		return formatter(expand(format == null || format.isEmpty() ? "G" : format)).format(dt.value.atZone(dt.zone));
	}

	/** The SQL datetime form yyyy-MM-dd HH:mm:ss.fff. */
	public String toDateTimeString() {
		return text("yyyy-MM-dd HH:mm:ss.fff", false);
	}

	public String toString() {
		return toDateTimeString();
	}

	public DateTimeBuilder toUniversalTime() {
		return new DateTimeBuilder(LocalDateTime.ofInstant(toInstant(), ZoneOffset.UTC), ZoneOffset.UTC);
	}

	public Date toDate() {
		return Date.from(toInstant());
	}

	private Instant toInstant() {
		return value.atZone(zone).toInstant();
	}

	public int compareTo(DateTimeBuilder other) {
		return Integer.signum(toInstant().compareTo(other.toInstant()));
	}

	/** This minus other, truncated to whole units: 0 day, 1 hour, 2 minute, 3 second, 4 millisecond. */
	public long difference(DateTimeBuilder other, int unit) {
		long millis = toInstant().toEpochMilli() - other.toInstant().toEpochMilli();
		long[] perUnit = { 86400000L, 3600000L, 60000L, 1000L, 1L };
		if (unit < 0 || unit >= perUnit.length) {
			throw new IllegalArgumentException("Unsupported date difference unit [" + unit + "].");
		}
		return millis / perUnit[unit];
	}

	public void addYears(int n) {
		value = value.plusYears(n);
	}

	public void addMonths(int n) {
		value = value.plusMonths(n);
	}

	public void addDays(int n) {
		value = value.plusDays(n);
	}

	public void addHours(int n) {
		value = value.plusHours(n);
	}

	public void addMinutes(int n) {
		value = value.plusMinutes(n);
	}

	public void addSeconds(int n) {
		value = value.plusSeconds(n);
	}

	public void addMilliseconds(int n) {
		value = value.plusNanos(n * 1000000L);
	}

	public int getYear() {
		return value.getYear();
	}

	public int getMonth() {
		return value.getMonthValue();
	}

	public int getDay() {
		return value.getDayOfMonth();
	}

	public int getHour() {
		return value.getHour();
	}

	public int getMinute() {
		return value.getMinute();
	}

	public int getSecond() {
		return value.getSecond();
	}

	public int getMillisecond() {
		return value.getNano() / 1000000;
	}

	/** 0 = Sunday ... 6 = Saturday, as .NET DayOfWeek. */
	public int getDayOfWeek() {
		return value.getDayOfWeek().getValue() % 7;
	}

	public int getDayOfYear() {
		return value.getDayOfYear();
	}

	private static boolean isUtcFormat(String format) {
		return "r".equalsIgnoreCase(format) || "u".equalsIgnoreCase(format);
	}

	/** .NET standard format letters (en-US patterns) to custom patterns. */
	private static String expand(String f) {
		switch (f) {
			case "d": return "M/d/yyyy";
			case "D": return "dddd, MMMM d, yyyy";
			case "f": return "dddd, MMMM d, yyyy h:mm tt";
			case "F": case "U": return "dddd, MMMM d, yyyy h:mm:ss tt";
			case "g": return "M/d/yyyy h:mm tt";
			case "G": return "M/d/yyyy h:mm:ss tt";
			case "m": case "M": return "MMMM d";
			case "o": case "O": return "yyyy-MM-dd'T'HH:mm:ss.fffffffK";
			case "r": case "R": return "ddd, dd MMM yyyy HH:mm:ss 'GMT'";
			case "s": return "yyyy-MM-dd'T'HH:mm:ss";
			case "t": return "h:mm tt";
			case "T": return "h:mm:ss tt";
			case "u": return "yyyy-MM-dd HH:mm:ss'Z'";
			case "y": case "Y": return "MMMM yyyy";
			default: return f;
		}
	}

	/** Builds a formatter from a .NET custom pattern, also taking Java (SimpleDateFormat) letters and [optional] sections. */
	private static DateTimeFormatter formatter(String p) {
		DateTimeFormatterBuilder b = new DateTimeFormatterBuilder().parseCaseInsensitive();
		for (int i = 0; i < p.length(); ) {
			char c = p.charAt(i);
			int n = 1;
			if (c == '\'' || c == '"') {
				int end = p.indexOf(c, i + 1);
				if (end < 0) {
					throw new IllegalArgumentException("Unterminated quote in " + p);
				}
				b.appendLiteral(end == i + 1 ? "'" : p.substring(i + 1, end));
				i = end + 1;
				continue;
			}
			if (c == '\\' && i + 1 < p.length() || c == '%') {
				if (c == '\\') {
					b.appendLiteral(p.charAt(i + 1));
				}
				i += c == '\\' ? 2 : 1;
				continue;
			}
			while (i + n < p.length() && p.charAt(i + n) == c && Character.isLetter(c)) {
				n++;
			}
			switch (c) {
				case '[': b.optionalStart(); break;
				case ']': b.optionalEnd(); break;
				case 'y':
					if (n == 2) b.appendValueReduced(ChronoField.YEAR, 2, 2, 1950);
					else b.appendValue(ChronoField.YEAR, n, 10, n > 1 ? java.time.format.SignStyle.EXCEEDS_PAD : java.time.format.SignStyle.NORMAL);
					break;
				case 'M':
					if (n >= 3) b.appendText(ChronoField.MONTH_OF_YEAR, n == 3 ? TextStyle.SHORT : TextStyle.FULL);
					else number(b, ChronoField.MONTH_OF_YEAR, n);
					break;
				case 'd':
					if (n >= 3) b.appendText(ChronoField.DAY_OF_WEEK, n == 3 ? TextStyle.SHORT : TextStyle.FULL);
					else number(b, ChronoField.DAY_OF_MONTH, n);
					break;
				case 'E': b.appendText(ChronoField.DAY_OF_WEEK, n <= 3 ? TextStyle.SHORT : TextStyle.FULL); break;
				case 'D': number(b, ChronoField.DAY_OF_YEAR, n); break;
				case 'u': b.appendValue(ChronoField.DAY_OF_WEEK); break;
				case 'h': number(b, ChronoField.CLOCK_HOUR_OF_AMPM, n); break;
				case 'H': number(b, ChronoField.HOUR_OF_DAY, n); break;
				case 'k': number(b, ChronoField.CLOCK_HOUR_OF_DAY, n); break;
				case 'm': number(b, ChronoField.MINUTE_OF_HOUR, n); break;
				case 's': number(b, ChronoField.SECOND_OF_MINUTE, n); break;
				case 'f': case 'S': b.appendFraction(ChronoField.NANO_OF_SECOND, n, n, false); break;
				case 'F': b.appendFraction(ChronoField.NANO_OF_SECOND, 0, n, false); break;
				case 't':
					if (n == 1) {
						Map<Long, String> ap = new HashMap<>();
						ap.put(0L, "A");
						ap.put(1L, "P");
						b.appendText(ChronoField.AMPM_OF_DAY, ap);
						break;
					}
				case 'a': b.appendText(ChronoField.AMPM_OF_DAY, TextStyle.SHORT); break;
				case 'z': b.appendOffset(n == 1 ? "+H" : n == 2 ? "+HH" : "+HH:MM", n == 1 ? "+0" : n == 2 ? "+00" : "+00:00"); break;
				case 'K': b.appendOffset("+HH:MM", "Z"); break;
				case 'Z': b.appendOffset("+HHMM", "+0000"); break;
				case 'X': b.appendOffset(n == 1 ? "+HH" : n == 2 ? "+HHMM" : "+HH:MM", "Z"); break;
				case 'g': case 'G': b.appendText(ChronoField.ERA, TextStyle.SHORT); break;
				default:
					if (Character.isLetter(c)) b.appendPattern(p.substring(i, i + n));
					else b.appendLiteral(c);
			}
			i += n;
		}
		return b.toFormatter(Locale.US).withResolverStyle(ResolverStyle.STRICT);
	}

	private static void number(DateTimeFormatterBuilder b, ChronoField field, int n) {
		if (n == 1) b.appendValue(field, 1, 2, java.time.format.SignStyle.NOT_NEGATIVE);
		else b.appendValue(field, n);
	}
}

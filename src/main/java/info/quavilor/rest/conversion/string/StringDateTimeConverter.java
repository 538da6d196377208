package info.quavilor.rest.conversion.string;

import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.error.BadRequest;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

/**
 * Date times as ISO-8601 strings. All LocalDateTimes are UTC: they are written as
 * "2020-01-31T12:00:00.000Z", and a parsed time with an offset is moved to UTC. A time without an
 * offset is taken as UTC and a bare date as its midnight.
 */
public class StringDateTimeConverter extends Converter<LocalDateTime, String> {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    @Override
    public String toFormat(Context context, LocalDateTime source, Class<?>[] genericParams) {
        return format(source);
    }

    /**
     * Context and type parameters are not used and may be null.
     */
    @Override
    public LocalDateTime toObject(Context context, String source, Class<?>[] genericParams) throws BadRequest {
        try {
            return parse(source);
        } catch (DateTimeParseException e) {
            throw new BadRequest("Invalid date " + source, e);
        }
    }

    public static String format(LocalDateTime dateTime) {
        return FORMAT.format(dateTime);
    }

    /**
     * Throws DateTimeParseException for any other string.
     */
    public static LocalDateTime parse(String dateTime) {
        if (dateTime.length() == 10) {
            return LocalDate.parse(dateTime).atStartOfDay();
        }
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(dateTime, OffsetDateTime::from, LocalDateTime::from);
        if (parsed instanceof OffsetDateTime) {
            return ((OffsetDateTime) parsed).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        }
        return (LocalDateTime) parsed;
    }
}
